/*
 * An IntentService that queues download requests and works through them on one background thread,
 * so a second request waits for the first. Each request checks the HTTP status and content type
 * before reading the body into a temp file, and renames that file only on success; every other
 * outcome deletes it. Cancellation is a volatile flag. onStartCommand sets it for the uri being
 * fetched, and the copy loop polls it between buffer reads.
 */
package com.ixtabex.khalid_aljalil;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH (through TO_PATH + ".tmp", renamed when complete), one request at a time.
 * Replies DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE); every reply carries
 * FROM_URI, TO_PATH and AUTOPLAY. The CANCEL action (FROM_URI) stops the running download of that uri.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.ixtabex.khalid_aljalil.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.ixtabex.khalid_aljalil.extra.";
    /**
     * Set only while a request runs and cleared in finally, so a CANCEL for an idle or different
     * uri is ignored.
     */
    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /** CANCEL is handled here on the main thread, since the worker is busy with the download it stops. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null && uri.equals(currentUri)) cancelled = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The superclass still queues CANCEL intents after onStartCommand has acted on them, so
        // they are dropped here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        final boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        // Missing or empty extras get an ERROR reply with no DOWNLOADING reply before it.
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            reply("ERROR", fromUri, toPath, autoplay, "Nothing to download");
            return;
        }
        // The flag is reset for each request, so a cancel aimed at an earlier download does not
        // stop this one.
        cancelled = false;
        currentUri = fromUri;
        reply("DOWNLOADING", fromUri, toPath, autoplay, null);
        // For example, TO_PATH /x/a.mp3 is written first to /x/a.mp3.tmp.
        final File temp = new File(toPath + ".tmp");
        String result = "ERROR";
        String error = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) connection.setRequestProperty("Accept", accept);
            final int code = connection.getResponseCode();
            final String type = connection.getContentType() == null ? ""
                    : connection.getContentType().toLowerCase(Locale.ROOT);
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Any status outside 200 to 299 fails before the body is read, giving an error such as
            // HTTP 404 followed by the server's reason phrase.
            if (code < 200 || code >= 300) error = "HTTP " + code + " " + connection.getResponseMessage();
            else if (unacceptable != null) {
                for (String mime : unacceptable) {
                    // Matching is a lower-cased prefix test, so an entry text/html also rejects
                    // text/html; charset=utf-8.
                    if (mime != null && type.startsWith(mime.toLowerCase(Locale.ROOT))) {
                        error = "Unacceptable content type " + type;
                    }
                }
            }
            if (error == null) {
                temp.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                    final byte[] buffer = new byte[16384];
                    // The flag is checked before each read, so a cancel takes effect after at most
                    // one more 16384-byte chunk, or after a blocked read ends or hits the 30 s
                    // timeout.
                    for (int n; !cancelled && (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                }
                // A cancelled download reports CANCELLED with no error message; a failed rename
                // leaves the result ERROR.
                if (cancelled) result = "CANCELLED";
                else if (temp.renameTo(new File(toPath))) result = "DOWNLOADED";
                else error = "Unable to write " + toPath;
            }
        } catch (IOException | RuntimeException e) {
            // Any exception reports ERROR, even one thrown while a cancel is in progress.
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            currentUri = null;
            if (connection != null) connection.disconnect();
        }
        // Removes the partial temp file after a cancel or an error; after a successful rename the
        // temp file no longer exists.
        if (!"DOWNLOADED".equals(result)) temp.delete();
        reply(result, fromUri, toPath, autoplay, error);
    }

    private void reply(String what, String fromUri, String toPath, boolean autoplay, String error) {
        // The outcome becomes the action suffix, for example ...broadcast.DOWNLOADED, so receivers
        // filter by action.
        final Intent intent = new Intent("com.ixtabex.khalid_aljalil.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        intent.putExtra(EXTRA + "AUTOPLAY", autoplay);
        if (error != null) intent.putExtra(EXTRA + "ERROR_MESSAGE", error);
        sendBroadcast(intent);
    }
}
