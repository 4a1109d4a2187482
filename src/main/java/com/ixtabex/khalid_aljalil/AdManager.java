/*
 * Sets up one shared interstitial on the first content-ad request and keeps it loaded afterwards.
 * loadContentAd prepares the InterstitialHelperBase context and receiver before creating the
 * helper, then asks AdNetwork for a content ad whose listener either fills the layout or hides it.
 * onActivityRestart and onInterstitialFinished only reload the helper once it exists.
 */
package com.ixtabex.khalid_aljalil;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import adnetwork.AdNetwork;

/**
 * Places content ads and keeps one interstitial loaded through the ad network.
 */
public final class AdManager {
    /**
     * Null until the first loadContentAd call, and the two other methods do nothing while it is
     * null.
     */
    static InterstitialHelperBase interstitial;

    private AdManager() {
    }

    /**
     * Fills the layout with a content ad, or hides it when the network has none. The first call also sets up the
     * interstitial and its playback receiver.
     */
    static void loadContentAd(final Activity activity, final LinearLayout layout) {
        if (interstitial == null) {
            // appContext is set first because registerReceiver is handed it, and the helper is
            // built only after both are in place.
            InterstitialHelperBase.appContext = activity.getApplicationContext();
            InterstitialHelperBase.registerReceiver(InterstitialHelperBase.appContext);
            interstitial = new NetworkInterstitialHelper();
            interstitial.load();
        }
        if (layout != null) {
            AdNetwork.requestContentAd(activity, new AdNetwork.Listener() {
                @Override
                public void onAdLoaded(final View ad) {
                    // Clearing first keeps a single ad in the layout when the same layout is
                    // filled again.
                    layout.removeAllViews();
                    layout.addView(ad);
                    layout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailed() {
                    layout.setVisibility(View.GONE);
                }
            });
        }
    }

    static void onActivityRestart() {
        // Reloads only when nothing is loaded, so a restart does not request a new ad over one
        // that is waiting to be shown.
        if ((interstitial != null) && !interstitial.isLoaded()) {
            interstitial.load();
        }
    }

    /**
     * Loads the next interstitial once one has finished.
     */
    static void onInterstitialFinished() {
        if (interstitial != null) {
            interstitial.load();
        }
    }
}
