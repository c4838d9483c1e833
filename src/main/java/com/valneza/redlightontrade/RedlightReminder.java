/*
 * Shows and manages reminder settings for a left and a right light, each with its own list of
 * chosen cities, all read from the "redlightprefs" preferences file. City choices are stored as
 * cityL<i> and cityR<i> flags, where i indexes the cities_array resource, and pairing is stored as
 * the leftlight and rightlight flags with the impeeIDLeft and impeeIDRight device ids. onCreate
 * finds the views, builds the action bar and drawer, and wires the listeners, and onResume reloads
 * the preferences and rebinds both lists each time the screen returns. Device tests and settings
 * updates are HTTPS POSTs run on new background threads. They report failures back to the UI
 * thread through testHandler or backendHandler, which show an alert.
 */
package com.valneza.redlightontrade;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both Handler fields are created in onCreate on the main thread, so their handleMessage calls run
 * there and can show dialogs even though the network work runs elsewhere.
 */
public class RedlightReminder extends Activity {
	ImageView rightbtn, leftbtn;
	List<String> cityListLeft, cityListRight;
	ListView leftList, rightList;
	/**
	 * City names from cities_array; a name's index i is the suffix used in the cityL<i> and
	 * cityR<i> preference keys.
	 */
	String values[];
	Button testLeft;
	Button testRight;
	Button dash, help;
	/**
	 * Scratch flags sized to cities_array. loadPreferences writes each slot first with the left
	 * flag and then with the right flag, so after it runs every slot holds the right-side value.
	 */
	boolean[] itemToggled;
	TextView unpairLeft;
	TextView unpairRight;
	// ////navigation bar

