/*
 * Resolves a display label. An index into the activity_000_classes array names an activity class
 * in this package, and that activity's manifest label is returned. An index out of range, or a
 * class the package manager does not know, falls back to the application's label.
 */
package com.ixtabex.khalid_aljalil;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names to share when no track text is available.
 */
public final class ShareTextHelper {
    private ShareTextHelper() {
    }

    /**
     * Label of the activity at that index of activity_000_classes, or the app's label for -1.
     */
    public static String getActivityName(final Context context, final int index) {
        final PackageManager pm = context.getPackageManager();
        final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if ((index >= 0) && (index < classes.length)) {
            try {
                final String packageName = context.getPackageName();
                // Array entries are joined to the package name with a dot to form the component.
                return pm.getActivityInfo(new ComponentName(packageName, packageName + "." + classes[index]), 0)
                        .loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // A missing activity is only logged, so the call still ends with the application
                // label.
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
