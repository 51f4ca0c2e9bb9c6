/*
 * Runs every inherited PlayerScreenTest check against the Audio606589 screen.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

public class Audio606589Test extends PlayerScreenTest {
    public Audio606589Test() {
        super(Audio606589.class);
    }
}
