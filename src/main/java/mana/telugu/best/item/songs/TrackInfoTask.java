package mana.telugu.best.item.songs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the SHOUTcast v1 statistics page (7.html) of a live stream's server. Its body holds
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * Ends with one onTrackInfo, TrackInfo.empty() on failure, after onError.
 */
public class TrackInfoTask extends TrackAsyncTask<String, TrackInfo> {

    /** The server answered without 7.html data. */
    public static final int ERROR_BAD_RESPONSE = -1;
    /** Network failure (transient). */
    public static final int ERROR_IO = -2;
    /** The 7.html data is unparseable. */
    public static final int ERROR_PARSE = -3;

    public interface Listener {
        /** url is the uri that was queried. */
        void onError(String url, int errorCode);
        void onTrackInfo(TrackInfo trackInfo);
    }

    private final Listener listener;
    private String url;
    private int errorCode;

    public TrackInfoTask(Listener l) {
        listener = l;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            URL statsUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            // SHOUTcast v1 serves the page only to browsers; others get the stream itself.
            connection = HttpDownloader.openConnection(statsUrl.toString(), null, "Mozilla/5.0", 15000, 15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_BAD_RESPONSE;
                return TrackInfo.empty();
            }
            return parse(readBody(connection.getInputStream()));
        } catch (IOException e) {
            errorCode = ERROR_IO;
            return TrackInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readBody(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The page is one short line; a server streaming audio instead is cut off.
            while (out.size() < 65536 && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private TrackInfo parse(String html) {
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        String[] fields = start >= 0 && end > start
            ? html.substring(start + 6, end).split(",", 7) : new String[0];
        if (fields.length < 7) {
            errorCode = ERROR_BAD_RESPONSE;
            return TrackInfo.empty();
        }
        try {
            TrackInfo info = new TrackInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.serverStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.streamTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            errorCode = ERROR_PARSE;
            return TrackInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (errorCode != 0) {
            listener.onError(url, errorCode);
        }
        listener.onTrackInfo(trackInfo);
    }
}
