/*
 * Runs every inherited PlayerScreenTest check against the Audio606572 screen.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

public class Audio606572Test extends PlayerScreenTest {
    public Audio606572Test() {
        super(Audio606572.class);
    }
}
