/*
 * Shared base of the per-screen tests: each test runs the real launcher and screen under
 * Robolectric, with AudioService and AudioCacheService bound through Host so the screen's calls
 * and starts reach the instances the test inspects. setUp saves a playlist whose remote URLs point
 * at a local server serving 4000 zero bytes, plus a live-stream status page at /7.html, and tests
 * then press rows, context menu items and app-bar items and use host.runUntil to wait for the
 * results. Subclasses give only the screen class and may override
 * showsTheInfoOfAnAssetThatCantBeOpened.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * Every job of a player screen, on the screen that the launcher opens. A screen's test is a
 * subclass that names the screen class; its resources are found by the class's simple name
 * (AudioNNNNNN_track_titles, ...), its assets in assets/AudioNNNNNN/, its saved playlist in
 * AudioNNNNNN_playlist.json. Every URL of the playlist points at a server that the test runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerScreenTest {
    /**
     * Body served for every remote track.
     */
    private static final byte[] FILE = new byte[4000];

    private final Class<? extends AndromoActivity> screenClass;
    /**
     * Simple class name such as "Audio606440", the prefix for resource arrays, the asset folder
     * and the saved playlist file.
     */
    private final String name;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One Host per test instance, so bound and started services never leak between tests.
     */
    private final Host host = new Host();
    private HttpServer server;
    /**
     * Resource arrays of the screen, indexed by track; a test may change files before calling
     * savePlaylist again.
     */
    private String[] files;
    private String[] titles;
    private String[] descriptions;
    private String[] types;
    private AudioService player;
    private AudioCacheService cache;
    private AndromoActivity screen;
    /**
     * Kept so a test can save the screen's instance state and rebuild it.
     */
    private ActivityController<? extends AndromoActivity> controller;

    protected PlayerScreenTest(Class<? extends AndromoActivity> screenClass) {
        this.screenClass = screenClass;
        this.name = screenClass.getSimpleName();
    }

    @Before
    public void setUp() throws Exception {
        // Each test is a new run of the app: the receivers that earlier tests' screens and
        // services left registered (they are never stopped) must not hear this test's broadcasts.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // Clearing the static instance makes the next getInstance build a new manager with no
        // receivers.
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The root context answers every path the more specific /7.html does not.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, FILE.length);
            exchange.getResponseBody().write(FILE);
            exchange.close();
        });
        // A live stream's status page, as its server sends it.
        server.createContext("/7.html", exchange -> {
            // The last comma-separated field, "Surah Al-Fatiha", is what
            // showsTheStatusOfALiveStream expects at the end of the title text.
            byte[] page = "<html><body>12,1,30,100,9,128,Surah Al-Fatiha</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        // Each source reports a 600000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // array() finds the arrays by name, so a screen without all four arrays fails here.
        files = app.getResources().getStringArray(array("_track_files"));
        titles = app.getResources().getStringArray(array("_track_titles"));
        descriptions = app.getResources().getStringArray(array("_track_descriptions"));
        types = app.getResources().getStringArray(array("_track_types"));
        // Saved before any launch so the screen loads this playlist, with server URLs, rather than
        // its own.
        savePlaylist(titles.length);
        // Both services are bound before launch, as Host needs, so the screen uses these same
        // instances.
        player = host.bind(AudioService.class);
        cache = host.bind(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private int array(String suffix) {
        // Looks up name + suffix, such as "Audio606440_track_files"; a missing array gives 0, and
        // getStringArray then throws.
        return app.getResources().getIdentifier(name + suffix, "array", app.getPackageName());
    }

    /** The playlist's id and asset folder. */
    private String folder() {
        // For "Audio606440" this yields "Audio606440/playlist_1045840_715513_606440".
        return name + "/playlist_1045840_715513_" + name.substring("Audio".length());
    }

    /** Saves the screen's first n tracks as its PlaylistManager would, with every URL at the server. */
    private void savePlaylist(int n) throws Exception {
        // Copies of the first n entries allow a shorter saved playlist, as
        // refreshExpandsThePlaylist's n of 1, and each item's uri is then replaced by uri(i).
        Playlist playlist = new Playlist.PlaylistExpander(folder(), name).expand(Arrays.copyOf(files, n),
                Arrays.copyOf(titles, n), Arrays.copyOf(descriptions, n),
                Arrays.copyOf(types, n)).build();
        for (int i = 0; i < n; i++) {
            playlist.getItem(i).uri = uri(i);
        }
        new Playlist.PlaylistLoader(playlist).save(app, name + "_playlist.json");
    }

    /** The track's file in the assets, or its URL at the server. */
    private String uri(int track) {
        // ASSET tracks keep their file name; every other type keeps only the last path segment of
        // its file, served by the local server on its chosen port.
        return types[track].equals("ASSET") ? files[track]
                : "http://127.0.0.1:" + server.getAddress().getPort() + "/" + Uri.parse(files[track]).getLastPathSegment();
    }

    private int firstTrack(String type) {
        // First index of the type; the test fails if the screen has no such track.
        int track = Arrays.asList(types).indexOf(type);
        assertTrue("no " + type + " track", track >= 0);
        return track;
    }

    /** Opens the screen by the launcher's own click, as the system would, and waits for its rows. */
    private void launch(int rows) {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = launcher.findViewById(android.R.id.list);
        // Clicks the launcher row at the screen class's place in SCREENS, so the intent is the
        // launcher's own.
        shadowOf(list).performItemClick(Arrays.asList(MainActivity.SCREENS).indexOf(screenClass));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // setup() takes the screen through create, start and resume with that intent.
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        screen = controller.get();
        // The rows may appear only after stepping, so this waits for an adapter holding exactly
        // rows items.
        host.runUntil(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == rows);
    }

    private RecyclerView recycler() {
        return screen.findViewById(R.id.recycler);
    }

    /** The row of a track, scrolled into view. */
    private View row(int track) {
        // Only laid-out rows have a view, so the row is scrolled to and the looper run until its
        // view exists.
        recycler().scrollToPosition(track);
        host.runUntil(() -> recycler().getLayoutManager().findViewByPosition(track) != null);
        return recycler().getLayoutManager().findViewByPosition(track);
    }

    private String rowTitle(int track) {
        return ((TextView) row(track).findViewById(R.id.row_title)).getText().toString();
    }

    /** Chooses the item of a group in a row's context menu, as a long press and a tap would. */
    private void contextItem(int track, int group) {
        // Builds the menu the row would show on a long press; the group numbers are the screen's
        // own, used below as 6 for info, 2 for notification sound, 4 for share, 12 for download
        // and 19 for delete.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(track).createContextMenu(menu);
        MenuItem chosen = null;
        // Keeps overwriting chosen, so the last item of the group wins.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull("no item of group " + group, chosen);
        // The choice goes straight to the screen's handler, as the tap on that item would.
        screen.onContextItemSelected(chosen);
    }

    /** Chooses an item of the app bar's menu. */
    private void menu(int id) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // Runs the item's action as a tap would, without opening the overflow.
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void showsTheRowsAndPlaysTheFirstTrack() {
        launch(titles.length);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rowTitle(i));
        }
        host.runUntil(() -> player.isPlaying());
        assertEquals(titles[0], player.getCurrentItem().title);
    }

    @Test
    public void rowTapPlaysIt() {
        launch(titles.length);
        row(1).performClick();
        host.runUntil(() -> player.isPlaying() && titles[1].equals(player.getCurrentItem().title));
    }

    @Test
    public void pauseAndNext() {
        launch(titles.length);
        host.runUntil(() -> player.isPlaying());
        screen.findViewById(R.id.pause).performClick();
        host.runUntil(() -> player.isPaused() && screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.next).performClick();
        host.runUntil(() -> player.isPlaying() && titles[1].equals(player.getCurrentItem().title));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreKept() {
        launch(titles.length);
        host.runUntil(() -> player.isPlaying());
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        launch(titles.length);
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    /** Opens a track's info from its row's menu and waits for dialog 2, the track info, over dialog 3. */
    private Dialog trackInfo(int track) {
        contextItem(track, 6);
        // Only a showing dialog that holds title_text counts, so the "getting info" dialog shown
        // first is passed over.
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a section of the track info, or null where the section is hidden. */
    private static String shown(Dialog info, int id) {
        TextView view = info.findViewById(id);
        // Hidden sections read as null, so tests can assert that a section is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private boolean refreshProgressShown() {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The refresh item shows its progress by expanding its action view.
        return toolbar.getMenu().findItem(R.id.refresh).isActionViewExpanded();
    }

    @Test
    public void showsTheTagsOfATaggedFile() {
        // Only a REMOTE track has a server URL to declare tags for.
        int row = firstTrack("REMOTE");
        // Robolectric's retriever reads no audio: it answers with the tags declared for a source.
        DataSource file = DataSource.toDataSource(uri(row));
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Abdulrahman Alossi");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Full Quran");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        // Tags are declared before launch so the retriever already has them when the screen asks.
        launch(titles.length);
        Dialog info = trackInfo(row);
        assertEquals(titles[row], shown(info, R.id.title_text));
        assertEquals("Abdulrahman Alossi", shown(info, R.id.artist_text));
        assertEquals("Full Quran", shown(info, R.id.album_text));
        assertEquals("2019", shown(info, R.id.year_text));
        // The refresh progress must be gone once the retrieval has ended.
        assertFalse(refreshProgressShown());
    }

    @Test
    public void showsTheTitleAndDescriptionAloneOfAFileWithNoTags() {
        launch(titles.length);
        int row = firstTrack("ASSET");
        Dialog info = trackInfo(row);
        assertEquals(titles[row], shown(info, R.id.title_text));
        assertEquals(descriptions[row], shown(info, R.id.description_text));
        assertNull(shown(info, R.id.artist_text));
        assertNull(shown(info, R.id.album_text));
        assertNull(shown(info, R.id.year_text));
        // An asset is no live stream, so the stream status section stays hidden.
        assertNull(shown(info, R.id.shoutcast_text));
    }

    @Test
    public void showsTheStatusOfALiveStream() {
        launch(titles.length);
        Dialog info = trackInfo(firstTrack("LIVE_STREAM"));
        // Status text must begin with the online string, and the title must end with the song
        // field served by /7.html.
        assertTrue(shown(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(shown(info, R.id.title_text).endsWith("Surah Al-Fatiha"));
    }

    /**
     * Whether the screen answers an asset that can't be opened with the track's info (its title and
     * description); a screen whose own code tells it in a toast instead says false.
     */
    protected boolean showsTheInfoOfAnAssetThatCantBeOpened() {
        // Default for screens that show the title and description; Audio606469 and Audio606506
        // override it to false.
        return true;
    }

    @Test
    public void anAssetThatCantBeOpenedEndsTheRetrieval() throws Exception {
        // The last ASSET row gets a file name absent from the assets, and the playlist is saved
        // again before launch so the screen uses that name.
        int row = Arrays.asList(types).lastIndexOf("ASSET");
        files[row] = "missing.wav";
        savePlaylist(titles.length);
        launch(titles.length);
        if (!showsTheInfoOfAnAssetThatCantBeOpened()) {
            contextItem(row, 6);
            // The toast tells why, and no track info opens.
            host.runUntil(() -> ShadowToast.getLatestToast() != null);
            // The latest dialog must not be the track info, as it holds no title_text.
            assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
            return;
        }
        Dialog info = trackInfo(row);
        assertEquals(titles[row], shown(info, R.id.title_text));
        assertEquals(descriptions[row], shown(info, R.id.description_text));
        // The failed retrieval must not leave the refresh progress showing.
        assertFalse(refreshProgressShown());
    }

    @Test
    public void turningWhileAnAssetsInfoIsFetchedShowsItOnceTurned() {
        launch(titles.length);
        int row = firstTrack("ASSET");
        contextItem(row, 6);
        Bundle state = new Bundle();
        // State is saved while the info retrieval is still in progress.
        controller.saveInstanceState(state);
        // Made anew from its state, the screen loads its playlist again; the system shows the
        // "getting info" dialog again before that load is done.
        screen = Robolectric.buildActivity(screenClass, screen.getIntent()).setup(state).get();
        // Dialog 3 is the "getting info" dialog the info must end up replacing.
        screen.showDialog(3);
        if (!showsTheInfoOfAnAssetThatCantBeOpened()) {
            host.runUntil(() -> ShadowToast.getLatestToast() != null);
            return;
        }
        host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals(titles[row], shown(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void setsANotificationSound() throws Exception {
        // Setting the default sound needs both permissions, which Robolectric grants only when
        // asked to.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch(titles.length);
        int row = firstTrack("ASSET");
        contextItem(row, 2);
        // The default notification sound is unset until the screen has copied the track and set
        // it.
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        byte[] expected;
        // Expected bytes are the asset itself, read from folder()/file.
        try (InputStream in = app.getAssets().open(folder() + "/" + files[row])) {
            expected = in.readAllBytes();
        }
        // The sound URI must read back exactly the asset's bytes.
        try (InputStream in = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION))) {
            assertArrayEquals(expected, in.readAllBytes());
        }
    }

    @Test
    public void sharesATrackAndFromTheAppBar() {
        launch(titles.length);
        contextItem(0, 4);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(titles[0]));
        // The app bar's share item must also start an ACTION_SEND.
        menu(R.id.share);
        assertEquals(Intent.ACTION_SEND, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void downloadsAndDeletesARemoteTrack() {
        launch(titles.length);
        int row = firstTrack("REMOTE");
        String uri = uri(row);
        contextItem(row, 12);
        // Waits for the cache entry and the file on disk, both of which must exist.
        host.runUntil(() -> cache.isCached(uri) && new File(cache.getPath(uri)).exists());
        // Taken before the delete so the test can check that this very file disappears.
        File file = new File(cache.getPath(uri));
        contextItem(row, 19);
        host.runUntil(() -> !cache.isCached(uri) && !file.exists());
    }

    @Test
    public void refreshExpandsThePlaylist() throws Exception {
        // Replaces setUp's full playlist with only the first track, so refreshing has more rows to
        // add.
        savePlaylist(1);
        launch(1);
        menu(R.id.refresh);
        // The progress must be showing as soon as the item is chosen, before any stepping.
        assertTrue(refreshProgressShown());
        // Refresh is done when every row of the resources is listed and the progress is gone.
        host.runUntil(() -> recycler().getAdapter().getItemCount() == titles.length && !refreshProgressShown());
        assertEquals(titles[titles.length - 1], rowTitle(titles.length - 1));
    }

    @Test
    public void goesToTheCurrentTrack() {
        launch(titles.length);
        menu(R.id.goto_current_track);
        // Chosen right after launch, without waiting for playback to begin, the screen answers
        // with the no_current_track toast.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
