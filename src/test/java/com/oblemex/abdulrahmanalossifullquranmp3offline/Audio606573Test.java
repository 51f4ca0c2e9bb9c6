/*
 * Runs every inherited PlayerScreenTest check against the Audio606573 screen.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

public class Audio606573Test extends PlayerScreenTest {
    public Audio606573Test() {
        super(Audio606573.class);
    }
}
