/*
 * Loads the list of older podcasts for the current now-playing id from the app's API and shows it
 * in the inherited list, with pull-to-refresh reloading it. Tapping an item returns it as JSON
 * under "__pksp" with RESULT_OK and closes, the result PlayerActivity reads in onActivityResult.
 */
package com.privera.khmereradio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jsmedia.android.eradio.indonesia.R;
import com.privera.khmereradio.adapter.ItemClickListener;
import com.privera.khmereradio.adapter.ItemListAdapter;
import com.privera.khmereradio.network.GsonRequest;
import com.privera.khmereradio.model.MediaItem;
import com.privera.khmereradio.model.MediaListResponse;
import com.privera.khmereradio.utility.AppUtils;

public class PodcastsActivity extends BaseListActivity implements SwipeRefreshLayout.OnRefreshListener,
		ItemClickListener {
	private ItemListAdapter<MediaItem> adapter;

	private void setupLayout() {
		setContentView(R.layout.activity_podcasts);
	}

	private void loadPodcasts() {
		setRefreshing(true);

		String url = getApp().getApiUrl() + "&action=podcasts&id="
				+ getApp().getNowPlaying().getId();
		GsonRequest<MediaListResponse> request = new GsonRequest<>(url,
				MediaListResponse.class, new Response.Listener<MediaListResponse>() {

			@Override
			public void onResponse(MediaListResponse response) {
				setRefreshing(false);

				// The adapter is created on the first successful response; later refreshes only
				// replace its items.
				if (adapter == null) {
					adapter = new ItemListAdapter<>(PodcastsActivity.this);
					recyclerView.setAdapter(adapter);
				}

				adapter.setItems(response.items);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				setRefreshing(false);

				// On failure the snackbar's action closes the screen instead of retrying.
				showSnackbarRes(R.string.msg_load_data_error, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				});
			}
		});

		getRequestManager().addToRequestQueue(request);
	}

	@Override
	public void onItemClick(int position) {
		MediaItem mediaItem = adapter.getItem(position);
		String itemData = AppUtils.gson.toJson(mediaItem);
		Intent intent = new Intent();
		intent.putExtra("__pksp", itemData);

		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onRefresh() {
		loadPodcasts();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupLayout();
		setupToolbar();
		setupList();
		refreshLayout.setOnRefreshListener(this);
		// The title and the request both read the now-playing item, so it must be set before this
		// screen opens.
		setTitle(String.format(getString(R.string.older_podcasts_for_f), getNowPlaying().getTitle()));
		loadPodcasts();
	}
}
