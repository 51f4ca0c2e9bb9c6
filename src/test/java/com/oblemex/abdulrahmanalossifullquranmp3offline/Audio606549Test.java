/*
 * Runs every inherited PlayerScreenTest check against the Audio606549 screen.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

public class Audio606549Test extends PlayerScreenTest {
    public Audio606549Test() {
        super(Audio606549.class);
    }
}
