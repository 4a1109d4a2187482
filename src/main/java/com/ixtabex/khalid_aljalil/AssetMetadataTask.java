/*
 * Opens the asset descriptor's byte range in a MediaMetadataRetriever on the task's background
 * thread and hands it to TrackMetadata's shared read. Any failure gives empty metadata instead of
 * throwing.
 */
package com.ixtabex.khalid_aljalil;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

// Asset tracks: the embedded title and bitrate of the opened asset; closes the descriptor.
class AssetMetadataTask extends TrackMetadata<AssetFileDescriptor> {
    AssetMetadataTask(final Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(final AssetFileDescriptor... params) {
        // try-with-resources closes the retriever and the descriptor even when reading fails;
        // params[0] must be present.
        try (AssetFileDescriptor fd = params[0]; MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return read(retriever);
        } catch (final IOException | RuntimeException e) {
            return StreamMetadata.empty();
        }
    }
}
