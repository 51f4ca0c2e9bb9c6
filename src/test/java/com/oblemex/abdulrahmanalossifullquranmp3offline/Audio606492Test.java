/*
 * Runs every inherited PlayerScreenTest check against the Audio606492 screen.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

public class Audio606492Test extends PlayerScreenTest {
    public Audio606492Test() {
        super(Audio606492.class);
    }
}
