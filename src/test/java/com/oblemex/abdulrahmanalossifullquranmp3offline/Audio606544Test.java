/*
 * Runs every inherited PlayerScreenTest check against the Audio606544 screen.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

public class Audio606544Test extends PlayerScreenTest {
    public Audio606544Test() {
        super(Audio606544.class);
    }
}
