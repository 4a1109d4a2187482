/*
 * Tests setting a track as the ringtone, notification or alarm sound from the activity's context
 * menu. It covers the storage and write-settings permission steps, the copy into the shared sound
 * folders and the refusals shown as toasts. select delivers a menu item whose group picks the
 * sound type and whose id picks the track, then calls host.run, as every action here does. Results
 * are read back through RingtoneManager's default URI and the MediaStore row it names, and from
 * the last broadcast of the set-ringtone service.
 */
package com.ixtabex.khalid_aljalil;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static android.provider.MediaStore.Audio.AudioColumns.IS_ALARM;
import static android.provider.MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
import static android.provider.MediaStore.Audio.AudioColumns.IS_RINGTONE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.MediaColumns;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    Host host;
    Audio151163 activity;

    /**
     * Mounted external storage is set before the activity opens, so each test starts with storage
     * present but without the storage permission, which must be granted or requested.
     */
    @Before
    public void open() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        activity = host.open().get();
    }

    /**
     * RoboMenuItem(position) makes position the item id. Groups 1, 2 and 3 select ringtone,
     * notification and alarm, as the assertions show, and an id past the playlist's end is refused
     * with a toast.
     */
    void select(int group, int position) {
        final RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.run();
    }

    void storage() {
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's uid. MODE_ERRORED makes the activity show an
     * explanation dialog, and MODE_ALLOWED lets a pending action go ahead.
     */
    void writeSettings(int mode) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), mode);
    }

    /**
     * Simulates returning from the write-settings screen with request code 50, the code the
     * activity uses when it starts that screen.
     */
    void settingsReturn() {
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        host.run();
    }

    /**
     * Replaces the manager's current playlist with one track and sends PLAYLIST_LOADED, which
     * makes the activity show that track at position 0 for later selects.
     */
    void load(String uri, String type) {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.setTracks(new String[] {uri}, new String[] {"Song"}, new String[] {""}, new String[] {type});
        Audio151163_PlaylistManager.setCurrentPlaylist(builder.build());
        host.app.sendBroadcast(new Intent("com.ixtabex.khalid_aljalil.Audio151163.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        host.run();
    }

    /** The system's answer to the last permission request, delivered as on a device. */
    void answer(int result) {
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The result goes through the activity-result path with the platform's request-permissions
        // extras, so the activity receives it as the answer for the last request's code and
        // permission names.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
        host.run();
    }

    /**
     * Fails unless the latest alert dialog is still showing, then presses the given button.
     */
    void click(int button) {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        host.run();
    }

    /**
     * Strips the service's action prefix, so results read RINGTONE_SET or ERROR; if nothing was
     * broadcast, the get throws.
     */
    String lastBroadcast() {
        final List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction().replace("com.ixtabex.khalid_aljalil.SetRingtoneService.", "");
    }

    /** The type's default is a MediaStore row with its IS_* flag for a copy of the track in the type's folder. */
    void assertSet(int type, String folder, String flag, byte[] content) throws Exception {
        assertEquals("RINGTONE_SET", lastBroadcast());
        // Column 0 is the file path and column 1 the type flag, which must be 1. The file's parent
        // folder must be the platform folder for the type, and its bytes must equal the source's.
        try (Cursor row = activity.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(activity, type),
                new String[] {MediaColumns.DATA, flag}, null, null, null)) {
            assertTrue(row.moveToFirst());
            final File file = new File(row.getString(0));
            assertEquals(folder, file.getParentFile().getName());
            assertEquals(1, row.getInt(1));
            assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        }
    }

    byte[] asset(String name) throws Exception {
        return activity.getAssets().open(name).readAllBytes();
    }

    /**
     * Group 1 at position 0 copies tone1.wav, and position 1 in groups 2 and 3 copies tone2.wav,
     * each into its own folder.
     */
    @Test
    public void bothGrantsSetEachTypeFromTheAsset() throws Exception {
        storage();
        select(1, 0);
        assertSet(TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, IS_RINGTONE, asset("tone1.wav"));
        select(2, 1);
        assertSet(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, IS_NOTIFICATION, asset("tone2.wav"));
        select(3, 1);
        assertSet(TYPE_ALARM, Environment.DIRECTORY_ALARMS, IS_ALARM, asset("tone2.wav"));
    }

    /**
     * The track is fetched from the served path first, and the stored alarm file holds exactly the
     * served body.
     */
    @Test
    public void remoteFileIsDownloadedFirst() throws Exception {
        storage();
        try (Web web = new Web().serve("audio/x-wav", "RIFF remote tone")) {
            load(web.url("/sounds/remote.wav"), "REMOTE_FILE");
            select(3, 0);
            assertEquals("/sounds/remote.wav", web.lastPath);
            assertSet(TYPE_ALARM, Environment.DIRECTORY_ALARMS, IS_ALARM, web.body);
        }
    }

    /**
     * A 404 download ends in an ERROR broadcast and leaves the notification default unset.
     */
    @Test
    public void failedCopyBroadcastsError() throws Exception {
        storage();
        try (Web web = new Web()) {
            web.status = 404;
            load(web.url("/gone.wav"), "REMOTE_FILE");
            select(2, 0);
            assertEquals("ERROR", lastBroadcast());
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, TYPE_NOTIFICATION));
        }
    }

    /**
     * Cancel in the explanation dialog drops the pending alarm action, so a later return from
     * settings sets nothing even with the op now allowed. Confirm opens
     * ACTION_MANAGE_WRITE_SETTINGS for result 50, and returning with the op allowed completes the
     * notification action.
     */
    @Test
    public void writeSettingsConfirmOpensTheSettingsScreenAndCancelDropsTheAction() throws Exception {
        storage();
        writeSettings(AppOpsManager.MODE_ERRORED);
        select(3, 0);
        click(BUTTON_NEGATIVE);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        settingsReturn();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, TYPE_ALARM));

        writeSettings(AppOpsManager.MODE_ERRORED);
        select(2, 0);
        click(BUTTON_POSITIVE);
        final ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        settingsReturn();
        assertSet(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, IS_NOTIFICATION, asset("tone1.wav"));
    }

    /**
     * The first attempt requests WRITE_EXTERNAL_STORAGE with code 1, and a denial sets nothing.
     * Once a rationale is due, the next attempt shows a dialog instead of requesting, so the last
     * request is unchanged; confirming repeats the request, and the grant sets the ringtone.
     */
    @Test
    public void storageIsRequestedOrExplainedAfterARefusal() throws Exception {
        select(1, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        answer(PERMISSION_DENIED);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, TYPE_RINGTONE));

        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        select(1, 0);
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        click(BUTTON_POSITIVE);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        storage();
        answer(PERMISSION_GRANTED);
        assertSet(TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, IS_RINGTONE, asset("tone1.wav"));
    }

    /**
     * Each refusal shows its own toast and starts no service: an id past the two-track list,
     * removed storage, a ringtone on a device without phone hardware, and a live stream as
     * notification sound, four toasts in all.
     */
    @Test
    public void refusalsShowAToast() {
        storage();
        select(2, 7);
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(3, 0);
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertEquals("This device has no phone, so a ringtone cannot be set", ShadowToast.getTextOfLatestToast());
        load("http://127.0.0.1:1/stream", "LIVE_STREAM");
        select(2, 0);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        assertEquals(4, ShadowToast.shownToastCount());
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
