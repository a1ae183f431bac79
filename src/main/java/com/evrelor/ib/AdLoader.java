/*
 * Gives screens two static ad hooks whose bodies are empty, so calling them never changes the
 * layout passed in.
 */
package com.evrelor.ib;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN: the ad service is not part of this app. This class only keeps the screens' calls in
 * place; it loads no ads and leaves the ad layout empty.
 */
public final class AdLoader {
    /**
     * The private constructor blocks instances, so only the static calls are used.
     */
    private AdLoader() {
    }

    /**
     * Would fill the layout with a content ad; the stand-in leaves it empty.
     */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /**
     * Would reload the ads shown; the stand-in has none.
     */
    public static void refresh() {
    }
}
