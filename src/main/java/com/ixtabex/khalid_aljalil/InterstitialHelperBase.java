/*
 * Base for interstitial ad helpers that holds back a caller's action until the ad flow ends.
 * show() stores the action and, depending on getState(), either runs it at once or leaves it for
 * onDismissed or onFailed. Each of these paths reports to AdManager.onInterstitialFinished().
 * Static members also keep one broadcast receiver that copies the paused audio item into shared
 * static fields.
 */
package com.ixtabex.khalid_aljalil;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static Context appContext;
    static AudioItem currentItem;
    static boolean awaitingCurrentItem;
    /**
     * Only a Paused state that arrives while awaitingCurrentItem is set stores the parcelled item.
     * The flag is then cleared, so later pauses leave currentItem unchanged.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.ixtabex.khalid_aljalil.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String currentState = intent.getStringExtra("com.ixtabex.khalid_aljalil.extra.STATE");
                // The state extra must name a PlaybackState constant, because valueOf throws for
                // null or unknown names.
                switch (AudioService.PlaybackState.valueOf(currentState)) {
                    case Paused: {
                        // Remember the item that was playing when playback got paused
                        if (awaitingCurrentItem) {
                            currentItem = intent.getParcelableExtra("com.ixtabex.khalid_aljalil.extra.CURRENT_ITEM");
                            awaitingCurrentItem = false;
                        }
                    } break;
                    default:
                        break;
                }
            }
        }
    }
    boolean enabled = true;
    private static AudioServiceReceiver audioReceiver;
    static boolean ready;
    /**
     * Registers at most one receiver; further calls do nothing until unregisterReceiver clears the
     * field.
     */
    static void registerReceiver(Context context) {
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtabex.khalid_aljalil.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, filter);
        }
    }
    static void unregisterReceiver(Context context) {
        if (audioReceiver != null) {
            // Unregistering throws IllegalArgumentException when the receiver is not registered
            // with this context; that is caught and only printed.
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            // Cleared even when unregistering threw, so the next registerReceiver creates a fresh
            // receiver.
            audioReceiver = null;
        }
    }
    private Runnable pendingAction;
    protected abstract int getState();
    protected abstract boolean canShow(Activity activity);

    public final boolean show(Activity activity, Runnable pendingTask) {
        pendingAction = pendingTask;
        if (getState() == AdState.IDLE) {
            runPendingAction();
            AdManager.onInterstitialFinished();
            return false;
        }
        boolean shown = canShowFor(activity);
        // The action runs now when the ad could not be shown or the state reads LOADED; otherwise
        // it waits for onDismissed or onFailed.
        if (!shown || getState() == AdState.LOADED) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }
        return shown;
    }
    /**
     * Clears the action after running it, so a later callback cannot run it a second time.
     */
    private void runPendingAction() {
        if (pendingAction != null) pendingAction.run();
        pendingAction = null;
    }

    protected abstract boolean isLoaded();
    protected abstract boolean canShowFor(Activity activity);
    protected abstract void load();

    protected void onShown() {

    }
    /**
     * The action runs here only in the FAILED or SHOWN state, but AdManager is notified in every
     * state.
     */
    protected final void onFailed() {
        if (getState() == AdState.FAILED || getState() == AdState.SHOWN) runPendingAction();
        AdManager.onInterstitialFinished();
    }
    protected final void onDismissed() {
        if (getState() == AdState.SHOWN) runPendingAction();
        AdManager.onInterstitialFinished();
    }
}
