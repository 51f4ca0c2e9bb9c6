/*
 * Runs every inherited PlayerScreenTest check against the Audio606532 screen.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

public class Audio606532Test extends PlayerScreenTest {
    public Audio606532Test() {
        super(Audio606532.class);
    }
}
