/*
 * Holds one screen's tracks with their play settings and steps the current track through either
 * item order or a shuffled order, under the repeat rules. PlaylistFile writes a playlist as one
 * JSON object and reads that object back; the Playlist(PlaylistFile, ...) constructor then
 * rebuilds fields and items from it. PlaylistExpander builds a new playlist from the screen's
 * parallel track arrays, after fetching each radio playlist entry over HTTP and replacing it with
 * the streams it lists. Every construction path ends in shuffle(), so shuffleOrder matches the
 * item count before any move.
 */
package com.evsalix.maydayimenes;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one screen with the current track and the play order. The current index is -1
 * when there is no current track; shuffleOrder always holds every index once.
 */
public class Playlist {

    /**
     * In SHUFFLE mode, steps follow shuffleOrder; in SEQUENTIAL mode, they follow item indexes and
     * shuffleOrder goes unused.
     */
    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK holds the track only when a track ends; a manual step still moves. ALL_TRACKS
     * wraps at both ends, and OFF stops there.
     */
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum UpdateMode { AUTOMATIC }

    /** MANUAL is a user's step; AUTOMATIC is the step at the end of a track. */
    enum Advance { MANUAL, AUTOMATIC }

    String playlistId;
    String fileName;
    String name;
    String title;
    String description;
    String author;
    String category;
    String folder;
    UpdateMode type = UpdateMode.AUTOMATIC;
    String ownerClassName;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    List<AudioItem> items = new ArrayList<>();
    /**
     * Maps play position to item index as a permutation of 0 to size()-1; checkConsistency
     * verifies this.
     */
    List<Integer> shuffleOrder = new ArrayList<>();
    AudioService.State playerState = AudioService.State.Stopped;
    /**
     * Only setCurrentIndex and move change this, and both keep it at -1 or a valid index.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** The playlist a PlaylistFile has loaded. */
    Playlist(PlaylistFile file, Context context, byte unused) {
        // json stays null until PlaylistFile.load has parsed the file, so load must have succeeded
        // before this constructor runs.
        JSONObject json = file.json;
        // A missing key yields null here rather than a default text.
        playlistId = json.optString("playlistId", null);
        fileName = json.optString("fileName", null);
        name = json.optString("name", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        author = json.optString("author", null);
        category = json.optString("category", null);
        folder = json.optString("folder", null);
        ownerClassName = json.optString("ownerClassName", null);
        // A missing mode key keeps the field's default. A stored name that matches no constant
        // makes valueOf throw IllegalArgumentException.
        type = UpdateMode.valueOf(json.optString("type", type.name()));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        JSONArray array = json.optJSONArray("items");
        // A file without an items array gives an empty playlist.
        for (int i = 0; (array != null) && (i < array.length()); i++) {
            JSONObject entry = array.optJSONObject(i);
            AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                    entry.optString("description", null), AudioItem.SourceType.valueOf(entry.optString("sourceType")));
            item.album = entry.optString("album", null);
            item.artist = entry.optString("artist", null);
            item.year = entry.optString("year", null);
            items.add(item);
        }
        // Neither the play order nor the current index is saved by write, so a loaded playlist
        // gets a fresh random order and has no current track.
        shuffle();
    }

