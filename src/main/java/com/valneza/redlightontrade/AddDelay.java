/*
 * Lets the user pick a delay in seconds with a seek bar, saves it under "delay" in the
 * "storedelay" preferences, and posts it with the account settings to the update endpoint for each
 * stored device ID. onCreate wires the views, restores the saved delay and places the label.
 * Pressing done commits the value before starting one background thread per non-empty ID. Each
 * thread builds a form body from preferences; failures go through a main-thread Handler that shows
 * an alert, while an HTTP 200 closes the activity.
 */
package com.valneza.redlightontrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class AddDelay extends Activity implements View.OnClickListener {

	private static final String		LOG_TAG				= "AddDelay";
	/**
	 * Connect timeout in milliseconds; only the connect phase is bounded, not the read.
	 */
	private static final int		CONNECTION_TIMEOUT	= 5000;
	private static final String		BUZZ_UPDATE_URL		= "https://api.example/rrl/api/update/";
	private static final int		BACKEND_OK			= 1;
	private static final int		BACKEND_ERROR		= 0;

	/**
	 * Device IDs loaded from "redlightprefs"; an empty string means no device is stored in that
	 * slot and it is skipped on send.
	 */
	String							impeeIdB1, impeeIdB2, impeeIdB3, impeeIdB4, impeeIdB5;
	String							impeeIdR1, impeeIdR2, impeeIdR3, impeeIdR4, impeeIdR5;
	ImageView						btn0, btn1, btn2, btn5, btn10;
	Button							done;
	private SeekBar					seekBar;
	/**
	 * Current seek bar value as a decimal string, kept as a string because it is stored and sent
	 * in that form.
	 */
	String							delay;
	SharedPreferences				store;
	private TextView				progress;
	boolean							b0, b1, b2, b5, b10;
	boolean							t0 = false, t1 = false,
			t2 = false, t5 = false, t10 = false;

	/**
	 * Receives results from the worker threads so the alert is shown on the UI thread.
	 */
	private Handler					backendHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add);

		// Get the IDs for Black Boxes

		SharedPreferences prefs;
		prefs = getSharedPreferences("redlightprefs", MODE_PRIVATE);
		impeeIdB1 = prefs.getString("impeeID1B", "");
		impeeIdB2 = prefs.getString("impeeID2B", "");
		impeeIdB3 = prefs.getString("impeeID3B", "");
		impeeIdB4 = prefs.getString("impeeID4B", "");
		impeeIdB5 = prefs.getString("impeeID5B", "");

		// Get the IDs for Red Lights

		impeeIdR1 = prefs.getString("impeeID1", "");
		impeeIdR2 = prefs.getString("impeeID2", "");
		impeeIdR3 = prefs.getString("impeeID3", "");
		impeeIdR4 = prefs.getString("impeeID4", "");
		impeeIdR5 = prefs.getString("impeeID5", "");

		// Must run before the lines below that use done and seekBar, since those fields are
		// assigned only in getID.
		getID();

		// Created on the main thread, so handleMessage runs there and may build dialogs.
		backendHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.arg1) {
				case BACKEND_OK:
					break;
				case BACKEND_ERROR:
					errorAlert((String) msg.obj);
					break;
				}

			}
		};
		// Defaults to "0", which the label shows as "Off".
		delay = getSharedPreferences("storedelay", MODE_PRIVATE).getString("delay", "0");
		done.setTextColor(Color.GRAY);
		// Done stays disabled until the user lets go of the seek bar, so opening and leaving the
		// screen sends nothing.
		done.setEnabled(false);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				done.setTextColor(Color.RED);
				done.setEnabled(true);

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				delay = String.valueOf(progress);
				setProgressText(progress);
			}
		});

		// Posting defers this until the label is laid out, so setProgressText reads a real width
		// for its offset; setting the progress also fires onProgressChanged.
		progress.post(new Runnable() {
			@Override
			public void run() {
				seekBar.setProgress(Integer.parseInt(delay));
				setProgressText(Integer.parseInt(delay));
			}
		});
	}

	private void setProgressText(int progressVal) {
		// Set the progress text to "Off" for zero-length delay
		if (progressVal == 0) {
			progress.setText(getResources().getString(R.string.off));
		} else {
			String myInt = String.valueOf(progressVal);
			progress.setText(myInt + "s");
		}

		// Calculate the x position of the progress text box, so it sits
		// directly above the seek bar handle, and set the text box position to
		// it.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		float textBoxWidth = progress.getWidth();
		// Scales the free horizontal space by the fraction of the bar reached, e.g. a 1080 px
		// screen, an 80 px box, progress 5 and max 10 give (1080 - 80) * 5 / 10 = 500 px.
		float offset = (displaymetrics.widthPixels - textBoxWidth)
				* progressVal / seekBar.getMax();
		Log.i(LOG_TAG, "ThumbPos: " + offset);
		progress.setX(offset);
	}

	public void getID() {
		done = (Button) findViewById(R.id.doneBtn);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		progress = (TextView) findViewById(R.id.progress);
		done.setOnClickListener(this);
	}

	/**
	 * Resets the stored delay to "0" and clears the five store flags, then greys the done text.
	 */
	public void storeDelay() {

		store = getSharedPreferences("storedelay", MODE_PRIVATE);
		SharedPreferences.Editor edit = store.edit();

		edit.putString("delay", String.valueOf(0));

		edit.putBoolean("store0", false);
		edit.putBoolean("store1", false);
		edit.putBoolean("store2", false);
		edit.putBoolean("store5", false);
		edit.putBoolean("store10", false);

		edit.commit();

		done.setTextColor(Color.GRAY);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.doneBtn) {
			store = getSharedPreferences("storedelay", MODE_PRIVATE);
			SharedPreferences.Editor edit = store.edit();
			// Committed synchronously before the threads start, because createBodyString reads the
			// delay back from these preferences rather than from the field.
			edit.putString("delay", delay);
			edit.commit();
			String[] array = {impeeIdB1, impeeIdB2, impeeIdB3, impeeIdB4,
					impeeIdB5, impeeIdR1, impeeIdR2, impeeIdR3, impeeIdR4,
					impeeIdR5};
			for (int i = 0; i < array.length; i++) {
				// Empty slots are skipped; each remaining ID gets its own request, so five black
				// boxes and five lights can mean up to ten parallel posts.
				if (array[i].length() > 0) {
					Log.v("impeeId", array[i]);
					updatedelay(array[i]);
				}
			}
			// Only the colour changes; the button stays enabled, so another press sends again.
			done.setTextColor(Color.GRAY);

		}

	}

	private void errorAlert(String message) {
		AlertDialog.Builder sorry = new AlertDialog.Builder(this);
		sorry.setMessage(message).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		sorry.create().show();
	}

	/**
	 * Runs the network call off the UI thread; threads are not tracked or joined.
	 */
	private void updatedelay(final String id) {
		new Thread(new Runnable() {
			public void run() {
				postToBackend(backendHandler, id);
			}
		}).start();
	}

	private String createBodyString(String id) {
		try {

			SharedPreferences prefs;
			prefs = getSharedPreferences("redlightprefs", MODE_PRIVATE);

			// Get email
			String email = URLEncoder.encode(
					prefs.getString("email", ""), "UTF-8");

			// Get planId
			String planId = prefs.getString("planId", "");

			// Get the subscribe flag by converting its boolean value to a
			// string of
			// 1 or 0
			String subscribe = prefs.getBoolean("subscribe", false) ? "1"
					: "0";

			// Get the fiveMin (mute) flag by converting its boolean value to a
			// string of 1 or 0
			String mute = prefs.getBoolean("fiveMin", false) ? "1" : "0";

			String venue = URLEncoder.encode(prefs.getString("venue", ""),
					"UTF-8");
			String phone = URLEncoder.encode(prefs.getString("phone", ""),
					"UTF-8");
			String location = prefs.getBoolean("location", false) ? "1"
					: "0";

			String[] city_name = getResources().getStringArray(
					R.array.cities_array);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < city_name.length; i++) {
				// Selected cities are stored as "city0", "city1", ... booleans matching the string
				// array order; e.g. entries 0 and 2 selected give "first,third" after the trailing
				// comma is removed.
				if (prefs.getBoolean("city" + i, false)) {
					sb.append(city_name[i] + ",");
				}
			}
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
			}
			// URL-encoding turns the commas into %2C so the list stays one form field.
			String teams = URLEncoder.encode(sb.toString(), "UTF-8");
			SharedPreferences mpref = getSharedPreferences("storedelay",
					MODE_PRIVATE);
			String mydelay = URLEncoder.encode(
					mpref.getString("delay", ""), "UTF-8");
			// Logs the same string that is returned below.
			Log.v("delay:", "email=" + email + "&venue=" + venue + "&phone="
					+ phone + "&device_id=" + id.trim() + "&plan_id="
					+ planId + "&subscribe=" + subscribe + "&mute="
					+ mute + "&lang=" + getString(R.string.URL_LANG)
					+ "&teams=" + teams + "&location=" + location + "&delay="
					+ mydelay);

			return "email=" + email + "&venue=" + venue + "&phone=" + phone
					+ "&device_id=" + id.trim() + "&plan_id=" + planId
					+ "&subscribe=" + subscribe + "&mute="
					+ mute + "&lang=" + getString(R.string.URL_LANG)
					+ "&teams=" + teams + "&location=" + location + "&delay="
					+ mydelay;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Reached only when an encoding fails, and then the request is posted with an empty body.
		return "";
	}

	private void postToBackend(Handler handler, String id) {
		int responseCode;
		Message msg = new Message();
		HttpsURLConnection urlConnection = null;

		try {
			URL url = new URL(BUZZ_UPDATE_URL);
			urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			urlConnection.setRequestProperty("X-Buzz-Language",
					getString(R.string.URL_LANG));
			urlConnection.setDoOutput(true);

			OutputStreamWriter streamWriter = new OutputStreamWriter(
					urlConnection.getOutputStream());
			// The writer uses the platform default charset; the body is already percent-encoded.
			streamWriter.write(createBodyString(id));
			streamWriter.close();

			// Get response code
			responseCode = urlConnection.getResponseCode();
			Log.e("",  "the url connection responce 1 :-" + responseCode);
			// Process response
			if (responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader responseStreamReader = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				String inputLine;
				// Only the first response line is read and logged; the rest is ignored.
				if ((inputLine = responseStreamReader.readLine()) != null) {
					Log.v("RED", inputLine);
				}
				// Any single successful post closes the screen, even while posts for other IDs are
				// still running.
				finish();
			} else {
				// Tell the backendHandler that the connection failed
				msg.arg1 = BACKEND_ERROR;
				// The status code is appended so the alert shows it, e.g. "... 500".
				msg.obj = getString(R.string.CANNOT_CONNECT) + " "
						+ Integer.toString(responseCode);
				handler.sendMessage(msg);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Tell the backendHandler that the connection failed
			msg.arg1 = BACKEND_ERROR;
			msg.obj = getString(R.string.CANNOT_CONNECT);
			// Network and I/O failures show the same text without a code.
			handler.sendMessage(msg);
		} finally {
			if (urlConnection != null) {
				// Runs on success and failure alike so the connection is always released.
				urlConnection.disconnect();
			}
		}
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
