/*
 * Int codes for an interstitial's state (idle, loaded, failed, shown). The class cannot be
 * instantiated.
 */
package com.ixtabex.khalid_aljalil;

/**
 * States of an interstitial ad.
 */
public final class AdState {
    public static final int IDLE = 0;
    public static final int LOADED = 1;
    public static final int FAILED = 2;
    public static final int SHOWN = 3;

    private AdState() {
    }
}