    /** True when this screen's tracks hold a radio playlist to be expanded through the manager. */
    static boolean isExpandable(Context context) {
        // One PLAYLIST-typed entry is enough to return true; an empty type array gives false.
        for (String type : context.getResources().getStringArray(R.array.Audio546678_track_types)) {
            if (AudioItem.SourceType.of(type) == AudioItem.SourceType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Checks the playlist parked in the manager: a full play order and a valid current index. */
    static boolean checkConsistency() {
        // Having no parked playlist counts as consistent.
        Playlist playlist = Audio546678_PlaylistManager.getCurrentPlaylist();
        if (playlist == null) {
            return true;
        }
        // Sorting a copy and checking that entry i equals i proves every index below the size
        // appears exactly once. For example, [2,0,1] sorts to [0,1,2] and passes, while [0,0,2]
        // fails at position 1.
        List<Integer> order = new ArrayList<>(playlist.shuffleOrder);
        Collections.sort(order);
        for (int i = 0; i < order.size(); i++) {
            if (order.get(i) != i) {
                return false;
            }
        }
        // The size check catches an order that is only a prefix, such as [0,1] for three items,
        // which the position test alone would pass.
        return (order.size() == playlist.size())
                && ((playlist.currentIndex == -1) || playlist.isValidIndex(playlist.currentIndex));
    }

    int size() {
        return items.size();
    }

    /** The same playlist, perhaps another copy or version of it. */
    boolean isSame(Playlist other) {
        // Identity rests on playlistId alone, so two playlists whose ids are both null also count
        // as the same.
        return (other != null) && Objects.equals(playlistId, other.playlistId);
    }

    boolean isValidIndex(int index) {
        return (index >= 0) && (index < size());
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // Any out-of-range index, including any index on an empty list, clears the current track
        // to -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        // Without the -1 check, isCurrentIndex(-1) would be true whenever nothing is current.
        return (currentIndex != -1) && (index == currentIndex);
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The cache key of a track. */
    String getTrackKey(int index) {
        AudioItem item = getItem(index);
        // An invalid index gives null instead of throwing.
        return (item != null) ? item.uri : null;
    }

    void shuffle() {
        // Rebuilding from scratch keeps the order a full permutation after items change. The order
        // is random even in SEQUENTIAL mode, where it goes unused.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    void previous() {
        // At the first position with repeat OFF or ONE_TRACK, a step back leaves the current track
        // where it is.
        move(-1, Advance.MANUAL);
    }

    /**
     * With repeat OFF, a step past the last track keeps it current, except at the end of a track
     * (AUTOMATIC), where the list is over and no track stays current.
     */
    void advance(Advance advance) {
        move(1, advance);
    }

    /** With no current track, either direction starts at the first track of the play order. */
    private void move(int step, Advance advance) {
        int count = size();
        if (count == 0) {
            return;
        }
        // This start rule means previous() with nothing current lands on the first track, not the
        // last.
        if (currentIndex == -1) {
            currentIndex = indexAt(0);
            return;
        }
        // When one track repeats, the end of a track replays it by leaving the index unchanged.
        if ((repeatMode == RepeatMode.ONE_TRACK) && (advance == Advance.AUTOMATIC)) {
            return;
        }
        // Steps count in play positions, not item indexes. For example, in SHUFFLE mode with order
        // [2,0,1] and current index 0, the position is 1; a forward step reaches position 2, which
        // is item index 1.
        int position = positionOf(currentIndex) + step;
        // With 3 tracks under ALL_TRACKS, a step past position 2 wraps to 0, and a step before 0
        // wraps to (-1 + 3) % 3 = 2. Under any other repeat mode, a manual step stays put and an
        // automatic one clears the current track.
        if ((position < 0) || (position >= count)) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                if (advance == Advance.AUTOMATIC) {
                    currentIndex = -1;
                }
                return;
            }
            position = (position + count) % count;
        }
        currentIndex = indexAt(position);
    }

    private int indexAt(int position) {
        // In SEQUENTIAL mode, position and item index are the same number.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? shuffleOrder.get(position) : position;
    }

    private int positionOf(int index) {
        // indexOf scans the whole order and gives -1 for an index it does not hold;
        // checkConsistency rules that case out.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? shuffleOrder.indexOf(index) : index;
    }

    /**
     * A playlist saved as JSON text with its save time. A missing file throws
     * FileNotFoundException and leaves the state LOADING; any other failure sets ERROR.
     */
    static class PlaylistFile {

        /**
         * CANCELLED is only ever set from outside this class, which is why state is volatile and
         * load checks it before and during reading.
         */
        enum State { LOADING, SAVING, SAVED, CANCELLED, ERROR }

        volatile State state;
        long savedAtMillis;
        /**
         * Only the one-argument constructor sets this and only write reads it, so write needs that
         * constructor.
         */
        private Playlist playlist;
        /**
         * load fills this, and the Playlist(PlaylistFile, ...) constructor reads it.
         */
        private JSONObject json;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean hasError() {
            // A cancelled file is treated the same as a failed one.
            return (state == State.ERROR) || (state == State.CANCELLED);
        }

        void load(Context context, String fileName) throws IOException {
            // A file cancelled before loading is never opened.
            if (state == State.CANCELLED) {
                return;
            }
            state = State.LOADING;
            InputStream in = context.openFileInput(fileName);
            try {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (state == State.CANCELLED) {
                        // Returning here leaves json and savedAtMillis as they were; the finally
                        // block still closes the stream.
                        return;
                    }
                    text.write(buffer, 0, count);
                }
                // The text is decoded as UTF-8, matching write. savedAtMillis is required, so a
                // file without it throws JSONException and ends as ERROR.
                json = new JSONObject(text.toString("UTF-8"));
                savedAtMillis = json.getLong("savedAtMillis");
                // Only a load that was not cancelled in the meantime becomes SAVED, so a CANCELLED
                // set during parsing survives.
                if (state == State.LOADING) {
                    state = State.SAVED;
                }
            } catch (JSONException e) {
                state = State.ERROR;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.ERROR;
                throw e;
            } finally {
                in.close();
            }
        }

        void write(DataOutputStream out) throws IOException {
            // The save time is taken before serialising and stays in the field even if the write
            // then fails.
            savedAtMillis = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                // JSONObject.put removes a key whose value is null. A null field is therefore
                // absent from the file, and the loading constructor's null fallback restores it as
                // null.
                json.put("savedAtMillis", savedAtMillis);
                json.put("playlistId", playlist.playlistId);
                json.put("fileName", playlist.fileName);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("folder", playlist.folder);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("type", playlist.type.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("album", item.album)
                            .put("artist", item.artist)
                            .put("year", item.year)
                            .put("sourceType", item.sourceType.name()));
                }
                json.put("items", array);
                // The bytes carry no length prefix, so load reads to the end of the stream. This
                // method does not close out; the caller does.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the screen's four track arrays. path is the playlist's id, its
     * folder followed by its name; expand() puts the streams each radio playlist (.pls) lists in
     * its place.
     */
    static class PlaylistExpander {

        /**
         * expand moves the state from PENDING to RUNNING and then to DONE or CANCELLED. cancel can
         * set CANCELLED at any point.
         */
        enum State { PENDING, RUNNING, STATIC, DONE, CANCELLED }

        private static final int TIMEOUT_MILLIS = 15000;
        /**
         * Matches PLS lines such as "File1=<url>" or "Title1=News" in any letter case, capturing
         * the key kind, the entry number and the value.
         */
        private static final Pattern PLS_ENTRY = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");

        String title;
        String description;
        String author;
        String category;
        String path;
        String fileName;
        UpdateMode updateMode = UpdateMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        volatile State state = State.PENDING;
        /**
         * Volatile so that a cancel from another thread is seen by the loops in expand and
         * fetchStreams and by getPlaylist.
         */
        private volatile boolean cancelled;
        private List<AudioItem> tracks = new ArrayList<>();
        private Playlist playlist;

        /**
         * This constructor sets only the owner class name. path must be set before build, which
         * calls lastIndexOf on it.
         */
        PlaylistExpander(Context context) {
            ownerClassName = context.getClass().getName();
        }

        PlaylistExpander(String playlistId, String fileName) {
            this.path = playlistId;
            this.fileName = fileName;
        }

        void cancel() {
            cancelled = true;
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * The four arrays are parallel: entry i of each describes track i. The other three arrays
         * must be at least as long as files, or indexing throws.
         */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            tracks = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.SourceType.of(trackTypes[i])));
            }
        }

