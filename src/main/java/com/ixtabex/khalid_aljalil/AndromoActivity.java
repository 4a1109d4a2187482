/*
 * Subclasses answer the abstract hooks. onCreate calls their setContentView() right after the
 * platform's onCreate and then configures the action bar. onPostCreate passes the primary colour,
 * with -1 as the label colour. Home finishes the activity when isParentReachable is true, and
 * ThemeHelper matches the theme resource declared for an activity's component.
 */
package com.ixtabex.khalid_aljalil;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's content view, shows the title, the options menu and up navigation
 * in the window's action bar, and hands the theme's primary colour to onToolbarSwatchReady once the subclass has
 * built its views.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int defaultColor, int listLabelColor);

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's views must exist before the action bar is configured and before
        // onPostCreate reports the swatch.
        setContentView();
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // When getActionBar returns null neither branch runs, so a disabled toolbar is hidden
            // only where a bar exists.
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // colorPrimary is resolved through ThemeUtils, and -1 is passed as the list label colour.
        onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(final int titleId) {
        setTitle(titleId);
    }

    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean isDetail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home goes back by finishing this activity rather than starting a parent screen. Without
        // a reachable parent the item falls through to the platform.
        if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ThemeHelper {
        /**
         * True when the resource name of the activity's theme contains the word.
         */
        public boolean isTheme(final Context context, final String word) {
            // Only an Activity has a component whose declared theme can be looked up, so other
            // contexts and null give false.
            if (context instanceof Activity) {
                try {
                    final int themeId = context.getPackageManager()
                            .getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
                    // An id of 0 has no resource name, so it counts as no match. For example, an
                    // entry name "AppTheme.Dark" contains "Dark" and gives true; the match is
                    // case-sensitive.
                    return (themeId != 0) && context.getResources().getResourceEntryName(themeId).contains(word);
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }
            return false;
        }
    }
}