	CheckBox fiveMinCheckBox;
	TextView barActivationItem, reminderItem, yourDetailsItem, settingsItem;
	RelativeLayout mainLayout;
	/**
	 * Values for Message.arg1 sent to backendHandler; only BACKEND_ERROR leads to an alert.
	 */
	private static final int BACKEND_OK = 1;
	private static final int BACKEND_ERROR = 0;
	/**
	 * Milliseconds, applied through setConnectTimeout only, so it limits connecting but not the
	 * wait for the response.
	 */
	private static final int CONNECTION_TIMEOUT = 8000;
	private static final String BUZZ_UPDATE_URL = "https://buzz.example/rrl/api/update/";
	/**
	 * The device id is appended directly to this path, so an empty id posts to the bare path.
	 */
	private static final String BUZZ_TEST_URL = "https://buzz.example/rrl/api/test/device/";
	private Handler testHandler;
	private Handler backendHandler;
	private Thread pollThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// values and itemToggled are set before anything else because loadPreferences at the end
		// of setup loops over itemToggled and indexes values with the same i.
		values = getResources().getStringArray(R.array.cities_array);
		itemToggled = new boolean[values.length];
		Arrays.fill(itemToggled, false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_reminder);
		// actionBarDetails looks up drawer views with findViewById, so it must run after
		// setContentView.
		actionBarDetails(RedlightReminder.this);
		leftList = (ListView) findViewById(R.id.leftList);
		rightList = (ListView) findViewById(R.id.rightList);
		testLeft = (Button) findViewById(R.id.testLeft);
		testRight = (Button) findViewById(R.id.testRight);
		rightbtn = (ImageView) findViewById(R.id.add_right);
		leftbtn = (ImageView) findViewById(R.id.add_left);
		unpairLeft = (TextView) findViewById(R.id.unpairLeft);
		unpairRight = (TextView) findViewById(R.id.unpairRight);
		cityListLeft = new ArrayList<String>();
		cityListRight = new ArrayList<String>();
		// Must follow the findViewById calls above, because loadPreferences sets images and
		// visibility on those views and fills the two lists created just before.
		loadPreferences();
		backendHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1 == BACKEND_ERROR) {
					errorAlert((String) msg.obj);
				}
			}
		};

		fiveMinCheckBox = (CheckBox) findViewById(R.id.fiveMinCheck);
		SharedPreferences uPrefs = getSharedPreferences("redlightprefs", MODE_PRIVATE);
		// The saved state is applied before the listener is attached, so restoring it does not
		// trigger a preference write or a backend update.
		fiveMinCheckBox.setChecked(uPrefs.getBoolean("fiveMinLR", false));
		fiveMinCheckBox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						SharedPreferences uPrefs = getSharedPreferences(
								"redlightprefs", MODE_PRIVATE);
						SharedPreferences.Editor ed = uPrefs.edit();
						ed.putBoolean("fiveMinLR", isChecked);
						// commit writes synchronously, so the worker thread started below reads
						// the new fiveMinLR value when createBodyString builds the mute field.
						ed.commit();
						String leftImpId = uPrefs.getString("impeeIDLeft", "");
						String rightImpId = uPrefs
								.getString("impeeIDRight", "");

						// A side is only updated if it has a stored device id. An empty id means
						// that light was never paired, or was unpaired.
						if (leftImpId.length() > 0) {
							// Each paired side gets its own request on its own thread, so with
							// both sides paired two posts run and neither waits for the other.
							UpdateUrl("left");
						}

						if (rightImpId.length() > 0) {
							UpdateUrl("right");

						}

					}
				});

		unpairLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The number picks the side in setDialog: 1 is left and 2 is right.
				setDialog(1);
			}
		});

		unpairRight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setDialog(2);
			}
		});

		// Messages from testLight carry only text in obj, with arg1 left unset, so every message
		// received here is shown.
		testHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A screen that was left has no window to show the alert in.
				if (!isFinishing() && !isDestroyed())
					errorAlert((String) msg.obj);
			}
		};
	}

	/**
	 * Non-cancelable alert whose OK button only dismisses it; it must run on the UI thread, which
	 * is why the worker threads reach it through a handler.
	 */
	private void errorAlert(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				RedlightReminder.this);
		builder.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	// ///// pop up
	public void setDialog(final int side) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setTitle(R.string.unpair_warningtital)
				.setMessage(R.string.unpairmessage)
				.setIcon(0)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.HELP_OK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// side 1 is left and 2 is right. Any other value changes nothing.
								// The leftlight/rightlight flag and the stored device id are
								// cleared, so no update is posted for it; city choices stay.
								if (side == 1) {
									unpairLeft.setVisibility(View.INVISIBLE);
									testLeft.setVisibility(View.INVISIBLE);
									// loadPreferences switches to the edit image only when the
									// side is paired, so the unpaired image is set here directly.
									leftbtn.setImageResource(R.drawable.lsave);

									SharedPreferences LPrefs = getSharedPreferences(
											"redlightprefs", MODE_PRIVATE);
									SharedPreferences.Editor ed = LPrefs.edit();
									ed.putBoolean("leftlight", false);
									ed.remove("impeeIDLeft");
									ed.commit();
								}

								if (side == 2) {
									unpairRight.setVisibility(View.INVISIBLE);
									testRight.setVisibility(View.INVISIBLE);
									rightbtn.setImageResource(R.drawable.rsave);

									SharedPreferences RPrefs = getSharedPreferences(
											"redlightprefs", MODE_PRIVATE);
									SharedPreferences.Editor ed = RPrefs.edit();
									ed.putBoolean("rightlight", false);
									ed.remove("impeeIDRight");
									ed.commit();
								}

							}
						})
				.setNegativeButton(getString(R.string.HELP_CLOSE),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Rebuilds both city lists in cities_array order, not the order in which cities were chosen.
	 * For example, with cityL0 and cityL2 true the left list becomes values[0], values[2]. It also
	 * shows the unpair and test controls only for paired sides.
	 */
	private void loadPreferences() {
		cityListLeft.clear();
		cityListRight.clear();
		SharedPreferences uPrefs = getSharedPreferences("redlightprefs", MODE_PRIVATE);
		// This local finds the same view that the fiveMinCheckBox field holds.
		CheckBox fiveMinCheckBox = (CheckBox) findViewById(R.id.fiveMinCheck);
		fiveMinCheckBox.setChecked(uPrefs.getBoolean("fiveMinLR", false));

		for (int i = 0; i < itemToggled.length; i++) {
			itemToggled[i] = uPrefs.getBoolean("cityL" + i, false);
			if (itemToggled[i] == true) {
				cityListLeft.add(values[i]);
			}
			itemToggled[i] = uPrefs.getBoolean("cityR" + i, false);
			if (itemToggled[i] == true) {
				cityListRight.add(values[i]);
			}
		}
		if (uPrefs.getBoolean("leftlight", false)) {
			leftbtn.setImageResource(R.drawable.editl);

			unpairLeft.setVisibility(View.VISIBLE);
			unpairLeft.setTextColor(Color.RED);
			testLeft.setVisibility(View.VISIBLE);
		} else {
			unpairLeft.setVisibility(View.INVISIBLE);
			testLeft.setVisibility(View.INVISIBLE);
		}
		if (uPrefs.getBoolean("rightlight", false)) {
			rightbtn.setImageResource(R.drawable.editr);

			unpairRight.setVisibility(View.VISIBLE);
			unpairRight.setTextColor(Color.RED);
			testRight.setVisibility(View.VISIBLE);
		} else {
			unpairRight.setVisibility(View.INVISIBLE);
			testRight.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		SharedPreferences uPrefs = getSharedPreferences("redlightprefs", MODE_PRIVATE);
		SharedPreferences.Editor ed = uPrefs.edit();

		CheckBox fiveMinCheckBox = (CheckBox) findViewById(R.id.fiveMinCheck);

		ed.putBoolean("fiveMinLR", fiveMinCheckBox.isChecked());

		ed.commit();

	}

	/**
	 * Opens city selection for the left side with an empty "from" extra; when that screen returns,
	 * onResume reloads the lists from preferences.
	 */
	public void LeftActivation(View view) {
		Intent i = new Intent(RedlightReminder.this, LeftRightCitySelect.class);
		i.putExtra("type", "left");
		i.putExtra("from", "");
		startActivity(i);
	}

	public void RightActivation(View view) {
		Intent i = new Intent(RedlightReminder.this, LeftRightCitySelect.class);
		i.putExtra("type", "right");
		i.putExtra("from", "");
		startActivity(i);
	}

	// action bar
	@SuppressLint("ResourceAsColor")
	public void actionBarDetails(final Activity ac) {

		ActionBar actionBar = ac.getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		View mCustomView;
		LayoutInflater mInflater = getLayoutInflater();

		mCustomView = mInflater.inflate(R.layout.actionbar_top, null);

		final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

		dash = (Button) mCustomView.findViewById(R.id.dash);
		help = (Button) mCustomView.findViewById(R.id.help);

		// drawer panel
		mainLayout = (RelativeLayout) findViewById(R.id.relmain);

		barActivationItem = (TextView) findViewById(R.id.text1);
		reminderItem = (TextView) findViewById(R.id.text2);
		yourDetailsItem = (TextView) findViewById(R.id.text3);
		settingsItem = (TextView) findViewById(R.id.text4);
		SharedPreferences uPrefs = getSharedPreferences("redlightprefs", MODE_PRIVATE);
		boolean redlight = uPrefs.getBoolean("ConnectionRedlight", false);
		boolean blackbox = uPrefs.getBoolean("ConnectionBlackBox", false);
		boolean leftLight = uPrefs.getBoolean("leftlight", false);
		boolean rightLight = uPrefs.getBoolean("rightlight", false);

		// With nothing connected and no light paired, the menu button is hidden and the drawer is
		// locked closed, so no drawer navigation is possible.
		if ((redlight == false) && (blackbox == false) && (leftLight == false)
				&& (rightLight == false)) {
			dash.setVisibility(View.INVISIBLE);
			drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}

		dash.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The menu button toggles the left drawer open or closed.
				if (drawer.isDrawerOpen(Gravity.LEFT)) {
					drawer.closeDrawer(Gravity.LEFT);
				} else {
					drawer.openDrawer(Gravity.LEFT);
				}
			}

		});

		barActivationItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Each drawer item replaces the single drawer listener and only navigates once the
				// close finishes. The listener removes itself then, so a later close starts nothing.
				drawer.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
					public void onDrawerOpened(View drawerView) {
						super.onDrawerOpened(drawerView);
					}

					public void onDrawerClosed(View view) {
						super.onDrawerClosed(view);
						drawer.setDrawerListener(null);
						Intent i = new Intent(RedlightReminder.this,
								BarActivationPackage.class);
						startActivity(i);
					}
				});

				// Closing the drawer fires onDrawerClosed in the listener just set, and that
				// starts the next screen.
				drawer.closeDrawer(mainLayout);

			}
		});

		reminderItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts another instance of this same screen on top of the current one once the
				// drawer has closed.
				drawer.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
					public void onDrawerOpened(View drawerView) {
						super.onDrawerOpened(drawerView);
					}

					public void onDrawerClosed(View view) {
						super.onDrawerClosed(view);
						drawer.setDrawerListener(null);
						Intent i = new Intent(RedlightReminder.this,
								RedlightReminder.class);
						startActivity(i);
					}
				});
				drawer.closeDrawer(mainLayout);

			}
		});

		yourDetailsItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				drawer.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
					public void onDrawerOpened(View drawerView) {
						super.onDrawerOpened(drawerView);
					}

					public void onDrawerClosed(View view) {
						super.onDrawerClosed(view);
						drawer.setDrawerListener(null);
						Intent i = new Intent(RedlightReminder.this,
								YourDetails.class);
						startActivity(i);
					}
				});
				drawer.closeDrawer(mainLayout);

			}
		});

		// Unlike the other items, settings opens at once without closing the drawer or setting a
		// listener.
		settingsItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(RedlightReminder.this,
						SettingNavigation.class);
				startActivity(i);

			}
		});

		help.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				HelpButtonHandler BH = new HelpButtonHandler();
				BH.showHelp(11, RedlightReminder.this);
			}
		});

		// The custom view is installed only after all its buttons are wired.
		getActionBar().setCustomView(mCustomView);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here picks up changes made in the city selection screen. Both lists use the
		// citylist_left row layout.
		loadPreferences();
		ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(this,
				R.layout.citylist_left, cityListLeft);
		leftList.setAdapter(listAdapter);
		listAdapter = new ArrayAdapter<String>(this, R.layout.citylist_left,
				cityListRight);
		rightList.setAdapter(listAdapter);
	};

	/**
	 * Reads the stored left device id, which is empty if that side was never paired or was
	 * unpaired.
	 */
	public void testLightLeft(View v) {
		SharedPreferences uPrefs = getSharedPreferences("redlightprefs", MODE_PRIVATE);
		String impId = uPrefs.getString("impeeIDLeft", "");
		testLight(impId);
	}

	public void testLightRight(View v) {
		SharedPreferences uPrefs = getSharedPreferences("redlightprefs", MODE_PRIVATE);
		String impId = uPrefs.getString("impeeIDRight", "");
		// The right device id is passed in; testLight tests whichever id it is given.
		testLight(impId);
	}

	/**
	 * The dialog appears before the request is sent. The user sees a further alert only if the
	 * request fails, the status is not 200, the reply is not JSON, or the JSON contains "error".
	 */
	private void testLight(final String impeeId) {

		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setMessage(getString(R.string.test_resopnce))
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alertDialog1 = builder1.create();
		alertDialog1.show();

		// The handler is copied into a final local so the anonymous Runnable can capture it.
		final Handler wHandler = testHandler;
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// A single Message is used for the whole run, and each path below sends it at most
				// once.
				Message msg = new Message();
				HttpsURLConnection urlConnection = null;

				try {
					URL url;
					int responseCode;

					url = new URL(BUZZ_TEST_URL + impeeId);
					Log.v("RED", "TESTURL = " + url.toString());
					urlConnection = (HttpsURLConnection) url.openConnection();
					urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
					urlConnection.setRequestMethod("POST");
					urlConnection.setRequestProperty("X-Buzz-Language", getString(R.string.URL_LANG));
					// No body is written; getResponseCode sends the POST and blocks until a
					// response arrives or the connection fails.
					responseCode = urlConnection.getResponseCode();

					if (responseCode == HttpsURLConnection.HTTP_OK) {

						BufferedReader reader = new BufferedReader(
								new InputStreamReader(
										urlConnection.getInputStream()));
						// The first line is read and logged here and still becomes part of the
						// text parsed below, because the loop starts from it.
						String line = reader.readLine();
						Log.v("RED", String.valueOf(line));

						String resopnce = null;
						try {
							StringBuilder sb = new StringBuilder();
							// The text parsed below is the POST response: the line logged above
							// and the rest of it.
							while (line != null) {
								sb.append(line + "\n");
								line = reader.readLine();
							}
							reader.close();
							resopnce = sb.toString();
							Log.e("", "RED light resopnce = " + resopnce);

						} catch (Exception e) {
							e.printStackTrace();
							msg.obj = getString(R.string.CANNOT_CONNECT);
							wHandler.sendMessage(msg);
							return;
						}

						try {
							JSONObject json = new JSONObject(resopnce);
							// Any valid JSON without an "error" key sends nothing, so a successful
							// test produces no further alert.
							if (json.has("error")) {
								String error = json.getString("error");

								msg.obj = error;
								wHandler.sendMessage(msg);
							}

						} catch (JSONException e) {
							// A parse failure is shown as an alert too.
							msg.obj = e.toString();
							wHandler.sendMessage(msg);
							e.printStackTrace();

						}

					} else {
						// A non-200 reply is shown with its code appended, for example the
						// CANNOT_CONNECT text followed by " 500".
						msg.obj = getString(R.string.CANNOT_CONNECT) + " "
								+ Integer.toString(responseCode);
						wHandler.sendMessage(msg);
					}
				} catch (IOException e) {
					e.printStackTrace();
					msg.obj = getString(R.string.CANNOT_CONNECT);
					wHandler.sendMessage(msg);
				} finally {
					if (urlConnection != null) {
						// The connection is released on every path, including the early return
						// after a read failure.
						urlConnection.disconnect();
					}
				}
			}
		});

		thread.start();
	}

	/**
	 * Builds the form-urlencoded body for the update post. Teams are the chosen cities of one side
	 * joined by commas. For example, if cityL1 and cityL3 are set for "left", sb becomes
	 * "values[1],values[3]," and after the trailing comma is dropped URLEncoder turns each comma
	 * into %2C.
	 */
	private String createBodyString(String type) {
		String bodyString = "";

		try {
			SharedPreferences uPrefs = getSharedPreferences("redlightprefs", MODE_PRIVATE);
			String email = URLEncoder.encode(uPrefs.getString("email", ""),
					"UTF-8");
			String planid = uPrefs.getString("planId", "");
			String subscribe = "";
			// The booleans are sent as "1" or "0"; a missing key counts as false and sends "0".
			if (uPrefs.getBoolean("subscribe", false)) {
				subscribe = "1";
			} else {
				subscribe = "0";
			}

			String venue = URLEncoder.encode(uPrefs.getString("venue", ""),
					"UTF-8");

			String phone = URLEncoder.encode(uPrefs.getString("phone", ""),
					"UTF-8");
			String mute = "";
			if (uPrefs.getBoolean("fiveMinLR", false)) {
				mute = "1";
			} else {
				mute = "0";
			}
			String location = "";
			if (uPrefs.getBoolean("location", false)) {
				location = "1";
			} else {
				location = "0";
			}

			String values[] = getResources().getStringArray(R.array.cities_array);
			String impid = "";
			StringBuilder sb = new StringBuilder();
			// type is matched ignoring case. Any value other than left or right leaves teams and
			// device_id empty but still builds the rest of the body.
			if (type.equalsIgnoreCase("left")) {
				for (int i = 0; i < values.length; i++) {
					boolean itemToggled = uPrefs.getBoolean("cityL" + i, false);
					if (itemToggled == true) {
						sb.append(values[i] + ",");
					}
				}
				impid = uPrefs.getString("impeeIDLeft", "");
			}
			if (type.equalsIgnoreCase("right")) {

				for (int i = 0; i < values.length; i++) {
					boolean itemToggled = uPrefs.getBoolean("cityR" + i, false);
					if (itemToggled == true) {
						sb.append(values[i] + ",");
					}
				}
				impid = uPrefs.getString("impeeIDRight", "");
			}
			
			// The delay comes from a separate "storedelay" preferences file, and a missing value
			// gives an empty delay field.
			SharedPreferences delayPrefs = getSharedPreferences("storedelay", MODE_PRIVATE);
			String delay = URLEncoder.encode(delayPrefs.getString("delay", ""),
					"UTF-8");
			
			// drop the trailing comma
			if (sb.length() > 0)
				sb.deleteCharAt(sb.length() - 1);

			String teams = URLEncoder.encode(sb.toString(), "UTF-8");

			Log.v("Update Left Right::", "email=" + email + "&venue=" + venue
					+ "&phone=" + phone + "&device_id=" + impid.trim()
					+ "&plan_id=" + planid + "&subscribe=" + subscribe
					+ "&mute=" + mute + "&lang="
					+ getString(R.string.URL_LANG) + "&teams=" + teams
					+ "&location=" + location+"&delay="+delay);

			bodyString = "email=" + email + "&venue=" + venue + "&phone="
					+ phone + "&device_id=" + impid.trim() + "&plan_id="
					+ planid + "&subscribe=" + subscribe + "&mute=" + mute
					+ "&lang=" + getString(R.string.URL_LANG) + "&teams="
					+ teams + "&location=" + location+"&delay="+delay;

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// If encoding throws, the empty string set at the start is returned and posted as the
		// body.
		return bodyString;
	}

	/**
	 * Blocking network call, so it must not run on the UI thread; beginPostToBackend is the path
	 * that runs it on a worker thread.
	 */
	private void postToBackend(final Handler wHandler, String type) {
		Message msg = new Message();

		HttpsURLConnection urlConnection = null;
		int responseCode;

		try {
			URL url;
			url = new URL(BUZZ_UPDATE_URL);
			urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			urlConnection.setRequestProperty("X-Buzz-Language", getString(R.string.URL_LANG));
			// setDoOutput must be set before getOutputStream, which opens the connection and sends
			// the body written next.
			urlConnection.setDoOutput(true);
			OutputStreamWriter writer = new OutputStreamWriter(
					urlConnection.getOutputStream());
			writer.write(createBodyString(type));
			writer.close();

			responseCode = urlConnection.getResponseCode();
			Log.e("", "the url connection responce 1 :-" + responseCode);

			if (responseCode == HttpsURLConnection.HTTP_OK) {

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				// Only the first response line is read, and only for logging; the body is not
				// parsed, so any 200 counts as success.
				Log.v("RED", String.valueOf(reader.readLine()));

				// BACKEND_OK reaches backendHandler but shows nothing to the user.
				msg.arg1 = BACKEND_OK;
				wHandler.sendMessage(msg);

			} else {

				msg.arg1 = BACKEND_ERROR;
				msg.obj = getString(R.string.CANNOT_CONNECT) + " "
						+ Integer.toString(responseCode);
				wHandler.sendMessage(msg);
			}
		} catch (IOException e) {
			e.printStackTrace();
			msg.arg1 = BACKEND_ERROR;
			msg.obj = getString(R.string.CANNOT_CONNECT);
			wHandler.sendMessage(msg);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

	}

	/**
	 * Starts a new thread for each call, with no queue or ordering between concurrent posts.
	 */
	private void beginPostToBackend(final String value) {
		new Thread(new Runnable() {
			public void run() {
				postToBackend(backendHandler, value);
			}
		}).start();
	}

	/**
	 * value is passed unchanged as the type for createBodyString, so it should be "left" or
	 * "right".
	 */
	private void UpdateUrl(String value) {
		beginPostToBackend(value);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics tracking starts here and is matched by activityStop in onStop, so the pair
		// must stay in these two lifecycle methods.
		EasyTracker.getInstance(this).activityStart(this);

	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);

	}
}
