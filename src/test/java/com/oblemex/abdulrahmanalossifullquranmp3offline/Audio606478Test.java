/*
 * Runs every inherited PlayerScreenTest check against the Audio606478 screen.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

public class Audio606478Test extends PlayerScreenTest {
    public Audio606478Test() {
        super(Audio606478.class);
    }
}
