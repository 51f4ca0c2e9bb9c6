/*
 * Runs every inherited PlayerScreenTest check against the Audio606593 screen.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

public class Audio606593Test extends PlayerScreenTest {
    public Audio606593Test() {
        super(Audio606593.class);
    }
}
