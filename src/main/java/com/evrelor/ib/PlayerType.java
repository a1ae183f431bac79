/*
 * Two constants whose ordinals, 0 and 1, are what a PLAYER_TYPE extra can hold.
 */
package com.evrelor.ib;

/**
 * The kind of player the app runs. The PLAYER_TYPE extra holds an ordinal; the screens send 0 (STREAM).
 */
public enum PlayerType {
    STREAM,
    PODCAST
}
