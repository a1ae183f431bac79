/*
 * Gives the app's display name. getNameId returns the label's resource id, and getName resolves a
 * positive id as a string or else loads the label through the package manager.
 */
package com.evrelor.ib;

import android.content.Context;

/**
 * The app's name, which the share texts fall back to when no track describes them.
 */
public final class SiteInfo {
    private SiteInfo() {
    }

    /**
     * The string resource of the app's label (0 when the label is not a resource).
     */
    public static int getNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string nameId names; -1 (not set yet) or 0 gives the app's label.
     */
    public static String getName(Context context, int nameId) {
        if (nameId > 0) {
            return context.getString(nameId);
        }
        // loadLabel works whether the label is a resource or plain text, and returns a
        // CharSequence, hence String.valueOf.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
