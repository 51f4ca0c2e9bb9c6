/*
 * Runs every inherited PlayerScreenTest check against the Audio606547 screen.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

public class Audio606547Test extends PlayerScreenTest {
    public Audio606547Test() {
        super(Audio606547.class);
    }
}
