package mana.telugu.best.item.songs;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**An ordered list of tracks with a current index and the repeat and shuffle modes. The items keep
 * their order; while shuffled, next and previous follow a random order of play.*/
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**MANUAL: the user asked for the next track; COMPLETED: the current track ended.*/
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistKind { AUTOMATIC }

    /**Application context kept from the screens, to read M3U files from the assets in expand.*/
    private static Context appContext;

    /**Identity key, e.g. "Audio153361/playlist_620618_601399_153361".*/
    public String id;
    public String name;
    /**Assets sub-folder of asset items; null or "" is the assets root.*/
    public String folder;
    public String author;
    public String category;
    public String description;
    public String language;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /**Item indices in the order of play while shuffled; null until first needed.*/
    private List<Integer> order;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**@return True if some track type is M3U, so the playlist manager must expand the arrays.*/
    public static boolean isExpandable(Context c, int trackTypesArrayRes, int filesArrayRes) {
        appContext = c.getApplicationContext();
        for (String type : c.getResources().getStringArray(trackTypesArrayRes)) {
            if (parseType(type) == TrackType.M3U) return true;
        }
        return false;
    }

    /**Called before comparing with the service's playlist; nothing to do.*/
    public static void syncState() {
    }

    private static TrackType parseType(String value) {
        return TrackType.valueOf(value.trim().toUpperCase(Locale.US));
    }

    public int size() {
        return items.size();
    }

    /**@return True if other has the same id.*/
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameAs(Object other) {
        return this == other;
    }

    /**@return True if other plays the same items in the same order.*/
    public boolean hasSameShuffle(Playlist other) {
        if (other == null || other.size() != size()) return false;
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(items.get(playIndex(i)), other.items.get(other.playIndex(i)))) return false;
        }
        return true;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    /**@return The item at i, or null when i is not valid.*/
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item == null ? null : item.uri;
    }

    /**@return The current index, -1 for none.*/
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public boolean isCurrentIndex(int i) {
        return i == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**Moves back one track; before the first only ALL_TRACKS wraps.
     * @return The new current item, or null when it stays.*/
    public AudioItem previous() {
        int position = playPosition();
        if (position > 0) {
            currentIndex = playIndex(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = playIndex(items.size() - 1);
        } else {
            return null;
        }
        return getCurrentItem();
    }

    /**Moves on one track. ONE_TRACK repeats the current track unless the move is MANUAL;
     * after the last only ALL_TRACKS wraps.
     * @return The new current item, or null when it stays.*/
    public AudioItem next(AdvanceReason r) {
        if (repeatMode == RepeatMode.ONE_TRACK && r != AdvanceReason.MANUAL && isValidIndex(currentIndex)) {
            return getCurrentItem();
        }
        int position = playPosition();
        if (position + 1 < items.size()) {
            currentIndex = playIndex(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = playIndex(0);
        } else {
            return null;
        }
        return getCurrentItem();
    }

    /**Makes a new random order of play that starts with the current item, which stays current.*/
    public void shuffle() {
        order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) order.add(i);
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) Collections.swap(order, 0, order.indexOf(currentIndex));
    }

    /**@return The current item's place in the order of play, -1 for none.*/
    private int playPosition() {
        if (shuffleMode != ShuffleMode.SHUFFLE) return currentIndex;
        if (order == null) shuffle();
        return order.indexOf(currentIndex);
    }

    /**@return The index of the item at this place in the order of play.*/
    private int playIndex(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE && order != null ? order.get(position) : position;
    }

    /**@return The index of the first item matching item, or -1.*/
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) return i;
        }
        return -1;
    }

    /**@return The index of the first item with this uri, or -1.*/
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) return i;
        }
        return -1;
    }

    private JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("title", item.title).put("description", item.description)
                    .put("uri", item.uri).put("album", item.album).put("artist", item.artist)
                    .put("year", item.year).put("type", item.type == null ? null : item.type.name()));
        }
        return new JSONObject().put("id", id).put("name", name).put("folder", folder)
                .put("author", author).put("category", category).put("description", description)
                .put("language", language).put("repeatMode", repeatMode.name())
                .put("shuffleMode", shuffleMode.name()).put("items", array);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
                    o.optString("uri", null), o.has("type") ? TrackType.valueOf(o.getString("type")) : null);
            item.album = o.optString("album", null);
            item.artist = o.optString("artist", null);
            item.year = o.optString("year", null);
            items.add(item);
        }
        Playlist p = new Playlist(items);
        p.id = json.optString("id", null);
        p.name = json.optString("name", null);
        p.folder = json.optString("folder", null);
        p.author = json.optString("author", null);
        p.category = json.optString("category", null);
        p.description = json.optString("description", null);
        p.language = json.optString("language", null);
        p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        return p;
    }

    /**Builds a playlist: from a screen's arrays (activities), or by expanding them on the
     * playlist manager's worker thread, where cancel() may come from the main thread.*/
    public static class PlaylistBuilder {

        public String id;
        public PlaylistKind kind;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String author;
        public String category;
        public String description;
        public String language;

        private String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistBuilder(Context c) {
            appContext = c.getApplicationContext();
        }

        /**For the playlist managers: the expansion counts as started until expand returns.*/
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
            started = true;
        }

        /**Adds one item per entry of the four parallel arrays, as they are.*/
        public PlaylistBuilder fromResources(Context c, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            appContext = c.getApplicationContext();
            Resources r = c.getResources();
            String[] files = r.getStringArray(filesRes);
            String[] titles = r.getStringArray(titlesRes);
            String[] descriptions = r.getStringArray(descriptionsRes);
            String[] types = r.getStringArray(trackTypesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], descriptions[i], files[i], parseType(types[i])));
            }
            return this;
        }

        /**Adds the entries, each M3U entry replaced by its tracks. Blocking; reads the M3U from the
         * assets or over http(s). A read error makes build() return null.*/
        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    TrackType type = parseType(trackTypes[i]);
                    if (type == TrackType.M3U) {
                        addM3u(files[i], titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
                started = false;
            }
            return this;
        }

        /**#EXTINF lines give the next entry's title (after the first comma); other # lines and
         * blank lines are skipped; an http(s) line is REMOTE, any other an asset path.*/
        private void addM3u(String file, String title, String description) throws IOException {
            HttpURLConnection connection = HttpDownloader.openConnection(file, "audio/x-mpegurl, */*", null, 30000, 60000);
            InputStream in = connection != null ? connection.getInputStream() : appContext.getAssets().open(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String entryTitle = null;
                String line;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        AudioItem item = new AudioItem(entryTitle != null ? entryTitle : title, description, line, TrackType.ASSET);
                        if (item.hasWebUri()) item.type = TrackType.REMOTE;
                        items.add(item);
                        entryTitle = null;
                    }
                }
            } finally {
                reader.close();
                if (connection != null) connection.disconnect();
            }
        }

        /**@return The playlist, or null when expand failed.*/
        public Playlist build() {
            if (failed) return null;
            Playlist p = new Playlist(new ArrayList<AudioItem>(items));
            p.id = id;
            p.name = name;
            p.author = author;
            p.category = category;
            p.description = description;
            p.language = language;
            p.repeatMode = repeatMode;
            p.shuffleMode = shuffleMode;
            return p;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**@return True while expand runs.*/
        public boolean isRunning() {
            return running;
        }

        /**@return True from the manager's constructor until expand returns.*/
        public boolean isStarted() {
            return started;
        }
    }

    /**Reads and writes the playlist file: JSON in app-private storage holding the playlist and
     * the time it was written.*/
    public static class PlaylistLoader {

        public enum PlaylistLoaderState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        /**Written from the main thread to cancel.*/
        public volatile PlaylistLoaderState state = PlaylistLoaderState.PENDING;
        /**When the loaded file was written, ms.*/
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist p) {
            playlist = p;
        }

        /**Reads the file and its timestamp; does nothing once cancelled.
         * @throws java.io.FileNotFoundException When there is no file.*/
        public void load(Context c, String filename) throws IOException {
            if (isCancelled()) return;
            state = PlaylistLoaderState.READING;
            try {
                InputStream in = c.openFileInput(filename);
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) text.append(line).append('\n');
                } finally {
                    reader.close();
                }
                JSONObject file = new JSONObject(text.toString());
                timestamp = file.getLong("timestamp");
                json = file.getJSONObject("playlist");
                end(PlaylistLoaderState.DONE);
            } catch (JSONException e) {
                end(PlaylistLoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                end(PlaylistLoaderState.FAILED);
                throw e;
            }
        }

        /**@return The playlist of the loaded file.*/
        public Playlist read(Context c) throws IOException {
            try {
                return fromJson(json);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**Writes the playlist with the current time.*/
        public void write(Context c, String filename) throws IOException {
            state = PlaylistLoaderState.WRITING;
            try {
                timestamp = System.currentTimeMillis();
                String text = new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson()).toString();
                OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                end(PlaylistLoaderState.DONE);
            } catch (JSONException e) {
                end(PlaylistLoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                end(PlaylistLoaderState.FAILED);
                throw e;
            }
        }

        /**Sets the final state unless the main thread cancelled meanwhile.*/
        private void end(PlaylistLoaderState s) {
            if (state != PlaylistLoaderState.CANCELLED) state = s;
        }

        public boolean isCancelled() {
            return state == PlaylistLoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == PlaylistLoaderState.FAILED;
        }

        public boolean isReading() {
            return state == PlaylistLoaderState.READING;
        }

        public boolean isPending() {
            return state == PlaylistLoaderState.PENDING;
        }
    }
}
