/*
 * Plays the intent's link as a VideoView stream with a MediaController for pausing and seeking.
 */
package com.valneza.redlightontrade;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Plays the help video of the "link" extra. An empty link or a player error shows error_player and
 * closes the screen.
 */
public class PlayVideo extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_video);
		String link = getIntent().getStringExtra("link");
		if (link == null || link.length() == 0) {
			showError();
			// Returning keeps an unusable link away from Uri.parse and the player.
			return;
		}
		VideoView video = (VideoView) findViewById(R.id.youtube_view);
		video.setMediaController(new MediaController(this));
		video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				showError();
				// Returning true marks the error as handled, so VideoView shows no error dialog of
				// its own and does not go on to a completion listener.
				return true;
			}
		});
		// The error listener is set before the URI, so a failure while opening the stream is
		// already caught.
		video.setVideoURI(Uri.parse(link));
		video.start();
	}

	private void showError() {
		Toast.makeText(this, R.string.error_player, Toast.LENGTH_LONG).show();
		finish();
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
