/*
 * Drives the playback screen for the current station or podcast without owning the player: user
 * actions become byte commands sent to PlayerService through one reused intent, and a broadcast
 * receiver for "_mc_changed" feeds state back to refresh the play button and seek bar. Substation
 * rows are rebuilt in onCreate from the app's current station and now-playing item, so their child
 * indexes double as substation indexes and tap targets. A content observer and a handler keep the
 * volume icon and the auto-hiding volume slider in step with the music stream. onCreate's call
 * order matters because later steps read fields and now-playing state set by earlier ones.
 */
package com.privera.khmereradio.activity;

import android.Manifest;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jsmedia.android.eradio.indonesia.R;
import com.privera.khmereradio.model.DownloadedPodcast;
import com.privera.khmereradio.model.MediaItem;
import com.privera.khmereradio.model.NowPlayingType;
import com.privera.khmereradio.model.PlayingItem;
import com.privera.khmereradio.model.Station;
import com.privera.khmereradio.model.SubStation;
import com.privera.khmereradio.service.PlayerService;
import com.privera.khmereradio.utility.AppUtils;
import com.privera.khmereradio.view.SubStationView;

/**
 * Row 0 of substationsLayout is the station itself, rows 1..n are its subs, and an optional last
 * row holds a standalone or older-podcast item.
 */
