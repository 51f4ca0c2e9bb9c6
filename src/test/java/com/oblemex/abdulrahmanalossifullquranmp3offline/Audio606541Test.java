/*
 * Runs every inherited PlayerScreenTest check against the Audio606541 screen.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

public class Audio606541Test extends PlayerScreenTest {
    public Audio606541Test() {
        super(Audio606541.class);
    }
}
