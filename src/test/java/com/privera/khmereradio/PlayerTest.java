/*
 * Drives the player screen end to end under Robolectric. Each test opens a station or podcast from
 * the main list, lets the main looper and services run, and then checks the player held by the
 * app, the screen's views, notifications and stored preferences. Live stations are expected to
 * play through VlcPlayer and podcasts through NativePlayer. After many clicks the tests call
 * host.runServices() or wait on a condition before asserting, since the player's new state shows
 * up only after that work has run.
 */
package com.privera.khmereradio;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jsmedia.android.eradio.indonesia.R;
import com.privera.khmereradio.activity.MainActivity;
import com.privera.khmereradio.activity.PlayerActivity;
import com.privera.khmereradio.activity.PodcastsActivity;
import com.privera.khmereradio.app.AppPreferences;
import com.privera.khmereradio.model.NowPlayingType;
import com.privera.khmereradio.player.NativePlayer;
import com.privera.khmereradio.player.VlcPlayer;
import com.privera.khmereradio.utility.DownloadCache;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerTest extends AppTest {
    /**
     * Returns the resource id that an ImageView's current drawable was created from, read through
     * its Robolectric shadow, so icons can be compared with R.drawable constants.
     */
    private static int icon(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Blocks until the app's current player reports playing; a player that never starts leaves
     * this waiting.
     */
    private void waitForPlaying() {
        host.idleUntil(() -> app().getPlayer().isPlaying());
    }

    @Test
    public void liveStationPlaysTogglesAndIsMarkedInTheList() {
        // The player screen is sent back to the main screen while playing, so the later pause
        // through the list menu must still update the icon on the player screen in the background.
        MainActivity main = startMain();
        PlayerActivity player = open(main, 0);
        waitForPlaying();
        host.back(player, main);

        assertTrue(app().getPlayer() instanceof VlcPlayer);
        assertEquals(R.drawable.ic_pause, icon(player, R.id.img_play));
        Notification notification = shadowOf(host.service()).getLastForegroundNotification();
        assertEquals("Radio Nusantara (Live broadcast)", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Only row 0 is checked: the marker should show on the row of the station that is playing.
        assertEquals(View.VISIBLE, rows(list(main.findViewById(R.id.lyt_content))).get(0).findViewById(R.id.img_now_playing).getVisibility());

        rows(list(main.findViewById(R.id.lyt_content))).get(0).findViewById(R.id.txt_radio_option).performClick();
        // While playing, the row's menu labels its play item "Pause", and choosing it pauses
        // rather than stops.
        assertEquals("Pause", popupTitle(R.id.mnu_play));
        popupClick(R.id.mnu_play);
        host.runServices();
        assertTrue(app().getPlayer().isPaused());
        assertEquals(R.drawable.ic_play, icon(player, R.id.img_play));

        host.back(main, player);
        player.findViewById(R.id.img_play).performClick();
        waitForPlaying();
        assertEquals(R.drawable.ic_pause, icon(player, R.id.img_play));
    }

    @Test
    public void failingStreamShowsTheStationError() {
        MainActivity main = startMain();
        // The stream URL is broken before the player opens, so the first load fails and shows the
        // station's error message.
        app().getStations()[1].streamUrl = AppHost.server.mediaUrl("gone");
        PlayerActivity player = open(main, 1);

        assertEquals("This station cannot be played right now", snackbar(player));
        assertTrue(app().getPlayer().isError());
    }

    @Test
    public void chosenSubstationPlaysAndIsRemembered() {
        MainActivity main = startMain();
        PlayerActivity player = open(main, 0);
        ViewGroup subs = (ViewGroup) player.findViewById(R.id.lyt_substations);
        assertEquals(3, subs.getChildCount());
        assertTrue(subs.getChildAt(0).isSelected());
        // The substation strip is checked for visibility only after the looper idles, when layout
        // has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(subs.getChildAt(0).getGlobalVisibleRect(new Rect()));

        subs.getChildAt(2).performClick();
        host.runServices();
        assertTrue(subs.getChildAt(2).isSelected());
        assertEquals(AppHost.server.mediaUrl("nusantara-surabaya"), app().getNowPlaying().getUrl());
        // Choosing child 2 is stored as playlist position 2 under the key 1.
        assertEquals(2, AppPreferences.getInstance(player).getPlaylistPosition(1));

        waitForPlaying();
        player.findViewById(R.id.img_play).performClick();
        host.runServices();
        // The in-memory sub index is reset to 0 on purpose; reopening must still select child 2
        // and play its URL, which shows the stored position wins over the station's field.
        app().getStations()[0].setSubIndex(0);
        PlayerActivity again = open(main, 0);
        assertTrue(((ViewGroup) again.findViewById(R.id.lyt_substations)).getChildAt(2).isSelected());
        assertEquals(AppHost.server.mediaUrl("nusantara-surabaya"), app().getNowPlaying().getUrl());
    }

    @Test
    public void podcastPlaysNativelyAndTheSeekBarFollowsIt() {
        PlayerActivity player = open(startMain(), 2);
        waitForPlaying();
        assertTrue(app().getPlayer() instanceof NativePlayer);
        SeekBar seekBar = (SeekBar) player.findViewById(R.id.skb_player);
        // The podcast is 60 seconds long, so the seek bar's maximum is 60, one step per second.
        assertEquals(60, seekBar.getMax());

        // Three seconds of looper time move playback forward; the text checks assume a
        // single-digit position, so "00:0" plus the position is the elapsed time and "-00:" plus
        // 60 minus the position stays two digits (for position 3: "00:03" and "-00:57").
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        int position = app().getPlayer().getPosition();
        assertTrue(position >= 3);
        assertEquals(position, seekBar.getProgress());
        assertEquals("00:0" + position, text(player, R.id.txt_position));
        assertEquals("-00:" + (60 - position), text(player, R.id.txt_duration));

        // The seek goes through the touch callbacks in this order, start tracking, set progress,
        // stop tracking, and only the stop makes the player seek to 40.
        player.onStartTrackingTouch(seekBar);
        seekBar.setProgress(40);
        player.onStopTrackingTouch(seekBar);
        host.idleUntil(() -> app().getPlayer().getPosition() == 40);

        NativePlayer nativePlayer = (NativePlayer) app().getPlayer();
        // The buffering callback gets the player's private MediaPlayer by reflection; 50 percent
        // of a 60-step bar gives a secondary progress of 30.
        nativePlayer.onBufferingUpdate((MediaPlayer) ReflectionHelpers.getField(nativePlayer, "mediaPlayer"), 50);
        host.idleUntil(() -> seekBar.getSecondaryProgress() == 30);
    }

    @Test
    public void volumeSliderSetsTheMusicVolumeAndHidesItself() {
        PlayerActivity player = open(startMain(), 0);
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        SeekBar volume = (SeekBar) player.findViewById(R.id.skb_volume);

        // Opening the volume slider hides the share button so the slider can take its place.
        player.findViewById(R.id.img_volume).performClick();
        assertEquals(View.VISIBLE, volume.getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.img_share).getVisibility());
        // Progress values map straight to the music stream volume; max, max/2 and 0 pick the high,
        // medium and low icons in turn.
        player.onProgressChanged(volume, volume.getMax(), true);
        assertEquals(volume.getMax(), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volume_high, icon(player, R.id.img_volume));
        player.onProgressChanged(volume, volume.getMax() / 2, true);
        assertEquals(R.drawable.ic_volume_medium, icon(player, R.id.img_volume));
        player.onProgressChanged(volume, 0, true);
        assertEquals(R.drawable.ic_volume_low, icon(player, R.id.img_volume));

        // After five idle seconds the slider hides itself and the other buttons show again.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertEquals(View.GONE, volume.getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.img_favorite).getVisibility());
    }

    @Test
    public void shareAndFavouriteButtons() {
        PlayerActivity player = open(startMain(), 0);

        player.findViewById(R.id.img_share).performClick();
        // Sharing starts a chooser that wraps the actual share intent, so the text is read from
        // the inner intent.
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I am listening to Radio Nusantara on eRadio Indonesia", share.getStringExtra(Intent.EXTRA_TEXT));

        player.findViewById(R.id.img_favorite).performClick();
        assertTrue(player.findViewById(R.id.img_favorite).isSelected());
        // The favourite is stored as the string "1" in a set, and a second click clears the
        // selected state.
        assertEquals(Collections.singleton("1"), AppPreferences.getInstance(player).getFavorites());
        player.findViewById(R.id.img_favorite).performClick();
        assertFalse(player.findViewById(R.id.img_favorite).isSelected());
    }

    @Test
    public void olderPodcastIsPickedAndPlayed() {
        PlayerActivity player = open(startMain(), 2);
        ViewGroup subs = (ViewGroup) player.findViewById(R.id.lyt_substations);
        subs.getChildAt(0).performClick();
        // The older-podcast item starts PodcastsActivity for a result; the test launches that
        // activity itself with the same request intent.
        popupClick(R.id.mnu_older_podcast);
        Intent request = shadowOf(player).getNextStartedActivityForResult().intent;
        PodcastsActivity podcasts = host.launch(PodcastsActivity.class, request);

        assertEquals("Older podcasts of Kabar Pagi", podcasts.getTitle().toString());
        // The list loads asynchronously, so the rows are counted only once an adapter is set.
        host.idleUntil(() -> list(podcasts.getWindow().getDecorView()).getAdapter() != null);
        assertEquals(3, rows(list(podcasts.getWindow().getDecorView())).size());
        rows(list(podcasts.getWindow().getDecorView())).get(0).performClick();
        assertTrue(podcasts.isFinishing());

        // The picked episode comes back as the activity result, which is fed to the player screen
        // by hand.
        shadowOf(player).receiveResult(request, Activity.RESULT_OK, shadowOf(podcasts).getResultIntent());
        host.runServices();
        assertEquals(NowPlayingType.OLDER_PODCAST, app().getNowPlaying().getType());
        assertEquals(AppHost.server.mediaUrl("kabar-pagi-1699900000.wav"), app().getNowPlaying().getUrl());
        // The substation count stays at 3 while child 2 becomes selected for the older episode.
        assertEquals(3, subs.getChildCount());
        assertTrue(subs.getChildAt(2).isSelected());
        waitForPlaying();
    }

    @Test
    public void podcastsLoadErrorOffersToClose() {
        open(startMain(), 1);
        // Started with no intent, the podcasts screen fails to load, shows the error snackbar, and
        // its action closes the screen.
        PodcastsActivity podcasts = host.launch(PodcastsActivity.class, null);

        assertEquals("Could not load data", snackbar(podcasts));
        podcasts.findViewById(R.id.snackbar_action).performClick();
        assertTrue(podcasts.isFinishing());
    }

    @Test
    public void downloadWritesTheEpisodeToTheDownloadsFolder() {
        // Storage permission is granted first; without it the download asks for permission
        // instead, as the next test checks.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PlayerActivity player = open(startMain(), 2);
        ((ViewGroup) player.findViewById(R.id.lyt_substations)).getChildAt(0).performClick();
        popupClick(R.id.mnu_download);
        host.runServices();

        // The path uses download id 3, name "KP" and the episode time, the same parts the download
        // cache builds file names from.
        File file = new File(DownloadCache.getInstance().getFilePath(player, 3, "KP", 1700000000));
        host.idleUntil(() -> file.exists() && !app().isDownloading());
        assertEquals(480044, file.length());
        NotificationManager notifications = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
        // The finished download's notification uses the download id, 3, as its notification id.
        Notification done = shadowOf(notifications).getNotification(3);
        assertEquals("Done", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void downloadAsksForStorageFirstAndAllowsOneAtATime() {
        PlayerActivity player = open(startMain(), 2);
        ((ViewGroup) player.findViewById(R.id.lyt_substations)).getChildAt(0).performClick();
        popupClick(R.id.mnu_download);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(player).getLastRequestedPermission().requestedPermissions[0]);

        // With a download already flagged as running, a second request is refused with a snackbar.
        app().setDownloading(true);
        popupClick(R.id.mnu_download);
        assertEquals("Only one download at a time", snackbar(player));
    }

    @Test
    public void callPausesPlaybackAndItsEndResumesIt() {
        // Phone-state permission lets the app watch the call state; ringing pauses playback and
        // going back to idle resumes it.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        open(startMain(), 2);
        waitForPlaying();
        TelephonyManager telephony = (TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE);

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        host.idleUntil(() -> app().getPlayer().isPaused());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitForPlaying();
    }
}