public class PlayerActivity extends BaseListActivity implements View.OnClickListener,
		PopupMenu.OnMenuItemClickListener, SeekBar.OnSeekBarChangeListener,
		SubStationView.PlayerItemClickListener {
	private AdView adView;
	private PlaybackReceiver receiver;
	private Intent serviceIntent;
	/**
	 * Set only by handlePendingPlayIntent and read by playIfPending, after initService has created
	 * serviceIntent.
	 */
	private boolean pendingPlay;

	private AudioManager audioManager;
	/**
	 * While true, updateProgress leaves the seek bar alone so service progress broadcasts do not
	 * fight the user's drag.
	 */
	private boolean seekDragging;
	/**
	 * While true, the volume observer skips icon updates; onProgressChanged already updates the
	 * icon during the drag.
	 */
	private boolean volumeDragging;

	private VolumeObserver volumeObserver;
	private Handler handler;
	private HideControlsTask hideControlsTask;

	private ViewGroup substationsLayout;
	private ImageView playButton;
	private View progressBar;
	private TextView positionText, durationText;
	private SeekBar seekBar;
	private ImageView favoriteButton, volumeButton;
	private View shareButton;
	private SeekBar volumeSeekBar;
	/**
	 * Serialized PlayingItem for the last row, used to restart that item when the row is tapped
	 * again; null when there is no such item or it is a RECORD.
	 */
	private String nowPlayingJson;

	/**
	 * Request code for PodcastsActivity; onActivityResult accepts results only for this code.
	 */
	private final int podcastRequestCode = 11;

	private void refreshSeekBar() {
		// Live items and an inactive player have no meaningful duration, so the bar is blanked and
		// disabled instead.
		if (getNowPlaying().isLive() || !getPlayer().isActive()) {
			resetSeekBar();
		} else {
			logMessage("Init player seeker");

			seekBar.setEnabled(true);
			// Max is the duration, so progress values are positions in the same unit the player
			// reports and sends back on seek.
			seekBar.setMax(getPlayer().getDuration());
			updateProgress();
			updateSecondaryProgress();
		}
	}

	private void resetSeekBar() {
		positionText.setText("--:--");
		durationText.setText("--:--");
		seekBar.setProgress(0);
		seekBar.setSecondaryProgress(0);
		seekBar.setEnabled(false);
	}

	private void updateProgress() {
		// Skipping during a drag keeps the thumb where the user holds it until onStopTrackingTouch
		// sends the seek.
		if (!seekDragging) {
			seekBar.setProgress(getPlayer().getPosition());
			showPosition(getPlayer().getPosition());
			showRemainingTime(getPlayer().getDuration(), getPlayer().getPosition());
		}
	}

	private void updateSecondaryProgress() {
		int progress;
		int percent = getPlayer().getBufferPercent();

		// At 98% or more the buffer is treated as complete and fills the bar; otherwise the
		// percent is scaled to the duration, e.g. 50% of 200000 gives 100000.
		if (percent >= 98) {
			progress = seekBar.getMax();
		} else {
			progress = (int) Math.ceil(percent * getPlayer().getDuration() / 100);
		}
		seekBar.setSecondaryProgress(progress);
	}

	private void updatePlayButton() {
		// Preparing replaces the button with a progress spinner; otherwise the button shows pause
		// while playing and play in every other state.
		if (getPlayer().isPreparing()) {
			playButton.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		} else if (getPlayer().isPlaying()) {
			progressBar.setVisibility(View.GONE);
			playButton.setVisibility(View.VISIBLE);
			playButton.setImageResource(R.drawable.ic_pause);
		} else {
			progressBar.setVisibility(View.GONE);
			playButton.setVisibility(View.VISIBLE);
			playButton.setImageResource(R.drawable.ic_play);
		}
	}

	private void updateVolumeIcon() {
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int resId;

		// Thresholds are 30% and 70% of the maximum; with a maximum of 15, volumes 0 to 4 show
		// low, 5 to 10 medium and 11 to 15 high.
		if (volume < maxVolume * .3) {
			resId = R.drawable.ic_volume_low;
		} else if (volume < maxVolume * .7) {
			resId = R.drawable.ic_volume_medium;
		} else {
			resId = R.drawable.ic_volume_high;
		}
		volumeButton.setImageResource(resId);
	}

	private void syncVolumeSlider() {
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		volumeSeekBar.setProgress(volume);
	}

	private void updateFavoriteButton() {
		// Without a station the button is disabled; with one, its selected state mirrors the
		// station's pinned flag.
		if (getApp().getStation() == null) {
			favoriteButton.setEnabled(false);
		} else {
			favoriteButton.setSelected(getApp().getStation().isPinned());
		}
	}

	private void onDownloadClick() {
		// Checks run in order: connectivity, an ongoing download, then storage permission, and
		// only when all pass is the download command sent.
		if (!isNetworkAvailable()) {
			showMessageRes(R.string.msg_no_internet);
		} else if (getApp().isDownloading()) {
			showMessageRes(R.string.msg_no_multi_download);
		} else {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				logMessage("No permission");

				// If a rationale is due, the user only gets a message and no request is made;
				// otherwise the request result comes back through onRequestPermissionsResult,
				// which retries this method when it is granted.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					logMessage("Tell user");
					showMessageRes(R.string.msg_please_allow_storage_permission);
				} else {
					logMessage("Request user");

					ActivityCompat.requestPermissions(this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11);
				}
			} else {
				// The download record takes its id and title from the station and its date and
				// stream URL from the now-playing item, so a station must be set here.
				DownloadedPodcast podcast = new DownloadedPodcast();
				podcast.setDownloadId(getApp().getStation().id);
				podcast.setTitle(getApp().getStation().getShortName());
				podcast.pubDate = getNowPlaying().getPubDate();
				podcast.streamUrl = getNowPlaying().getUrl();

				// Sent as JSON under the key "_vuaction11" alongside the action byte; see
				// sendActionWithDownload.
				sendActionWithDownload((byte) 11, podcast);
			}
		}
	}

	private void onPlayClick() {
		togglePlayback();
	}

	private void shareStation() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		String content = String.format(getString(R.string.share_content_f),
				getNowPlaying().getTitle());

		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, content);
		startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
	}

	private void onFavoriteClick() {
		logMessage("onFavoriteClick");

		AppUtils.toggleFavorite(this, getApp().getStation());
		updateFavoriteButton();
	}

	private void toggleVolumeControls() {
		// Hiding also cancels the pending hide task; showing first syncs the slider to the current
		// system volume and then schedules the hide after 5 seconds.
		if (volumeSeekBar.getVisibility() == View.VISIBLE) {
			showVolumeControls(false);
			scheduleAutoHide(false);
		} else {
			syncVolumeSlider();
			showVolumeControls(true);
			scheduleAutoHide(true);
		}
	}

	private void highlightActiveSubstation() {
		// Only streaming items map to a station row; the child at getSubIndex() is selected and
		// scrolled into view.
		if (getNowPlaying().isStreaming()) {
			int activeIndex = getApp().getStation().getSubIndex();

			logMessage("Active substation: " + activeIndex);

			View activeView = substationsLayout.getChildAt(activeIndex);
			activeView.setSelected(true);
			focusView(activeView);
		}
	}

	private void loadAd() {
		adView = new AdView(this);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(getString(R.string.admob_app_id));

		AdListener adListener = new AdListener() {
			// invoked once the ad has loaded
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				logMessage("onAdLoaded");

				// The container is checked for children so a later onAdLoaded call on the same ad
				// view does not add it a second time.
				ViewGroup ln = (ViewGroup) findViewById(R.id.lyt_adv);
				if (ln.getChildCount() == 0) {
					ln.addView(adView);
				}
			}
		};

		adView.setAdListener(adListener);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	private void togglePlayback() {
		// Both reachable branches send action 2; without a connection, that is allowed only when a
		// prepared player exists.
		if (isNetworkAvailable()) {
			sendTogglePlayAction();
		} else {
			if (getPlayer().isActive()) {
				// must be offline
				sendTogglePlayAction();
			} else {
				showMessageRes(R.string.msg_no_internet);
			}
		}
	}

	private void initViews() {
		// Must run first in onCreate because every later step reads the view fields set here.
		setContentView(R.layout.activity_player);

		substationsLayout = (ViewGroup) findViewById(R.id.lyt_substations);

		playButton = (ImageView) findViewById(R.id.img_play);
		playButton.setOnClickListener(this);
		progressBar = findViewById(R.id.pgr_player);
		positionText = (TextView) findViewById(R.id.txt_position);
		durationText = (TextView) findViewById(R.id.txt_duration);
		seekBar = (SeekBar) findViewById(R.id.skb_player);
		seekBar.setOnSeekBarChangeListener(this);
		shareButton = findViewById(R.id.img_share);
		shareButton.setOnClickListener(this);
		favoriteButton = (ImageView) findViewById(R.id.img_favorite);
		favoriteButton.setOnClickListener(this);
		volumeButton = (ImageView) findViewById(R.id.img_volume);
		volumeButton.setOnClickListener(this);
		volumeSeekBar = (SeekBar) findViewById(R.id.skb_volume);
		volumeSeekBar.setOnSeekBarChangeListener(this);
	}

	private void handlePendingPlayIntent() {
		// Action 1 in the launching intent asks for playback as soon as the screen is ready.
		byte action = getIntent().getByteExtra("_vuaction", (byte) 0);

		if (action == 1) {
			pendingPlay = true;
			// Overwriting the extra with 0 means a later read of this same intent no longer finds
			// action 1.
			getIntent().putExtra("_vuaction", 0);

			if (getApp().getStation().subs != null) {
				// A stored playlist position other than 0 restores the substation the user last
				// chose for this station; 0 leaves the station's current index.
				int lastIndex = getAppPreferences().getPlaylistPosition(getApp().getStation().id);

				if (lastIndex != 0) {
					getApp().getStation().setSubIndex(lastIndex);
				}
			}

			// The now-playing item is replaced with the station's live item before loadStationInfo
			// and loadNowPlayingState read it.
			PlayingItem live = PlayingItem.fromStation(getApp().getStation());
			getApp().setNowPlaying(live);
		}
	}

	private void loadNowPlayingState() {
		if (getApp().getStation() != null) {
			int subIndex = 0;
			// Index 0 is the station's own row; each sub then gets the next index, so with two
			// subs the rows are 0, 1 and 2.
			addSubstationView(subIndex, SubStation.fromStation(getApp().getStation()));

			if (getApp().getStation().subs != null) {
				for (SubStation sub : getApp().getStation().subs) {
					subIndex++;
					addSubstationView(subIndex, sub);
				}
			}

			highlightActiveSubstation();
		}

		// Non-streaming items get an extra selected row at the end; its info line is the item's
		// date alone when there is no station, or the station short name plus date otherwise.
		if (!getNowPlaying().isStreaming()) {
			boolean olderPodcast = getNowPlaying().getType() == NowPlayingType.OLDER_PODCAST;
			String info;

			if (getApp().getStation() == null) {
				info = getNowPlaying().formatDate();
			} else {
				info = formatEpisodeTitle(getNowPlaying());
			}

			addPlayerItem(getNowPlaying().getTitle(), info, olderPodcast);

			if (getNowPlaying().getType() != NowPlayingType.RECORD) {
				// Saved so that tapping this last row later can restore it as the now-playing
				// item.
				nowPlayingJson = AppUtils.gson.toJson(getNowPlaying());
			}
		}
	}

	private void loadStationInfo() {
		// Name and icon come from the station when one exists, else from the now-playing item.
		String name = getApp().getStation() == null ? getNowPlaying().getTitle() : getApp().getStation().name;
		String icon = getApp().getStation() == null ? getNowPlaying().getIcon() : getApp().getStation().icon;

		setTitle(name);

		NetworkImageView stationIcon = (NetworkImageView) findViewById(R.id.img_station);
		stationIcon.setImageUrl("http://stations.example/" + icon, getRequestManager().getImageLoader());

		AppUtils.log("http://stations.example/" + getNowPlaying().getIcon());
	}

	private void initService() {
		serviceIntent = new Intent(this, PlayerService.class);
		receiver = new PlaybackReceiver();
		// Registered here and unregistered in onDestroy; the receiver only reacts to action bytes
		// 4, 5 and 9.
		registerReceiver(receiver, new IntentFilter("_mc_changed"));
	}

	private void initAudio() {
		handler = new Handler();
		hideControlsTask = new HideControlsTask();

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// audioManager must be set before VolumeObserver is built, since its constructor reads the
		// current volume.
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		updateVolumeIcon();

		volumeObserver = new VolumeObserver(new Handler());
		// Watching all system settings with descendants is how volume changes reach the observer;
		// onChange filters them by comparing volumes.
		getContentResolver().registerContentObserver(Settings.System.CONTENT_URI,
				true, volumeObserver);
	}

	private void sendPlayAction() {
		sendAction((byte) 1);
	}

	private void sendTogglePlayAction() {
		sendAction((byte) 2);
	}

	private void sendAction(byte action) {
		logMessage("[Player]Send commend: " + action);

		// serviceIntent is reused, so extras put by earlier calls stay on it; each send overwrites
		// only the action byte and any extra it sets itself.
		serviceIntent.putExtra("_vuaction", action);
		startService(serviceIntent);
	}

	private void sendActionWithInt(byte action, int value) {
		// The value goes under the key "_vuaction" followed by the action number, e.g. action 6
		// uses "_vuaction6".
		serviceIntent.putExtra("_vuaction" + action, value);
		sendAction(action);
	}

	private void sendActionWithDownload(byte action, DownloadedPodcast podcast) {
		String data = AppUtils.gson.toJson(podcast);

		serviceIntent.putExtra("_vuaction" + action, data);
		sendAction(action);
	}

	private void showRemainingTime(int duration, int currentPosition) {
		// Shows the remaining time with a leading minus, computed from the given position so it
		// also follows the thumb while dragging.
		durationText.setText(String.format("-%s",
				AppUtils.formatDuration(duration - currentPosition)));
	}

	private void addSubstationView(int index, SubStation sub) {
		// A live sub with a city and no label is given the city's name from the database as its
		// label.
		if (sub.city > 0 && sub.isLive() && sub.getLabel() == null) {
			sub.setLabel(getDatabase().getCity(sub.city).name);
		}

		boolean podcast = !sub.isLive();
		String type = podcast ? getString(R.string.last_podcast) : getString(R.string.live_broadcast);
		String info;

		if (podcast) {
			info = sub.shortName + " " + sub.formatDate();
		} else {
			info = sub.shortName;

			if (sub.getLabel() != null) {
				info += " " + sub.getLabel();
			}
		}

		SubStationView view = new SubStationView(this);
		view.setOnPlayerItemViewClickListener(this);
		view.bindItem(index, type, info, podcast);

		substationsLayout.addView(view);
	}

	private void focusView(View v) {
		v.getParent().requestChildFocus(v, v);
	}

	private void addNowPlayingSubstation(PlayingItem item) {
		SubStationView view;

		// The child count minus the station's own row is compared with getSubCount(); when they
		// match there is no extra last row yet and one is added, otherwise the existing last row
		// is reused and rebound.
		if (getApp().getStation().getSubCount() == substationsLayout.getChildCount() - 1) {
			// no item after the station's substations yet
			logMessage("Add new player item");

			view = new SubStationView(this);
			view.setOnPlayerItemViewClickListener(this);
			substationsLayout.addView(view);
		} else {
			logMessage("Use last player item");

			view = (SubStationView) substationsLayout.getChildAt(substationsLayout.getChildCount() - 1);
		}

		// The index bound is always the last row's index, and the row is marked as a podcast so a
		// later tap on it while selected opens the options menu.
		view.bindItem(substationsLayout.getChildCount() - 1, item.getTitle(),
				formatEpisodeTitle(item), true);


		selectSubstation(substationsLayout.getChildCount() - 1);
		focusView(view);
	}

	private void addPlayerItem(String title, String info, boolean older) {
		// The new row's index equals the current child count, so it lands at the end and matches
		// getChildAt for that index.
		int newIndex = substationsLayout.getChildCount();
		SubStationView item = new SubStationView(this);
		item.setOnPlayerItemViewClickListener(this);
		item.bindItem(newIndex, title, info, older);
		item.setSelected(true);

		substationsLayout.addView(item);
		focusView(item);
	}

	private String formatEpisodeTitle(PlayingItem item) {
		// Needs a station; reading its short name fails when there is none.
		return getApp().getStation().getShortName() + " " + item.formatDate();
	}

	private void showItemMenu(View targetView) {
		PopupMenu popupMenu = new PopupMenu(this, targetView);
		popupMenu.inflate(R.menu.mnu_podcast_option);
		popupMenu.setOnMenuItemClickListener(this);
		popupMenu.show();
	}

	private void showVolumeControls(boolean show) {
		if (show) {
			shareButton.setVisibility(View.GONE);
			favoriteButton.setVisibility(View.GONE);
			volumeSeekBar.setVisibility(View.VISIBLE);
		} else {
			volumeSeekBar.setVisibility(View.GONE);
			shareButton.setVisibility(View.VISIBLE);
			favoriteButton.setVisibility(View.VISIBLE);
		}
	}

	private void scheduleAutoHide(boolean schedule) {
		if (schedule) {
			// Posts the hide task to run after 5000 ms; removeCallbacks cancels any such task
			// still waiting.
			handler.postDelayed(hideControlsTask, 5000);
		} else {
			handler.removeCallbacks(hideControlsTask);
		}
	}

	private void showPosition(int currentProgress) {
		positionText.setText(AppUtils.formatDuration(currentProgress));
	}

	private void selectSubstation(int subStationIndex) {
		// Exactly one row ends up selected, or none when the index is outside the layout.
		for (int i = 0; i < substationsLayout.getChildCount(); i++) {
			boolean selected = i == subStationIndex;
			substationsLayout.getChildAt(i).setSelected(selected);
		}
	}

	private void navigateUp() {
		Intent upIntent = getParentActivityIntent();

		if (shouldUpRecreateTask(upIntent)) {
			// This activity is NOT part of this app's task, so create a new task
			// when navigating up, with a synthesized back stack.
			TaskStackBuilder.create(this)
					// Add all of this activity's parents to the back stack
					.addNextIntentWithParentStack(upIntent)
					// Navigate up to the closest parent
					.startActivities();
		} else {
			// This activity is part of this app's task, so simply
			// navigate up to the logical parent activity.
			navigateUpTo(upIntent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The result carries the chosen MediaItem as JSON under "__pksp", as PodcastsActivity sets
		// it.
		if (requestCode == podcastRequestCode && resultCode == RESULT_OK) {
			final String podcastData = data.getStringExtra("__pksp");
			MediaItem selectedItem = AppUtils.gson.fromJson(podcastData, MediaItem.class);

			Station current = getApp().getStation();

			PlayingItem podcast = new PlayingItem(current.id, current.getSid(),
					getString(R.string.older_podcast), current.icon, selectedItem.streamUrl,
					selectedItem.pubDate, NowPlayingType.OLDER_PODCAST);

			// Saved before the row is added so tapping the last row later can replay this podcast.
			nowPlayingJson = AppUtils.gson.toJson(podcast);

			addNowPlayingSubstation(podcast);
			getApp().setNowPlaying(podcast);
			sendPlayAction();
		}
	}

	@Override
	public void onBackPressed() {
		// Back behaves like the toolbar up button, navigating to the parent activity rather than
		// just finishing.
		navigateUp();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.img_play:
				onPlayClick();
				break;
			case R.id.img_favorite:
				onFavoriteClick();
				break;
			case R.id.img_share:
				shareStation();
				break;
			case R.id.img_volume:
				toggleVolumeControls();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();
		setupToolbar();
		// Must precede the station and now-playing loaders because it may replace the now-playing
		// item they read.
		handlePendingPlayIntent();
		loadStationInfo();
		loadNowPlayingState();
		initService();
		initAudio();
		updatePlayButton();
		updateFavoriteButton();
		refreshSeekBar();
		// Runs after initService, since sending a command needs serviceIntent.
		playIfPending();
		loadAd();
	}

	private void playIfPending() {
		if (pendingPlay) {
			sendPlayAction();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (receiver != null) {
			unregisterReceiver(receiver);
		}

		if (volumeObserver != null) {
			getContentResolver().unregisterContentObserver(volumeObserver);
		}

		if (adView != null) {
			adView.destroy();
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		// Older podcasts opens PodcastsActivity for a result; download runs the same checks as any
		// download request.
		if (menuItem.getItemId() == R.id.mnu_older_podcast) {
			Intent intent = new Intent(this, PodcastsActivity.class);
			startActivityForResult(intent, podcastRequestCode);
		}

		if (menuItem.getItemId() == R.id.mnu_download) {
			onDownloadClick();
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			navigateUp();
		}
		return true;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags act: the volume slider sets the stream volume immediately with no flags,
		// while the seek bar only updates the time labels until the drag ends.
		if (fromUser) {
			if (seekBar.getId() == R.id.skb_volume) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress,
						0);
				updateVolumeIcon();
			} else {
				showPosition(progress);
				showRemainingTime(getPlayer().getDuration(), progress);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Request code 11 is the one used by onDownloadClick; a grant retries the download, and a
		// denial or empty result does nothing.
		if (requestCode == 11 && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			onDownloadClick();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (seekBar.getId() == R.id.skb_volume) {
			volumeDragging = true;
			// Cancelling the hide task keeps the slider visible while it is being dragged;
			// onStopTrackingTouch schedules it again.
			scheduleAutoHide(false);
		} else {
			seekDragging = true;
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (seekBar.getId() == R.id.skb_volume) {
			volumeDragging = false;
			scheduleAutoHide(true);
		} else {
			// Seeking happens only on release, by sending action 6 with the thumb position, then
			// clearing the flag so broadcasts update the bar again.
			sendActionWithInt((byte) 6, seekBar.getProgress());
			seekDragging = false;
		}
	}

	@Override
	public void onItemClick(SubStationView view) {
		logMessage("Sub click: " + view.getIndex());

		// Three cases: a selected row toggles playback or opens the podcast menu; the last row
		// with a saved item replays that item; any other row switches to that substation's live
		// stream.
		if (view.isSelected()) {
			if (view.isPodcast()) {
				// The row is looked up by index in the layout to anchor the popup menu.
				showItemMenu(substationsLayout.getChildAt(view.getIndex()));
			} else {
				togglePlayback();
			}

		} else if (view.getIndex() == substationsLayout.getChildCount() - 1
				&& nowPlayingJson != null) {
			selectSubstation(view.getIndex());

			PlayingItem mediaItem = AppUtils.gson.fromJson(nowPlayingJson, PlayingItem.class);

			getApp().setNowPlaying(mediaItem);
			sendPlayAction();
			focusView(view);
		} else {
			if (isNetworkAvailable()) {
				// save for next opened
				getAppPreferences().setPlaylistPosition(getNowPlaying().getId(), view.getIndex());

				// The clicked row's index becomes the station's sub index, matching the row layout
				// built in loadNowPlayingState.
				getApp().getStation().setSubIndex(view.getIndex());
				selectSubstation(view.getIndex());

				PlayingItem live = PlayingItem.fromStation(getApp().getStation());
				getApp().setNowPlaying(live);
				sendPlayAction();
				focusView(view);
			} else {
				showMessageRes(R.string.msg_no_internet);
			}
		}
	}

	/**
	 * Posted by scheduleAutoHide; hides the volume slider and restores the share and favorite
	 * buttons.
	 */
	private class HideControlsTask implements Runnable {

		@Override
		public void run() {
			showVolumeControls(false);
		}
	}

	private class VolumeObserver extends ContentObserver {
		/**
		 * Last music volume seen, so onChange reacts only to real volume changes among all the
		 * settings changes it hears.
		 */
		int lastVolume;

		public VolumeObserver(Handler handler) {
			super(handler);

			lastVolume = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			AppUtils.log("SettingsConentObserver.onChange");

			int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

			if (currentVolume != lastVolume) {
				AppUtils.log("Volume changed");
				lastVolume = currentVolume;

				if (!volumeDragging) {
					updateVolumeIcon();
				}
			}
		}
	}

	private class PlaybackReceiver extends BroadcastReceiver {

		/**
		 * Checks run in priority order: error, preparing, then playing; the play button is
		 * refreshed in every case.
		 */
		private void refreshState() {
			if (getPlayer().isError()) {
				showMessageRes(R.string.msg_station_error);
			} else if (getPlayer().isPreparing()) {
				resetSeekBar();
			} else if (getPlayer().isPlaying()) {
				// The app's loaded flag makes the seek bar set up once per load on the first
				// playing broadcast, then it is cleared.
				if (getApp().isLoaded()) { // require to show controls
					refreshSeekBar();
					getApp().setLoaded(false);
				}
			}

			updatePlayButton();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Action 4 is a state change, 5 a position update and 9 a buffer update; other values
			// are ignored.
			switch (intent.getByteExtra("_vuaction", (byte) 0)) {
				case 4:
					refreshState();
					break;
				case 5:
					updateProgress();
					break;
				case 9:
					updateSecondaryProgress();
					break;
			}
		}
	}
}
