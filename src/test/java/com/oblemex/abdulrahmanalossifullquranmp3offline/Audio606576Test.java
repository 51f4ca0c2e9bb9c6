/*
 * Runs every inherited PlayerScreenTest check against the Audio606576 screen.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

public class Audio606576Test extends PlayerScreenTest {
    public Audio606576Test() {
        super(Audio606576.class);
    }
}
