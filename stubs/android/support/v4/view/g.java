// Stand-in for the support library's shrunk MenuItemCompat: a(item) collapses, b(item) expands the item's action view.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
