/*
 * The harness builds each service once per Host and keeps it in services, so intents for the same
 * class reach the same instance. IntentService classes are the exception and get a fresh instance
 * for each intent. The constructor resets statics and registers AudioService's binder, so an
 * activity opened with open binds to that same instance, and open then runs whatever the activity
 * started. Tests call run or idle after each action so that queued work finishes before they
 * assert.
 */
package com.ixtabex.khalid_aljalil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's host under Robolectric: runs the services that the app starts or binds, as a device would.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, created and taken through onCreate on first request.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    final AudioService audioService;

    Host() {
        // A new process: statics from an earlier test's application are dropped.
        AdManager.interstitial = null;
        InterstitialHelperBase.unregisterReceiver(app);
        Audio151163_PlaylistManager.setCurrentPlaylist(null);
        // The decoder stand-in: every data source prepares at once and lasts 5 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        audioService = service(AudioService.class);
        // Every bindService for AudioService receives the binder of this same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        // computeIfAbsent keeps the first instance, so tests and run share its state.
        return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create().get());
    }

    ActivityController<Audio151163> open() {
        // setup takes the activity through create, start, resume and visible before the queued
        // services run.
        final ActivityController<Audio151163> controller = Robolectric.buildActivity(Audio151163.class).setup();
        run();
        return controller;
    }

    /** Delivers every started service intent to the service it names, idling the main looper, until none is left. */
    @SuppressWarnings("unchecked")
    void run() {
        // The loop stops after 200 deliveries, so services that keep starting each other cannot
        // loop forever; reaching the cap ends silently.
        for (int i = 0; i < 200; i++) {
            // Idling first makes intents started from posted callbacks show up in the
            // started-service queue.
            idle();
            final Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            try {
                final Class<? extends Service> cls =
                        (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(cls)) {
                    // An IntentService handles its intent synchronously on a new instance that is
                    // not kept in services.
                    Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent();
                } else {
                    // The loop counter serves as the start id.
                    service(cls).onStartCommand(intent, 0, i);
                }
            } catch (ClassNotFoundException e) {
                // A component class that cannot be found fails the test at once.
                throw new AssertionError(e);
            }
        }
    }

    static void idle() {
        // Runs every task already due on the main looper without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The item of that group in the track's context menu, as the activity builds it. */
    static MenuItem trackMenuItem(final Audio151163 activity, final int position, final int group) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The menu is built through the activity's own method instead of a long press, and the
        // first item in the group is returned.
        activity.onCreateTrackContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no context menu item of group " + group);
    }
}
