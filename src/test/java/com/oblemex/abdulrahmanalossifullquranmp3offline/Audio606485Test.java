/*
 * Runs every inherited PlayerScreenTest check against the Audio606485 screen.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

public class Audio606485Test extends PlayerScreenTest {
    public Audio606485Test() {
        super(Audio606485.class);
    }
}
