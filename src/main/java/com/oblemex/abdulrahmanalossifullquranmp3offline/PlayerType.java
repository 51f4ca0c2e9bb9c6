/*
 * Only STREAM exists, so every player runs in the same mode.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

/** How the player gets its audio; tracks are streamed (or read from assets) as they play. */
public enum PlayerType {
    STREAM
}
