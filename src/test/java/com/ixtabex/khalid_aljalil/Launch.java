/*
 * This is not an assertion test but a runner. It opens the activity through Host and prints the
 * title, each row's title, the current track title and whether pause is showing, then renders the
 * window into a PNG. NATIVE graphics mode is what lets the draw call produce real pixels.
 */
package com.ixtabex.khalid_aljalil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: opens the app's screen under Robolectric, prints what it shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        final Host host = new Host();
        final Audio151163 activity = host.open().get();
        System.out.println("Title: " + activity.getTitle());
        // The track rows are the children of the recycler's first child.
        final LinearLayout rows = (LinearLayout) activity.recyclerView.getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("Track " + (i + 1) + ": "
                    + ((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText());
        }
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        System.out.println("Showing: " + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE
                ? "pause" : "play"));
        final View decor = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out decor view's size; a zero width or height would make
        // createBitmap throw.
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a target folder must already exist
        // there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
