/*
 * The numeric fields are filled in after construction by the fetch code, and the title is fixed
 * and never null. A single shared empty instance stands for a fetch that found nothing.
 */
package com.ixtabex.khalid_aljalil;

// What a track-info fetch found: Shoutcast server figures, or a file's embedded title and bitrate.
final class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private final String streamTitle;

    StreamMetadata(final String streamTitle) {
        // Null becomes "" so callers can use the title without a null check.
        this.streamTitle = (streamTitle == null) ? "" : streamTitle;
    }

    // Shared instance compared by identity: nothing was found.
    static StreamMetadata empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }
}
