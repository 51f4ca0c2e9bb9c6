/*
 * Runs every inherited PlayerScreenTest check against the Audio606563 screen.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

public class Audio606563Test extends PlayerScreenTest {
    public Audio606563Test() {
        super(Audio606563.class);
    }
}
