/*
 * Tests the station list screen against the API replacement. It covers what is listed on start,
 * offline starts with and without the saved stations cache, and the two-hour cache age. It also
 * covers the menu filters, favourites through a row's popup, the regions screen, and exit. Each
 * test opens activities through host and reads the laid-out rows with the AppTest helpers. Several
 * tests depend on the API's four stations in a fixed order.
 */
package com.privera.khmereradio;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jsmedia.android.eradio.indonesia.R;
import com.privera.khmereradio.activity.MainActivity;
import com.privera.khmereradio.app.AppPreferences;
import com.privera.khmereradio.fragment.RadiosFragment;
import com.privera.khmereradio.fragment.RegionFragment;
import com.privera.khmereradio.service.PlayerService;
import com.privera.khmereradio.model.Station;
import com.privera.khmereradio.utility.AppUtils;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTest {
    /**
     * The station list inside the main content area.
     */
    private static RecyclerView stations(MainActivity main) {
        return list(main.findViewById(R.id.lyt_content));
    }

    /**
     * A cache entry with only an id and a name set.
     */
    private static Station cached(int id, String name) {
        Station station = new Station();
        station.id = id;
        station.name = name;
        return station;
    }

    @Test
    public void startListsTheApiStations() {
        MainActivity main = startMain();

        assertEquals("eRadio Indonesia", main.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Radio Nusantara", "Suara Timur", "Kabar Pagi", "Cerita Malam"),
                texts(stations(main), R.id.txt_name));
        // The short names come from a separate view; the row count appears on one row only, as
        // "(4)".
        assertEquals(Arrays.asList("RN Jakarta", "ST", "KP", "CM"), texts(stations(main), R.id.txt_name_short));
        assertEquals(Collections.singletonList("(4)"), texts(stations(main), R.id.txt_row_count));
        // A successful load records when the stations were updated.
        assertTrue(AppPreferences.getInstance(main).getStationsUpdated() > 0);
    }

    @Test
    public void offlineWithoutCacheSaysNoInternet() {
        offline();
        // Launched directly rather than through startMain, which would wait for more than one row.
        MainActivity main = host.launch(MainActivity.class, null);

        assertEquals("No internet connection", snackbar(main));
        // The single row is the empty view with its text shown.
        assertEquals(1, rows(stations(main)).size());
        assertEquals(View.VISIBLE, stations(main).findViewById(R.id.txt_empty).getVisibility());
    }

    @Test
    public void offlineWithCacheUsesIt() {
        // The cache is written before launch, so the offline start can fall back to it.
        AppUtils.saveStationsCache(AppHost.app(), new Station[]{cached(7, "Cached FM")});
        offline();
        MainActivity main = host.launch(MainActivity.class, null);

        assertEquals("No internet connection, using cached data", snackbar(main));
        assertEquals(Collections.singletonList("Cached FM"), texts(stations(main), R.id.txt_name));
    }

    @Test
    public void cacheReloadsOnlyAfterTwoHours() {
        AppUtils.saveStationsCache(AppHost.app(), new Station[]{cached(7, "Cached FM")});
        AppPreferences preferences = AppPreferences.getInstance(AppHost.app());
        // At 119 minutes old the cache is used without a refresh. idleUntil(() -> true) runs the
        // looper and services once.
        preferences.setStationsUpdated(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(119));
        MainActivity fresh = host.launch(MainActivity.class, null);
        host.idleUntil(() -> true);

        assertFalse(((android.support.v4.widget.SwipeRefreshLayout) fresh.findViewById(R.id.lyt_swipe_refresh)).isRefreshing());
        assertEquals(Collections.singletonList("Cached FM"), texts(stations(fresh), R.id.txt_name));

        // Clearing the in-memory list makes the next screen load again. At 120 minutes the cache
        // counts as stale, and the four API stations replace it.
        app().setStations(null);
        preferences.setStationsUpdated(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(120));
        MainActivity stale = host.launch(MainActivity.class, null);
        host.idleUntil(() -> texts(stations(stale), R.id.txt_name).size() == 4);
    }

    @Test
    public void menuFiltersTheList() {
        MainActivity main = startMain();

        menu(main, R.id.mnu_live);
        assertEquals("Live", main.getSupportActionBar().getTitle());
        // Live keeps the first two stations and podcasts the last two. Favourites start empty.
        assertEquals(Arrays.asList("Radio Nusantara", "Suara Timur"), texts(stations(main), R.id.txt_name));
        menu(main, R.id.mnu_podcasts);
        assertEquals(Arrays.asList("Kabar Pagi", "Cerita Malam"), texts(stations(main), R.id.txt_name));
        menu(main, R.id.mnu_favorites);
        assertEquals(Collections.emptyList(), texts(stations(main), R.id.txt_name));
        menu(main, R.id.mnu_all);
        assertEquals(4, texts(stations(main), R.id.txt_name).size());
    }

    @Test
    public void rowMenuTogglesFavouriteAndReloadKeepsIt() {
        MainActivity main = startMain();
        // Row 2 is Kabar Pagi. Its option view opens the popup whose entry title depends on
        // whether the station is a favourite.
        rows(stations(main)).get(2).findViewById(R.id.txt_radio_option).performClick();
        assertEquals("Add to favourites", popupTitle(R.id.mnu_add_to_favorite));
        popupClick(R.id.mnu_add_to_favorite);

        assertEquals("* Kabar Pagi", texts(stations(main), R.id.txt_name).get(2));
        // A favourite is shown with "* " before its name and stored as the station id, here "3".
        assertEquals(Collections.singleton("3"), AppPreferences.getInstance(main).getFavorites());

        Station[] before = app().getStations();
        Fragment list = main.getSupportFragmentManager().findFragmentById(R.id.lyt_content);
        ((RadiosFragment) list).onRefresh();
        host.idleUntil(() -> app().getStations() != before);
        menu(main, R.id.mnu_favorites);
        assertEquals(Collections.singletonList("* Kabar Pagi"), texts(stations(main), R.id.txt_name));

        rows(stations(main)).get(0).findViewById(R.id.txt_radio_option).performClick();
        assertEquals("Remove from favourites", popupTitle(R.id.mnu_add_to_favorite));
        popupClick(R.id.mnu_add_to_favorite);
        assertEquals(Collections.emptySet(), AppPreferences.getInstance(main).getFavorites());
    }

    @Test
    public void regionsLoadShowACityAndReopenIt() {
        MainActivity main = startMain();
        menu(main, R.id.mnu_regions);
        View regions = main.findViewById(R.id.lyt_content);
        // The adapter reports five items while four rows carry visible titles.
        host.idleUntil(() -> list(regions).getAdapter().getItemCount() == 5);

        assertEquals("Regions", main.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Bandung", "Jakarta", "Surabaya", "Other regions"), texts(list(regions), R.id.txt_title));
        // Version 3 comes from the city response, stored by loadRegions.
        assertEquals(3, AppPreferences.getInstance(main).getVersion());

        // Row 2 is Surabaya; choosing it shows that region's two stations in the detail list.
        rows(list(regions)).get(2).performClick();
        View content = regions.findViewById(R.id.lyt_region_content);
        host.idleUntil(() -> list(content) != null);
        assertEquals(Arrays.asList("Radio Nusantara", "Suara Timur"), texts(list(content), R.id.txt_name));
        assertEquals("Surabaya", ((TextView) regions.findViewById(R.id.txt_current_region)).getText().toString());

        // Back hides the detail and shows the region list again.
        regions.findViewById(R.id.img_back).performClick();
        assertEquals(View.GONE, content.getVisibility());
        assertEquals(View.VISIBLE, regions.findViewById(R.id.lyt_swipe_refresh).getVisibility());

        // A new main screen reopens regions straight into the last chosen region.
        MainActivity again = host.launch(MainActivity.class, null);
        menu(again, R.id.mnu_regions);
        View reopened = again.findViewById(R.id.lyt_content).findViewById(R.id.lyt_region_content);
        host.idleUntil(() -> list(reopened) != null);
        assertEquals(View.VISIBLE, reopened.getVisibility());
        assertEquals(Arrays.asList("Radio Nusantara", "Suara Timur"), texts(list(reopened), R.id.txt_name));

        long loaded = AppPreferences.getInstance(main).getLastUpdate();
        // Moves the clock on by a second so the refreshed load time is strictly later.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        ((RegionFragment) again.getSupportFragmentManager().findFragmentById(R.id.lyt_content)).onRefresh();
        host.idleUntil(() -> AppPreferences.getInstance(main).getLastUpdate() > loaded);
    }

    @Test
    public void exitStopsTheServiceAndTheNextStartReadsTheSavedList() {
        MainActivity main = startMain();
        open(main, 2);
        host.idleUntil(() -> app().getPlayer().isPlaying());
        AppHost.app().startService(new Intent(AppHost.app(), PlayerService.class)
                .putExtra("_vuaction", (byte) 8).putExtra("_vuaction8", 30));
        host.runServices();
        assertEquals(30, app().getDuration());

        // Exit sends action 7. The service stops itself, playback stops, the timer resets to 0,
        // the Wi-Fi lock is released and the four stations are saved to the cache.
        menu(main, R.id.mnu_exit);
        host.runServices();
        assertTrue(main.isFinishing());
        assertTrue(shadowOf(host.service()).isStoppedBySelf());
        assertFalse(app().getPlayer().isPlaying());
        assertEquals(0, app().getDuration());
        WifiManager.WifiLock lock = ReflectionHelpers.getField(host.service(), "wifiLock");
        assertFalse(lock.isHeld());
        assertEquals(4, AppUtils.loadStationsCache(main).length);

        // An offline start then reads those four stations from the cache.
        offline();
        MainActivity next = host.launch(MainActivity.class, null);
        assertEquals(4, texts(stations(next), R.id.txt_name).size());
    }
}
