/*
 * Checks the rules underneath the screens: how stations pick substation values, how download and
 * recording files are named, parsed and trimmed, how the stations cache is written with and
 * without a key, and how the image cache, city table, timer and formatting helpers answer edge
 * input. The player tests collect every state code a player sends to its listener in order, and
 * the service test feeds codes in and reads back the action byte of the last broadcast. Several
 * tests force private fields by reflection to reach error paths that a real stream would not
 * produce on demand.
 */
package com.privera.khmereradio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jsmedia.android.eradio.indonesia.R;
import com.privera.khmereradio.activity.MainActivity;
import com.privera.khmereradio.activity.PlayerActivity;
import com.privera.khmereradio.activity.TimerActivity;
import com.privera.khmereradio.database.CityDatabaseHelper;
import com.privera.khmereradio.model.City;
import com.privera.khmereradio.model.DownloadedPodcast;
import com.privera.khmereradio.model.NowPlayingType;
import com.privera.khmereradio.model.PlayingItem;
import com.privera.khmereradio.model.Recording;
import com.privera.khmereradio.model.Station;
import com.privera.khmereradio.model.SubStation;
import com.privera.khmereradio.player.NativePlayer;
import com.privera.khmereradio.player.Player;
import com.privera.khmereradio.player.VlcPlayer;
import com.privera.khmereradio.service.PlayerService;
import com.privera.khmereradio.utility.AppStorage;
import com.privera.khmereradio.utility.AppUtils;
import com.privera.khmereradio.utility.DiskBitmapCache;
import com.privera.khmereradio.utility.DownloadCache;
import com.privera.khmereradio.utility.RecordCache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.videolan.libvlc.Media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules and error paths that the jobs rest on. */
public class RulesTest extends AppTest {
    /**
     * Receives each state code sent to a player listener, in order; JUnit makes a new test
     * instance per method, so the list starts empty in each test.
     */
    private final List<Byte> heard = new ArrayList<>();

    /**
     * Creates the file if needed and sets its modification time, so the listing order in the tests
     * depends on these times and not on creation order.
     */
    private static File touch(File file, long modified) throws IOException {
        file.createNewFile();
        file.setLastModified(modified);
        return file;
    }

    /**
     * Reads the "_vuaction" byte of the most recent app broadcast; 0 comes back when that extra is
     * missing.
     */
    private static byte lastBroadcast() {
        List<Intent> sent = shadowOf(AppHost.app()).getBroadcastIntents();
        return sent.get(sent.size() - 1).getByteExtra("_vuaction", (byte) 0);
    }

    @Test
    public void stationGettersFollowTheSubIndex() {
        Station station = new Station();
        station.sid = 11;
        station.city = 1;
        station.shortName = "own";
        station.streamUrl = "own-url";
        SubStation sub = new SubStation();
        sub.sid = 13;
        sub.city = 3;
        sub.shortName = "sub";
        sub.streamUrl = "sub-url";
        sub.pubDate = 99;
        // subs[0] is a blank entry; setSubIndex(2) resolves to subs[1], so every getter then
        // returns the sub's values instead of the station's own.
        station.subs = new SubStation[]{new SubStation(), sub};

        assertTrue(station.isLive());
        station.setSubIndex(2);
        assertEquals(13, station.getSid());
        assertEquals(3, station.getCity());
        assertEquals("sub", station.getShortName());
        assertEquals("sub-url", station.getStreamUrl());
        assertEquals(99, station.getPubDate());
        assertFalse(station.isLive());
    }

