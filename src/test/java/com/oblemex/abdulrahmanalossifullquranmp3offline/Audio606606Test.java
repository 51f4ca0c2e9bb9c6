/*
 * Runs every inherited PlayerScreenTest check against the Audio606606 screen.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

public class Audio606606Test extends PlayerScreenTest {
    public Audio606606Test() {
        super(Audio606606.class);
    }
}
