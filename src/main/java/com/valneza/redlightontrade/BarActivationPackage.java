/*
 * Runs a device-setup screen that swaps one of three panels (a city list and two five-slot device
 * lists) into a single container and keeps all state in the "redlightprefs" preferences. The city
 * panel saves city picks and a mute flag, then POSTs the user's settings once per stored device
 * id, each on its own thread. The device panels draw each slot from stored flags and let the user
 * activate a slot (by opening SelectNetworkActivity), unpair it (clearing its id), or send test
 * requests. Worker threads report failures through two Handlers made on the UI thread, which raise
 * alerts there. onCreate must set the layout before the action bar and drawer are wired, and the
 * first panel is chosen 100 ms later from the "from" extra.
 */
package com.valneza.redlightontrade;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Activity holds all three panels, the two network flows and the drawer wiring; panels share
 * fields such as view, helpMsg and impeeId, so switching tabs overwrites them.
 */
public class BarActivationPackage extends Activity {

	/**
	 * Used only to post the delayed first tab selection from onCreate.
	 */
	Handler handler;
	/**
	 * Receives error text in Message.obj from the test request threads. It is built in onCreate on
	 * the UI thread, so its handleMessage runs there and may open dialogs.
	 */
	private Handler testHandler;
	/**
	 * Both refer to the container and the panel most recently inflated into it; each tab click
	 * replaces the panel and reassigns view.
	 */
	ViewGroup parent;
	View view;
	/**
	 * update and testALL exist only once the cities panel has been built; dash and help are set in
	 * actionBarDetails from the custom action bar layout.
	 */
	Button cities, redlight, blackbox, update, testALL, dash, help;
	/**
	 * itemToggled holds one selection flag per entry of cities_array, index i matching the
	 * preference key "city" + i; it is recreated each time the cities panel is built.
	 */
	private boolean[] itemToggled, teamToggled;
	/**
	 * Set when the cities panel is built; updatecities reads it, so updatecities needs that panel
	 * to have been shown first.
	 */
	CheckBox fiveMinCheckBox;
	/**
	 * Screen size in pixels from onCreate; width becomes the width of every slot row in the two
	 * device panels.
	 */
	int width, height;
	RelativeLayout mainLayout;
	TextView drawerRefreshLink, drawerDetailsLink, drawerSettingsLink,
			drawerReminderLink;
	/**
	 * Which panel is showing: "1" cities, "2" redlight, "3" blackbox. The help button and
	 * dailogShow pick their text and video from it.
	 */
	String helpMsg = "1";

	/**
	 * Connect timeout in milliseconds passed to setConnectTimeout, so opening a connection gives
	 * up after 8 seconds and lands in the IOException branch.
	 */
	private static final int CONNECTION_TIMEOUT = 8000;
	private Handler backendHandler;
	/**
	 * Values placed in Message.arg1 by postToBackend; backendHandler acts only on BACKEND_ERROR,
	 * so a BACKEND_OK message produces no visible effect.
	 */
	private static final int BACKEND_ERROR = 0;
	private static final int BACKEND_OK = 1;
	/**
	 * Settings endpoint used by postToBackend; the form body carries the device id, so the URL
	 * itself is fixed.
	 */
	private static final String BUZZ_UPDATE_URL = "https://service.example/rrl/api/update/";
	/**
	 * Whether each device family is connected, read once in onCreate from ConnectionBlackBox and
	 * ConnectionRedlight; the delayed tab choice depends on both.
	 */
	private boolean blackbox_b, redlight_b;
	/**
	 * Test endpoint; the device id is appended to it unchanged for each test request.
	 */
	private static final String BUZZ_TEST_URL = "https://service.example/rrl/api/test/device/";
	/**
	 * impeeId is the device id the last test targeted; onCreate seeds it from the "impeeId"
	 * preference, and the test click handlers and dailogShow overwrite it. from holds the
	 * launching Intent's "from" extra, which may be null.
	 */
	String impeeId, from ;
	
	/**
	 * Set to each id just before its settings POST starts; after a loop it holds the last
	 * non-empty id handed out, and it is otherwise only logged.
	 */
	String IMPID = "";

	static {
		// Runs once when the class loads and replaces the current thread's StrictMode policy with
		// one built by permitAll, so no StrictMode check is reported for that thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
	}

