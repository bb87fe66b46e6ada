/*
 * Shows a static TV page whose install action opens a store listing, first through a market URI
 * and then through a web store URL.
 */
package com.privera.khmereradio.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.jsmedia.android.eradio.indonesia.R;

public class TvActivity extends BaseListActivity {

	private void openUrl(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	private void setupViews() {
		setContentView(R.layout.activity_tv);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
		setupToolbar();
		setTitle(R.string.tv);
	}

	public void onInstallClick(View v) {
		if (isNetworkAvailable()) {
			// If starting the market URI throws, for example when nothing handles it, the web
			// store page is opened instead.
			try {
				openUrl("market://details?id=" + "com.example.tvapp");
			} catch (Exception e) {
				e.printStackTrace();
				openUrl("https://play.google.com/store/apps/details?id=" + "com.example.tvapp");
			}
		} else {
			showMessageRes(R.string.msg_no_internet);
		}
	}
}
