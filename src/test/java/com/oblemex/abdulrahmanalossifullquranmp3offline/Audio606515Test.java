/*
 * Runs every inherited PlayerScreenTest check against the Audio606515 screen.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

public class Audio606515Test extends PlayerScreenTest {
    public Audio606515Test() {
        super(Audio606515.class);
    }
}
