/*
 * Lets the user set a playback timer in minutes and sends it to PlayerService as action 8 with the
 * value under "_vuaction8", then closes. The toggle shows or hides the duration input, and an
 * active timer is restored on open from the app's remaining minutes and duration.
 */
package com.privera.khmereradio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.jsmedia.android.eradio.indonesia.R;
import com.privera.khmereradio.service.PlayerService;

public class TimerActivity extends BaseListActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private EditText durationInput;
	private ToggleButton timerToggle;
	private View durationLayout;

	private void setDurationVisible(boolean visible) {
		int visibility = visible ? View.VISIBLE : View.GONE;
		durationLayout.setVisibility(visibility);

		if (visible) {
			durationInput.requestFocus();
		}
	}

	private void setupViews() {
		setContentView(R.layout.activity_timer);

		durationInput = (EditText) findViewById(R.id.etxt_duration);

		timerToggle = (ToggleButton) findViewById(R.id.tgl_timer);
		timerToggle.setOnCheckedChangeListener(this);
		durationLayout = findViewById(R.id.lyt_duration);
		findViewById(R.id.btn_define).setOnClickListener(this);
	}

	private void restoreTimerState() {
		if (getApp().getRemainingMinutes() > 0) {
			// Checking the toggle also runs onCheckedChanged, which shows the duration input.
			timerToggle.setChecked(true);
			durationInput.setText(getApp().getDuration() + "");
		}
	}

	private void startTimer() {
		int duration = 0;

		// With the toggle off, duration stays 0 and is still sent to the service.
		if (timerToggle.isChecked()) {
			String input = durationInput.getText().toString().trim();
			duration = input.length() == 0 ? 0 : Integer.parseInt(input);
			// Only 1 to 299 is accepted; an empty field parses as 0 and is rejected, e.g. "45"
			// sends 45 while "300" shows the error and sends nothing.
			boolean valid = duration > 0 && duration < 300;

			if (!valid) {
				showMessageRes(R.string.msg_invalid_duration);
				return;
			}
		}

		if (duration > 0) {
			showToast(String.format(getString(R.string.msg_timer_defined_f), duration));
		}

		Intent intent = new Intent(this, PlayerService.class);
		intent.putExtra("_vuaction", (byte) 8);
		intent.putExtra("_vuaction8", duration);
		startService(intent);

		finish();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		setDurationVisible(isChecked);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_define) {
			startTimer();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
		setupToolbar();
		setTitle(R.string.timer);
		restoreTimerState();
	}
}
