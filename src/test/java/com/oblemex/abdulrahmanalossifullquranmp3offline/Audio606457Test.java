/*
 * Runs every inherited PlayerScreenTest check against the Audio606457 screen.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

public class Audio606457Test extends PlayerScreenTest {
    public Audio606457Test() {
        super(Audio606457.class);
    }
}
