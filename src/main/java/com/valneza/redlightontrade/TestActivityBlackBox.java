/*
 * Checks whether a device has connected. On creation the screen shows a polling panel and starts a
 * background thread that looks in shared preferences once a second for a stored "impeeId", for up
 * to 40 tries. That thread sends one Message to a main-thread Handler, which switches to the
 * success or fail panel. Leaving the screen sets a shared stop flag, so the thread ends without
 * reporting. Separately, the test button POSTs the stored ID from another thread and sends any
 * error text through a second Handler to an alert.
 */
package com.valneza.redlightontrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class TestActivityBlackBox extends Activity {

	/**
	 * Screen modes passed to setMode; any value other than MODE_FAIL or MODE_SUCCESS falls to the
	 * else branch that shows the polling panel.
	 */
	private static final int MODE_POLL = 1000;
	private static final int MODE_FAIL = 5;
	private static final int MODE_SUCCESS = 6;
	/**
	 * Values of Message.arg1, written by pollBackend and read by pollHandler.
	 */
	private static final int POLL_RETRY = 0;
	private static final int POLL_SUCCESS = 1;
	/**
	 * With a one-second sleep after each try, 40 tries give the device roughly 40 seconds before
	 * the fail panel appears.
	 */
	private static final int RETRY_COUNT_MAX = 40;
	/**
	 * Milliseconds allowed for the test request to connect.
	 */
	private static final int CONNECTION_TIMEOUT = 8000;
	private static final String BUZZ_TEST_URL = "https://service.example/rrl/api/test/device/";

	private Handler testHandler;

	private int currentMode;
	private Thread pollThread;
	/**
	 * Set by onBackPressed and onDestroy and checked by the poll thread after each sleep, so a
	 * stop takes effect within about a second and suppresses the final message.
	 */
	private boolean stopPolling;
	private Handler pollHandler;

	@Override
	public void onCreate( Bundle icicle ) {
		super.onCreate( icicle );
		setContentView( R.layout.test );

		setMode( MODE_POLL );

		// Created on the main thread, so handleMessage runs there and may change views; the poll
		// thread always sends obj as null, so a failure here shows the fail panel without an
		// alert.
		pollHandler = new Handler() {
			@Override
			public void handleMessage( Message msg ) {
				if ( msg.arg1 == POLL_SUCCESS ) {
					setMode( MODE_SUCCESS );
				} else {
					setMode( MODE_FAIL );
					if (msg.obj != null) {
						errorAlert( (String) msg.obj );
					}

				}
			}
		};

		// Receives only error messages from testLight's worker; a reply without an "error" key
		// sends nothing, so no alert appears.
		testHandler = new Handler() {
			@Override
			public void handleMessage( Message msg ) {

				// A screen that was left has no window to show the alert in.
				if ( !isFinishing() && !isDestroyed() )
					errorAlert( (String) msg.obj );
			}
		};

		pollLoop(pollHandler);
	}

	/**
	 * Looks up the three panels on every call, records the mode for help(), and leaves exactly one
	 * panel visible; for example, MODE_FAIL hides polling and success and shows fail.
	 */
	private void setMode( int newMode ) {
		RelativeLayout successGroup = (RelativeLayout) findViewById( R.id.test_success_group );
		RelativeLayout failGroup = (RelativeLayout) findViewById( R.id.test_fail_group );
		RelativeLayout pollingGroup = (RelativeLayout) findViewById( R.id.test_polling_group );

		currentMode = newMode;

		if ( newMode == MODE_FAIL ) {
			pollingGroup.setVisibility( View.INVISIBLE );
			successGroup.setVisibility( View.INVISIBLE );
			failGroup.setVisibility( View.VISIBLE );

		} else if ( newMode == MODE_SUCCESS ) {

			pollingGroup.setVisibility( View.INVISIBLE );
			failGroup.setVisibility( View.INVISIBLE );
			successGroup.setVisibility( View.VISIBLE );

		} else {

			failGroup.setVisibility( View.INVISIBLE );
			successGroup.setVisibility( View.INVISIBLE );
			pollingGroup.setVisibility( View.VISIBLE );

		}
	}

	/**
	 * The message can only be closed with its OK button, which does nothing beyond the default
	 * dismissal.
	 */
	private void errorAlert( String message ) {
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setMessage( message ).setCancelable( false )
				.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int id ) {
						return;
					}
				} );
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void help( View view ) {
		HelpButtonHandler hbh = new HelpButtonHandler();
		// Passes the mode last set by setMode so the help matches the visible panel.
		hbh.showHelp( currentMode, this );
	}

	public void next( View view ) {
		startActivity( new Intent( this, BarActivationPackage.class ) );
	}

	public void retry( View view ) {
		Intent i = new Intent( this, SelectNetworkActivity.class );
		// CLEAR_TOP brings an existing network-selection activity in the task forward and finishes
		// the activities above it, this one included.
		i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		startActivity( i );
	}

	public void testLight( View view ) {
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		// The acknowledgement dialog appears before the request starts and does not wait for its
		// result.
		builder.setMessage( getString( R.string.test_resopnce ) ).setCancelable( false )
				.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {

					}
				} );
		AlertDialog alert = builder.create();
		alert.show();
		SharedPreferences prefs = getSharedPreferences( "redlightprefs", MODE_PRIVATE );
		// Defaults to an empty string when no ID has been stored.
		final String deviceId = prefs.getString( "impeeId", "" );


		// Captured in a final local so the anonymous worker can post results back to the main
		// thread.
		final Handler h = this.testHandler;
		new Thread( new Runnable() {
			@Override
			public void run() {
				// Every failure path puts its text in obj and sends this Message to h.
				Message msg = new Message();

				String resopnce = null;
				URL url;
				HttpsURLConnection urlConnection = null;
				try {
					url = new URL( BUZZ_TEST_URL + deviceId );
					Log.v("RED", "TESTURL = "+url.toString());
					urlConnection = (HttpsURLConnection) url.openConnection();
					urlConnection.setConnectTimeout( CONNECTION_TIMEOUT );

					urlConnection.setRequestMethod( "POST" );
					urlConnection.setRequestProperty("X-Buzz-Language", getString(R.string.URL_LANG));

					int statusCode = urlConnection.getResponseCode();

					// Any status other than 200, including other 2xx codes, is reported as a
					// connection error with the code appended, e.g. the message followed by "
					// 404".
					if ( statusCode == HttpsURLConnection.HTTP_OK ) {

						BufferedReader bufferedReader = new BufferedReader(
								new InputStreamReader( urlConnection.getInputStream() ) );

						String responseString = bufferedReader.readLine();
						Log.v("RED",String.valueOf(responseString));
						try {

							// The JSON is parsed from the POST reply: the line read above and the
							// rest of it.
							StringBuilder sb = new StringBuilder( responseString == null ? "" : responseString + "\n" );
							String line = null;
							while ( ( line = bufferedReader.readLine() ) != null ) {
								sb.append( line + "\n" );
							}
							bufferedReader.close();
							resopnce = sb.toString();
							Log.e( "", "RED light resopnce = " + resopnce );

						} catch ( Exception e ) {
							e.printStackTrace();
							msg.obj = getString( R.string.CANNOT_CONNECT );
							h.sendMessage( msg );
							return;
						}

						try {

							// A body that is not a JSON object, such as an empty reply, raises
							// JSONException, and its text is shown as the error.
							JSONObject obj = new JSONObject( resopnce );
							if (obj.has( "error" )) {
								msg.obj = obj.getString( "error" );
								h.sendMessage( msg );
							}
						} catch ( JSONException e ) {
							msg.obj = e.toString();
							h.sendMessage( msg );
							e.printStackTrace();

						}

					} else {
						msg.obj = getString( R.string.CANNOT_CONNECT ) + " " + Integer.toString( statusCode );
						h.sendMessage( msg );
					}
				} catch ( IOException e ) {
					e.printStackTrace();
					msg.obj = getString( R.string.CANNOT_CONNECT );
					h.sendMessage( msg );
				} finally {
					// Runs on every exit, including the early return after a failed read.
					if ( urlConnection != null ) {
						urlConnection.disconnect();
					}
				}
			}
		} ).start();

	}

	private void pollLoop( final Handler h ) {
		SharedPreferences prefs = getSharedPreferences( "redlightprefs", MODE_PRIVATE );

		// Read only to pass to pollBackend, which reads the preference again on every try, so an
		// ID stored during polling is picked up.
		final String impeeId = prefs.getString( "impeeId", "" );
		pollThread = new Thread( new Runnable() {
			@Override
			public void run() {
				int retryCount = 0;
				// One Message is reused across tries; when the tries run out its arg1 is still
				// POLL_RETRY, which pollHandler treats as failure.
				Message msg = new Message();

				msg.obj = null;
				msg.arg1 = POLL_RETRY;
				while ( retryCount < RETRY_COUNT_MAX ) {
					Log.v( "RED", "retry " + retryCount );
					pollBackend( impeeId, msg );
					// One (of possibly many exits point)
					if ( msg.arg1 != POLL_RETRY ) {
						break;
					}
					retryCount++;
					try {
						Thread.sleep( 1000 );
					} catch ( InterruptedException e ) {
						e.printStackTrace();
					}
					if ( stopPolling ) {
						// Polling was stopped: don't send a message
						return;
					}
				}
				// Report the result: success, or failure after the retries ran out
				h.sendMessage( msg );
			}
		} );
		// Cleared before start so that a flag left by an earlier stop does not end the new thread
		// at once.
		stopPolling = false;
		pollThread.start();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		pollHandler.removeCallbacks( pollThread );
		stopPolling = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any other way of leaving, rotation included, stops the poll thread the same way.
		stopPolling = true;
	}

	/*
	 * Succeeds once a device ID is stored, saving it as the connected device
	 */
	private void pollBackend( String deviceId, Message msg ) {
		// On success, commit writes DeviceID and Connection=true synchronously on the poll thread
		// before pollHandler is told.
		SharedPreferences prefs = getSharedPreferences( "redlightprefs", MODE_PRIVATE );
		String impeeId = prefs.getString( "impeeId", "" );
		Log.i( "impeeId", "Test Impee ID:" + impeeId );

		if ( impeeId == null || impeeId.length() == 0 ) {
			msg.arg1 = POLL_RETRY;
		} else {
			msg.arg1 = POLL_SUCCESS;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString( "DeviceID", impeeId );
			editor.putBoolean( "Connection", true );
			editor.commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reports this activity's start and stop to EasyTracker for analytics, paired with onStop.
		EasyTracker.getInstance( this ).activityStart( this );
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance( this ).activityStop( this );
	}
}
