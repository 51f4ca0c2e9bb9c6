/*
 * Runs every inherited PlayerScreenTest check against the Audio606598 screen.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

public class Audio606598Test extends PlayerScreenTest {
    public Audio606598Test() {
        super(Audio606598.class);
    }
}