	/**
	 * Builds the screen: sets the layout, wires the action bar, resets the per-slot chkRd/chkBB
	 * flags, reads connection flags, creates both Handlers, attaches the three tab listeners and
	 * schedules which tab opens first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before actionBarDetails, which looks up the drawer and its links in this
		// layout; called earlier, those lookups would return null.
		setContentView(R.layout.baractivation_package);
		actionBarDetails(BarActivationPackage.this);
		// Expected values are "blackbox" and "redlight"; any other value or a missing extra leads
		// the delayed runnable to the cities tab.
		from = getIntent().getStringExtra("from");

		SharedPreferences sp = getSharedPreferences("redlightprefs",
				Context.MODE_PRIVATE);

		// Logs all ten slot ids: keys with a B suffix belong to the blackbox slots 1 to 5, plain
		// keys to the redlight slots 1 to 5.
		Log.v("All Id's::",
				sp.getString("impeeID1B", "") + " , "
						+ sp.getString("impeeID2B", "") + " , "
						+ sp.getString("impeeID3B", "") + " , "
						+ sp.getString("impeeID4B", "") + " , "
						+ sp.getString("impeeID5B", "") + " , "
						+ sp.getString("impeeID1", "") + " , "
						+ sp.getString("impeeID2", "") + " , "
						+ sp.getString("impeeID3", "") + " , "
						+ sp.getString("impeeID4", "") + " , "
						+ sp.getString("impeeID5", ""));

		SharedPreferences mypref = getSharedPreferences("redlightprefs",
				MODE_PRIVATE);

		// Every creation clears all ten chkRd/chkBB flags; a slot's activation click sets its own
		// flag to true just before SelectNetworkActivity starts, so at most the slot last clicked
		// is marked until this screen is created again.
		SharedPreferences.Editor editorLast = mypref.edit();
		
		editorLast.putBoolean("chkRd1", false);
		editorLast.putBoolean("chkRd2", false);
		editorLast.putBoolean("chkRd3", false);
		editorLast.putBoolean("chkRd4", false);
		editorLast.putBoolean("chkRd5", false);

		editorLast.putBoolean("chkBB1", false);
		editorLast.putBoolean("chkBB2", false);
		editorLast.putBoolean("chkBB3", false);
		editorLast.putBoolean("chkBB4", false);
		editorLast.putBoolean("chkBB5", false);
		editorLast.commit();

		SharedPreferences preferences = getSharedPreferences(
				"redlightprefs", Context.MODE_PRIVATE);
		// Seeds the test target; dailogShow also falls back to this same preference when a slot's
		// id is empty.
		impeeId = preferences.getString("impeeId", "");

		SharedPreferences preference = getSharedPreferences("redlightprefs", Context.MODE_PRIVATE);
		// Read only here, so a connection made while this Activity lives does not change the first
		// tab choice until it is created again.
		blackbox_b = preference.getBoolean("ConnectionBlackBox", false); 
		redlight_b = preference.getBoolean("ConnectionRedlight", false);
		
		cities = (Button) findViewById(R.id.city);
		redlight = (Button) findViewById(R.id.redlight );
		blackbox = (Button) findViewById(R.id.blackbox);

		// Built on the UI thread, so errorAlert runs there even though postToBackend sends from a
		// worker thread.
		backendHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only errors raise an alert; a BACKEND_OK message falls through silently.
				if (BACKEND_ERROR == msg.arg1) {
					errorAlert((String) msg.obj);
				}
			}

		};
		handler = new Handler();
		// The runnable runs after onCreate has returned, so every tab listener below is attached
		// and width is already measured when performClick fires.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// A null extra skips all connection logic and simply opens the cities tab.
				if (from !=null){ 
					// Taken when at least one family is not connected; the tab opened is the other
					// family's, so a user coming from blackbox is sent to the redlight slots.
					// Example: from "blackbox", blackbox_b true, redlight_b false gives the
					// prompt, then the redlight tab.
					if (!blackbox_b || !redlight_b) {
						// True when exactly one of the two families is connected; then the prompt
						// dialog is prepared before switching tabs.
						if (blackbox_b !=redlight_b) { 
							firstPromtBlackBox();
						} 
						if (from.equalsIgnoreCase("blackbox")) {
							redlight.performClick();
							// performClick can leave the button drawn as pressed; clearing it
							// keeps only the background set by the tab listener.
							redlight.setPressed(false);
						} else if (from.equalsIgnoreCase("redlight")) {
							blackbox.performClick();
							blackbox.setPressed(false);
						} else {
							cities.performClick();
							cities.setPressed(false);
						}
					} else { 
						// Both families connected: the tab matching "from" opens, and the success
						// dialog is offered first.
						if (blackbox_b && redlight_b) {
						final SharedPreferences settings = getSharedPreferences(
								"redlightprefs", MODE_PRIVATE);
						final boolean firstTick = settings.getBoolean("first_tick",
								false);

						// setDialog stores first_tick as true, so later creations skip this dialog
						// unless that key is cleared again.
						if (blackbox_b && redlight_b && !firstTick) {
							setDialog();
						}   
						}
						// Opens the same family the user came from; the tab listener sets helpMsg
						// too, and the assignment after it sets the same value.
						if (from.equalsIgnoreCase("blackbox")) {
							blackbox.performClick();
							blackbox.setPressed(false);
							helpMsg = "3";
						} else if (from.equalsIgnoreCase("redlight")) {
							redlight.performClick();
							redlight.setPressed(false);
							helpMsg = "2";
						} else {
							cities.performClick();
							cities.setPressed(false);
							helpMsg = "1";
						}
					}
				}else {
					cities.performClick();
					cities.setPressed(false);
				}
			}
		}, 100);

		// Test errors come in Message.obj; arg1 is not read here.
		testHandler = new Handler() {
			public void handleMessage(Message message) {
				// A screen that was left has no window to show the alert in.
				if (!isFinishing() && !isDestroyed())
					errorAlert((String) message.obj);
			}
		};

		// getSize reports the display size in pixels into size, giving the row width used by the
		// device panels.
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		width = size.x;
		height = size.y;

		// Cities tab: rebuilds the container with the city list, loads saved picks and the mute
		// flag, and wires the update, mute and test-all controls.
		cities.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				helpMsg = "1";
				// The selected tab gets its "_n" background and the other two their "_p" one; the
				// other tab listeners follow the same pattern.
				cities.setBackgroundResource(R.drawable.cities_n);
				redlight.setBackgroundResource(R.drawable.redlight_p);
				blackbox.setBackgroundResource(R.drawable.blackbox_p);
				String[] text = getResources().getStringArray(
						R.array.cities_array);

				// The flag array is sized to the current city list, so loadPreferences and the
				// adapter can index it by list position.
				itemToggled = new boolean[text.length];
				Arrays.fill(itemToggled, false);

				// Overwrites every flag from "city0", "city1", …; a city never saved reads as
				// false.
				loadPreferences();
				parent = (ViewGroup) findViewById(R.id.repalceView);
				LinearLayout replace = (LinearLayout) findViewById(R.id.repalceView);
				// Removing the old panel first keeps exactly one panel in the container.
				replace.removeAllViews();
				LayoutInflater inflators = (LayoutInflater) BarActivationPackage.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated with attachToRoot false so that parent only supplies layout parameters
				// and addView below attaches it once.
				view = inflators.inflate(R.layout.pack_cityselect, parent,
						false);
				replace.addView(view);

				update = (Button) view.findViewById(R.id.update);
				testALL = (Button) view.findViewById(R.id.test_All);
				fiveMinCheckBox = (CheckBox) view.findViewById(R.id.fiveMinCheck);

				SharedPreferences preference = BarActivationPackage.this
						.getSharedPreferences("redlightprefs", MODE_PRIVATE);

				boolean fiveminchkBoxChecked = preference.getBoolean("fiveMin",
						false);
				// Set before the listener is attached, so restoring the saved value does not
				// trigger the settings POSTs below.
				fiveMinCheckBox.setChecked(fiveminchkBoxChecked);

				// Update stays grey until the user changes something: toggling mute or tapping a
				// city enables it.
				update.setEnabled(false);

				update.setTextColor(Color.GRAY);

				// Saves the mute flag at once and POSTs the settings for each stored device, so a
				// mute change reaches the backend without pressing update.
				fiveMinCheckBox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {

								SharedPreferences settings = getSharedPreferences(
										"redlightprefs", MODE_PRIVATE);
								SharedPreferences.Editor editor = settings.edit();
								// Committed before the POSTs start because createBodyString reads
								// "fiveMin" from preferences on the worker thread.
								editor.putBoolean("fiveMin", isChecked);
								editor.commit();
								
								SharedPreferences prefs = BarActivationPackage.this
										.getSharedPreferences("redlightprefs",
												Context.MODE_PRIVATE);

								String impeeIdB1 = prefs.getString("impeeID1B", "");
								String impeeIdB2 = prefs.getString("impeeID2B", "");
								String impeeIdB3 = prefs.getString("impeeID3B", "");
								String impeeIdB4 = prefs.getString("impeeID4B", "");
								String impeeIdB5 = prefs.getString("impeeID5B", "");
								
								/*
								 * RedLight
								 */
								String impeeIdR1 = prefs.getString("impeeID1", "");
								String impeeIdR2 = prefs.getString("impeeID2", "");
								String impeeIdR3 = prefs.getString("impeeID3", "");
								String impeeIdR4 = prefs.getString("impeeID4", "");
								String impeeIdR5 = prefs.getString("impeeID5", "");
								// Five blackbox ids followed by five redlight ids; empty ones are
								// skipped. Example: with only impeeID1B and impeeID3 set, two POST
								// threads start. The body sends the city picks already stored, not
								// unsaved taps.
								String[] impeeIds = { impeeIdB1, impeeIdB2, impeeIdB3, impeeIdB4,
										impeeIdB5, impeeIdR1, impeeIdR2, impeeIdR3, impeeIdR4,
										impeeIdR5 };
								for (int i = 0; i < impeeIds.length; i++) { 
									if (impeeIds[i].length() > 0) { 
										IMPID = impeeIds[i];
										beginPostToBackend(impeeIds[i]);
									}
								} 
								// Enabled even after the POSTs so the user can still save pending
								// city taps.
								update.setEnabled(true); 
								update.setTextColor(Color.RED);
							}
						});

				// Update asks for confirmation; on confirm it saves picks and mute through
				// updatecities and then POSTs once for each non-empty slot id.
				update .setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder( BarActivationPackage.this);
						builder.setTitle(R.string.help_button);
						builder.setMessage( getString(R.string.sure_update)).setCancelable(false) .setPositiveButton(getString(R.string.update_button1), new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int id) {

								// Disabled before the check, so if no city is chosen the button
								// stays grey until a city row is tapped again.
								update.setEnabled(false); 
								update.setTextColor(Color.GRAY);
								// A false result means no city is selected and an alert is already
								// showing; nothing is posted.
								if (!updatecities()) {
									return;
								}
								SharedPreferences prefs = BarActivationPackage.this
										.getSharedPreferences("redlightprefs",
												Context.MODE_PRIVATE);

								String impeeIdB1 = prefs.getString("impeeID1B", "");
								String impeeIdB2 = prefs.getString("impeeID2B", "");
								String impeeIdB3 = prefs.getString("impeeID3B", "");
								String impeeIdB4 = prefs.getString("impeeID4B", "");
								String impeeIdB5 = prefs.getString("impeeID5B", "");
								
								/*
								 * RedLight
								 */
								String impeeIdR1 = prefs.getString("impeeID1", "");
								String impeeIdR2 = prefs.getString("impeeID2", "");
								String impeeIdR3 = prefs.getString("impeeID3", "");
								String impeeIdR4 = prefs.getString("impeeID4", "");
								String impeeIdR5 = prefs.getString("impeeID5", "");
								String[] impeeIds = { impeeIdB1, impeeIdB2, impeeIdB3, impeeIdB4,
										impeeIdB5, impeeIdR1, impeeIdR2, impeeIdR3, impeeIdR4,
										impeeIdR5 };
								for (int i = 0; i < impeeIds.length; i++) { 
									if (impeeIds[i].length() > 0) { 
										IMPID = impeeIds[i];
										Log.v("jdoe", IMPID);
										beginPostToBackend(impeeIds[i]);
									}
								}   
							}
						}) .setNegativeButton(getString(R.string.back_button),  new DialogInterface.OnClickListener() {
							// Back closes the dialog and leaves every flag and the button state as
							// they are.
							public void onClick(DialogInterface dialog, int id) { 		}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});

				ListView citiesList = (ListView) view.findViewById(R.id.cities_list);
				// Selection is tracked in itemToggled rather than the ListView's checked state;
				// the adapter and the click listener draw the circle from that array.
				citiesList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

				List<String> stringList = Arrays.asList(text);
				// MyArrayAdapter reads itemToggled in getView, so rows redrawn while scrolling
				// keep their circle in step with the array.
				final MyArrayAdapter<String> adapter = new MyArrayAdapter<String>(
						BarActivationPackage.this, R.layout.cities_row,
						R.id.city_text, stringList);
				citiesList.setAdapter(adapter);

				// Each tap flips one city and repaints only the tapped row; the change stays in
				// memory until update is confirmed.
				citiesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								update.setEnabled(true);
								update.setTextColor(Color.RED);

								// Example: a row at position 2 that starts false becomes true and
								// shows city_selected; a second tap turns it back to false.
								itemToggled[position] = !itemToggled[position];
								ImageView ivCircle = (ImageView) view.findViewById(R.id.circle);
								ivCircle.setImageResource(itemToggled[position] ? R.drawable.city_selected : R.drawable.city_deselected);
							}
						});
				
				SharedPreferences prefs = BarActivationPackage.this
						.getSharedPreferences("redlightprefs",
								Context.MODE_PRIVATE);
				/*
				 * BlackBox
				 */
				final String impeeIdB1 = prefs.getString("impeeID1B", "");
				final String impeeIdB2 = prefs.getString("impeeID2B", "");
				final String impeeIdB3 = prefs.getString("impeeID3B", "");
				final String impeeIdB4 = prefs.getString("impeeID4B", "");
				final String impeeIdB5 = prefs.getString("impeeID5B", "");
				/*
				 * RedLight
				 */
				final String impeeIdR1 = prefs.getString("impeeID1", "");
				final String impeeIdR2 = prefs.getString("impeeID2", "");
				final String impeeIdR3 = prefs.getString("impeeID3", "");
				final String impeeIdR4 = prefs.getString("impeeID4", "");
				final String impeeIdR5 = prefs.getString("impeeID5", "");
				
				Log.v("rree", impeeIdB1+","+impeeIdR1);
				
				// Test-all shows an explanation first; its single button starts one test request
				// per non-empty id, each on its own thread.
				testALL.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder( BarActivationPackage.this);
						builder.setTitle(R.string.help_button);
						builder.setMessage( getString(R.string.test_resopnce)).setCancelable(false) 
						.setNegativeButton(getString(R.string.HELP_OK),  new DialogInterface.OnClickListener() {
							// Up to ten requests run in parallel and each failure opens its own
							// alert, in whatever order the threads finish.
							public void onClick(DialogInterface dialog, int id) { 	
								if (impeeIdB1.length() > 0) { 
									dailogShowAllConnect(impeeIdB1);
								}if (impeeIdB2.length() > 0) { 
									dailogShowAllConnect(impeeIdB2);
								}if (impeeIdB3.length() > 0) { 
									dailogShowAllConnect(impeeIdB3);
								}if (impeeIdB4.length() > 0) { 
									dailogShowAllConnect(impeeIdB4);
								}if (impeeIdB5.length() > 0) { 
									dailogShowAllConnect(impeeIdB5);
								}if (impeeIdR1.length() > 0) { 
									dailogShowAllConnect(impeeIdR1);
								}if (impeeIdR2.length() > 0) { 
									dailogShowAllConnect(impeeIdR2);
								}if (impeeIdR3.length() > 0) { 
									dailogShowAllConnect(impeeIdR3);
								}if (impeeIdR4.length() > 0) { 
									dailogShowAllConnect(impeeIdR4);
								}if (impeeIdR5.length() > 0) { 
									dailogShowAllConnect(impeeIdR5);
								}    
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});  
			}
		});

		// Redlight tab: inflates five slot rows and sets each row's activate, test and unpair
		// labels from the redAct, firstime and activRedText flags, then wires their clicks.
		redlight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				helpMsg = "2";
				cities.setBackgroundResource(R.drawable.cities_p);
				redlight.setBackgroundResource(R.drawable.redlight_n);
				blackbox.setBackgroundResource(R.drawable.blackbox_p);

				parent = (ViewGroup) findViewById(R.id.repalceView);
				LinearLayout replace = (LinearLayout) findViewById(R.id.repalceView);
				replace.removeAllViews();
				LayoutInflater inflators = (LayoutInflater) BarActivationPackage.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// In each row N, txtN1 is the activate or name label, txtN2 the test label and
				// txtN3 the unpair label.
				view = inflators.inflate(R.layout.pack_redlight, parent, false);
				final LinearLayout relL1 = (LinearLayout) view.findViewById(R.id.l1);
				final LinearLayout relL2 = (LinearLayout) view.findViewById(R.id.l2);
				final LinearLayout relL3 = (LinearLayout) view.findViewById(R.id.l3);
				LinearLayout relL4 = (LinearLayout) view.findViewById(R.id.l4);
				LinearLayout relL5 = (LinearLayout) view.findViewById(R.id.l5);
				// Test-all label for this family; it is turned on below only when at least two
				// redlight slots have ids.
				TextView testAll = (TextView) view.findViewById(R.id.testredlight);

				// testR1 to testR5 look up the same ids as txt12 to txt52, so each pair refers to
				// one view; changes through either name affect the same label.
				final TextView testR1 = (TextView) view.findViewById(R.id.txt12);
				final TextView testR2 = (TextView) view.findViewById(R.id.txt22);
				final TextView testR3 = (TextView) view.findViewById(R.id.txt32);
				final TextView testR4 = (TextView) view.findViewById(R.id.txt42);
				final TextView testR5 = (TextView) view.findViewById(R.id.txt52);

				// Devices
				final TextView txt11 = (TextView) view.findViewById(R.id.txt11);
				final TextView txt12 = (TextView) view.findViewById(R.id.txt12);
				final TextView txt13 = (TextView) view.findViewById(R.id.txt13);

				final TextView txt21 = (TextView) view.findViewById(R.id.txt21);
				final TextView txt22 = (TextView) view.findViewById(R.id.txt22);
				final TextView txt23 = (TextView) view.findViewById(R.id.txt23);

				final TextView txt31 = (TextView) view.findViewById(R.id.txt31);
				final TextView txt32 = (TextView) view.findViewById(R.id.txt32);
				final TextView txt33 = (TextView) view.findViewById(R.id.txt33);

				final TextView txt41 = (TextView) view.findViewById(R.id.txt41);
				final TextView txt42 = (TextView) view.findViewById(R.id.txt42);
				final TextView txt43 = (TextView) view.findViewById(R.id.txt43);

				final TextView txt51 = (TextView) view.findViewById(R.id.txt51);
				final TextView txt52 = (TextView) view.findViewById(R.id.txt52);
				final TextView txt53 = (TextView) view.findViewById(R.id.txt53);

				SharedPreferences settings = BarActivationPackage.this
						.getSharedPreferences("redlightprefs", MODE_PRIVATE);
				final SharedPreferences.Editor editor = settings.edit();

				// Activation buttons boolean Flag

				boolean activFlag1 = settings.getBoolean("redAct1", false);
				// redActN marks slot N as activated; with the firstime flags it selects one of
				// three looks for the row.
				boolean activFlag2 = settings.getBoolean("redAct2", false);
				boolean activFlag3 = settings.getBoolean("redAct3", false);
				boolean activFlag4 = settings.getBoolean("redAct4", false);
				boolean activFlag5 = settings.getBoolean("redAct5", false);
				
				// Slot 1 reads "firstime1" with a default of true, so it is the slot handled on a
				// fresh install; slots 2 to 5 default to false.
				if (settings.getBoolean("firstime1", true)) {
					// Slot 1 paired while slot 2 has not yet been reached: slot 1 shows its name,
					// unpair and a red test label, slot 2 becomes the activate prompt, and
					// activation of slots 3 to 5 is disabled with their unpair labels hidden.
					if (!settings.getBoolean("firstime2", false)
							&& activFlag1) {
						txt13.setVisibility(View.VISIBLE);
						txt11.setBackgroundColor(Color.TRANSPARENT);
						txt11.setTextColor(Color.BLACK);
						txt11.setText(R.string.redlight1);
						txt11.setEnabled(false);
						txt12.setEnabled(true);

						txt23.setVisibility(View.GONE);
						txt21.setTextColor(Color.RED);
						txt21.setText(R.string.activate_redlight);
						txt21.setEnabled(true);

						txt33.setVisibility(View.GONE);

						txt43.setVisibility(View.GONE);

						txt53.setVisibility(View.GONE);

						txt31.setEnabled(false);
						txt41.setEnabled(false);
						txt51.setEnabled(false);
						txt12.setEnabled(true);
						txt12.setTextColor(Color.RED);
					}

					else if (activFlag1 && settings.getBoolean("firstime1", true)) {
						// Slot 1 paired with later slots already reached: only slot 1's own labels
						// change.
						txt13.setVisibility(View.VISIBLE);
						txt11.setBackgroundColor(Color.TRANSPARENT);
						txt11.setTextColor(Color.BLACK);
						txt11.setText(R.string.redlight1);
						txt11.setEnabled(false);
						txt12.setEnabled(true);
						txt12.setTextColor(Color.RED);
					}

					else {
						// Slot 1 not activated: it shows the red activate prompt and the test
						// label is greyed and disabled.
						txt13.setVisibility(View.GONE);
						txt11.setBackgroundColor(Color.TRANSPARENT);
						txt11.setTextColor(Color.RED);
						txt11.setText(R.string.activate_redlight);
						txt11.setEnabled(true);
						txt12.setEnabled(false);
						txt12.setTextColor(Color.GRAY);
					}
				}

				else {

					// Slot 1 not yet reached: activRedText1 set by an earlier unpair brings back
					// the activate prompt; otherwise only the test label is greyed.
					if (settings.getBoolean("activRedText1", false)) {
						txt13.setVisibility(View.GONE);
						txt11.setBackgroundColor(Color.TRANSPARENT);
						txt11.setTextColor(Color.RED);
						txt11.setText(R.string.activate_redlight);
						txt11.setEnabled(true);
						txt12.setEnabled(false);
						txt12.setTextColor(Color.GRAY);
					}

					else {
						txt12.setEnabled(false);
						txt12.setTextColor(Color.GRAY);
					}

				}

				// The blocks run slot 1 to 5, so anything a later block sets on its own row
				// replaces what an earlier block put there. Example: slot 1's branch enables
				// txt21, and this block may then set txt21 again.
				if (settings.getBoolean("firstime2", false)) {
					if (!settings.getBoolean("firstime3", false)
							&& activFlag2) {
						txt23.setVisibility(View.VISIBLE);
						txt21.setBackgroundColor(Color.TRANSPARENT);
						txt21.setTextColor(Color.BLACK);
						txt21.setText(R.string.redlight2);
						txt21.setEnabled(false);

						txt31.setTextColor(Color.RED);
						txt31.setText(R.string.activate_redlight);
						txt31.setEnabled(true);

						txt33.setVisibility(View.GONE);

						txt43.setVisibility(View.GONE);

						txt53.setVisibility(View.GONE);

						txt41.setEnabled(false);
						txt51.setEnabled(false);

						txt22.setEnabled(true);
						txt22.setTextColor(Color.RED);
					}

					else if (activFlag2 && settings.getBoolean("firstime2", false)) {
						txt23.setVisibility(View.VISIBLE);
						txt21.setBackgroundColor(Color.TRANSPARENT);
						txt21.setTextColor(Color.BLACK);
						txt21.setText(R.string.redlight2);
						txt21.setEnabled(false);
						txt22.setEnabled(true);
						txt22.setTextColor(Color.RED);
					}

					else {
						txt23.setVisibility(View.GONE);
						txt21.setBackgroundColor(Color.TRANSPARENT);
						txt21.setTextColor(Color.RED);
						txt21.setText(R.string.activate_redlight);
						txt21.setEnabled(true);
						txt22.setEnabled(false);
						txt22.setTextColor(Color.GRAY);

					}
				}

				else {
					if (settings.getBoolean("activRedText2", false)) {
						txt23.setVisibility(View.GONE);
						txt21.setBackgroundColor(Color.TRANSPARENT);
						txt21.setTextColor(Color.RED);
						txt21.setText(R.string.activate_redlight);
						txt21.setEnabled(true);
						txt22.setEnabled(false);
						txt22.setTextColor(Color.GRAY);
					}

					else {
						txt22.setEnabled(false);
						txt22.setTextColor(Color.GRAY);
					}
				}

				// Same three looks for slot 3; when slot 3 is paired and slot 4 not reached, slot
				// 4 becomes the prompt and slot 5's activation is disabled.
				if (settings.getBoolean("firstime3", false)) {
					if (!settings.getBoolean("firstime4", false)
							&& activFlag3) {
						txt33.setVisibility(View.VISIBLE);
						txt31.setBackgroundColor(Color.TRANSPARENT);
						txt31.setTextColor(Color.BLACK);
						txt31.setText(R.string.redlight3);
						txt31.setEnabled(false);

						txt41.setTextColor(Color.RED);
						txt41.setText(R.string.activate_redlight);
						txt41.setEnabled(true);

						txt43.setVisibility(View.GONE);

						txt53.setVisibility(View.GONE);

						txt51.setEnabled(false);

						txt32.setEnabled(true);
						txt32.setTextColor(Color.RED);
					}

					else if (activFlag3 && settings.getBoolean("firstime3", false)) {
						txt33.setVisibility(View.VISIBLE);
						txt31.setBackgroundColor(Color.TRANSPARENT);
						txt31.setTextColor(Color.BLACK);
						txt31.setText(R.string.redlight3);
						txt31.setEnabled(false);

						txt32.setEnabled(true);
						txt32.setTextColor(Color.RED);
					}

					else {
						txt33.setVisibility(View.GONE);
						txt31.setBackgroundColor(Color.TRANSPARENT);
						txt31.setTextColor(Color.RED);
						txt31.setText(R.string.activate_redlight);
						txt31.setEnabled(true);
						txt32.setEnabled(false);
						txt32.setTextColor(Color.GRAY);
					}
				}

				else {

					if (settings.getBoolean("activRedText3", false)) {
						txt33.setVisibility(View.GONE);
						txt31.setBackgroundColor(Color.TRANSPARENT);
						txt31.setTextColor(Color.RED);
						txt31.setText(R.string.activate_redlight);
						txt31.setEnabled(true);
						txt32.setEnabled(false);
						txt32.setTextColor(Color.GRAY);
					}

					else {
						txt32.setEnabled(false);
						txt32.setTextColor(Color.GRAY);
					}

				}

				// Slot 4 follows the same rule, prompting slot 5 when slot 5 is not reached.
				if (settings.getBoolean("firstime4", false)) {
					if (!settings.getBoolean("firstime5", false)
							&& activFlag4) {
						txt43.setVisibility(View.VISIBLE);
						txt41.setBackgroundColor(Color.TRANSPARENT);
						txt41.setTextColor(Color.BLACK);
						txt41.setText(R.string.redlight4);
						txt41.setEnabled(false);

						txt51.setTextColor(Color.RED);
						txt51.setText(R.string.activate_redlight);
						txt51.setEnabled(true);

						txt53.setVisibility(View.GONE);

						txt42.setEnabled(true);
						txt42.setTextColor(Color.RED);
					}

					else if (activFlag4 && settings.getBoolean("firstime4", false)) {
						txt43.setVisibility(View.VISIBLE);
						txt41.setBackgroundColor(Color.TRANSPARENT);
						txt41.setTextColor(Color.BLACK);
						txt41.setText(R.string.redlight4);
						txt41.setEnabled(false);
						txt42.setEnabled(true);
						txt42.setTextColor(Color.RED);
					}

					else {
						txt43.setVisibility(View.GONE);
						txt41.setBackgroundColor(Color.TRANSPARENT);
						txt41.setTextColor(Color.RED);
						txt41.setText(R.string.activate_redlight);
						txt41.setEnabled(true);
						txt42.setEnabled(false);
						txt42.setTextColor(Color.GRAY);

					}
				}

				else {
					if (settings.getBoolean("activRedText4", false)) {
						txt43.setVisibility(View.GONE);
						txt41.setBackgroundColor(Color.TRANSPARENT);
						txt41.setTextColor(Color.RED);
						txt41.setText(R.string.activate_redlight);
						txt41.setEnabled(true);
						txt42.setEnabled(false);
						txt42.setTextColor(Color.GRAY);
					}

					else {
						txt42.setEnabled(false);
						txt42.setTextColor(Color.GRAY);
					}
				}

				// Slot 5 has no later slot to prompt, so only two looks remain: paired or activate
				// prompt.
				if (settings.getBoolean("firstime5", false)) {
					if (activFlag5
							&& settings.getBoolean("firstime5", false)) {
						txt53.setVisibility(View.VISIBLE);
						txt51.setBackgroundColor(Color.TRANSPARENT);
						txt51.setTextColor(Color.BLACK);
						txt51.setText(R.string.redlight5);
						txt51.setEnabled(false);
						txt52.setEnabled(true);
						txt52.setTextColor(Color.RED);
					}

					else {
						txt53.setVisibility(View.GONE);
						txt51.setBackgroundColor(Color.TRANSPARENT);
						txt51.setTextColor(Color.RED);
						txt51.setText(R.string.activate_redlight);
						txt51.setEnabled(true);
						txt52.setEnabled(false);
						txt52.setTextColor(Color.GRAY);
					}
				}

				else {
					if (settings.getBoolean("activRedText5", false)) {
						txt53.setVisibility(View.GONE);
						txt51.setBackgroundColor(Color.TRANSPARENT);
						txt51.setTextColor(Color.RED);
						txt51.setText(R.string.activate_redlight);
						txt51.setEnabled(true);
						txt52.setEnabled(false);
						txt52.setTextColor(Color.GRAY);
					}

					else {
						txt52.setEnabled(false);
						txt52.setTextColor(Color.GRAY);
					}
				}

				// Marks slot 1 as the slot being activated, clears its unpaired marker and opens
				// network selection tagged "redlight"; slots 2 to 5 below do the same with their
				// own keys.
				txt11.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						SharedPreferences settings = BarActivationPackage.this
								.getSharedPreferences("redlightprefs",
										Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("chkRd1", true);
						editor.putBoolean("activRedText1", false);
						editor.commit();
						Intent intent = new Intent(BarActivationPackage.this,
								SelectNetworkActivity.class);
						intent.putExtra("from", "redlight");
						startActivity(intent);
					}
				});
				txt21.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						SharedPreferences settings = BarActivationPackage.this
								.getSharedPreferences("redlightprefs",
										Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("chkRd2", true);
						editor.putBoolean("activRedText2", false);
						editor.commit();

						Intent intent = new Intent(BarActivationPackage.this,
								SelectNetworkActivity.class);
						intent.putExtra("from", "redlight");
						startActivity(intent);
					}
				});
				txt31.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						SharedPreferences settings = BarActivationPackage.this
								.getSharedPreferences("redlightprefs",
										Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("chkRd3", true);
						editor.putBoolean("activRedText3", false);
						editor.commit();
						Intent intent = new Intent(BarActivationPackage.this,
								SelectNetworkActivity.class);
						intent.putExtra("from", "redlight");
						startActivity(intent);
					}
				});
				txt41.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						SharedPreferences settings = BarActivationPackage.this
								.getSharedPreferences("redlightprefs",
										Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("chkRd4", true);
						editor.putBoolean("activRedText4", false);
						editor.commit();
						Intent intent = new Intent(BarActivationPackage.this,
								SelectNetworkActivity.class);
						intent.putExtra("from", "redlight");
						startActivity(intent);
					}
				});
				txt51.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						SharedPreferences settings = BarActivationPackage.this
								.getSharedPreferences("redlightprefs",
										Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("chkRd5", true);
						editor.putBoolean("activRedText5", false);
						editor.commit();
						Intent intent = new Intent(BarActivationPackage.this,
								SelectNetworkActivity.class);
						intent.putExtra("from", "redlight");
						startActivity(intent);
					}
				});

				// Unpair asks first; on confirm it clears redAct1 and impeeID1, sets activRedText1
				// so a redraw shows the activate prompt, and updates the row in place.
				txt13.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								BarActivationPackage.this);
						builder.setTitle(getString(R.string.unpair_warningtital));
						builder.setMessage(
								getString(R.string.unpair_warningmessage))
								.setCancelable(false)
								.setNegativeButton(
										getString(R.string.back_button),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										})
								.setPositiveButton(
										getString(R.string.unpair_button),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {

												SharedPreferences settings = BarActivationPackage.this
														.getSharedPreferences(
																"redlightprefs",
																Context.MODE_PRIVATE);
												SharedPreferences.Editor editor = settings
														.edit();
												editor.putBoolean("redAct1",
														false);
												editor.putBoolean(
														"activRedText1", true);
												// Emptying the id also removes this slot from the
												// test-all and settings loops, which skip empty ids.
												editor.putString("impeeID1", "");
												editor.commit();
												txt13
														.setVisibility(View.GONE);
												txt11.setEnabled(true);
												txt11
														.setTextColor(Color.RED);
												txt11
														.setText(R.string.activate_redlight);
												// testR1 is txt12, so this greys the same test label
												// that rendering enabled; the test-all label's state
												// is not recomputed here.
												testR1.setEnabled(false);
												testR1.setTextColor(Color.GRAY);
											}
										});
						AlertDialog alert = builder.create();
						alert.show();

					}
				});
				txt23.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								BarActivationPackage.this);
						builder.setTitle(getString(R.string.unpair_warningtital));
						builder.setMessage(
								getString(R.string.unpair_warningmessage))
								.setCancelable(false)
								.setNegativeButton(
										getString(R.string.back_button),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										})
								.setPositiveButton(
										getString(R.string.unpair_button),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

												SharedPreferences settings = BarActivationPackage.this
														.getSharedPreferences(
																"redlightprefs",
																Context.MODE_PRIVATE);
												SharedPreferences.Editor editor = settings
														.edit();
												editor.putBoolean("redAct2",
														false);
												editor.putBoolean(
														"activRedText2", true);
												editor.putString("impeeID2", "");
												editor.commit();
												txt23
														.setVisibility(View.GONE);
												txt21.setEnabled(true);
												txt21
														.setTextColor(Color.RED);
												txt21
														.setText(R.string.activate_redlight);
												testR2.setEnabled(false);
												testR2.setTextColor(Color.GRAY);
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
				txt33.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								BarActivationPackage.this);
						builder.setTitle(getString(R.string.unpair_warningtital));
						builder.setMessage(
								getString(R.string.unpair_warningmessage))
								.setCancelable(false)
								.setNegativeButton(
										getString(R.string.back_button),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										})
								.setPositiveButton(
										getString(R.string.unpair_button),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

												SharedPreferences settings = BarActivationPackage.this
														.getSharedPreferences(
																"redlightprefs",
																Context.MODE_PRIVATE);
												SharedPreferences.Editor editor = settings
														.edit();
												editor.putBoolean("redAct3",
														false);
												editor.putBoolean(
														"activRedText3", true);
												editor.putString("impeeID3", "");
												editor.commit();
												txt33
														.setVisibility(View.GONE);
												txt31.setEnabled(true);
												txt31
														.setTextColor(Color.RED);
												txt31
														.setText(R.string.activate_redlight);
												testR3.setEnabled(false);
												testR3.setTextColor(Color.GRAY);

											}
										});
						AlertDialog alert = builder.create();
						alert.show();

					}
				});
				txt43.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								BarActivationPackage.this);
						builder.setTitle(getString(R.string.unpair_warningtital));
						builder.setMessage(
								getString(R.string.unpair_warningmessage))
								.setCancelable(false)
								.setNegativeButton(
										getString(R.string.back_button),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										})
								.setPositiveButton(
										getString(R.string.unpair_button),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

												SharedPreferences settings = BarActivationPackage.this
														.getSharedPreferences(
																"redlightprefs",
																Context.MODE_PRIVATE);
												SharedPreferences.Editor editor = settings
														.edit();
												editor.putBoolean("redAct4",
														false);
												editor.putBoolean(
														"activRedText4", true);
												editor.putString("impeeID4", "");
												editor.commit();
												txt43
														.setVisibility(View.GONE);
												txt41.setEnabled(true);
												txt41
														.setTextColor(Color.RED);
												txt41
														.setText(R.string.activate_redlight);
												testR4.setEnabled(false);
												testR4.setTextColor(Color.GRAY);

											}
										});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
				txt53.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								BarActivationPackage.this);
						builder.setTitle(getString(R.string.unpair_warningtital));
						builder.setMessage(
								getString(R.string.unpair_warningmessage))
								.setCancelable(false)
								.setNegativeButton(
										getString(R.string.back_button),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										})
								.setPositiveButton(
										getString(R.string.unpair_button),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

												SharedPreferences settings = BarActivationPackage.this
														.getSharedPreferences(
																"redlightprefs",
																Context.MODE_PRIVATE);
												SharedPreferences.Editor editor = settings
														.edit();
												editor.putBoolean("redAct5",
														false);
												editor.putBoolean(
														"activRedText5", true);
												editor.putString("impeeID5", "");
												editor.commit();
												txt53
														.setVisibility(View.GONE);
												txt51.setEnabled(true);
												txt51
														.setTextColor(Color.RED);
												txt51
														.setText(R.string.activate_redlight);
												testR5.setEnabled(false);
												testR5.setTextColor(Color.GRAY);
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});

				// Reads the id when clicked, so an id stored after the panel was built is used. An
				// empty id makes dailogShow fall back to the "impeeId" preference.
				testR1.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						SharedPreferences prefs = BarActivationPackage.this
								.getSharedPreferences("redlightprefs",
										Context.MODE_PRIVATE);
						String slotId = prefs.getString(
								"impeeID1", "");
						impeeId = slotId;
						dailogShow(impeeId);

					}
				});

				testR2.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						final SharedPreferences prefs = BarActivationPackage.this
								.getSharedPreferences("redlightprefs",
										Context.MODE_PRIVATE);
						String slotId = prefs.getString(
								"impeeID2", "");
						impeeId = slotId;
						dailogShow(impeeId);

					}
				});

				testR3.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						SharedPreferences prefs = BarActivationPackage.this
								.getSharedPreferences("redlightprefs",
										Context.MODE_PRIVATE);
						String slotId = prefs.getString(
								"impeeID3", "");
						impeeId = slotId;
						dailogShow(impeeId);

					}
				});

				testR4.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						SharedPreferences prefs = BarActivationPackage.this
								.getSharedPreferences("redlightprefs",
										Context.MODE_PRIVATE);
						String slotId = prefs.getString(
								"impeeID4", "");
						impeeId = slotId;
						dailogShow(impeeId);

					}
				});

				testR5.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						SharedPreferences prefs = BarActivationPackage.this
								.getSharedPreferences("redlightprefs",
										Context.MODE_PRIVATE);
						String slotId = prefs.getString(
								"impeeID5", "");
						impeeId = slotId;
						dailogShow(impeeId);

					}
				});

				// Counts how many of the five redlight slots have an id, to decide whether
				// test-all is offered.
				SharedPreferences prefs = BarActivationPackage.this
						.getSharedPreferences("redlightprefs",
								Context.MODE_PRIVATE);
				String impeeId1 = prefs.getString("impeeID1", "");
				String impeeId2 = prefs.getString("impeeID2", "");
				String impeeId3 = prefs.getString("impeeID3", "");
				String impeeId4 = prefs.getString("impeeID4", "");
				String impeeId5 = prefs.getString("impeeID5", "");

				int first = impeeId1.length();
				int second = impeeId2.length();
				int third = impeeId3.length();
				int four = impeeId4.length();
				int five = impeeId5.length();
				int allconnect = 0;

				int[] dotocount = { first, second, third, four, five };
				for (int i = 0; i < 5; i++) {
					if (dotocount[i] > 0) {
						allconnect += 1;
					} 
				}
				// Example: ids in slots 1 and 4 give allconnect 2 and enable the label; with zero
				// or one id it keeps the state from the layout.
				if (allconnect >= 2) { 
					testAll.setTextColor(Color.RED);
					testAll.setEnabled(true);
				} 
				// Reads ids at click time; slot 1 goes through dailogShow, which shows the help
				// dialog once and falls back to "impeeId" if slot 1 is empty, and slots 2 to 5 are
				// tested without a dialog, empty ones skipped.
				testAll.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						SharedPreferences prefs = BarActivationPackage.this
								.getSharedPreferences("redlightprefs",
										Context.MODE_PRIVATE);
						String impeeId1 = prefs.getString("impeeID1", "");
						String impeeId2 = prefs.getString("impeeID2", "");
						String impeeId3 = prefs.getString("impeeID3", "");
						String impeeId4 = prefs.getString("impeeID4", "");
						String impeeId5 = prefs.getString("impeeID5", "");

						dailogShow(impeeId1);
						dailogShowAllConnect(impeeId2);
						dailogShowAllConnect(impeeId3);
						dailogShowAllConnect(impeeId4);
						dailogShowAllConnect(impeeId5);
					}
				});

				// Each row is as wide as the display in pixels and as tall as its content;
				// LayoutParams here is LinearLayout.LayoutParams from the imports.
				relL1.setLayoutParams(new LayoutParams(width,
						LayoutParams.WRAP_CONTENT));
				relL2.setLayoutParams(new LayoutParams(width,
						LayoutParams.WRAP_CONTENT));
				relL3.setLayoutParams(new LayoutParams(width,
						LayoutParams.WRAP_CONTENT));
				relL4.setLayoutParams(new LayoutParams(width,
						LayoutParams.WRAP_CONTENT));
				relL5.setLayoutParams(new LayoutParams(width,
						LayoutParams.WRAP_CONTENT));
				// Attached only after every label and listener is set, so the panel first appears
				// in its final state.
				replace.addView(view);
			}
		});

		// Blackbox tab: the same slot logic as the redlight tab, driven by BlackAct, Bfirstime,
		// activBLACKText, chkBB and the impeeIDNB keys.
		blackbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				helpMsg = "3";
				cities.setBackgroundResource(R.drawable.cities_p);
				redlight.setBackgroundResource(R.drawable.redlight_p);
				blackbox.setBackgroundResource(R.drawable.blackbox_n);

				parent = (ViewGroup) findViewById(R.id.repalceView);
				LinearLayout replace = (LinearLayout) findViewById(R.id.repalceView);
				replace.removeAllViews();
				LayoutInflater inflators = (LayoutInflater) BarActivationPackage.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflators
						.inflate(R.layout.pack_blackbox, parent, false);
				final LinearLayout relL1 = (LinearLayout) view.findViewById(R.id.l1);
				final LinearLayout relL2 = (LinearLayout) view.findViewById(R.id.l2);
				final LinearLayout relL3 = (LinearLayout) view.findViewById(R.id.l3);
				LinearLayout relL4 = (LinearLayout) view.findViewById(R.id.l4);
				LinearLayout relL5 = (LinearLayout) view.findViewById(R.id.l5);
				TextView testAll = (TextView) view
						.findViewById(R.id.testAllBlackBox);

				// As in the redlight panel, testB1 to testB5 and txt12 to txt52 look up the same
				// views.
				final TextView testB1 = (TextView) view.findViewById(R.id.txt12);
				final TextView testB2 = (TextView) view.findViewById(R.id.txt22);
				final TextView testB3 = (TextView) view.findViewById(R.id.txt32);
				final TextView testB4 = (TextView) view.findViewById(R.id.txt42);
				final TextView testB5 = (TextView) view.findViewById(R.id.txt52);

				// Devices
				final TextView txt11 = (TextView) view
						.findViewById(R.id.txt11);
				final TextView txt12 = (TextView) view
						.findViewById(R.id.txt12);
				final TextView txt13 = (TextView) view
						.findViewById(R.id.txt13);

				final TextView txt21 = (TextView) view
						.findViewById(R.id.txt21);
				final TextView txt22 = (TextView) view
						.findViewById(R.id.txt22);
				final TextView txt23 = (TextView) view
						.findViewById(R.id.txt23);

				final TextView txt31 = (TextView) view
						.findViewById(R.id.txt31);
				final TextView txt32 = (TextView) view
						.findViewById(R.id.txt32);
				final TextView txt33 = (TextView) view
						.findViewById(R.id.txt33);

				final TextView txt41 = (TextView) view
						.findViewById(R.id.txt41);
				final TextView txt42 = (TextView) view
						.findViewById(R.id.txt42);
				final TextView txt43 = (TextView) view
						.findViewById(R.id.txt43);

				final TextView txt51 = (TextView) view
						.findViewById(R.id.txt51);
				final TextView txt52 = (TextView) view
						.findViewById(R.id.txt52);
				final TextView txt53 = (TextView) view
						.findViewById(R.id.txt53);

				SharedPreferences settings = BarActivationPackage.this
						.getSharedPreferences("redlightprefs", MODE_PRIVATE);
				final SharedPreferences.Editor editor = settings.edit();

				// Activation buttons boolean Flag

				boolean activFlagB1 = settings.getBoolean("BlackAct1", false);
				// BlackActN marks blackbox slot N as activated; with Bfirstime1 defaulting to
				// true, slot 1 is the slot handled on a fresh install.
				boolean activFlagB2 = settings.getBoolean("BlackAct2", false);
				boolean activFlagB3 = settings.getBoolean("BlackAct3", false);
				boolean activFlagB4 = settings.getBoolean("BlackAct4", false);
				boolean activFlagB5 = settings.getBoolean("BlackAct5", false);

				// Same branch order as the redlight panel: paired with next slot unreached,
				// paired, or activate prompt; slot 1 uses the blackbox1 name and activate_blackbox
				// prompt strings.
				if (settings.getBoolean("Bfirstime1", true)) {
					if (!settings.getBoolean("Bfirstime2", false)
							&& activFlagB1) {
						txt13.setVisibility(View.VISIBLE);
						txt11.setBackgroundColor(Color.TRANSPARENT);
						txt11.setTextColor(Color.BLACK);
						txt11.setText(R.string.blackbox1);
						txt11.setEnabled(false);
						txt12.setEnabled(true);

						txt23.setVisibility(View.GONE);
						txt21.setTextColor(Color.RED);
						txt21.setText(R.string.activate_blackbox);
						txt21.setEnabled(true);

						txt33.setVisibility(View.GONE);

						txt43.setVisibility(View.GONE);

						txt53.setVisibility(View.GONE);

						txt31.setEnabled(false);
						txt41.setEnabled(false);
						txt51.setEnabled(false);
						txt12.setEnabled(true);
						txt12.setTextColor(Color.RED);
					}

					else if (activFlagB1
							&& settings.getBoolean("Bfirstime1", true)) {
						txt13.setVisibility(View.VISIBLE);
						txt11.setBackgroundColor(Color.TRANSPARENT);
						txt11.setTextColor(Color.BLACK);
						txt11.setText(R.string.blackbox1);
						txt11.setEnabled(false);
						txt12.setEnabled(true);
						txt12.setTextColor(Color.RED);
					}

					else {
						txt13.setVisibility(View.GONE);
						txt11.setBackgroundColor(Color.TRANSPARENT);
						txt11.setTextColor(Color.RED);
						txt11.setText(R.string.activate_blackbox);
						txt11.setEnabled(true);
						txt12.setEnabled(false);
						txt12.setTextColor(Color.GRAY);
					}
				}

				else {

					if (settings.getBoolean("activBLACKText1", false)) {
						txt13.setVisibility(View.GONE);
						txt11.setBackgroundColor(Color.TRANSPARENT);
						txt11.setTextColor(Color.RED);
						txt11.setText(R.string.activate_blackbox);
						txt11.setEnabled(true);
						txt12.setEnabled(false);
						txt12.setTextColor(Color.GRAY);
					}

					else {
						txt12.setEnabled(false);
						txt12.setTextColor(Color.GRAY);
					}

				}

				// Later slot blocks run after earlier ones, so their settings for their own row
				// win over what an earlier slot's branch set.
				if (settings.getBoolean("Bfirstime2", false)) {
					if (!settings.getBoolean("Bfirstime3", false)
							&& activFlagB2) {
						txt23.setVisibility(View.VISIBLE);
						txt21.setBackgroundColor(Color.TRANSPARENT);
						txt21.setTextColor(Color.BLACK);
						txt21.setText(R.string.blackbox2);
						txt21.setEnabled(false);

						txt31.setTextColor(Color.RED);
						txt31.setText(R.string.activate_blackbox);
						txt31.setEnabled(true);

						txt33.setVisibility(View.GONE);

						txt43.setVisibility(View.GONE);

						txt53.setVisibility(View.GONE);

						txt41.setEnabled(false);
						txt51.setEnabled(false);

						txt22.setEnabled(true);
						txt22.setTextColor(Color.RED);
					}

					else if (activFlagB2
							&& settings.getBoolean("Bfirstime2", false)) {
						txt23.setVisibility(View.VISIBLE);
						txt21.setBackgroundColor(Color.TRANSPARENT);
						txt21.setTextColor(Color.BLACK);
						txt21.setText(R.string.blackbox2);
						txt21.setEnabled(false);
						txt22.setEnabled(true);
						txt22.setTextColor(Color.RED);
					}

					else {
						txt23.setVisibility(View.GONE);
						txt21.setBackgroundColor(Color.TRANSPARENT);
						txt21.setTextColor(Color.RED);
						txt21.setText(R.string.activate_blackbox);
						txt21.setEnabled(true);
						txt22.setEnabled(false);
						txt22.setTextColor(Color.GRAY);

					}
				}

				else {
					if (settings.getBoolean("activBLACKText2", false)) {
						txt23.setVisibility(View.GONE);
						txt21.setBackgroundColor(Color.TRANSPARENT);
						txt21.setTextColor(Color.RED);
						txt21.setText(R.string.activate_blackbox);
						txt21.setEnabled(true);
						txt22.setEnabled(false);
						txt22.setTextColor(Color.GRAY);
					}

					else {
						txt22.setEnabled(false);
						txt22.setTextColor(Color.GRAY);
					}
				}

				if (settings.getBoolean("Bfirstime3", false)) {
					if (!settings.getBoolean("Bfirstime4", false)
							&& activFlagB3) {
						txt33.setVisibility(View.VISIBLE);
						txt31.setBackgroundColor(Color.TRANSPARENT);
						txt31.setTextColor(Color.BLACK);
						txt31.setText(R.string.blackbox3);
						txt31.setEnabled(false);

						txt41.setTextColor(Color.RED);
						txt41.setText(R.string.activate_blackbox);
						txt41.setEnabled(true);

						txt43.setVisibility(View.GONE);

						txt53.setVisibility(View.GONE);

						txt51.setEnabled(false);

						txt32.setEnabled(true);
						txt32.setTextColor(Color.RED);
					}

					else if (activFlagB3
							&& settings.getBoolean("Bfirstime3", false)) {
						txt33.setVisibility(View.VISIBLE);
						txt31.setBackgroundColor(Color.TRANSPARENT);
						txt31.setTextColor(Color.BLACK);
						txt31.setText(R.string.blackbox3);
						txt31.setEnabled(false);

						txt32.setEnabled(true);
						txt32.setTextColor(Color.RED);
					}

					else {
						txt33.setVisibility(View.GONE);
						txt31.setBackgroundColor(Color.TRANSPARENT);
						txt31.setTextColor(Color.RED);
						txt31.setText(R.string.activate_blackbox);
						txt31.setEnabled(true);
						txt32.setEnabled(false);
						txt32.setTextColor(Color.GRAY);
					}
				}

				else {

					if (settings.getBoolean("activBLACKText3", false)) {
						txt33.setVisibility(View.GONE);
						txt31.setBackgroundColor(Color.TRANSPARENT);
						txt31.setTextColor(Color.RED);
						txt31.setText(R.string.activate_blackbox);
						txt31.setEnabled(true);
						txt32.setEnabled(false);
						txt32.setTextColor(Color.GRAY);
					}

					else {
						txt32.setEnabled(false);
						txt32.setTextColor(Color.GRAY);
					}

				}

				if (settings.getBoolean("Bfirstime4", false)) {
					if (!settings.getBoolean("Bfirstime5", false)
							&& activFlagB4) {
						txt43.setVisibility(View.VISIBLE);
						txt41.setBackgroundColor(Color.TRANSPARENT);
						txt41.setTextColor(Color.BLACK);
						txt41.setText(R.string.blackbox4);
						txt41.setEnabled(false);

						txt51.setTextColor(Color.RED);
						txt51.setText(R.string.activate_blackbox);
						txt51.setEnabled(true);

						txt53.setVisibility(View.GONE);

						txt42.setEnabled(true);
						txt42.setTextColor(Color.RED);
					}

					else if (activFlagB4
							&& settings.getBoolean("Bfirstime4", false)) {
						txt43.setVisibility(View.VISIBLE);
						txt41.setBackgroundColor(Color.TRANSPARENT);
						txt41.setTextColor(Color.BLACK);
						txt41.setText(R.string.blackbox4);
						txt41.setEnabled(false);
						txt42.setEnabled(true);
						txt42.setTextColor(Color.RED);
					}

					else {
						txt43.setVisibility(View.GONE);
						txt41.setBackgroundColor(Color.TRANSPARENT);
						txt41.setTextColor(Color.RED);
						txt41.setText(R.string.activate_blackbox);
						txt41.setEnabled(true);
						txt42.setEnabled(false);
						txt42.setTextColor(Color.GRAY);

					}
				}

				else {
					if (settings.getBoolean("activBLACKText4", false)) {
						txt43.setVisibility(View.GONE);
						txt41.setBackgroundColor(Color.TRANSPARENT);
						txt41.setTextColor(Color.RED);
						txt41.setText(R.string.activate_blackbox);
						txt41.setEnabled(true);
						txt42.setEnabled(false);
						txt42.setTextColor(Color.GRAY);
					}

					else {
						txt42.setEnabled(false);
						txt42.setTextColor(Color.GRAY);
					}
				}

				// Last slot: only paired or activate prompt, since no later slot exists.
				if (settings.getBoolean("Bfirstime5", false)) {
					if (activFlagB5
							&& settings.getBoolean("Bfirstime5", false)) {
						txt53.setVisibility(View.VISIBLE);
						txt51.setBackgroundColor(Color.TRANSPARENT);
						txt51.setTextColor(Color.BLACK);
						txt51.setText(R.string.blackbox5);
						txt51.setEnabled(false);
						txt52.setEnabled(true);
						txt52.setTextColor(Color.RED);
					}

					else {
						txt53.setVisibility(View.GONE);
						txt51.setBackgroundColor(Color.TRANSPARENT);
						txt51.setTextColor(Color.RED);
						txt51.setText(R.string.activate_blackbox);
						txt51.setEnabled(true);
						txt52.setEnabled(false);
						txt52.setTextColor(Color.GRAY);
					}
				}

				else {
					if (settings.getBoolean("activBLACKText5", false)) {
						txt53.setVisibility(View.GONE);
						txt51.setBackgroundColor(Color.TRANSPARENT);
						txt51.setTextColor(Color.RED);
						txt51.setText(R.string.activate_blackbox);
						txt51.setEnabled(true);
						txt52.setEnabled(false);
						txt52.setTextColor(Color.GRAY);
					}

					else {
						txt52.setEnabled(false);
						txt52.setTextColor(Color.GRAY);
					}
				}

				// Marks blackbox slot 1 as being activated, clears its unpaired marker and opens
				// network selection tagged "blackbox"; slots 2 to 5 below repeat this with their
				// own keys.
				txt11.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						SharedPreferences settings = BarActivationPackage.this
								.getSharedPreferences("redlightprefs",
										Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("chkBB1", true);
						editor.putBoolean("activBLACKText1", false);
						// Clearing "impeeId" also empties the fallback dailogShow uses and the
						// value onCreate seeds impeeId from; the redlight activation clicks leave
						// it alone.
						editor.putString("impeeId", "");
						editor.commit();
						Intent intent = new Intent(BarActivationPackage.this,
								SelectNetworkActivity.class);
						intent.putExtra("from", "blackbox");
						startActivity(intent);
					}
				});
				txt21.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						SharedPreferences settings = BarActivationPackage.this
								.getSharedPreferences("redlightprefs",
										Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("chkBB2", true);
						editor.putBoolean("activBLACKText2", false);
						editor.putString("impeeId", "");
						editor.commit();
						Intent intent = new Intent(BarActivationPackage.this,
								SelectNetworkActivity.class);
						intent.putExtra("from", "blackbox");
						startActivity(intent);
					}
				});
				txt31.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						SharedPreferences settings = BarActivationPackage.this
								.getSharedPreferences("redlightprefs",
										Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("chkBB3", true);
						editor.putBoolean("activBLACKText3", false);
						editor.putString("impeeId", "");
						editor.commit();
						Intent intent = new Intent(BarActivationPackage.this,
								SelectNetworkActivity.class);
						intent.putExtra("from", "blackbox");
						startActivity(intent);
					}
				});
				txt41.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						SharedPreferences settings = BarActivationPackage.this
								.getSharedPreferences("redlightprefs",
										Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("chkBB4", true);
						editor.putBoolean("activBLACKText4", false);
						editor.putString("impeeId", "");
						editor.commit();
						Intent intent = new Intent(BarActivationPackage.this,
								SelectNetworkActivity.class);
						intent.putExtra("from", "blackbox");
						startActivity(intent);
					}
				});
				txt51.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						SharedPreferences settings = BarActivationPackage.this
								.getSharedPreferences("redlightprefs",
										Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("chkBB5", true);
						editor.putBoolean("activBLACKText5", false);
						editor.putString("impeeId", "");
						editor.commit();
						Intent intent = new Intent(BarActivationPackage.this,
								SelectNetworkActivity.class);
						intent.putExtra("from", "blackbox");
						startActivity(intent);

					}
				});

				// Unpair for blackbox slot 1: on confirm it clears BlackAct1 and impeeID1B, sets
				// activBLACKText1, and updates the row in place.
				txt13.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								BarActivationPackage.this);
						builder.setTitle(getString(R.string.unpair_warningtital));
						builder.setMessage(
								getString(R.string.unpair_warningmessage))
								.setCancelable(false)
								.setNegativeButton(
										getString(R.string.back_button),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										})
								.setPositiveButton(
										getString(R.string.unpair_button),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {

												SharedPreferences settings = BarActivationPackage.this
														.getSharedPreferences(
																"redlightprefs",
																Context.MODE_PRIVATE);
												SharedPreferences.Editor editor = settings
														.edit();
												editor.putBoolean("BlackAct1",
														false);
												editor.putBoolean(
														"activBLACKText1", true);
												// With the id empty, this slot drops out of the
												// test-all count and the settings loops.
												editor.putString("impeeID1B",
														"");
												editor.commit();
												txt13
														.setVisibility(View.GONE);
												txt11.setEnabled(true);
												txt11
														.setTextColor(Color.RED);
												txt11.setText("ACTIVATE BLACKBOX");
												testB1.setEnabled(false);
												testB1
														.setTextColor(Color.GRAY);
											}
										});
						AlertDialog alert = builder.create();
						alert.show();

					}
				});

				txt23.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								BarActivationPackage.this);
						builder.setTitle(getString(R.string.unpair_warningtital));
						builder.setMessage(
								getString(R.string.unpair_warningmessage))
								.setCancelable(false)
								.setNegativeButton(
										getString(R.string.back_button),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										})
								.setPositiveButton(
										getString(R.string.unpair_button),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

												SharedPreferences settings = BarActivationPackage.this
														.getSharedPreferences(
																"redlightprefs",
																Context.MODE_PRIVATE);
												SharedPreferences.Editor editor = settings
														.edit();
												editor.putBoolean("BlackAct2",
														false);
												editor.putBoolean(
														"activBLACKText2", true);
												editor.putString("impeeID2B",
														"");
												editor.commit();
												txt23
														.setVisibility(View.GONE);
												txt21.setEnabled(true);
												txt21
														.setTextColor(Color.RED);
												txt21.setText("ACTIVATE BLACKBOX");
												testB2.setEnabled(false);
												testB2
														.setTextColor(Color.GRAY);
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
				txt33.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								BarActivationPackage.this);
						builder.setTitle(getString(R.string.unpair_warningtital));
						builder.setMessage(
								getString(R.string.unpair_warningmessage))
								.setCancelable(false)
								.setNegativeButton(
										getString(R.string.back_button),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										})
								.setPositiveButton(
										getString(R.string.unpair_button),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

												SharedPreferences settings = BarActivationPackage.this
														.getSharedPreferences(
																"redlightprefs",
																Context.MODE_PRIVATE);
												SharedPreferences.Editor editor = settings
														.edit();
												editor.putBoolean("BlackAct3",
														false);
												editor.putBoolean(
														"activBLACKText3", true);
												editor.putString("impeeID3B",
														"");
												editor.commit();
												txt33
														.setVisibility(View.GONE);
												txt31.setEnabled(true);
												txt31
														.setTextColor(Color.RED);
												txt31.setText("ACTIVATE BLACKBOX");
												testB3.setEnabled(false);
												testB3
														.setTextColor(Color.GRAY);
											}
										});
						AlertDialog alert = builder.create();
						alert.show();

					}
				});
				txt43.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								BarActivationPackage.this);
						builder.setTitle(getString(R.string.unpair_warningtital));
						builder.setMessage(
								getString(R.string.unpair_warningmessage))
								.setCancelable(false)
								.setNegativeButton(
										getString(R.string.back_button),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										})
								.setPositiveButton(
										getString(R.string.unpair_button),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

												SharedPreferences settings = BarActivationPackage.this
														.getSharedPreferences(
																"redlightprefs",
																Context.MODE_PRIVATE);
												SharedPreferences.Editor editor = settings
														.edit();
												editor.putBoolean("BlackAct4",
														false);
												editor.putBoolean(
														"activBLACKText4", true);
												editor.putString("impeeID4B",
														"");
												editor.commit();
												txt43
														.setVisibility(View.GONE);
												txt41.setEnabled(true);
												txt41
														.setTextColor(Color.RED);
												txt41.setText("ACTIVATE BLACKBOX");
												testB4.setEnabled(false);
												testB4
														.setTextColor(Color.GRAY);
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
				txt53.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								BarActivationPackage.this);
						builder.setTitle(getString(R.string.unpair_warningtital));
						builder.setMessage(
								getString(R.string.unpair_warningmessage))
								.setCancelable(false)
								.setNegativeButton(
										getString(R.string.back_button),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										})
								.setPositiveButton(
										getString(R.string.unpair_button),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

												SharedPreferences settings = BarActivationPackage.this
														.getSharedPreferences(
																"redlightprefs",
																Context.MODE_PRIVATE);
												SharedPreferences.Editor editor = settings
														.edit();
												editor.putBoolean("BlackAct5",
														false);
												editor.putBoolean(
														"activBLACKText5", true);
												editor.putString("impeeID5B",
														"");
												editor.commit();
												txt53
														.setVisibility(View.GONE);
												txt51.setEnabled(true);
												txt51
														.setTextColor(Color.RED);
												txt51.setText("ACTIVATE BLACKBOX");
												testB5.setEnabled(false);
												testB5
														.setTextColor(Color.GRAY);
											}
										});
						AlertDialog alert = builder.create();
						alert.show();

					}
				});

				// Reads the blackbox slot id at click time and tests it; an empty id falls back to
				// the "impeeId" preference inside dailogShow.
				testB1.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						final SharedPreferences prefs = BarActivationPackage.this
								.getSharedPreferences("redlightprefs",
										Context.MODE_PRIVATE);
						String slotId = prefs.getString(
								"impeeID1B", "");
						impeeId = slotId;
						dailogShow(impeeId);

					}
				});

				testB2.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						SharedPreferences prefs = BarActivationPackage.this
								.getSharedPreferences("redlightprefs",
										Context.MODE_PRIVATE);
						String slotId = prefs.getString(
								"impeeID2B", "");
						impeeId = slotId;
						dailogShow(impeeId);

					}
				});
				testB3.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						final SharedPreferences prefs = BarActivationPackage.this
								.getSharedPreferences("redlightprefs",
										Context.MODE_PRIVATE);
						String slotId = prefs.getString(
								"impeeID3B", "");
						impeeId = slotId;
						dailogShow(impeeId);

					}
				});

				testB4.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						final SharedPreferences prefs = BarActivationPackage.this
								.getSharedPreferences("redlightprefs",
										Context.MODE_PRIVATE);
						String slotId = prefs.getString(
								"impeeID4B", "");
						impeeId = slotId;
						dailogShow(impeeId);

					}
				});

				testB5.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						final SharedPreferences prefs = BarActivationPackage.this
								.getSharedPreferences("redlightprefs",
										Context.MODE_PRIVATE);
						String slotId = prefs.getString(
								"impeeID5B", "");
						impeeId = slotId;
						dailogShow(impeeId);
					}
				});

				SharedPreferences prefs = BarActivationPackage.this
						.getSharedPreferences("redlightprefs",
								Context.MODE_PRIVATE);
				/*
				 * BlackBox
				 */
				String impeeId1 = prefs.getString("impeeID1B", "");
				// Counts the blackbox slots that have an id; test-all is enabled only when two or
				// more do.
				String impeeId2 = prefs.getString("impeeID2B", "");
				String impeeId3 = prefs.getString("impeeID3B", ""); 
				String impeeId4 = prefs.getString("impeeID4B", "");
				String impeeId5 = prefs.getString("impeeID5B", ""); 

				int first = impeeId1.length();
				int second = impeeId2.length();
				int third = impeeId3.length();
				int four = impeeId4.length();
				int five = impeeId5.length();
				int allconnect = 0;
				
				int[] dotocount = { first, second, third, four, five };
				for (int i = 0; i < 5; i++) {
					if (dotocount[i] > 0) {
						allconnect += 1;
					} 
				} 
				if (allconnect >= 2) { 
					testAll.setEnabled(true);
					testAll.setTextColor(Color.RED);
				} 
				// One help dialog for slot 1 through dailogShow, then background tests for slots 2
				// to 5, skipping empty ids.
				testAll.setOnClickListener(new OnClickListener() { 
					@Override
					public void onClick(View v) {
						SharedPreferences prefs = BarActivationPackage.this
								.getSharedPreferences("redlightprefs",
										Context.MODE_PRIVATE);
						/*
						 * BlackBox
						 */
						String impeeId1 = prefs.getString("impeeID1B", "");
						String impeeId2 = prefs.getString("impeeID2B", "");
						String impeeId3 = prefs.getString("impeeID3B", ""); 
						String impeeId4 = prefs.getString("impeeID4B", "");
						String impeeId5 = prefs.getString("impeeID5B", "");

						dailogShow(impeeId1);
						dailogShowAllConnect(impeeId2);
						dailogShowAllConnect(impeeId3);
						dailogShowAllConnect(impeeId4);
						dailogShowAllConnect(impeeId5);
					}
				});
				
				// Rows take the full display width in pixels, as in the redlight panel.
				relL1.setLayoutParams(new LayoutParams(width,
						LayoutParams.WRAP_CONTENT));
				relL2.setLayoutParams(new LayoutParams(width,
						LayoutParams.WRAP_CONTENT));
				relL3.setLayoutParams(new LayoutParams(width,
						LayoutParams.WRAP_CONTENT));
				relL4.setLayoutParams(new LayoutParams(width,
						LayoutParams.WRAP_CONTENT));
				relL5.setLayoutParams(new LayoutParams(width,
						LayoutParams.WRAP_CONTENT));
				replace.addView(view);
			}
		});

	}
	/*
	 * Sends a test request for the given device id; errors are shown
	 * through testHandler.
	 * */
	public void dailogShowAllConnect(final String deviceId) {
		
		// Starts one background test for deviceId without any dialog; the caller's other requests
		// run in parallel and each failure becomes its own alert.
		final SharedPreferences sp = BarActivationPackage.this
				.getSharedPreferences("redlightprefs", Context.MODE_PRIVATE);

		// An empty slot has no device to test.
		if (deviceId.length() == 0) {
			return;
		}
		// Leaves impeeId unchanged: an empty value is set to empty again, and the request below
		// uses deviceId, not this field.
		if (impeeId.length() <= 0) { 
			impeeId = "";
		} 

		// Copied to a final local so the thread can post to it; testHandler checks isFinishing and
		// isDestroyed before alerting.
		final Handler handler = testHandler;
 
		// A new thread per call, so testing four slots starts four threads whose results arrive in
		// any order.
		new Thread(new Runnable() {
			public void run() {
				Message msg = new Message();
				URL url;
				HttpsURLConnection urlConnection = null;
				try { 
					// The id is appended to the test endpoint as it is stored, without URL
					// encoding.
					url = new URL(BUZZ_TEST_URL+deviceId);
					Log.v("RED", "TESTURL = " + url.toString());
					urlConnection = (HttpsURLConnection) url.openConnection();
					urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);

					// A POST with no body and no output stream; getResponseCode below sends the
					// request and waits for the status.
					urlConnection.setRequestMethod("POST");
					urlConnection.setRequestProperty("X-Buzz-Language",
							getString(R.string.URL_LANG));

					int code = urlConnection.getResponseCode();
					// Only status 200 reads the body; any other status is reported as
					// CANNOT_CONNECT plus the code, such as "… 500".
					if (code == HttpsURLConnection.HTTP_OK) {
						BufferedReader in = new BufferedReader(
								new InputStreamReader(urlConnection
										.getInputStream()));
						// The first line is read on its own for the log and then put back in front
						// of the rest.
						String response = in.readLine();
						Log.v("RED", String.valueOf(response));

						String line = "";
						String response1 = null;
						try { 
							// The body checked for "error" is the POST reply: the first line, read
							// above, and the rest of it, with a newline appended after every line.
							StringBuilder sb = new StringBuilder(response == null ? "" : response + "\n");
							while ((line = in.readLine()) != null) {
								sb.append(line + "\n");
							}
							in.close();

							response1 = sb.toString();
							Log.e("", "RED light resopnce = " + response1);
						} catch (Exception e) { 
							// A failure while reading the body is reported as CANNOT_CONNECT and
							// ends the thread before any parsing.
							e.printStackTrace();
							msg.obj = getString(R.string.CANNOT_CONNECT);
							handler.sendMessage(msg);
							return;
						}
						try {
							// Example: a body of {"error":"offline"} posts "offline" to the
							// handler, while {"ok":1} posts nothing.
							JSONObject json = new JSONObject(response1);
							if (json.has("error")) {
								msg.obj = json.getString("error");
								handler.sendMessage(msg);
							}
						} catch (JSONException e) {
							// An unparsable body is shown as its parse error. A parsed object
							// without an "error" key is treated as success and stays silent.
							msg.obj = e.toString();
							handler.sendMessage(msg);
							e.printStackTrace();
						}
					} else {
						msg.obj = getString(R.string.CANNOT_CONNECT) + " "
								+ Integer.toString(code);
						handler.sendMessage(msg);
					} 
				} catch (IOException e) { 
					// Connection failures, including the 8 second connect timeout, end here with
					// the plain CANNOT_CONNECT text.
					e.printStackTrace();
					msg.obj = getString(R.string.CANNOT_CONNECT);
					handler.sendMessage(msg);
				} finally { 
					// Runs on every path, including the early return after a read failure.
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
			}
		}).start();

	}
	/*
	 * Shows the help dialog and sends a test request for the device;
	 * errors are shown through testHandler.
	 * */
	public void dailogShow(final String impeeId) {

		// Shows the test help dialog for the current tab and then tests one device on a worker
		// thread; on the cities tab ("1") the message is empty.
		String pack_help = "";
		if (helpMsg.equalsIgnoreCase("2")) {
			pack_help = getString(R.string.test_resopnce);
		}
		if (helpMsg.equalsIgnoreCase("3")) {
			// Requires help_text to hold at least 22 entries, since index 21 is read for the
			// blackbox tab.
			pack_help = getResources().getStringArray(R.array.help_text)[21];
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(
				BarActivationPackage.this);
		// The positive button opens PlayVideo with the video for the current tab; on the cities
		// tab the link passed is empty.
		builder.setMessage(pack_help)
				.setCancelable(false)
				.setTitle(R.string.HELP_R)
				.setPositiveButton(
						getResources().getString(R.string.HELP_MORE),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								String videolink = "";
								if (helpMsg.equalsIgnoreCase("2")) {
									videolink = getResources().getString(
											R.string.REDLIGHT_VIDEO);
								}
								if (helpMsg.equalsIgnoreCase("3")) {
									videolink = getResources().getString(
											R.string.BLACK_BOX_VIDEO);
								}
								Intent intent = new Intent(
										BarActivationPackage.this,
										PlayVideo.class);
								intent.putExtra("link", videolink);
								startActivity(intent);
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.HELP_CLOSE),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		AlertDialog alert = builder.create();
		// Shown before the look-ups below so the dialog's message and title views exist.
		alert.show();
		((TextView) alert.findViewById(android.R.id.message))
				.setGravity(Gravity.CENTER);
		// The title view is found by name in the platform's resources; the lookup can yield no
		// view, hence the null check.
		TextView tv = (TextView) alert.findViewById(getResources()
				.getIdentifier("alertTitle", "id", "android"));
		if (tv != null)
			tv.setGravity(Gravity.CENTER);

		SharedPreferences preferences = getSharedPreferences(
				"redlightprefs", Context.MODE_PRIVATE);
		// Stores the target in the shared field; the thread below builds its URL from this field
		// when it runs, not from the parameter.
		this.impeeId = impeeId;
		// An empty slot id falls back to the stored "impeeId"; if that is empty too, the request
		// goes to the bare test endpoint.
		if (this.impeeId.length() <= 0) {
			this.impeeId = preferences.getString("impeeId", "");
		}

		// Errors go to testHandler, which shows them only while the Activity is still alive.
		final Handler handler = testHandler;
 
		new Thread(new Runnable() {
			public void run() {
				Message msg = new Message();
				URL url;
				HttpsURLConnection urlConnection = null;
				try { 
					// Same request and response handling as dailogShowAllConnect; only the source
					// of the id differs.
					url = new URL(BUZZ_TEST_URL + BarActivationPackage.this.impeeId);
					Log.v("RED", "TESTURL = " + url.toString());
					urlConnection = (HttpsURLConnection) url.openConnection();
					urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);

					urlConnection.setRequestMethod("POST");
					urlConnection.setRequestProperty("X-Buzz-Language",
							getString(R.string.URL_LANG));

					int code = urlConnection.getResponseCode();
					if (code == HttpsURLConnection.HTTP_OK) {
						BufferedReader in = new BufferedReader(
								new InputStreamReader(urlConnection
										.getInputStream()));
						String response = in.readLine();
						Log.v("RED", String.valueOf(response));

						String line = "";
						String response1 = null;
						try { 
							// The body checked for "error" is the POST reply: the first line, read
							// above, and the rest of it, with a newline appended after every line.
							StringBuilder sb = new StringBuilder(response == null ? "" : response + "\n");
							while ((line = in.readLine()) != null) {
								sb.append(line + "\n");
							}
							in.close();

							response1 = sb.toString();
							Log.e("", "RED light resopnce = " + response1);
						} catch (Exception e) { 
							e.printStackTrace();
							msg.obj = getString(R.string.CANNOT_CONNECT);
							handler.sendMessage(msg);
							return;
						}
						try {
							JSONObject json = new JSONObject(response1);
							if (json.has("error")) {
								msg.obj = json.getString("error");
								handler.sendMessage(msg);
							}
						} catch (JSONException e) {
							// An unparsable body is shown as its parse error. A parsed object
							// without an "error" key is treated as success and stays silent.
							msg.obj = e.toString();
							handler.sendMessage(msg);
							e.printStackTrace();
						}
					} else {
						msg.obj = getString(R.string.CANNOT_CONNECT) + " "
								+ Integer.toString(code);
						handler.sendMessage(msg);
					} 
				} catch (IOException e) { 
					e.printStackTrace();
					msg.obj = getString(R.string.CANNOT_CONNECT);
					handler.sendMessage(msg);
				} finally { 
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
			}
		}).start();

	}
	
	/**
	 * Requires itemToggled to exist; it fills every index from "city" + index, with false for
	 * cities never saved.
	 */
	private void loadPreferences() {
		SharedPreferences preference = getSharedPreferences(
				"redlightprefs", Context.MODE_PRIVATE);
		for (int i = 0; i < itemToggled.length; i++) {
			itemToggled[i] = preference.getBoolean("city" + i, false);
		}
	}

	/**
	 * Saves the in-memory city picks and the mute checkbox; returns true only after they are
	 * committed, so the caller's POSTs send the new values.
	 */
	private boolean updatecities() {

		boolean oneCity = false;
		// With no city selected, a SETTINGS_FAIL alert is shown, nothing is stored and false
		// tells the caller to post nothing.
		for (int i = 0; i < itemToggled.length; i++) {
			if (itemToggled[i]) {
				oneCity = true;
				break;
			}
		}
		if (!oneCity) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.SETTINGS_FAIL))
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			builder.create().show();
			return false;
		}

		SharedPreferences settings = getSharedPreferences("redlightprefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Example: with three cities and flags {false, true, false} it writes city0=false,
		// city1=true and city2=false; every index is written, so deselections are saved too.
		for (int i = 0; i < itemToggled.length; i++) {
			editor.putBoolean("city" + i, itemToggled[i]);
		}
		// Reads the checkbox of the cities panel, so this needs that panel to have been built.
		editor.putBoolean("fiveMin", fiveMinCheckBox.isChecked());
		editor.commit();
		return true;
	}

	/**
	 * ArrayAdapter whose rows show a circle icon driven by itemToggled, so the list must not have
	 * more entries than the array.
	 */
	private class MyArrayAdapter<T> extends ArrayAdapter<T> {

		public MyArrayAdapter(Context context, int layoutResourceId,
				int textViewResourceId, List<T> objects) {
			super(context, layoutResourceId, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The base adapter builds or reuses the row and fills its text view; only the circle
			// is set here from the shared flag array.
			View view = super.getView(position, convertView, parent);
			ImageView ivCircle = (ImageView) view.findViewById(R.id.circle);
			ivCircle.setImageResource(itemToggled[position] ? R.drawable.city_selected
					: R.drawable.city_deselected);

			return view;
		}
	}

	/**
	 * Stores first_tick before showing, so the success image appears on the first creation with
	 * both families connected and is skipped afterwards.
	 */
	private void setDialog() {

		SharedPreferences settings = getSharedPreferences("redlightprefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();

		edit.putBoolean("first_tick", true);
		edit.commit();

		// A full-screen translucent dialog; tapping outside, pressing back or tapping the image
		// dismisses it.
		final Dialog dialog = new Dialog(this,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.custom_message);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		ImageView image = (ImageView) dialog.findViewById(R.id.msg);
		image.setImageResource(R.drawable.success_dialog);
		image.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Builds the full-screen custom_message dialog whose image dismisses it when tapped; the image
	 * resource comes from the layout, not from code.
	 */
	private void firstPromtBlackBox() {

		final Dialog dialog = new Dialog(this,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.custom_message);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		ImageView image = (ImageView) dialog.findViewById(R.id.msg);

		image.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Resets itemToggled to a new all-false array sized to the city list, then asks for
	 * confirmation before hiding view2.
	 */
	private void UnpairDevice(final int position, final View view2) {

		String[] text = getResources().getStringArray(R.array.cities_array);
		itemToggled = new boolean[text.length];

		AlertDialog.Builder builder = new AlertDialog.Builder(
				BarActivationPackage.this);
		builder.setTitle(getString(R.string.unpair_warningtital));
		builder.setMessage(getString(R.string.unpair_warningmessage))
				.setCancelable(false)
				.setNegativeButton(getString(R.string.back_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						})
				.setPositiveButton(getString(R.string.unpair_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// Positions 1 to 5 each hide view2; any other position leaves it
								// visible. Example: position 0 changes nothing.
								if (position == 1) {
									view2.setVisibility(View.GONE);
								}
								if (position == 2) {
									view2.setVisibility(View.GONE);
								}
								if (position == 3) {
									view2.setVisibility(View.GONE);
								}

								if (position == 4) {
									view2.setVisibility(View.GONE);
								}

								if (position == 5) {
									view2.setVisibility(View.GONE);
								}

							}
						});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Non-cancelable alert whose OK button only closes it; used by both Handlers to show error
	 * text.
	 */
	private void errorAlert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		builder.create().show();
	}

	/**
	 * Replaces the action bar with a custom view holding the drawer toggle and help button, and
	 * wires the drawer links; it needs setContentView to have run because the drawer views come
	 * from the Activity layout.
	 */
	public void actionBarDetails(Activity apply) {

		// DISPLAY_SHOW_CUSTOM alone hides the default title and home parts and shows only the
		// custom view set at the end.
		apply.getActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM

		);
		// Inflated without a parent; it is attached as the action bar's custom view by
		// setCustomView at the end.
		final View inflatedView = getLayoutInflater().inflate(
				R.layout.actionbar_top, null);

		final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

		dash = (Button) inflatedView.findViewById(R.id.dash);
		help = (Button) inflatedView.findViewById(R.id.help);

		mainLayout = (RelativeLayout) findViewById(R.id.relmain);

		drawerRefreshLink = (TextView) findViewById(R.id.text1);
		drawerReminderLink = (TextView) findViewById(R.id.text2);
		drawerDetailsLink = (TextView) findViewById(R.id.text3);
		drawerSettingsLink = (TextView) findViewById(R.id.text4);
		dash.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The toggle checks the start-side drawer's state and opens or closes it.
				if (drawer.isDrawerOpen(Gravity.START)) {
					drawer.closeDrawer(Gravity.START);
				} else {
					drawer.openDrawer(Gravity.START);
				}
			}
		});

		drawerRefreshLink.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The target activity starts from onDrawerClosed, after the drawer has finished
				// closing. The listener removes itself then, so a later close through the dash
				// button starts nothing; clicking another drawer link replaces it.
				drawer.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
					@Override
					public void onDrawerClosed(View drawerView) { 
						super.onDrawerClosed(drawerView);
						drawer.setDrawerListener(null);
						Intent intent = new Intent(
								BarActivationPackage.this,
								BarActivationPackage.class);
						startActivity(intent);
					} 

					@Override
					public void onDrawerOpened(View drawerView) {
						// Responding to drawer open event
						super.onDrawerOpened(drawerView);
					}
				});
				// Closes the drawer by its main view; the listener set just above reacts once the
				// close animation ends.
				drawer.closeDrawer(mainLayout);
			}
		});

		drawerReminderLink.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Same close-then-start pattern, opening RedlightReminder once the drawer has
				// closed.
				drawer.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
					@Override
					public void onDrawerClosed(View drawerView) { 
						super.onDrawerClosed(drawerView);
						drawer.setDrawerListener(null);
						Intent intent = new Intent(
								BarActivationPackage.this,
								RedlightReminder.class);
						startActivity(intent);
					} 

					@Override
					public void onDrawerOpened(View drawerView) {
						// Responding to drawer open event
						super.onDrawerOpened(drawerView);
					}
				});
				drawer.closeDrawer(mainLayout);
			}
		});

		drawerDetailsLink.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Same close-then-start pattern, opening YourDetails once the drawer has closed.
				drawer.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
					@Override
					public void onDrawerClosed(View drawerView) { 
						super.onDrawerClosed(drawerView);
						drawer.setDrawerListener(null);
						Intent intent = new Intent(
								BarActivationPackage.this,
								YourDetails.class);
						startActivity(intent);
					} 

					@Override
					public void onDrawerOpened(View drawerView) {
						// Responding to drawer open event
						super.onDrawerOpened(drawerView);
					}
				});
				drawer.closeDrawer(mainLayout);
			} 
		});

		// Unlike the other links, settings starts SettingNavigation at once without closing the
		// drawer first.
		drawerSettingsLink.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(BarActivationPackage.this,
						SettingNavigation.class);
				startActivity(intent);
			}
		});

		help.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Help depends on the visible tab: video help for the two device tabs, territory
				// help otherwise, each given the fixed values shown.
				if (helpMsg.equalsIgnoreCase("2")) {
					HelpButtonHandlerH help_R = new HelpButtonHandlerH();
					help_R.showVideoHelp(20, getResources().getString(
							R.string.REDLIGHT_VIDEO), BarActivationPackage.this);
				} else if (helpMsg.equalsIgnoreCase("3")) {
					HelpButtonHandlerH help_B = new HelpButtonHandlerH();
					help_B.showVideoHelp(20, getResources().getString(
							R.string.BLACK_BOX_VIDEO), BarActivationPackage.this);
				} else {
					HelpButtonHandler help_c = new HelpButtonHandler();
					help_c.showHelpTerretory(14, BarActivationPackage.this);
				}
			}
		});
		// Set up your ActionBar
		final ActionBar actionBar = getActionBar();
		// Set last, after every control in the inflated view has its listener.
		actionBar.setCustomView(inflatedView);
	}

	/**
	 * 
	 * Runs the HTTPS POST to the backend on a background thread. Errors are
	 * reported through backendHandler as an error dialog.
	 * 
	 */
	private void beginPostToBackend(final String imp) {
		// Each call runs on a new thread; postToBackend reports through backendHandler, which
		// shows errors on the UI thread.
		new Thread(new Runnable() {
			public void run() {
				postToBackend(backendHandler, imp);
			}
		}).start();
	}

	/*
	 * Prepare the body string to be included in the HTTPS POST
	 */
	private String createBodyString(String imp) {
		// Stays empty only if encoding throws; otherwise it becomes the form body, with email,
		// venue, phone, delay and teams URL-encoded in UTF-8.
		String buzzPostString = "";
		try {
			SharedPreferences settings = getSharedPreferences(
					"redlightprefs", Context.MODE_PRIVATE);

			String email = URLEncoder.encode(settings.getString("email", ""),
					"UTF-8");
			// Unlike the other text fields, plan id, the trimmed device id and the language are
			// added without URL encoding.
			String planId = settings.getString("planId", "");
			// Booleans go out as "1" or "0"; subscribe, mute and location all follow this rule.
			String subscribe = settings.getBoolean("subscribe", false) ? "1"
					: "0";
			String venue = URLEncoder.encode(settings.getString("venue", ""),
					"UTF-8");
			String phone = URLEncoder.encode(settings.getString("phone", ""),
					"UTF-8");

			// The delay comes from a separate "storedelay" preferences file; a missing value is
			// sent as empty.
			SharedPreferences preference1 = getSharedPreferences(
					"storedelay", MODE_PRIVATE);
			String delay = preference1.getString("delay", "");
			String encoded_Delay = URLEncoder.encode(delay, "UTF-8");

			// Mute value, as the checkbox listener and updatecities stored it before posting. This
			// runs off the UI thread, where the tab's checkbox may already be gone.
			boolean mutecheck = settings.getBoolean("fiveMin", false);
			String mute = mutecheck ? "1" : "0";

			// Location value
			String location = settings.getBoolean("location", false) ? "1" : "0";

			// Selected cities value
			String[] teamArray = getResources()
					.getStringArray(R.array.cities_array);
			// Joins the saved city names with commas, then drops the trailing comma. Example:
			// cities {A, B, C} with city0 and city2 true give "A,C", encoded as "A%2CC".
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < teamArray.length; i++) {
				if (settings.getBoolean("city" + i, false)) {
					builder.append(teamArray[i] + ",");
				}
			}
			// Without this guard an empty selection would call deleteCharAt(-1) and throw.
			if (builder.length() > 0) {
				builder.deleteCharAt(builder.length() - 1);
			}
			String teams = URLEncoder.encode(builder.toString(), "UTF-8");
			Log.v("Update 3Tab::","email=" + email + "&venue=" + venue+ "&phone=" + phone+ "&device_id=" + imp.trim() + "&plan_id=" + planId+ "&subscribe=" + subscribe + "&mute=" + mute + "&lang="+ getString(R.string.URL_LANG) + "&teams="+ teams + "&location="+ location + "&delay="+ encoded_Delay);
			buzzPostString = "email=" + email + "&venue=" + venue
					+ "&phone=" + phone + "&device_id=" + imp.trim()
					+ "&plan_id=" + planId + "&subscribe=" + subscribe
					+ "&mute=" + mute + "&lang="
					+ getString(R.string.URL_LANG) + "&teams=" + teams
					+ "&location=" + location + "&delay=" + encoded_Delay;
		} catch (UnsupportedEncodingException e) {
			// On this exception the empty string is returned and the POST goes out with an empty
			// body.
			e.printStackTrace();
		}
		return buzzPostString;
	}

	/*
	 * HTTPS POST the settings (email, venue, phone, plan, subscribe, mute,
	 * cities, location and delay) to the backend. The response is either a
	 * success or a error string.
	 */
	private void postToBackend(Handler handler, final String imp) {
		// Sends one form-encoded POST for device imp and reports the outcome to the given handler;
		// it blocks, so it runs only on the thread from beginPostToBackend.
		URL url;
		HttpsURLConnection urlConnection = null;
		Message msg = new Message();
		
		try {
			url = new URL(BUZZ_UPDATE_URL);
			urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
			urlConnection.setRequestMethod("POST");
			// Headers and setDoOutput must be set before getOutputStream, because opening the
			// output stream starts the request.
			urlConnection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			urlConnection.setRequestProperty("X-Buzz-Language",
					getString(R.string.URL_LANG));

			urlConnection.setDoOutput(true);

			OutputStreamWriter writer = new OutputStreamWriter(
					urlConnection.getOutputStream());
			// The writer is closed before the status is read, so the whole body is sent first.
			writer.write(createBodyString(imp));
			writer.close();

			int code = urlConnection.getResponseCode();
			Log.e("", "the url connection responce 1 :-" + code);
			// Status 200 reads one response line for the log and sends BACKEND_OK; any other
			// status sends BACKEND_ERROR with CANNOT_CONNECT plus the code.
			if (code == HttpsURLConnection.HTTP_OK) {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						urlConnection.getInputStream()));
				String response = in.readLine();
				Log.v("RED", String.valueOf(response));
				msg.arg1 = BACKEND_OK;
				handler.sendMessage(msg);
			} else {
				// Example: a 503 reply becomes the CANNOT_CONNECT text followed by " 503" in the
				// alert.
				msg.arg1 = BACKEND_ERROR;
				msg.obj = getString(R.string.CANNOT_CONNECT) + " "
						+ Integer.toString(code);
				handler.sendMessage(msg);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Connect timeouts and write or read failures all end here as BACKEND_ERROR with the
			// plain CANNOT_CONNECT text.
			msg.arg1 = BACKEND_ERROR;
			msg.obj = getString(R.string.CANNOT_CONNECT);
			handler.sendMessage(msg);
		} finally {
			// Runs on every path, including the exception path, so each connection is released.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Starts EasyTracker activity tracking; onStop makes the matching stop call so each start is
	 * paired with a stop.
	 */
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
