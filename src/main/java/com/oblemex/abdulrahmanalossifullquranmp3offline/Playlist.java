/*
 * Holds one screen's tracks, the current track, and the shuffle and repeat modes, and moves the
 * current index along a play order. PlaylistExpander builds a Playlist from a screen's string
 * arrays, and PlaylistLoader writes one to a JSON file in the app's files folder and reads it
 * back. currentIndex is either -1, meaning no current track, or a valid position; setCurrentIndex
 * and every move keep it that way. In SHUFFLE mode the play order is a stored permutation that
 * playOrder() creates lazily, so the first advance, previous or hasSameOrder call may create it.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one player screen, with the current track, the play order and the modes. The id
 * is the screen's asset path, so every copy of a screen's playlist (built, expanded, loaded) is
 * the same playlist. Indexes are track positions in the list; shuffling changes only the order in
 * which advance() and previous() visit them.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpansionMode { AUTOMATIC }

    /** MANUAL: the user skips (wraps around at the ends); COMPLETED: a track ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    public String folder;
    public String ownerClassName;
    public String description;
    public String author;
    public String category;
    public String artwork;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Owned list handed in by the constructor. build() and parse() each pass a fresh list, so no
     * other code adds to it.
     */
    private final List<AudioItem> items;
    /**
     * A permutation of 0..size-1 used in SHUFFLE mode. It is null until shuffle() first runs, and
     * playOrder() rebuilds it when its size no longer matches the list.
     */
    private List<Integer> shuffledOrder;
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any out-of-range value, including a saved index beyond a shorter list, becomes -1
        // instead of being stored.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check stops a caller passing -1 from matching when no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Uses AudioItem.matches, so with duplicate tracks the first match wins; returns -1
            // when none match.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Tracks with a null URI are skipped, so a null argument never matches, and among
            // duplicate URIs the first wins.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same screen's playlist, whatever its tracks are now. */
    public boolean isSamePlaylist(Playlist other) {
        // Needs a non-null id on this side; two playlists with null ids are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same places. */
    public boolean isEqualTo(Object other) {
        if (other == this) {
            return true;
        }
        // The cheap checks come first (type, id, then size) before the tracks are compared one by
        // one.
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)
                || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(((Playlist) other).getItem(i))) {
                return false;
            }
        }
        return true;
    }

    /** Called before two playlists are compared; a playlist keeps nothing that needs checking. */
    public static void validate() {
    }

    /** A new random order that starts with the current track. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf removes the value, not the element at that position. Example: 4
            // tracks with current 2 and a shuffle of [3,2,0,1] give [3,0,1], then [2,3,0,1], so
            // the current track leads and the rest follow in random order.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffledOrder = order;
    }

    public boolean hasSameOrder(Playlist other) {
        // In SEQUENTIAL mode both orders are 0..n-1, so two sequential playlists of equal size
        // always match. In SHUFFLE mode the call may create a shuffled order on either playlist.
        return other == this || (other != null && playOrder().equals(other.playOrder()));
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Rebuilt when tracks were added or removed since the last shuffle, so every position
            // stays reachable.
            if (shuffledOrder == null || shuffledOrder.size() != items.size()) {
                shuffle();
            }
            return shuffledOrder;
        }
        // The sequential order is rebuilt on every call rather than stored.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order. A completed track is repeated in ONE_TRACK mode,
     * and the end of the list stops playback (false) unless the mode is ALL_TRACKS.
     */
    public boolean advance(AdvanceReason reason) {
        // With no tracks nothing moves and the index is left as it is.
        if (items.isEmpty()) {
            return false;
        }
        // Repeating one track applies only to a track that ended. A manual skip still moves on,
        // and with no current track there is nothing to repeat.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // When no track is current, indexOf gives -1, so position becomes 0 and the first track in
        // play order is chosen. Example, sequential with 3 tracks: current 1 gives position 2
        // (track 2), and current 2 gives position 3, which is past the end.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // Past the end, a completed last track stops, returning false and leaving the index
            // unchanged, unless the repeat mode is ALL_TRACKS. A manual skip always wraps to
            // position 0.
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves to the previous track in play order, wrapping around to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = playOrder();
        // From the first track, position -1 wraps to the last, and from no current track indexOf
        // gives -1, position -2, which also wraps. Example: 3 sequential tracks with current 0
        // move to track 2.
        int position = order.indexOf(currentIndex) - 1;
        currentIndex = order.get((position < 0) ? order.size() - 1 : position);
        return true;
    }

    /**
     * A playlist with a remote track or a live stream is expanded and saved by its
     * PlaylistManager; one made of assets alone is built straight from the arrays.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // Walks both arrays only as far as the shorter one. A non-ASSET type with an empty file
        // name does not count, and valueOf throws IllegalArgumentException on a string that is not
        // a TrackType name.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) != AudioItem.TrackType.ASSET
                    && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Builds a playlist from a screen's arrays: files, titles, descriptions and track types. */
    public static class PlaylistExpander {
        /**
         * PENDING becomes RUNNING on the first expand and DONE on build. cancel() sets CANCELLED
         * at any time, and only RUNNING lets expand add tracks.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String id;
        public String name;
        public String path;
        public String ownerClassName;
        public String description;
        public String author;
        public String category;
        public String artwork;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel() from another thread is seen by the expand loop.
         */
        private volatile State state = State.PENDING;

        /** A screen's expander: the playlist is named after the screen. */
        public PlaylistExpander(Context context) {
            // Only an Activity has a title to use; any other context leaves the name null. id also
            // stays null until set, so build() falls back to path.
            if (context instanceof Activity) {
                name = String.valueOf(((Activity) context).getTitle());
            }
        }

        /** An expander for an existing playlist, keeping its id (its asset path) and name. */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
            this.path = id;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId),
                    resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId),
                    resources.getStringArray(trackTypesResId));
        }

        /** Adds one track per file; a missing title or description is left empty. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // Only the first expand moves PENDING to RUNNING. After build (DONE) or a cancel, this
            // call and later ones add nothing.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // The state is read again on each step, so a cancel from another thread stops the loop
            // between tracks. trackTypes must be at least as long as files, or
            // ArrayIndexOutOfBoundsException is thrown. Example: 3 files and 2 titles give the
            // third track an empty title.
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                items.add(new AudioItem((i < titles.length) ? titles[i] : "",
                        (i < descriptions.length) ? descriptions[i] : "", files[i],
                        AudioItem.TrackType.valueOf(trackTypes[i])));
            }
            return this;
        }

        public Playlist build() {
            // id takes precedence over path, and the item list is copied, so the built playlist
            // does not share the expander's list.
            Playlist playlist = new Playlist((id != null) ? id : path, new ArrayList<>(items));
            playlist.name = name;
            playlist.folder = path;
            playlist.ownerClassName = ownerClassName;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.expansionMode = expansionMode;
            // A cancelled expander stays CANCELLED after build, so callers can still see the
            // cancel.
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files folder and reads it back. The file's
     * modification time is the playlist's timestamp. The state may be set to CANCELLED from
     * another thread; a load stops at the next step.
     */
    public static class PlaylistLoader {
        public enum FileLoadState { PENDING, READING, PARSING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED set from another thread stops the read loop and the later
         * checks.
         */
        public volatile FileLoadState state = FileLoadState.PENDING;
        /**
         * The file's modification time in milliseconds, set when the file is read or written; 0
         * until then.
         */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            // A missing file sets FAILED and throws. This happens before the cancel check, so a
            // missing file is reported even after a cancel.
            File file = new File(context.getFilesDir(), filename);
            if (!file.exists()) {
                state = FileLoadState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            if (isCancelled()) {
                return;
            }
            state = FileLoadState.READING;
            timestamp = file.lastModified();
            // Reads the whole file into one buffer sized by its length. The loop ends early when
            // the state leaves READING, as on a cancel, or when the stream ends.
            byte[] bytes = new byte[(int) file.length()];
            try (InputStream in = new FileInputStream(file)) {
                int read = 0;
                while (read < bytes.length && state == FileLoadState.READING) {
                    int n = in.read(bytes, read, bytes.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
            }
            // A cancel during reading returns here without parsing, and the state stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = FileLoadState.PARSING;
            try {
                json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                playlist = parse(json);
            }
            catch (JSONException | IllegalArgumentException e) {
                state = FileLoadState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
            // A cancel that arrived during parsing is kept, though the parsed playlist is still
            // stored.
            if (!isCancelled()) {
                state = FileLoadState.DONE;
            }
        }

        public Playlist toPlaylist(Context context) {
            // Returns the playlist given to the constructor or parsed by the last successful load;
            // with the no-argument constructor it is null until load succeeds.
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = FileLoadState.WRITING;
            File file = new File(context.getFilesDir(), filename);
            try (OutputStream out = new FileOutputStream(file)) {
                // The JSON is written in a single call, and timestamp then takes the file's new
                // modification time.
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (JSONException e) {
                state = FileLoadState.FAILED;
                throw new IOException("Cannot write playlist " + filename, e);
            }
            timestamp = file.lastModified();
            state = FileLoadState.DONE;
        }

        public boolean isPending() {
            return state == FileLoadState.PENDING;
        }

        public boolean isRunning() {
            // PENDING, DONE, FAILED and CANCELLED all count as not running.
            return state == FileLoadState.READING || state == FileLoadState.PARSING
                    || state == FileLoadState.WRITING;
        }

        public boolean isCancelled() {
            return state == FileLoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileLoadState.FAILED;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                // org.json's put drops a key whose value is null, so unset fields are left out of
                // the file, and parse reads them back through optString with a null default.
                tracks.put(new JSONObject().put("title", item.title)
                        .put("description", item.description).put("uri", item.uri)
                        .put("type", item.type.name()).put("album", item.album)
                        .put("artist", item.artist).put("year", item.year));
            }
            // Saves currentIndex but not expansionMode, playbackState or the shuffled order, so a
            // loaded playlist starts with their defaults and reshuffles on first use.
            return new JSONObject().put("id", p.id).put("name", p.name).put("folder", p.folder)
                    .put("owner", p.ownerClassName).put("description", p.description)
                    .put("author", p.author).put("category", p.category)
                    .put("artwork", p.artwork).put("shuffleMode", p.shuffleMode.name())
                    .put("repeatMode", p.repeatMode.name()).put("currentIndex", p.currentIndex)
                    .put("tracks", tracks);
        }

        private static Playlist parse(JSONObject o) throws JSONException {
            // The keys tracks, id, shuffleMode and repeatMode are required, as are each track's
            // uri and type; a missing one throws JSONException, while other keys fall back to
            // defaults.
            JSONArray tracks = o.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(t.optString("title"), t.optString("description"),
                        t.getString("uri"), AudioItem.TrackType.valueOf(t.getString("type")));
                item.album = t.optString("album", null);
                item.artist = t.optString("artist", null);
                item.year = t.optString("year", null);
                items.add(item);
            }
            Playlist p = new Playlist(o.getString("id"), items);
            p.name = o.optString("name", null);
            p.folder = o.optString("folder", null);
            p.ownerClassName = o.optString("owner", null);
            p.description = o.optString("description", null);
            p.author = o.optString("author", null);
            p.category = o.optString("category", null);
            p.artwork = o.optString("artwork", null);
            p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            // A saved index outside the loaded track list becomes -1.
            p.setCurrentIndex(o.optInt("currentIndex", -1));
            return p;
        }
    }
}
