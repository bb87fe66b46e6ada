package com.privera.khmereradio;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;

import com.privera.khmereradio.app.AppPreferences;
import com.privera.khmereradio.database.CityDatabaseHelper;
import com.privera.khmereradio.network.AudioRouter;
import com.privera.khmereradio.service.PlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the app under Robolectric: the API replacement, what a phone has
 * (mounted storage, media that MediaPlayer can read), and the service run for each intent that
 * the app starts.
 */
public class AppHost {
    /**
     * Static so one server serves every test class in the run.
     */
    public static ApiServer server;
    private ServiceController<PlayerService> service;
    private PlayerService lastService;
    private int startId;
    private final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    /** Before the application is created: points the app's API setting at the replacement. */
    public static void startApi() throws IOException {
        if (server == null) {
            server = ApiServer.start();
        }
        // The properties are set again each time, before the application is created and reads
        // them.
        System.setProperty("eradio.api", server.apiUrl());
        System.setProperty("eradio.key", "test-cache-key16");
    }

    public AppHost() {
        // The app's singletons would outlive the previous test's application.
        ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
        // The open database is closed before the field is cleared, so no connection is left
        // behind.
        CityDatabaseHelper database = ReflectionHelpers.getStaticField(CityDatabaseHelper.class, "instance");
        if (database != null) {
            database.close();
        }
        ReflectionHelpers.setStaticField(CityDatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(AudioRouter.class, "instance", null);
        // The design library's snackbar queue would hold the previous test's snackbar.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                "android.support.design.widget.SnackbarManager"), "sSnackbarManager", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A phone's MediaPlayer throws when called in a state that does not allow the call.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // Duration in ms is (bytes − 44) / 8: the 8044-byte test downloads give (8044 − 44) / 8 =
        // 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            long bytes = mediaLength(ReflectionHelpers.getField(dataSource, "dataSource"));
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo((int) Math.max(0, (bytes - 44) / 8), 0);
            // An unreadable source gets duration 0 and an error at offset 0, so playback fails as
            // on a phone.
            if (bytes < 0) {
                info.scheduleErrorAtOffset(0, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return info;
        });
    }

    /** Bytes of a URL or a file, as a phone's decoder would read them; -1 when unreadable. */
    private static long mediaLength(String source) {
        try {
            // Sources without an http prefix are treated as file paths.
            if (!source.startsWith("http")) {
                return new File(source).exists() ? new File(source).length() : -1;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
            // Any status but 200 counts as unreadable, and so does a response without a known
            // length (-1).
            long length = connection.getResponseCode() == 200 ? connection.getContentLengthLong() : -1;
            connection.disconnect();
            return length;
        } catch (IOException e) {
            return -1;
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Controllers are kept by activity so follow and back can drive their lifecycles.
        screens.put(controller.get(), controller);
        // Run after setup, since onCreate may already have started the service.
        runServices();
        return controller.get();
    }

    /** Opens the activity that the given one started last, which stops the given one. */
    public <T extends Activity> T follow(Activity from, Class<T> type) {
        // Paused and stopped first, as when a new screen covers it; the intent is the one it
        // started last.
        screens.get(from).pause().stop();
        Intent intent = shadowOf(from).getNextStartedActivity();
        return launch(type, intent);
    }

    /** Leaves one screen for the one below it, as the back key does. */
    public void back(Activity from, Activity to) {
        screens.get(from).pause().stop();
        screens.get(to).restart().resume();
    }

    /** The running service, or the last one when it has stopped. */
    public PlayerService service() {
        return lastService;
    }

    /** Hands each intent that the app started to PlayerService, as Android would. */
    public void runServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // One service instance takes every intent until it stops itself, as on Android.
            if (service == null) {
                service = Robolectric.buildService(PlayerService.class, intent).create();
                lastService = service.get();
            }
            // The start id grows across the whole test, never restarting at 1.
            service.withIntent(intent).startCommand(0, ++startId);
            // A stopped service is destroyed and dropped so the next intent creates a new one;
            // lastService still returns it.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
    }

    /** Runs the main looper and the service until the condition holds, 10 s at most. */
    public void idleUntil(BooleanSupplier condition) {
        // A wall-clock deadline: Volley and the API replacement work on real threads, which the
        // looper idle does not run.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The sleep gives those threads time before the next pass.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
