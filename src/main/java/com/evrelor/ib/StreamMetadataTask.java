/*
 * doInBackground turns the stream url into the server's status-page url and reads a bounded amount
 * of the page. It strips the tags and parses the seven comma-separated fields into a MetadataInfo.
 * On failure it returns null and leaves a code in the code field. onPostExecute then passes that
 * code with the url to the callback's onPathResult before handing over empty details. The url and
 * code fields carry state from doInBackground to onPostExecute, so one instance serves one
 * execution.
 */
package com.evrelor.ib;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a live stream's SHOUTCAST server for its status page, /7.html on the stream's host and port,
 * executed with the stream's url. The page's body is one line: current listeners, stream status,
 * peak listeners, max listeners, unique listeners, bitrate, song title (the title may hold commas).
 */
public class StreamMetadataTask extends MetadataTask<String, MetadataInfo> {
    /** onPathResult's code for an answer that is not a status line. */
    static final int NOT_A_STATUS_LINE = -1;
    /** onPathResult's code for a connection that failed. */
    static final int CONNECTION_FAILED = -3;

    private static final Pattern STATUS_LINE =
            Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*)");
    /** The status line is short; a server that streams audio instead is not read further. */
    private static final int MAX_PAGE_LENGTH = 8192;
    /**
     * Ten seconds, used for both connecting and reading; a timeout is an IOException and ends as
     * CONNECTION_FAILED.
     */
    private static final int TIMEOUT = 10000;

    private final TrackLoader.Callback callback;
    private String url;
    /**
     * Set only on failure, and read by onPostExecute only when the result is null.
     */
    private int code;

    public StreamMetadataTask(TrackLoader.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected MetadataInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) statusPage.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // A SHOUTCAST server gives its pages to browsers only; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            MetadataInfo info = null;
            // A non-200 answer leaves info null, so it is reported as NOT_A_STATUS_LINE rather
            // than as a connection failure.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                info = parse(readPage(connection));
            }
            if (info == null) {
                code = NOT_A_STATUS_LINE;
            }
            return info;
        } catch (IOException e) {
            code = CONNECTION_FAILED;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readPage(HttpURLConnection connection) throws IOException {
        StringBuilder page = new StringBuilder();
        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        try {
            char[] buffer = new char[1024];
            int count;
            // The length is checked before each read, so the page can run up to 1023 characters
            // past the limit; an endless audio stream stops here.
            while (page.length() < MAX_PAGE_LENGTH && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
        } finally {
            reader.close();
        }
        return page.toString();
    }

    /**
     * The page's text without its html tags must be the status line, else the result is null.
     */
    private static MetadataInfo parse(String page) {
        // E.g. "<html><body>5,1,9,100,7,128,Artist - Song, Live</body></html>" becomes the bare
        // line. Group 7 keeps "Artist - Song, Live" whole, because only the first six fields must
        // be digits.
        Matcher matcher = STATUS_LINE.matcher(page.replaceAll("<[^>]*>", "").trim());
        if (!matcher.matches()) {
            return null;
        }
        MetadataInfo info = new MetadataInfo();
        info.currentListeners = Integer.parseInt(matcher.group(1));
        info.status = Integer.parseInt(matcher.group(2));
        info.peakListeners = Integer.parseInt(matcher.group(3));
        info.maxListeners = Integer.parseInt(matcher.group(4));
        info.uniqueListeners = Integer.parseInt(matcher.group(5));
        info.bitrate = Integer.parseInt(matcher.group(6));
        info.streamTitle = matcher.group(7);
        return info;
    }

    /**
     * A stream that gave no status line is reported to onPathResult first; the info dialog opens
     * either way.
     */
    @Override
    protected void onPostExecute(MetadataInfo info) {
        if (info == null) {
            callback.onPathResult(url, code);
            // The callback always receives details; a failed lookup gives it MetadataInfo.empty()
            // in place of parsed data.
            info = MetadataInfo.empty();
        }
        callback.onTrackDetails(info);
    }
}
