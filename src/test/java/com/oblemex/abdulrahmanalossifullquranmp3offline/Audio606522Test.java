/*
 * Runs every inherited PlayerScreenTest check against the Audio606522 screen.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

public class Audio606522Test extends PlayerScreenTest {
    public Audio606522Test() {
        super(Audio606522.class);
    }
}
