/*
 * Subclasses supply doInBackground for their own Params type, and this class only delivers the
 * result. item is a plain field and is not passed to execute, so it must be assigned before
 * execute or the callback reports the wrong track. read is a static helper a subclass can call
 * with a retriever already set to a data source.
 */
package com.ixtabex.khalid_aljalil;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.TextUtils;

// Base of the track-info fetches: reads a StreamMetadata in the background and hands it, with the
// track it was asked about, to the callback on the main thread.
abstract class TrackMetadata<Params> extends AsyncTask<Params, Void, StreamMetadata> {
    interface Callback {
        void metadataComplete(AudioItem item, StreamMetadata metadata);
    }

    private final Callback callback;
    // The track asked about, handed on by the activity before execute.
    AudioItem item;

    TrackMetadata(final Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(final StreamMetadata metadata) {
        // Whatever doInBackground returned, null included, is passed on unchanged together with
        // the item.
        callback.metadataComplete(item, metadata);
    }

    // The embedded title and bitrate (reported in kbit/s like Shoutcast's); empty() when neither.
    static StreamMetadata read(final MediaMetadataRetriever retriever) {
        final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        final String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(bitrate)) {
            return StreamMetadata.empty();
        }
        final StreamMetadata metadata = new StreamMetadata(title);
        if (!TextUtils.isEmpty(bitrate)) {
            // The retriever reports bits per second as text, so "128000" becomes 128; text that is
            // not a number throws NumberFormatException.
            metadata.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
        }
        return metadata;
    }
}
