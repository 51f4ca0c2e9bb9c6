/*
 * Passes Audio606238.class to the PlayerScreenTest constructor; the inherited tests run with it.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

public class Audio606238Test extends PlayerScreenTest {
    public Audio606238Test() {
        super(Audio606238.class);
    }
}
