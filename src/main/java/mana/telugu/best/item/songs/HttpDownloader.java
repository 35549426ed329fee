package mana.telugu.best.item.songs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**Static helpers to fetch a file over http(s).*/
public final class HttpDownloader {

    /**Told the expected size and the progress of a download.*/
    public interface ProgressListener {
        /**@param progressBytes Bytes written so far.
         * @return True to stop the download (cancelled).*/
        boolean onProgress(long progressBytes);
        /**@param moreBytes Bytes to add to the expected size.*/
        void addBytes(long moreBytes);
    }

    private HttpDownloader() {
    }

    /**Opens a GET connection to url.
     * @param acceptHeader Value of the Accept header, or null for none.
     * @param userAgent Value of the User-Agent header, or null for the default.
     * @return The connection, not yet connected, or null when url is not http(s).*/
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        if (url == null) return null;
        String lower = url.toLowerCase(Locale.US);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) return null;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }

    /**@return True if the response's content type, without parameters, is one of mimeTypes.*/
    public static boolean hasContentType(HttpURLConnection c, Collection<String> mimeTypes) {
        String type = c.getContentType();
        if (type == null) return false;
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) type = type.substring(0, semicolon);
        return mimeTypes.contains(type.trim().toLowerCase(Locale.US));
    }

    /**Writes the response body to the file to. A file left incomplete (error or cancel) is deleted.
     * @param l Told the content length when known, then the bytes written after each chunk;
     *          the download stops when it returns true.*/
    public static void downloadToFile(HttpURLConnection c, File to, ProgressListener l) throws IOException {
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = c.getInputStream();
            long length = c.getContentLength();
            if (length >= 0 && l != null) l.addBytes(length);
            out = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            long total = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                total += n;
                if (l != null && l.onProgress(total)) return;
            }
            complete = true;
        } finally {
            if (out != null) out.close();
            if (in != null) in.close();
            c.disconnect();
            if (out != null && !complete) to.delete();
        }
    }
}