    @Test
    public void downloadsAreNamedParsedAndTrimmedToTheNewestTwelve() throws IOException {
        DownloadCache cache = DownloadCache.getInstance();
        // The name is lower-cased and joined as id_name_time with an .era suffix.
        assertEquals("3_kp_1700000000.era", cache.buildFileName(3, "KP", 1700000000));
        // A name with more underscores than expected yields default values: index 0, empty name; a
        // time that is not a number yields 0.
        assertEquals(0, cache.parseIndex("3_k_p_1.era"));
        assertEquals("", cache.parseName("3_k_p_1.era"));
        assertEquals(0, cache.parseTimestamp("3_kp_x.era"));

        File oldest = null;
        // Fourteen downloads are written with times one second apart, so i = 13 is the newest and
        // i = 0 the oldest.
        for (int i = 0; i < 14; i++) {
            File file = touch(new File(cache.getFilePath(AppHost.app(), i, "st", 1000 + i)), 1000000000L + i * 1000);
            oldest = i == 0 ? file : oldest;
        }
        // A stray .tmp file in the same folder, given the oldest time of all, must not appear in
        // the listing.
        touch(new File(AppStorage.getInstance().getDownloadDirectory(AppHost.app()), "partial.tmp"), 1);
        DownloadedPodcast[] listed = cache.listDownloads(AppHost.app());

        // Listing keeps the newest twelve, newest first, and deletes older files from disk.
        assertEquals(12, listed.length);
        assertEquals(13, listed[0].getDownloadId());
        assertEquals(1013, listed[0].pubDate);
        assertEquals("st", listed[0].getTitle());
        assertFalse(oldest.exists());

        cache.deleteDownload(AppHost.app(), listed[0]);
        assertEquals(11, cache.listDownloads(AppHost.app()).length);
        // With external storage unmounted the listing is empty rather than failing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(0, cache.listDownloads(AppHost.app()).length);
    }

    @Test
    public void recordingsAreNamedParsedAndTrimmedToTheNewestTwelve() throws IOException {
        RecordCache cache = RecordCache.getInstance();
        // Record ids that are not a single number parse to -1.
        assertEquals(-1, cache.parseRecordId("rec_x.era"));
        assertEquals(-1, cache.parseRecordId("rec_1_2.era"));

        // Thirteen recordings one second apart: the listing keeps twelve and removes the oldest,
        // id 2000.
        for (int i = 0; i < 13; i++) {
            touch(new File(cache.getRecordPath(AppHost.app(), 2000 + i)), 1000000000L + i * 1000);
        }
        Recording[] listed = cache.listRecords(AppHost.app());

        assertEquals(12, listed.length);
        assertEquals(2012, listed[0].getPubDate());
        assertFalse(new File(cache.getRecordPath(AppHost.app(), 2000)).exists());
        PlayingItem item = listed[0].toPlayingItem(AppHost.app());
        assertEquals(NowPlayingType.RECORD, item.getType());
        assertTrue(item.isRecorded());
        cache.deleteRecord(AppHost.app(), listed[0]);
        assertEquals(11, cache.listRecords(AppHost.app()).length);
    }

    @Test
    public void stationsCacheIsEncryptedWithAKeyAndPlainWithout() throws IOException {
        Station station = new Station();
        station.name = "Radio Nusantara";
        File file = new File(AppHost.app().getCacheDir(), "A9996B.era");

        AppUtils.saveStationsCache(AppHost.app(), new Station[]{station});
        // The file is read as ISO-8859-1 so any byte maps to a character; with the app's key set,
        // the station name must not show up in it.
        assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("Nusantara"));
        assertEquals("Radio Nusantara", AppUtils.loadStationsCache(AppHost.app())[0].name);

