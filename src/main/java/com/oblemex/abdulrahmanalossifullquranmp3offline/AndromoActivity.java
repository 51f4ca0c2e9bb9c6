/*
 * Start-up and Up handling shared by the player screens. onCreate asks the subclass for its layout
 * before it looks up R.id.toolbar, so setContentView() must put the toolbar in place first.
 * Whether the Up arrow shows comes from the subclass's isParentReachable(). The Up press and
 * ReachabilityChecker both go through parentIntent, so they agree on which parent exists. The
 * other abstract hooks are declared for the screens but are not called by this class.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the player screens. A screen sets its layout in setContentView(); when
 * isToolbarEnabled(), the layout's R.id.toolbar becomes the app bar, with an Up arrow when
 * isParentReachable(). Up starts the first screen named in getParentClassNamesArray() that this
 * app holds (the launcher), on top of its existing instance.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells a screen whether Up can reach its parent screen. Each screen keeps one, shared by all
     * its instances.
     */
    public static class ReachabilityChecker {

        /**
         * True if a class in activity.getParentClassNamesArray() is an activity of this app. The
         * theme family that the screens pass ("material") does not change the answer.
         */
        public boolean isReachable(AndromoActivity activity, String theme) {
            // Runs the same lookup as the Up handler, so true means pressing Up will find a
            // target; theme is not read.
            return parentIntent(activity) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come first, because before the layout is set findViewById finds no toolbar and no
        // app bar is installed.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar is accepted; the screen keeps whatever bar its theme
            // gives and no Up arrow is set here.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /** The base adds no menu items of its own, whether or not customMenu is set. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean customMenu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the item id the app bar gives its Up arrow.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = parentIntent(this);
            if (intent != null) {
                // CLEAR_TOP closes the screens above the parent and SINGLE_TOP hands the intent to
                // that instance rather than creating a new one; finish() then ends this screen
                // too.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        // With no parent resolved, or for any other item, the default handling decides.
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int resId) {
        // Null when no support action bar was set, so the plain activity title is used instead.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
        else {
            setTitle(resId);
        }
    }

    /** Called when a screen may load its ad; ads are not built here (stubs/AdManager), so never. */
    public void onDelayedAdLoad() {
    }

    /**
     * Tries the names in array order and returns the first that resolves to an activity; an empty
     * array or no match gives null. Passing the activity to setClassName fixes the package to this
     * app's own.
     */
    private static Intent parentIntent(AndromoActivity activity) {
        for (String className : activity.getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(activity, className);
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                return intent;
            }
        }
        return null;
    }

    /** Sets the screen's layout, which holds R.id.toolbar when isToolbarEnabled(). */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /**
     * Read only in onCreate; false hides the Up arrow even when a parent resolves.
     */
    protected abstract boolean isParentReachable();

    /** The class names of the screens that Up goes to, the first one held being taken. */
    public abstract String[] getParentClassNamesArray();

    /**
     * For colours taken from a header image's palette: the screens have no such image, so it is
     * not called.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    /** True if the screen colours the window itself; every screen leaves it to its theme. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /** The screen's title and kind for analytics, which are not collected here. */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
