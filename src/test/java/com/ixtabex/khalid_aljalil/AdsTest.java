/*
 * These are Robolectric checks of the ad and drawing glue. Each test builds a fresh Host, so the
 * statics it clears start empty. They read and set statics such as AdManager.interstitial and the
 * InterstitialHelperBase fields directly, and one reads a private Glide field by reflection.
 */
package com.ixtabex.khalid_aljalil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Test
    public void interstitialRunsTaskOnceAndAdManagerHearsFinish() {
        final Audio151163 activity = new Host().open().get();
        final LinearLayout ads = activity.findViewById(R.id.contentAdLayout);
        // Before any ad loads, the container must be hidden and have no children.
        assertEquals(View.GONE, ads.getVisibility());
        assertEquals(0, ads.getChildCount());
        final int[] runs = {0}, loads = {0};
        // The subclass counts load calls so the test can see AdManager request the next
        // interstitial after the finish.
        final NetworkInterstitialHelper helper = new NetworkInterstitialHelper() {
            @Override
            protected void load() {
                loads[0]++;
                super.load();
            }
        };
        AdManager.interstitial = helper;
        // With nothing to show, show must return false and still run the task exactly once before
        // returning.
        assertFalse(helper.show(activity, () -> runs[0]++));
        assertEquals(1, runs[0]);
        assertEquals("AdManager hears the finish once", 1, loads[0]);
        // The finish makes AdManager load the next interstitial, which the network cannot fill.
        assertEquals(AdState.FAILED, helper.getState());
    }

    @Test
    public void receiverKeepsItemOfPausedPlayback() {
        final Host host = new Host();
        host.open();
        // Clearing the item and raising the flag makes the next pause the event that must fill it
        // in.
        InterstitialHelperBase.currentItem = null;
        InterstitialHelperBase.awaitingCurrentItem = true;
        // The pause goes straight to the audio service, and idle then delivers any resulting
        // broadcast on the main looper.
        host.audioService.onStartCommand(new Intent(host.audioService.getPauseAction()), 0, 1);
        Host.idle();
        assertEquals(host.audioService.getCurrentItem(), InterstitialHelperBase.currentItem);
        assertFalse(InterstitialHelperBase.awaitingCurrentItem);
    }

    @Test
    public void glideTakesModuleFromManifestAndPrefersArgb8888() throws Exception {
        // Glide keeps the format to itself.
        final Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        // Glide.get builds the singleton from the manifest's module, so this checks the module's
        // chosen format.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void softwareDrawKeepsTextureLimitsAndStopsDrawing() {
        // The layout under test is the recycler's parent.
        final MaxTextureSizeLinearLayout layout = (MaxTextureSizeLinearLayout) new Host().open().get()
                .findViewById(R.id.recycler).getParent();
        TextureLimits.maxWidth = 1234;
        TextureLimits.maxHeight = 567;
        // A bitmap-backed canvas is not hardware accelerated, so the limits set just before must
        // stay as they are, and the layout must turn off its own drawing.
        layout.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(1234, TextureLimits.maxWidth);
        assertEquals(567, TextureLimits.maxHeight);
        assertTrue(layout.willNotDraw());
    }
}
