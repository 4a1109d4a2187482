/*
 * Runs on TrackMetadata's background thread with the stream url as params[0]. It fetches a page
 * from the same host and port, strips the HTML tags and splits the fields into a StreamMetadata.
 * Any network, format or number problem gives empty metadata instead of throwing.
 */
package com.ixtabex.khalid_aljalil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

// Live streams: reads the Shoutcast server's /7.html, "current,status,peak,max,unique,bitrate,title".
class CacheDownloadTask extends TrackMetadata<String> {
    CacheDownloadTask(final Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(final String... params) {
        try {
            final URL stream = new URL(params[0]);
            // A url without a port gives -1, which keeps the protocol's default port; the path and
            // query are replaced by /7.html.
            final HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Shoutcast answers other user agents with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // 15-second timeouts bound how long the task can block on a silent server.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            final StringBuilder body = new StringBuilder();
            try {
                final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are joined without separators, so a line break inside a field
                        // disappears instead of splitting it.
                        body.append(line);
                    }
                } finally {
                    reader.close();
                }
            } finally {
                connection.disconnect();
            }
            // The title is last and may itself contain commas.
            final String[] fields = body.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
            // Fewer than seven fields means the page is not in the expected form.
            if (fields.length < 7) {
                return StreamMetadata.empty();
            }
            final StreamMetadata metadata = new StreamMetadata(fields[6].trim());
            // One non-numeric count throws NumberFormatException, which is caught below, so the
            // title is discarded as well.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (final IOException | NumberFormatException e) {
            return StreamMetadata.empty();
        }
    }
}
