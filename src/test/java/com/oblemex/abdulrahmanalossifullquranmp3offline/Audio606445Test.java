/*
 * Runs every inherited PlayerScreenTest check against the Audio606445 screen.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

public class Audio606445Test extends PlayerScreenTest {
    public Audio606445Test() {
        super(Audio606445.class);
    }
}
