/*
 * Hands the network chosen earlier to a device. ready() clears the stored device id and asks the
 * set-up service for a token under the stored plan. On success tokenAcquired() keeps the returned
 * plan, starts BlinkUp with the intent's mode, ssid and password, starts polling and opens the
 * test screen. pollStatus() and pollAgain() then repeat the status request about once a second
 * until a reply names the device or the attempts run out.
 */
package com.valneza.redlightontrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.drarevel.blinkup.BlinkupController;
import com.drarevel.blinkup.retrofit.ImpOkHttpClient;
import com.drarevel.blinkup.retrofit.Token;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends the network settings of NetworkDetailsActivity to a device: acquires a set-up token,
 * hands settings and token to BlinkUp, opens TestActivity, and polls the token until the device
 * has joined, storing its id as "impeeId", which TestActivity waits for.
 */
public class ConnectActivity extends Activity {

	private static final String API_URL = "https://setup.example/";
	private static final String API_KEY = "SETUP_API_KEY_PLACEHOLDER";
	/**
	 * Status polls, one a second, as many as TestActivity waits for.
	 */
	private static final int RETRY_COUNT_MAX = 40;

	/**
	 * Created during construction on the main thread, so the delayed polls it runs go through the
	 * main looper, whichever thread the status callback that posted them ran on.
	 */
	private final Handler pollHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayout());
	}

	protected int getLayout() {
		// A "from" extra equal to "blackbox" in any letter case picks the black-box layout; any
		// other value, null included, picks the red-light layout.
		return "blackbox".equalsIgnoreCase(getIntent().getStringExtra("from")) ? R.layout.connect_blackbox
				: R.layout.connect;
	}

	protected Intent getTestIntent() {
		Intent intent = new Intent(this, TestActivity.class);
		intent.putExtra("from", getIntent().getStringExtra("from"));
		return intent;
	}

	public void ready(View v) {
		final SharedPreferences prefs = getSharedPreferences("redlightprefs", MODE_PRIVATE);
		// Cleared so that the check waits for the device set up now
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("impeeId", "");
		editor.commit();

		final ImpOkHttpClient client = new ImpOkHttpClient(API_URL, API_KEY);
		// The first set-up sends an empty plan id when none is stored; tokenAcquired() stores the
		// plan the service returns, so later set-ups reuse it.
		client.acquireSetupToken(prefs.getString("planId", ""), new Callback<Token>() {
			@Override
			public void onResponse(Call<Token> call, final Response<Token> response) {
				// Off Android, Retrofit answers on its own thread: the UI work goes to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						tokenAcquired(client, response);
					}
				});
			}

			@Override
			public void onFailure(Call<Token> call, Throwable t) {
				Log.e("RED", "set-up token", t);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						errorAlert(getString(R.string.CANNOT_CONNECT));
					}
				});
			}
		});
	}

	private void tokenAcquired(ImpOkHttpClient client, Response<Token> response) {
		Token token = response.body();
		// A non-2xx status or an empty body ends here with the status code appended to the alert
		// text; nothing is stored and no polling starts.
		if (!response.isSuccessful() || token == null) {
			errorAlert(getString(R.string.CANNOT_CONNECT) + " " + response.code());
			return;
		}
		SharedPreferences.Editor editor = getSharedPreferences("redlightprefs", MODE_PRIVATE).edit();
		editor.putString("planId", token.plan_id);
		editor.commit();
		BlinkupController.getInstance().setupDevice(this, getIntent().getStringExtra("mode"),
				getIntent().getStringExtra("ssid"), getIntent().getStringExtra("password"), token.id);
		// Polling is scheduled before the test screen opens, so the id lookup is already running
		// when TestActivity starts waiting; attempts are counted from 1.
		pollStatus(client, token.id, 1);
		startActivity(getTestIntent());
	}

	private void pollStatus(final ImpOkHttpClient client, final String tokenId, final int attempt) {
		client.getTokenStatus(tokenId, new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				try {
					if (response.isSuccessful()) {
						JSONObject status = new JSONObject(response.body().string());
						// A successful reply without "impee_id" means the device has not joined
						// yet and falls through to another poll, as do an HTTP error, an
						// unreadable body or malformed JSON; storing the id and returning ends
						// polling.
						if (status.has("impee_id")) {
							SharedPreferences.Editor editor = getSharedPreferences("redlightprefs",
									MODE_PRIVATE).edit();
							editor.putString("impeeId", status.getString("impee_id"));
							editor.commit();
							return;
						}
					}
				} catch (IOException | JSONException e) {
					Log.e("RED", "token status", e);
				}
				pollAgain(client, tokenId, attempt);
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				pollAgain(client, tokenId, attempt);
			}
		});
	}

	private void pollAgain(final ImpOkHttpClient client, final String tokenId, final int attempt) {
		// After attempt 39 one more poll is posted, after attempt 40 none, so at most 40 status
		// requests go out about a second apart.
		if (attempt < RETRY_COUNT_MAX) {
			pollHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					pollStatus(client, tokenId, attempt + 1);
				}
			}, 1000);
		}
	}

	private void errorAlert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the dialog only closes through OK, which just dismisses it and leaves
		// the screen open for another try.
		builder.setMessage(message).setCancelable(false).setPositiveButton("OK", null);
		builder.create().show();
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
