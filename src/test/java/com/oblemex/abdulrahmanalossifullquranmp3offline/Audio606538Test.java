/*
 * Runs every inherited PlayerScreenTest check against the Audio606538 screen.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

public class Audio606538Test extends PlayerScreenTest {
    public Audio606538Test() {
        super(Audio606538.class);
    }
}
