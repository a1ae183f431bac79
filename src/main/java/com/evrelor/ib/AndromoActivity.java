/*
 * Supplies the lifecycle that every screen shares. onCreate asks the subclass for its layout, then
 * installs the layout's toolbar as the action bar when the subclass enables it, and adds the Up
 * arrow when a parent screen is reachable. onPostCreate runs after the subclass's own onCreate,
 * reads the toolbar's background colour and passes it to onToolbarSwatchReady. The first onResume
 * schedules onDelayedAdLoad on the main looper one second later, and onDestroy removes that
 * callback. Up walks getParentClassNamesArray to find a loadable activity, starts it with
 * CLEAR_TOP and finishes the current screen; the other hooks return fixed defaults that subclasses
 * override.
 */
package com.evrelor.ib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen. onCreate lets the screen set its content (setContentView()), then
 * makes the layout's toolbar the action bar when isToolbarEnabled(), with Up when
 * isParentReachable(). Once the screen has built its views, the toolbar's colours go to
 * onToolbarSwatchReady; onDelayedAdLoad() runs once, a moment after the screen first shows.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    // The moment after the first onResume at which onDelayedAdLoad() runs (ms)
    private static final long AD_LOAD_DELAY_MS = 1000;

    /**
     * Bound to the main looper explicitly, so the delayed callback runs on the UI thread whichever
     * thread constructs the activity.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set on the first onResume and never reset, so later resumes do not post again. A new
     * instance after recreation starts at false and posts once more.
     */
    private boolean adLoadPosted;
    /**
     * Kept as a field so that onDestroy can remove exactly this callback if the activity dies
     * within the delay.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Decides whether Up leads anywhere from a screen.
     */
    public static class ParentChecker {
        /**
         * True in the "material" navigation style (Up as the toolbar's arrow, the only style these
         * screens use) when the screen's getParentClassNamesArray() names another screen of the
         * app. An empty array (activity_000_classes) makes the screen top-level.
         */
        public boolean isReachable(Activity activity, String style) {
            // Any style other than material, or an activity that is not an AndromoActivity, counts
            // as unreachable.
            if (!"material".equals(style) || !(activity instanceof AndromoActivity)) {
                return false;
            }
            return ((AndromoActivity) activity).getParentClass() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            // A layout without R.id.toolbar gets no action bar from here, and the Up setup below
            // is skipped.
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // getSupportActionBar returns the toolbar just installed, so Up is enabled only
                // after setSupportActionBar has run.
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * The swatch is handed on here rather than in onCreate, after the screen's onCreate has put
     * its own views (the music controls) in place.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            // Only a plain ColorDrawable yields a colour. A gradient, an image or a missing
            // background gives -1, and the text colour is always passed as -1.
            int color = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            onToolbarSwatchReady(color, -1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!adLoadPosted) {
            adLoadPosted = true;
            handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
        }
    }

    @Override
    protected void onDestroy() {
        // The callback is removed before super runs, so a load still pending at destruction never
        // reaches a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Up goes to the parent screen and closes this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the action bar gives the Up arrow.
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = getParentClass();
            if (parent != null) {
                // CLEAR_TOP brings an existing parent instance in the task forward and clears the
                // screens above it, instead of stacking a new one.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // finish runs even when no parent class is found, so Up then just closes the screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The screens inflate their own menu into menu and then call this; the base adds no entries.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The first class named by getParentClassNamesArray() that is another activity of this app.
     */
    private Class<?> getParentClass() {
        // Names are tried in array order. The first one that loads, is not this class and is an
        // Activity wins; for example, {this class, ParentA} yields ParentA.
        for (String name : getParentClassNamesArray()) {
            try {
                Class<?> cls = Class.forName(name);
                if (cls != getClass() && Activity.class.isAssignableFrom(cls)) {
                    return cls;
                }
            } catch (ClassNotFoundException e) {
                // not a screen of this app
            }
        }
        // Null both for an empty array and when no name qualifies. Both onOptionsItemSelected and
        // ParentChecker treat null as having no parent.
        return null;
    }

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * The class names of the screens Up may lead to.
     */
    public String[] getParentClassNamesArray() {
        // Each call returns a fresh empty array, so a screen that does not override this has no
        // parent.
        return new String[0];
    }

    /**
     * mainSwatch is the toolbar's background colour and textSwatch the colour for text on it; -1
     * where there is none.
     */
    protected void onToolbarSwatchReady(int mainSwatch, int textSwatch) {
    }

    public void onDelayedAdLoad() {
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }
}
