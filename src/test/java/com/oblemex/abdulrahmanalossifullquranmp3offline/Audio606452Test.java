/*
 * Runs every inherited PlayerScreenTest check against the Audio606452 screen.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

public class Audio606452Test extends PlayerScreenTest {
    public Audio606452Test() {
        super(Audio606452.class);
    }
}
