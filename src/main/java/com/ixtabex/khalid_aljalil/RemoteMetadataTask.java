/*
 * Background task that reads the metadata of the uri in params[0] through MediaMetadataRetriever
 * and the inherited read, and returns an empty result on any failure.
 */
package com.ixtabex.khalid_aljalil;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

// Remote files: the embedded title and bitrate read from the uri.
class RemoteMetadataTask extends TrackMetadata<String> {
    RemoteMetadataTask(final Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(final String... params) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // The map overload of setDataSource accepts remote uris; the empty map sends no extra
            // headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return read(retriever);
        } catch (final IOException | RuntimeException e) {
            return StreamMetadata.empty();
        }
    }
}
