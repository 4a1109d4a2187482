// Stand-in for the support library's LinearLayoutManager: scrolls the stand-in RecyclerView to a row and finds the
// first row that is wholly on screen.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {
    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(final int position) {
        if (recyclerView != null) {
            // The scroll is posted so it runs after the rows are laid out, whereas the real
            // manager keeps the position for its next layout pass.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if ((position >= 0) && (position < recyclerView.rows.getChildCount())) {
                        recyclerView.scrollTo(0, recyclerView.rows.getChildAt(position).getTop());
                    }
                }
            });
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            final int top = recyclerView.getScrollY();
            final int bottom = top + recyclerView.getHeight();
            for (int i = 0, count = recyclerView.rows.getChildCount(); i < count; i++) {
                final View row = recyclerView.rows.getChildAt(i);
                if ((row.getTop() >= top) && (row.getBottom() <= bottom) && (row.getHeight() > 0)) {
                    return i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