        // With the key set to null the cache is written as plain UTF-8 text, and it still loads
        // back.
        ReflectionHelpers.setField(app(), "apiKey", null);
        AppUtils.saveStationsCache(AppHost.app(), new Station[]{station});
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("Nusantara"));
        assertEquals("Radio Nusantara", AppUtils.loadStationsCache(AppHost.app())[0].name);
    }

    @Test
    public void imageCacheKeepsImagesOnDiskAndClosesItsFiles() {
        DiskBitmapCache cache = new DiskBitmapCache(AppHost.app());
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Counts this process's open file descriptors under /proc before and after twenty writes
        // and reads; growth under 10 shows the cache closes its files.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            cache.putBitmap("http://media.example/" + i + ".png", image);
            assertEquals(4, cache.getBitmap("http://media.example/" + i + ".png").getWidth());
        }
        assertTrue(new File("/proc/self/fd").list().length - open < 10);
    }

    @Test
    public void cityTableAnswersMissingCitiesAndEndsWithOtherRegions() {
        CityDatabaseHelper database = CityDatabaseHelper.getInstance(AppHost.app());
        assertArrayEquals(new String[]{"Other regions"}, names(database.getAllCities()));

        // Inserting id 1 again with another name leaves "Jakarta" in place; names come back sorted
        // with "Other regions" last, which has id 0.
        database.insertCities(new City[]{new City(2, "Bandung"), new City(1, "Jakarta")});
        database.insertCities(new City[]{new City(1, "Again")});
        assertArrayEquals(new String[]{"Bandung", "Jakarta", "Other regions"}, names(database.getAllCities()));
        assertEquals(0, database.getAllCities()[2].id);
        // An unknown id returns a City with id 0 and a null name rather than null.
        City missing = database.getCity(9);
        assertEquals(0, missing.id);
        assertNull(missing.name);
    }

    private static String[] names(City[] cities) {
        String[] names = new String[cities.length];
        for (int i = 0; i < cities.length; i++) {
            names[i] = cities[i].toString();
        }
        return names;
    }

    @Test
    public void timerTakesOneTo299Minutes() {
        TimerActivity timer = host.launch(TimerActivity.class, null);
        timer.findViewById(R.id.tgl_timer).performClick();
        ((EditText) timer.findViewById(R.id.etxt_duration)).setText("300");
        timer.findViewById(R.id.btn_define).performClick();
        assertEquals("Enter a duration from 1 to 299 minutes", snackbar(timer));
        assertFalse(timer.isFinishing());

        ((EditText) timer.findViewById(R.id.etxt_duration)).setText("299");
        timer.findViewById(R.id.btn_define).performClick();
        host.runServices();
        assertEquals(299, app().getDuration());
        assertEquals(299, app().getRemainingMinutes());
    }

    @Test
    public void appUtilsFormats() {
        // 3725 seconds are 1 hour, 2 minutes and 5 seconds; under an hour the hours part is left
        // out, as for 125 seconds.
        assertEquals("01:02:05", AppUtils.formatDuration(3725));
        assertEquals("02:05", AppUtils.formatDuration(125));
        assertEquals("14-Nov", AppUtils.formatDate(1699963200000L, "d-MMM"));
        // 1001 ms gives 2, so partial seconds are rounded up.
        assertEquals(2, AppUtils.millisToSeconds(1001));
    }

    @Test
    public void nativePlayerStateCodes() {
        NativePlayer player = new NativePlayer();
        player.setListener(heard::add);
        player.load(AppHost.server.mediaUrl("cerita-malam-1700100000.wav"), false);
        host.idleUntil(player::isPlaying);
        player.pause();
        // Completion after a pause still reports its code and resets the position to 0.
        player.onCompletion(null);
        assertEquals(Arrays.asList((byte) 1, (byte) 2, (byte) 8, (byte) 4, (byte) 4), heard);
        assertEquals(0, player.getPosition());

        // After an error the player is idle, and play() starts preparing again instead of
        // resuming.
        player.onError(null, 1, 0);
        assertTrue(player.isError() && player.isIdle());
        player.play();
        assertTrue(player.isPreparing());
        player.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isPlaying());
        player.play();
        host.idleUntil(player::isPlaying);
        player.load(AppHost.server.mediaUrl("kabar-pagi-1700000000.wav"), false);
        host.idleUntil(player::isPlaying);

        NativePlayer missing = new NativePlayer();
        // The shadow media player throws on this source, so load fails at once, the player is in
        // error and the buffer reads 100 percent.
        ShadowMediaPlayer.addException(org.robolectric.shadows.util.DataSource.toDataSource("/gone"), new IOException("gone"));
        missing.load("/gone", true);
        assertTrue(missing.isError());
        assertEquals(100, missing.getBufferPercent());
    }

    @Test
    public void vlcPlayerStateCodes() {
        VlcPlayer player = new VlcPlayer(AppHost.app());
        player.setListener(heard::add);
        player.load(AppHost.server.mediaUrl("suara-timur"), false);
        host.idleUntil(player::isPlaying);
        player.pause();
        player.play();
        mediaState(player, 6);
        assertEquals(Arrays.asList((byte) 1, (byte) 2, (byte) 4, (byte) 3, (byte) 5), heard);
        player.stop();
        player.play();
        assertFalse(player.isPreparing());
        // Stopping a player that never loaded must not throw.
        new VlcPlayer(AppHost.app()).stop();

        VlcPlayer failing = new VlcPlayer(AppHost.app());
        failing.load(AppHost.server.mediaUrl("gone"), false);
        host.idleUntil(failing::isError);
        VlcPlayer ending = new VlcPlayer(AppHost.app());
        // A local path whose media is forced into state 6 ends in error.
        ending.load("/nothing", true);
        mediaState(ending, 6);
        assertTrue(ending.isError());
    }

    /**
     * Sets the private state of the player's Media by reflection, then hands onEvent a Media.Event
     * built with type 5, so the player reacts to the forced state.
     */
    private static void mediaState(VlcPlayer player, int state) {
        Media media = ReflectionHelpers.getField(player, "media");
        ReflectionHelpers.setField(media, "state", state);
        player.onEvent(ReflectionHelpers.callConstructor(Media.Event.class, ClassParameter.from(int.class, 5)));
    }

    @Test
    public void serviceAnswersEachPlayerState() {
        app().setNowPlaying(new PlayingItem(3, 0, "Kabar Pagi", "", "", 1700000000, NowPlayingType.PODCAST));
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();

        // Each input code is checked against its effect: 2 marks the app loaded, posts a
        // foreground notification with the title and broadcasts 4; 6 leaves the foreground; 7
        // broadcasts 9; 8 broadcasts 5.
        service.onStateChanged((byte) 2);
        assertTrue(app().isLoaded());
        assertEquals("Kabar Pagi", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        assertEquals(4, lastBroadcast());
        service.onStateChanged((byte) 6);
        assertTrue(shadowOf(service).isForegroundStopped());
        service.onStateChanged((byte) 7);
        assertEquals(9, lastBroadcast());
        service.onStateChanged((byte) 8);
        assertEquals(5, lastBroadcast());
    }

    @Test
    public void toggleStartsAnIdlePlayerThenPausesAndResumes() {
        app().setNowPlaying(new PlayingItem(4, 0, "CM", "", AppHost.server.mediaUrl("cerita-malam-1700100000.wav"),
                1700100000, NowPlayingType.PODCAST));
        Player first = app().getPlayer();
        // The same toggle intent, with action byte 2, is sent three times: the first replaces the
        // idle player with a new one and plays, the second pauses, the third resumes.
        Intent toggle = new Intent(AppHost.app(), PlayerService.class).putExtra("_vuaction", (byte) 2);

        AppHost.app().startService(toggle);
        host.idleUntil(() -> app().getPlayer() != first && app().getPlayer().isPlaying());
        AppHost.app().startService(toggle);
        host.runServices();
        assertTrue(app().getPlayer().isPaused());
        AppHost.app().startService(toggle);
        host.runServices();
        assertTrue(app().getPlayer().isPlaying());
    }

    @Test
    public void offlinePlayerSaysNoInternet() {
        MainActivity main = startMain();
        app().getStations()[0].streamUrl = AppHost.server.mediaUrl("gone");
        PlayerActivity player = open(main, 0);
        host.idleUntil(() -> app().getPlayer().isError());
        // The player is already in error before going offline; play then reports no connection,
        // and picking another substation leaves the sub index at 0.
        offline();

        player.findViewById(R.id.img_play).performClick();
        assertEquals("No internet connection", snackbar(player));
        ((ViewGroup) player.findViewById(R.id.lyt_substations)).getChildAt(1).performClick();
        assertEquals(0, app().getStation().getSubIndex());
    }
}
