package com.evrelor.ib;

/**
 * The kind of player the app runs. The ordinal goes out as the PLAYER_TYPE extra (0: STREAM).
 */
public enum PlayerType {
    STREAM,
    PODCAST
}
