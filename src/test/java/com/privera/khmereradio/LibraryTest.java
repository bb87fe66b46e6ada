/*
 * Drives the downloads list, the record button and recordings list, the sleep timer and the TV
 * install button through the real activities and PlayerService, with RecorderShadow installed as a
 * shadow. Downloads are made by writing files where DownloadCache looks for them. Service commands
 * use the same "_vuaction" intents the app sends, and host.runServices hands them to the service
 * in order. Each test checks what the user sees: titles, snackbars, toasts, notifications, button
 * icons and list rows, and also files on storage.
 */
package com.privera.khmereradio;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.jsmedia.android.eradio.indonesia.R;
import com.privera.khmereradio.activity.MainActivity;
import com.privera.khmereradio.activity.PlayerActivity;
import com.privera.khmereradio.activity.TimerActivity;
import com.privera.khmereradio.activity.TvActivity;
import com.privera.khmereradio.model.DownloadedPodcast;
import com.privera.khmereradio.model.NowPlayingType;
import com.privera.khmereradio.service.PlayerService;
import com.privera.khmereradio.utility.AppStorage;
import com.privera.khmereradio.utility.AppUtils;
import com.privera.khmereradio.utility.DownloadCache;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = RecorderShadow.class)
public class LibraryTest extends AppTest {
    /**
     * The list inside whatever fragment fills the main content area.
     */
    private static RecyclerView content(MainActivity main) {
        return list(main.findViewById(R.id.lyt_content));
    }

