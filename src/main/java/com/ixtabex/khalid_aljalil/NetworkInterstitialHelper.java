/*
 * Keeps one ad's lifecycle in the state field. load asks the network for an interstitial, and its
 * listener moves state to LOADED or FAILED. canShowFor shows the ad only when enabled and LOADED,
 * then marks it SHOWN and calls onShown.
 */
package com.ixtabex.khalid_aljalil;

import android.app.Activity;
import android.view.View;

import adnetwork.AdNetwork;

/**
 * Interstitial ads from the ad network.
 */
class NetworkInterstitialHelper extends InterstitialHelperBase {
    private int state = AdState.IDLE;

    @Override
    protected int getState() {
        return state;
    }

    @Override
    protected boolean canShow(final Activity activity) {
        return enabled && isLoaded();
    }

    @Override
    protected boolean isLoaded() {
        return state == AdState.LOADED;
    }

    @Override
    protected boolean canShowFor(final Activity activity) {
        // If the network refuses to show the ad, state stays LOADED, so a later call can try
        // again.
        if (canShow(activity) && AdNetwork.showInterstitial(activity)) {
            state = AdState.SHOWN;
            onShown();
            return true;
        }
        return false;
    }

    @Override
    protected void load() {
        AdNetwork.requestInterstitial(appContext, new AdNetwork.Listener() {
            @Override
            public void onAdLoaded(final View ad) {
                state = AdState.LOADED;
            }

            @Override
            public void onAdFailed() {
                state = AdState.FAILED;
            }
        });
    }
}
