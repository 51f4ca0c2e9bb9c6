/*
 * Runs every inherited PlayerScreenTest check against the Audio606525 screen.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

public class Audio606525Test extends PlayerScreenTest {
    public Audio606525Test() {
        super(Audio606525.class);
    }
}
