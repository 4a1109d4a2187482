/*
 * Requests run one at a time on the IntentService worker thread. onHandleIntent reads the track,
 * its asset folder and a RingtoneManager type from extras and passes them to setSound; any
 * exception thrown there turns the single reply into ERROR. setSound first picks a public folder
 * and MediaStore flag from the type. It then opens the source from the app's assets or over a URL
 * connection and copies it into shared storage. Before Android 10 it writes a plain file and
 * indexes it afterwards; from Android 10 it inserts the MediaStore row first and writes through
 * that row's uri.
 */
package com.ixtabex.khalid_aljalil;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

// Copies a track into the public Ringtones / Notifications / Alarms folder, registers it in
// MediaStore and makes it the default sound of that type; replies RINGTONE_SET or ERROR.
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and reply action is this prefix plus a suffix, so senders and receivers must
     * build the same full strings.
     */
    private static final String PREFIX = "com.ixtabex.khalid_aljalil.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Starts as success and is changed only by the catch, so each request sends exactly one
        // broadcast whatever happens.
        String action = PREFIX + "RINGTONE_SET";
        try {
            // A missing type extra reads as -1, which reaches setSound's default branch and ends
            // as ERROR.
            setSound(intent.getParcelableExtra(PREFIX + "AUDIO_ITEM"),
                    intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1));
        } catch (final Exception e) {
            e.printStackTrace();
            action = PREFIX + "ERROR";
        }
        // Every category on a broadcast must appear in a receiver's filter, so only receivers
        // declaring CATEGORY_DEFAULT get the reply.
        sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private void setSound(final AudioItem item, final String folder, final int type) throws IOException {
        final String directory, flag;
        // Each type maps to one public folder and to the column that marks the row as that kind of
        // sound; any other type throws before a stream is opened.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        // The copy is named after the uri's last path segment, so a uri ending in "/tone.mp3" is
        // stored as "tone.mp3"; a uri with no usable segment is refused.
        final String name = Uri.parse(item.uri).getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            throw new IOException("No file name in " + item.uri);
        }
        final InputStream in;
        // Assets are opened at the path AudioItem.assetPath builds from the folder and uri; every
        // other uri is fetched as a URL.
        if (item.isAsset()) {
            in = getAssets().open(AudioItem.assetPath(folder, item.uri));
        } else {
            final URLConnection connection = new URL(item.uri).openConnection();
            // The 15 second connect and read limits make a stalled server end in an exception, and
            // so an ERROR reply, instead of holding the worker.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            in = connection.getInputStream();
        }
        final Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        final ContentResolver resolver = getContentResolver();
        final ContentValues values = new ContentValues();
        // An empty title falls back to the file name; the MIME type is guessed from the name's
        // extension and is null when the extension is unknown.
        values.put(MediaStore.MediaColumns.TITLE, (item.title.length() > 0) ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(flag, true);
        // This path is written to and indexed only below Android 10.
        final File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        Uri ringtone = null;
        try {
            final OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 MediaStore refuses a given _data path: the insert creates the file in
                // the folder named by RELATIVE_PATH, and the copy goes through the new uri.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                ringtone = resolver.insert(table, values);
                // A failed insert leaves out null, and the check below turns that into an
                // IOException.
                out = (ringtone == null) ? null : resolver.openOutputStream(ringtone);
            } else {
                // The public folder may not exist yet, so it is created before the stream opens;
                // an existing file of the same name is overwritten.
                file.getParentFile().mkdirs();
                out = new FileOutputStream(file);
            }
            if (out == null) {
                throw new IOException("MediaStore did not add " + name);
            }
            // The inner finally closes the destination even when a read or write fails, and the
            // outer one always closes the source.
            try {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        // Below Android 10 the row is added only after the file is fully written, and any earlier
        // row for the same path is deleted first so the table keeps one entry per file.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            final String path = file.getAbsolutePath();
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
            values.put(MediaStore.MediaColumns.DATA, path);
            ringtone = resolver.insert(table, values);
            if (ringtone == null) {
                throw new IOException("MediaStore did not add " + path);
            }
        }
        // On Android 10 and later ringtone comes from the first insert, and below it from the
        // second.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtone);
    }
}
