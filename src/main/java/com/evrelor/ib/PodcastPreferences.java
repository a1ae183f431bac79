/*
 * Reads the player type from the default shared preferences by constant name, falling back to
 * STREAM when the key is absent.
 */
package com.evrelor.ib;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's stored player settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {
    /**
     * Holds a PlayerType constant name.
     */
    static final String PREF_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The stored player type, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