        /** The folder is the path up to its last "/"; the file name is the folder's, as in "Audio546678_playlist.json". */
        Playlist build() {
            Playlist built = new Playlist();
            // For the path "music/rock/Live", slash is 10, so folder is "music/rock", name is
            // "Live" and the default file name is "music_rock_playlist.json". A path with no slash
            // has an empty folder and is its own name.
            int slash = path.lastIndexOf('/');
            built.playlistId = path;
            built.folder = (slash >= 0) ? path.substring(0, slash) : "";
            built.name = path.substring(slash + 1);
            built.fileName = (fileName != null) ? fileName : built.folder.replace('/', '_') + "_playlist.json";
            built.title = title;
            built.description = description;
            built.author = author;
            built.category = category;
            built.type = updateMode;
            built.shuffleMode = shuffleMode;
            built.repeatMode = repeatMode;
            built.ownerClassName = ownerClassName;
            // Copied so that later changes to tracks do not reach the built playlist.
            built.items = new ArrayList<>(tracks);
            built.shuffle();
            return built;
        }

        /** An entry that cannot be fetched stays as given; a cancelled expansion has no playlist. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.RUNNING;
            // The loop below blocks on network reads on the calling thread, so expand belongs off
            // the main thread.
            setTracks(files, titles, descriptions, trackTypes);
            List<AudioItem> expanded = new ArrayList<>();
            for (AudioItem track : tracks) {
                // Only PLAYLIST entries are fetched, and none once cancelled. An entry whose fetch
                // yields nothing stays as it is; one whose PLS lists File1 and File2 becomes two
                // STREAM tracks.
                List<AudioItem> streams = (track.sourceType == AudioItem.SourceType.PLAYLIST) && !cancelled
                        ? fetchStreams(track) : Collections.<AudioItem>emptyList();
                if (streams.isEmpty()) {
                    expanded.add(track);
                } else {
                    expanded.addAll(streams);
                }
            }
            tracks = expanded;
            // build still runs after a cancel, but getPlaylist then returns null.
            playlist = build();
            // Reading cancelled here lets a cancel made during the loop end in CANCELLED instead
            // of being overwritten by DONE.
            state = cancelled ? State.CANCELLED : State.DONE;
            return this;
        }

        Playlist getPlaylist() {
            return cancelled ? null : playlist;
        }

        /** The FileN entries of a PLS file, in order, each titled by its TitleN or else by the entry. */
        private List<AudioItem> fetchStreams(AudioItem entry) {
            List<AudioItem> streams = new ArrayList<>();
            HttpURLConnection http = null;
            try {
                http = (HttpURLConnection) new URL(entry.uri).openConnection();
                http.setConnectTimeout(TIMEOUT_MILLIS);
                http.setReadTimeout(TIMEOUT_MILLIS);
                // A non-200 response yields no streams, so the entry stays as given.
                if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // The TreeMap orders streams by entry number, so File2 comes before File10
                    // whatever order the lines arrive in.
                    Map<Integer, String> urls = new TreeMap<>();
                    Map<Integer, String> titles = new HashMap<>();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF-8"));
                    String line;
                    // A cancel stops reading at the next line, yet the streams parsed so far are
                    // still returned.
                    while (!cancelled && ((line = reader.readLine()) != null)) {
                        Matcher matcher = PLS_ENTRY.matcher(line.trim());
                        if (matcher.matches()) {
                            Map<Integer, String> target = "file".equalsIgnoreCase(matcher.group(1)) ? urls : titles;
                            // The value is trimmed, and a repeated entry number keeps the last
                            // value read.
                            target.put(Integer.valueOf(matcher.group(2)), matcher.group(3).trim());
                        }
                    }
                    for (Map.Entry<Integer, String> url : urls.entrySet()) {
                        String streamTitle = titles.get(url.getKey());
                        streams.add(new AudioItem(url.getValue(),
                                ((streamTitle == null) || streamTitle.isEmpty()) ? entry.title : streamTitle,
                                entry.description, AudioItem.SourceType.STREAM));
                    }
                }
            } catch (IOException | NumberFormatException e) {
                // Any failure, including an entry number too large for an Integer, discards the
                // partial results, so the entry stays as given.
                streams.clear();
            } finally {
                if (http != null) {
                    http.disconnect();
                }
            }
            return streams;
        }
    }
}