    /**
     * Writes 8044 zero bytes. AppHost's media info gives (8044 - 44) / 8 = 1000 ms, a playable
     * length.
     */
    private static File download(int id, String name, long pubDate, long modified) throws IOException {
        File file = new File(DownloadCache.getInstance().getFilePath(AppHost.app(), id, name, pubDate));
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(new byte[8044]);
        }
        // The second file has both the larger pubDate and the later modified time, so newest-first
        // order holds by either one.
        file.setLastModified(modified);
        return file;
    }

    private static NotificationManager notifications() {
        return (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void downloadsAreListedNewestFirstPlayedAndDeleted() throws IOException {
        File older = download(3, "KP", 1700000000, 1000000000L);
        File newer = download(4, "CM", 1700100000, 2000000000L);
        MainActivity main = startMain();
        menu(main, R.id.mnu_downloads);

        assertEquals("Downloads", main.getSupportActionBar().getTitle());
        List<String> titles = texts(content(main), R.id.txt_title);
        // Each title starts with the name and two spaces; the rest of the title is not checked.
        assertTrue(titles.get(0).startsWith("CM  ") && titles.get(1).startsWith("KP  "));

        rows(content(main)).get(0).performClick();
        PlayerActivity player = host.follow(main, PlayerActivity.class);
        // Playback starts asynchronously, so the test waits for it before checking the playing
        // item.
        host.idleUntil(() -> app().getPlayer().isPlaying());
        assertEquals(NowPlayingType.DOWNLOADED_PODCAST, app().getNowPlaying().getType());
        // A downloaded podcast plays from its local file path.
        assertEquals(newer.getPath(), app().getNowPlaying().getUrl());
        host.back(player, main);

        // After newest-first ordering, row 1 is the older file. A long click opens the row's popup
        // menu.
        rows(content(main)).get(1).performLongClick();
        popupClick(R.id.mnu_delete);
        assertFalse(older.exists());
        // Deleting also refreshes the list, leaving one row.
        assertEquals(1, texts(content(main), R.id.txt_title).size());
    }

    @Test
    public void downloadsScreenFollowsARunningDownload() {
        // Set before the screen opens so the downloads title shows the running download.
        app().setDownloading(true);
        MainActivity main = startMain();
        menu(main, R.id.mnu_downloads);
        assertEquals("Downloads - downloading", main.getSupportActionBar().getTitle());

        DownloadedPodcast podcast = new DownloadedPodcast();
        podcast.setDownloadId(4);
        podcast.setTitle("CM");
        podcast.pubDate = 1700100000;
        podcast.streamUrl = AppHost.server.mediaUrl("cerita-malam-1700100000.wav");
        // The podcast goes to the service as JSON, under a key made from "_vuaction" and the
        // action number 11. Its stream URL names a media file on the API replacement.
        main.startService(new Intent(main, PlayerService.class).putExtra("_vuaction", (byte) 11)
                .putExtra("_vuaction11", AppUtils.gson.toJson(podcast)));
        host.runServices();

        // When the download finishes, the snackbar appears, the title loses its suffix and the
        // list gains the file.
        assertEquals("Download finished", snackbar(main));
        assertEquals("Downloads", main.getSupportActionBar().getTitle());
        assertEquals(1, texts(content(main), R.id.txt_title).size());
    }

    @Test
    public void recordButtonRecordsAndRecordingsPlayAndDelete() {
        // With both permissions granted up front, the button starts recording without asking.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = startMain();
        menu(main, R.id.mnu_records);
        FloatingActionButton record = (FloatingActionButton) main.findViewById(R.id.fab_record);
        assertEquals("Records", main.getSupportActionBar().getTitle());

        record.performClick();
        // The button only starts the service intent; runServices delivers it.
        host.runServices();
        assertEquals("Recording started", snackbar(main));
        assertEquals("Records - recording", main.getSupportActionBar().getTitle());
        assertEquals(R.drawable.ic_stop_record, shadowOf(record.getDrawable()).getCreatedFromResId());
        assertEquals(1, shadowOf(notifications()).size());

        // Moves the main looper clock on by one second before the stop.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        record.performClick();
        host.runServices();
        assertEquals("Recording saved", snackbar(main));
        assertEquals("Records", main.getSupportActionBar().getTitle());
        assertEquals(R.drawable.ic_mic, shadowOf(record.getDrawable()).getCreatedFromResId());
        // Saving removes the recording notification, and the list shows the new file.
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(1, texts(content(main), R.id.txt_title).size());

        rows(content(main)).get(0).performClick();
        PlayerActivity player = host.follow(main, PlayerActivity.class);
        host.idleUntil(() -> app().getPlayer().isPlaying());
        assertEquals(NowPlayingType.RECORD, app().getNowPlaying().getType());
        host.back(player, main);

        rows(content(main)).get(0).performLongClick();
        popupClick(R.id.mnu_delete);
        // Deleting removes the file from the record directory.
        assertEquals(0, AppStorage.getInstance().getRecordDirectory(main).list().length);

        // Two toggles sent straight to onStartCommand, with no looper time between them, start and
        // stop a recording. The test expects a failure message and no saved row.
        Intent toggle = new Intent(main, PlayerService.class).putExtra("_vuaction", (byte) 10);
        host.service().onStartCommand(toggle, 0, 0);
        host.service().onStartCommand(toggle, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals("Recording failed", snackbar(main));
        assertEquals("Records", main.getSupportActionBar().getTitle());
        assertEquals(0, texts(content(main), R.id.txt_title).size());
    }

    @Test
    public void recordingAsksForPermissionsAndStopsAfterAnHour() {
        MainActivity main = startMain();
        menu(main, R.id.mnu_records);
        main.findViewById(R.id.fab_record).performClick();
        // Without permissions the click asks for them, with RECORD_AUDIO first.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        // After a refusal the same request stays the last one, so no second request is made; only
        // the snackbar explains it.
        assertSame(request, shadowOf(main).getLastRequestedPermission());
        assertEquals("Please allow microphone and storage access to record", snackbar(main));

        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.findViewById(R.id.fab_record).performClick();
        host.runServices();
        MediaRecorder recorder = ReflectionHelpers.getField(host.service(), "recorder");
        // 3600000 ms is 60 minutes.
        assertEquals(3600000, shadowOf(recorder).getMaxDuration());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // Reporting max duration reached stands for the hour ending. Recording stops and the file
        // is kept.
        host.service().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertFalse(app().isRecording());
        assertEquals(1, AppStorage.getInstance().getRecordDirectory(main).list().length);
    }

    @Test
    public void sleepTimerIsValidatedSetShownClearedAndPausesPlayback() {
        MainActivity main = startMain();
        PlayerActivity player = open(main, 0);
        host.idleUntil(() -> app().getPlayer().isPlaying());
        host.back(player, main);

        menu(main, R.id.mnu_timer);
        TimerActivity timer = host.follow(main, TimerActivity.class);
        ToggleButton toggle = (ToggleButton) timer.findViewById(R.id.tgl_timer);
        EditText minutes = (EditText) timer.findViewById(R.id.etxt_duration);
        // Turning the timer on shows the duration row. Defining with no minutes entered is
        // rejected with the 1 to 299 range.
        toggle.performClick();
        assertEquals(View.VISIBLE, timer.findViewById(R.id.lyt_duration).getVisibility());
        timer.findViewById(R.id.btn_define).performClick();
        assertEquals("Enter a duration from 1 to 299 minutes", snackbar(timer));

        minutes.setText("30");
        timer.findViewById(R.id.btn_define).performClick();
        assertEquals("Playback stops in 30 minutes", ShadowToast.getTextOfLatestToast());
        assertTrue(timer.isFinishing());
        // Delivers the timer intent the screen sent before it finished.
        host.runServices();

        TimerActivity again = host.launch(TimerActivity.class, null);
        // A reopened timer screen shows the saved state and minutes.
        assertTrue(((ToggleButton) again.findViewById(R.id.tgl_timer)).isChecked());
        assertEquals("30", ((EditText) again.findViewById(R.id.etxt_duration)).getText().toString());
        again.findViewById(R.id.tgl_timer).performClick();
        again.findViewById(R.id.btn_define).performClick();
        host.runServices();
        // Turning the timer off and defining clears the duration to 0. After 31 minutes playback
        // is still running.
        assertEquals(0, app().getDuration());
        shadowOf(Looper.getMainLooper()).idleFor(31, TimeUnit.MINUTES);
        assertTrue(app().getPlayer().isPlaying());

        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The recording toggle and the one-minute timer are queued in order. When the timer fires,
        // playback pauses, a toast appears and recording stops.
        main.toggleRecording();
        main.startService(new Intent(main, PlayerService.class).putExtra("_vuaction", (byte) 8).putExtra("_vuaction8", 1));
        host.runServices();
        assertTrue(app().isRecording());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES);
        assertTrue(app().getPlayer().isPaused());
        assertEquals("Playback paused by the sleep timer", ShadowToast.getTextOfLatestToast());
        assertFalse(app().isRecording());
    }

    @Test
    public void tvInstallOpensTheStoreThenTheWebPage() {
        TvActivity tv = host.launch(TvActivity.class, null);
        tv.onInstallClick(null);
        // The first try opens the store's market URI.
        assertEquals("market://details?id=com.example.tvapp", shadowOf(tv).getNextStartedActivity().getDataString());

        String web = "https://play.google.com/store/apps/details?id=com.example.tvapp";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // With checkActivities on, an intent no activity resolves cannot start. Only the web URL
        // has a resolver here, so the web page is opened.
        shadowOf(tv.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(AppHost.app()).checkActivities(true);
        tv.onInstallClick(null);
        assertEquals(web, shadowOf(tv).getNextStartedActivity().getDataString());

        // Offline, nothing is started and a snackbar says why.
        offline();
        tv.onInstallClick(null);
        assertEquals("No internet connection", snackbar(tv));
        assertNull(shadowOf(tv).getNextStartedActivity());
    }
}
