/*
 * Shows the station list on start and, from the options menu, swaps the content area between
 * station filters, regions, downloads and recordings, or opens the timer, TV and player screens.
 * Commands reach PlayerService as a started-service intent carrying a one-byte "_vuaction" extra.
 * The item to play is stored on the application object before the service or the player screen is
 * asked to play it. One station fragment, made in onCreate, is reused for every filter; region,
 * download and record fragments are new each time. Region data is fetched through the request
 * queue and saved to the city table and preferences before the caller's listener hears of it.
 */
package com.privera.khmereradio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jsmedia.android.eradio.indonesia.R;
import com.privera.khmereradio.fragment.DownloadsFragment;
import com.privera.khmereradio.fragment.RadiosFragment;
import com.privera.khmereradio.fragment.RecordFragment;
import com.privera.khmereradio.fragment.RegionFragment;
import com.privera.khmereradio.listener.RegionListener;
import com.privera.khmereradio.model.CityResponse;
import com.privera.khmereradio.model.DownloadedPodcast;
import com.privera.khmereradio.model.PlayingItem;
import com.privera.khmereradio.model.Recording;
import com.privera.khmereradio.model.Station;
import com.privera.khmereradio.network.GsonRequest;
import com.privera.khmereradio.service.PlayerService;

/**
 * The main screen: the station list first, and the menu that swaps in the other lists or opens
 * the other screens. It also passes the fragments' play and record requests to the service.
 */
public class MainActivity extends BaseListActivity {
	/**
	 * Set in onCreate, so showStations must not run before it; keeping one instance lets a filter
	 * change reuse the list instead of rebuilding it.
	 */
	private RadiosFragment radiosFragment;

	private void showFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.lyt_content, fragment).commit();
		// Runs the replace at once, so the caller sees the fragment attached on return;
		// showStations depends on this before it calls setFilter and scrollToTop.
		getSupportFragmentManager().executePendingTransactions();
	}

	private void showStations(RadiosFragment.Filter filter) {
		// Going from All to Live keeps the attached fragment and changes only its filter; the
		// replace happens only when another fragment holds the content area.
		if (!radiosFragment.isAdded()) {
			showFragment(radiosFragment);
		}
		radiosFragment.setFilter(filter);
		radiosFragment.scrollToTop();
	}

	private void sendAction(byte action) {
		Intent intent = new Intent(this, PlayerService.class);
		// The service reads the action as a byte. This class sends 1 before opening the player, 2
		// when the chosen station is already playing, 7 on exit and 10 to toggle recording.
		intent.putExtra("_vuaction", action);
		startService(intent);
	}

	private void playItem(PlayingItem item) {
		// Clears any earlier chosen station so it is not left set beside a download or recording
		// item.
		getApp().setCurrentStation(null);
		getApp().setNowPlaying(item);
		sendAction((byte) 1);
		startActivity(new Intent(this, PlayerActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setupToolbar();

		radiosFragment = new RadiosFragment();
		radiosFragment.setup(this);
		showFragment(radiosFragment);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mnu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The four filters and regions break to the setTitle below, so the toolbar shows the
		// entry's title; the other entries return early and leave the title to the fragment or
		// screen they open.
		switch (item.getItemId()) {
			case R.id.mnu_all:
				showStations(RadiosFragment.Filter.All);
				break;
			case R.id.mnu_live:
				showStations(RadiosFragment.Filter.Live);
				break;
			case R.id.mnu_podcasts:
				showStations(RadiosFragment.Filter.Podcast);
				break;
			case R.id.mnu_favorites:
				showStations(RadiosFragment.Filter.Favorite);
				break;
			case R.id.mnu_regions:
				showFragment(new RegionFragment());
				break;
			case R.id.mnu_downloads:
				showFragment(new DownloadsFragment());
				return true;
			case R.id.mnu_records:
				showFragment(new RecordFragment());
				return true;
			case R.id.mnu_timer:
				startActivity(new Intent(this, TimerActivity.class));
				return true;
			case R.id.mnu_tv:
				startActivity(new Intent(this, TvActivity.class));
				return true;
			case R.id.mnu_exit:
				sendAction((byte) 7);
				// The exit code goes to the service before the screen finishes.
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}

		setTitle(item.getTitle());
		return true;
	}

	public void playStation(Station station) {
		PlayingItem current = getNowPlaying();

		// Tapping the station that is already playing only sends action 2 and stays on this
		// screen. Anything else stores the station and opens the player with action 1 in that
		// activity's intent, not sent to the service.
		if (current != null && current.getId() == station.id && getPlayer().isPlaying()) {
			sendAction((byte) 2);
		} else {
			getApp().setCurrentStation(station);
			Intent intent = new Intent(this, PlayerActivity.class);
			intent.putExtra("_vuaction", (byte) 1);
			startActivity(intent);
		}
	}

	public void playDownload(DownloadedPodcast podcast) {
		playItem(podcast.toPlayingItem(this));
	}

	public void playRecording(Recording recording) {
		playItem(recording.toPlayingItem(this));
	}

	public void toggleRecording() {
		sendAction((byte) 10);
	}

	public void loadRegions(final RegionListener listener) {
		// The action is appended with "&", so the API base URL must already carry a query string.
		String url = getApp().getApiUrl() + "&action=cities";

		GsonRequest<CityResponse> request = new GsonRequest<>(url, CityResponse.class,
				new Response.Listener<CityResponse>() {
			@Override
			public void onResponse(CityResponse response) {
				// The city table is emptied and refilled, then the version and load time are
				// saved, and only then is the listener told. A failed request only calls
				// onRegionsError and leaves the table and preferences unchanged.
				getDatabase().deleteCities();
				getDatabase().insertCities(response.data.cities);
				getAppPreferences().setVersion(response.data.version);
				getAppPreferences().setLastUpdate(System.currentTimeMillis());
				listener.onRegionsLoaded();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				listener.onRegionsError();
			}
		});

		// The request runs later; neither listener is called before this method returns.
		getRequestManager().addToRequestQueue(request);
	}
}
