/*
 * Runs every inherited PlayerScreenTest check against the Audio606567 screen.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

public class Audio606567Test extends PlayerScreenTest {
    public Audio606567Test() {
        super(Audio606567.class);
    }
}
