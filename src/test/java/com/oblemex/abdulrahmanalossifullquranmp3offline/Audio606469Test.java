/*
 * Runs PlayerScreenTest on Audio606469, whose screen answers an unopenable asset by toast.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

public class Audio606469Test extends PlayerScreenTest {
    public Audio606469Test() {
        super(Audio606469.class);
    }

    @Override
    protected boolean showsTheInfoOfAnAssetThatCantBeOpened() {
        return false;
    }
}
