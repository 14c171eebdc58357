package com.privinor.allmrbigsongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the status of a SHOUTcast (v1) stream from its status page {@code /7.html} on the
 * stream's own host and port. The page's body is the line
 * {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}.
 * Execute it with the stream's URL. On the UI thread the callback gets the parsed status; after a
 * failure it gets {@link ResultCallback#onError} with the URL it was given, then
 * {@link StreamMetadata#empty()}. A cancelled task calls neither.
 */
@SuppressWarnings("WeakerAccess")
final class MetadataFetchTask extends TrackInfoTask<String, StreamMetadata> {

    interface ResultCallback {
        void onResult(StreamMetadata metadata);

        /**
         * @param html      the stream URL the task was executed with
         * @param errorCode -1 or -3 when the server answered without a usable status page (not worth
         *                  asking again), -2 when it could not be reached or read
         */
        void onError(String html, int errorCode);
    }

    /** The server answered, but not with a status page (an HTTP error, or no HTML body). */
    private static final int ERROR_NOT_STATUS_PAGE = -1;
    /** The server could not be reached or read. */
    private static final int ERROR_IO = -2;
    /** The status page's body is not the seven-field status line. */
    private static final int ERROR_BAD_STATUS = -3;

    /**
     * SHOUTcast v1 answers a client whose agent does not look like a browser with the audio
     * stream instead of the status page.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";
    private static final int TIMEOUT_MS = 15000;
    /** At most this much of the answer is read; a status page is far smaller. */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    private final ResultCallback callback;
    private String url;
    /** Set by doInBackground when it fails; 0 after success. */
    private volatile int errorCode;

    MetadataFetchTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NOT_STATUS_PAGE;
                return null;
            }
            return parse(read(connection));
        } catch (IOException e) {
            errorCode = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (errorCode != 0) {
            callback.onError(url, errorCode);
        }
        callback.onResult(metadata != null ? metadata : StreamMetadata.empty());
    }

    /**
     * Reads the answer, at most {@link #MAX_PAGE_BYTES}, in the charset the server names (UTF-8
     * when it names none).
     */
    private static String read(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();
        try {
            byte[] buffer = new byte[4096];
            int count;
            while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer, 0, Math.min(buffer.length, MAX_PAGE_BYTES - page.size()))) != -1) {
                page.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        String charset = "UTF-8";
        String contentType = connection.getContentType();
        if (contentType != null) {
            int index = contentType.toLowerCase(Locale.US).indexOf("charset=");
            if (index >= 0) {
                charset = contentType.substring(index + 8).split(";")[0].replace("\"", "").trim();
            }
        }
        return page.toString(charset);
    }

    /**
     * Parses the status line in the page's body; sets {@link #errorCode} and returns null when
     * there is none.
     */
    private StreamMetadata parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body");
        start = start < 0 ? -1 : lower.indexOf('>', start);
        int end = start < 0 ? -1 : lower.indexOf("</body>", start);
        if (end < 0) {
            errorCode = ERROR_NOT_STATUS_PAGE;
            return null;
        }
        // The song title is the last field and may itself contain commas.
        String[] fields = page.substring(start + 1, end).split(",", 7);
        if (fields.length < 7) {
            errorCode = ERROR_BAD_STATUS;
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < values.length; i++) {
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            errorCode = ERROR_BAD_STATUS;
            return null;
        }
        return new StreamMetadata(values[0], values[1], values[2], values[3], values[4], values[5], fields[6].trim());
    }
}
