/*
 * Runs PlayerScreenTest on Audio606506, whose screen answers an unopenable asset by toast.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

public class Audio606506Test extends PlayerScreenTest {
    public Audio606506Test() {
        super(Audio606506.class);
    }

    @Override
    protected boolean showsTheInfoOfAnAssetThatCantBeOpened() {
        return false;
    }
}
