/*
 * Runs every inherited PlayerScreenTest check against the Audio606462 screen.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

public class Audio606462Test extends PlayerScreenTest {
    public Audio606462Test() {
        super(Audio606462.class);
    }
}
