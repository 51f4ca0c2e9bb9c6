/*
 * Runs every inherited PlayerScreenTest check against the Audio606440 screen.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

public class Audio606440Test extends PlayerScreenTest {
    public Audio606440Test() {
        super(Audio606440.class);
    }
}
