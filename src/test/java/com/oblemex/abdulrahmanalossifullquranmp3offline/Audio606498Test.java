/*
 * Runs every inherited PlayerScreenTest check against the Audio606498 screen.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

public class Audio606498Test extends PlayerScreenTest {
    public Audio606498Test() {
        super(Audio606498.class);
    }
}
