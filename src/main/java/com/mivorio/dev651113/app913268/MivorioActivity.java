/*
 * Screen base class that fixes the order of setup. onCreate sets the layout, the status bar colour
 * and the action bar from subclass hooks. onPostCreate reports the accent colour, then defers
 * onDelayedAdLoad through a post on the decor view. Up finishes the screen.
 */
package com.mivorio.dev651113.app913268;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content and the action bar, and calls the hooks that a
 * screen overrides once its views exist.
 */
public abstract class MivorioActivity extends Activity {

    /**
     * Finds out whether a screen has a parent screen in this app to go up to.
     */
    public static class NavigationHelper {
        /**
         * True when one of the screen's parent class names is an activity of this app.
         */
        public boolean isReachable(MivorioActivity activity, String navigationStyle) {
            // An empty array gives false; the first name that resolves returns true.
            for (String className : activity.getParentClassNamesArray()) {
                // A ComponentName built from the activity takes this app's package, so each name
                // must be the full class name of an activity in it. A name not declared in the
                // manifest does not resolve.
                Intent intent = new Intent().setComponent(new ComponentName(activity, className));
                if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                    return true;
                }
            }

            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    /**
     * True when the screen colours the status bar itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called once the screen's views exist, with the toolbar's colour and a body text colour; -1
     * means none.
     */
    protected abstract void onToolbarSwatchReady(int accentColor, int bodyTextColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first, so the window decor and action bar are in place before the code
        // below configures them.
        setContentView();
        if (!getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ThemeUtils.getColor(this, android.R.attr.colorPrimaryDark));
        }

        // getActionBar is null for a theme without an action bar; then the action bar is neither
        // shown nor hidden.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(AppInfo.getAccentColor(this), -1);
        // Posting to the decor view delays the hook until the main thread has finished its current
        // work.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * The screen has inflated its own items; addCommonItems is for items every screen shares, of
     * which this app has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        // The Activity default returns true, so the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up goes back to the screen this one was opened from.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing returns to whatever screen is below in the back stack, not to a declared
            // parent.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after the screen is laid out, for ads that wait for the layout.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
