package com.valneza.redlightontrade;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Chooses what to set up: a red light or a black box. Either opens the network list with that
 * "from" and the "type" this screen was given.
 */
public class SettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		findViewById(R.id.redLight).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectNetwork("redlight");
			}
		});
		findViewById(R.id.blackBox).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectNetwork("blackbox");
			}
		});
	}

	private void selectNetwork(String from) {
		Intent intent = new Intent(this, SelectNetworkActivity.class);
		intent.putExtra("from", from);
		intent.putExtra("type", getIntent().getStringExtra("type"));
		startActivity(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
