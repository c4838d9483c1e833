/*
 * Collects the user's email, venue and phone plus two opt-in checkboxes, and keeps them in the
 * "redlightprefs" shared preferences. The screen runs in one of two modes, chosen by four
 * device-connection flags in those preferences. With no flag set, Next checks the email and opens
 * product selection. With any flag set, Next stores the values and sends one form-encoded HTTPS
 * POST per saved device ID. Each POST runs on its own thread through beginPostToBackend,
 * postToBackend and createBodyString, and its outcome goes back as a Message to backendHandler on
 * the main thread.
 */
package com.valneza.redlightontrade;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public class YourDetails extends Activity {
	EditText editText,editTextVenue,editTextPhone;
	Button nextBtn,dash,help;
	CheckBox cbsub,cbloc;
	ImageView step;
	DrawerLayout drawerLayout;
	RelativeLayout policyLayout,locationLayout,mainLayout;
	TextView barActivationLabel,reminderLabel,detailsLabel,settingsLabel;

	/**
	 * Built in onCreate on the main thread, so messages that postToBackend sends from worker
	 * threads are handled on the main thread; postToBackend reads this field when its thread runs.
	 */
	private Handler backendHandler;	
	
	private static final String BUZZ_UPDATE_URL = "https://updates.example/rrl/api/update/";
	/**
	 * Milliseconds: 30 * 1000 = 30000, a 30 second limit that setConnectTimeout applies only to
	 * opening the connection.
	 */
	private static final int CONNECTION_TIMEOUT = 30 * 1000;
	/**
	 * Outcome codes carried in Message.arg1 from postToBackend to backendHandler.
	 */
	private static final int BACKEND_ERROR = 0;
	private static final int BACKEND_OK = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before actionBarDetails, because that method finds the drawer and
		// the menu labels in it with findViewById.
		setContentView(R.layout.your_details);
		
		// Sets up the custom action bar and drawer menu; it also assigns mainLayout and the four
		// label fields used later.
		actionBarDetails(YourDetails.this);		
		 
		cbsub = (CheckBox) findViewById(R.id.subscribeCheck);
		cbloc = (CheckBox) findViewById(R.id.subscribeCheckLoc);
		editText = (EditText) findViewById(R.id.edit_email);
		editTextVenue = (EditText) findViewById(R.id.edit_venue);
		editTextPhone = (EditText) findViewById(R.id.edit_phone);
		nextBtn = (Button) findViewById(R.id.next);
		step = (ImageView) findViewById(R.id.step1);
		policyLayout = (RelativeLayout) findViewById(R.id.policylinearLayout);
		locationLayout = (RelativeLayout) findViewById(R.id.locationLayout);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// Saved values are loaded before any TextWatcher is attached, so filling the fields here
		// triggers none of the listeners below.
		loadPreferences();
		
		// If any of these four flags is true, the screen works in update mode, both here and in
		// next().
		SharedPreferences prefs = getSharedPreferences("redlightprefs", MODE_PRIVATE);
		boolean boolRed = prefs.getBoolean("ConnectionRedlight", false);
		boolean boolBlack = prefs.getBoolean("ConnectionBlackBox", false);
		boolean boolLeft = prefs.getBoolean("leftlight", false);
		boolean boolRight = prefs.getBoolean("rightlight", false);
		
		// A device is already connected: this screen updates the details
		if(boolRed || boolBlack || boolLeft || boolRight) {
			// Update mode shows the policy and location sections and starts with a grey, disabled
			// update button that the first edit enables.
			policyLayout.setVisibility(View.VISIBLE);
			locationLayout.setVisibility(View.VISIBLE);
			nextBtn.setText(R.string.updatecity_button);
			nextBtn.setTextColor(Color.GRAY);
			nextBtn.setEnabled(false);
			
			// Because this watcher is added before the general one further down, its
			// afterTextChanged runs after that watcher's onTextChanged for the same edit, so in
			// update mode any edit to this field leaves the button enabled.
			editText.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable arg0) {
					nextBtn.setTextColor(Color.RED);
					nextBtn.setEnabled(true);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}
			});
			
			editTextVenue.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable arg0) {
					nextBtn.setTextColor(Color.RED);
					nextBtn.setEnabled(true);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}
			});

			
			editTextPhone.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable arg0) {
					nextBtn.setTextColor(Color.RED);
					nextBtn.setEnabled(true);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}
			});
		}
		
		// Recomputes the button state from the three loaded fields; in update mode with all three
		// saved values non-empty, this enables the button that was just disabled.
		setEnableNext();
		
		editText.addTextChangedListener(new TextWatcher() {
			
			public void afterTextChanged(Editable s) {
			}

			
			public void beforeTextChanged(CharSequence s, int start, 
                    int count, int after) {
            }

			
			public void onTextChanged(CharSequence s, int start, 
                    int before, int count) {
				String emailinp = editText.getText().toString();
				String phnumber = editTextPhone.getText().toString();
				String venue = editTextVenue.getText().toString();
				
				if(emailinp.length()==0 || phnumber.length()==0 || venue.length() == 0){
	        		nextBtn.setTextColor(Color.GRAY);	
					nextBtn.setEnabled(false);
	        	}else{
	        		nextBtn.setTextColor(Color.RED);
					nextBtn.setEnabled(true);
	        	}
            }      
        });	
		
		editTextPhone.addTextChangedListener(new TextWatcher() {
			
			public void afterTextChanged(Editable s) {
			
            }
			
			public void beforeTextChanged(CharSequence s, int start, 
                    int count, int after) {
            }

			
			public void onTextChanged(CharSequence s, int start, 
                    int before, int count) {
				
				String emailinp = editText.getText().toString();
				String phnumber = editTextPhone.getText().toString();
				String venue = editTextVenue.getText().toString();
				
				if(emailinp.length()==0 || phnumber.length()==0 || venue.length() == 0){
	        		nextBtn.setTextColor(Color.GRAY);	
					nextBtn.setEnabled(false);
	        	}else{
	        		nextBtn.setTextColor(Color.RED);
					nextBtn.setEnabled(true);
	        	}
	         
            }      
        });	
		
		editTextVenue.addTextChangedListener(new TextWatcher() {
			
			public void afterTextChanged(Editable s) {
            }

			
			public void beforeTextChanged(CharSequence s, int start, 
                    int count, int after) {
            }

			
			public void onTextChanged(CharSequence s, int start, 
                    int before, int count) {
				String emailinp = editText.getText().toString();
				String phnumber = editTextPhone.getText().toString();
				String venue = editTextVenue.getText().toString();
				
				if(emailinp.length()==0 || phnumber.length()==0 || venue.length() == 0){
	        		nextBtn.setTextColor(Color.GRAY);	
					nextBtn.setEnabled(false);
	        	}else{
	        		nextBtn.setTextColor(Color.RED);
					nextBtn.setEnabled(true);
	        	}
	         
            }      
        });	
		
		// A Handler built without a Looper binds to the creating thread's looper, here the main
		// thread's.
		backendHandler = new Handler() {
			@Override
            public void handleMessage(Message msg) {
				if(msg.arg1 == BACKEND_ERROR) {
	        		
	        	}
				else {
					
				}
			}
		};
		
		// Toggling either checkbox enables the button whatever the text fields hold.
		cbsub.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				nextBtn.setTextColor(Color.RED);
				nextBtn.setEnabled(true);
			}
		});
		
		cbloc.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				nextBtn.setTextColor(Color.RED);
				nextBtn.setEnabled(true);
			}
		});
		
		// Hides the soft keyboard on any touch over the drawer layout; returning false lets the
		// touch continue to the views underneath.
		drawerLayout.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	HideSoftKeyBoard keyBoard = new HideSoftKeyBoard(getApplicationContext());
         		keyBoard.hideKeyboard(YourDetails.this);
               return false;
            }
          });
	}
	
	/**
	 * Same all-three-fields rule as the watchers, applied once to the loaded values.
	 */
	private void setEnableNext(){		
		String emailinp = editText.getText().toString();
		String phnumber = editTextPhone.getText().toString();
		String venue = editTextVenue.getText().toString();
		
		if(emailinp.length()==0 || phnumber.length()==0 || venue.length() == 0){
    		nextBtn.setTextColor(Color.GRAY);	
			nextBtn.setEnabled(false);
    	}else{
    		nextBtn.setTextColor(Color.RED);
			nextBtn.setEnabled(true);
    	}
	}

	/**
	 * Reads the five values that StorePref writes, under the same keys; missing keys give empty
	 * text and unchecked boxes.
	 */
	private void loadPreferences() {
		SharedPreferences savedPref = getSharedPreferences("redlightprefs", MODE_PRIVATE);
		editText.setText(savedPref.getString("email", ""));
		editTextVenue.setText(savedPref.getString("venue", ""));
		editTextPhone.setText(savedPref.getString("phone", ""));
		cbsub.setChecked(savedPref.getBoolean("subscribe",false));
		cbloc.setChecked(savedPref.getBoolean("location",false));
	}

	/**
	 * Mode 0 is the value of MODE_PRIVATE, so this is the same preferences file that
	 * loadPreferences reads.
	 */
	private void StorePref()
	{
		SharedPreferences savePreference = getSharedPreferences("redlightprefs",
				0);
		SharedPreferences.Editor editor = savePreference.edit();
		
		editor.putString("email", editText.getText().toString());
		editor.putString("venue", editTextVenue.getText().toString());
		editor.putString("phone", editTextPhone.getText().toString());
		editor.putBoolean("subscribe", cbsub.isChecked());
		editor.putBoolean("location", cbloc.isChecked());

		// commit writes synchronously, so next() can read the preferences right after this call
		// and see the new values.
		editor.commit();
		
	
	}

	/******************* Email Check *********************/
	private boolean emailCheck(String emailValue){
		
		try {
            Pattern pattern = Pattern.compile("^([a-z0-9\\+_\\-]+)(\\.[a-z0-9\\+_\\-]+)*@([a-z0-9\\-]+\\.)+[a-z]{2,6}$", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(emailValue);
            if (matcher.matches())
                return true;
            else
                return false;
        } catch (Exception e) {return false;}
	}
	
	
	/**
	 * Each call starts its own thread. In next() one builder is passed to several calls, and
	 * createBodyString only reads it.
	 */
	private void beginPostToBackend(final StringBuilder builder, final String impeeDevice, final String mute) {
		new Thread(new Runnable() {
    		public void run() {    		
    			postToBackend(backendHandler, builder, impeeDevice, mute);   	
    		}
    	}).start();
	}
	
	public void next(View v) {
		SharedPreferences prefs = getSharedPreferences("redlightprefs", MODE_PRIVATE);
		boolean boolRed = prefs.getBoolean("ConnectionRedlight", false);
		boolean boolBlack = prefs.getBoolean("ConnectionBlackBox", false);
		boolean boolLeft = prefs.getBoolean("leftlight", false);
		boolean boolRight = prefs.getBoolean("rightlight", false);
		
		
		
		// Update mode: the button is disabled first so a second tap cannot start another round of
		// posts, and the form is stored before the device IDs are read.
		if(boolRed || boolBlack || boolLeft || boolRight){
			nextBtn.setTextColor(Color.GRAY);
			nextBtn.setEnabled(false);
			
			StorePref();
			
			prefs = getSharedPreferences("redlightprefs", MODE_PRIVATE);
			
			// Ten device-ID slots; empty entries are skipped when posting.
			String[] impeeDevices = {
				prefs.getString("impeeID1B", ""),
				prefs.getString("impeeID2B", ""),
				prefs.getString("impeeID3B", ""),
				prefs.getString("impeeID4B", ""),
				prefs.getString("impeeID5B", ""),
				prefs.getString("impeeID1", ""),
				prefs.getString("impeeID2", ""),
				prefs.getString("impeeID3", ""),
				prefs.getString("impeeID4", ""),
				prefs.getString("impeeID5", "")
			};
			
			String impeeIDLeft = prefs.getString("impeeIDLeft", "");
			String impeeIDRight = prefs.getString("impeeIDRight", "");
			
		
			String mute;
			
			// The mute flag is sent as the text "1" or "0"; devices from the list below use
			// fiveMin.
			if (prefs.getBoolean("fiveMin", false)) {
				mute = "1";
			}
			else {
	    		mute = "0";
	    	}
			
			String muteLR;
			
			// The left and right devices share muteLR, taken from fiveMinLR.
			if (prefs.getBoolean("fiveMinLR", false)) {
				muteLR = "1";
			}
			else {
				muteLR = "0";
	    	}
			
			// Builds a comma-terminated list of city names whose "cityL<index>" flag is set. With
			// cities A, B, C and cityL0 and cityL2 true, the list is "A,C,".
			if (impeeIDLeft.length() > 0) {
				final String[] cities = this.getResources().getStringArray(R.array.cities_array);
		    	StringBuilder builder = new StringBuilder();
		    	
		    	for (int count = 0; count < cities.length; count++) {
		    		if (prefs.getBoolean("cityL" + count, false) == true) {
		    			builder.append(cities[count] + ",");
		    		}
		    	}
		    	
		    	beginPostToBackend(builder, impeeIDLeft, muteLR);
			}
			
			// Same as the left device, but the city selection comes from "cityR<index>" flags.
			if (impeeIDRight.length() > 0) {
				final String[] cities = this.getResources().getStringArray(R.array.cities_array);
		    	StringBuilder builder = new StringBuilder();
		    	
		    	for (int count = 0; count < cities.length; count++) {
		    		if (prefs.getBoolean("cityR" + count, false) == true) {
		    			builder.append(cities[count] + ",");
		    		}
		    	}
		    	
		    	beginPostToBackend(builder, impeeIDRight, muteLR);
			}
			
			// This list uses the "city<index>" flags and is shared by every non-empty device ID
			// below.
			final String[] cities = this.getResources().getStringArray(R.array.cities_array);
	    	StringBuilder builder = new StringBuilder();
	    	
	    	for (int count = 0; count < cities.length; count++) {
	    		if (prefs.getBoolean("city" + count, false) == true) {
	    			builder.append(cities[count] + ",");
	    		}
	    	}
	    	
	    	// One POST thread per non-empty ID; three saved IDs start three threads with the same
	    	// city list and mute value.
	    	for (int count = 0; count < impeeDevices.length; count++) {
	    		if (impeeDevices[count].length() > 0) {
	    			beginPostToBackend(builder, impeeDevices[count], mute);
	    		}
	    	}
		}
		
		else{
			
		/****************** Popup To Check e-mail **************/
			EditText edit = (EditText) findViewById(R.id.edit_email);
			String emailinp = edit.getText().toString();
		    // First-run mode: an invalid email only opens a modal dialog whose OK button dismisses
		    // it; nothing is stored and the screen stays open.
		    if(emailCheck(emailinp) == false) {
	
		    	AlertDialog.Builder builder = new AlertDialog.Builder(YourDetails.this);
				builder.setMessage(getString(R.string.EMAIL_FAIL))
						.setCancelable(false)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
	
		    } else {
		    	// Stored before the product screen starts, so that screen can read the entered
		    	// details from the preferences.
		    	StorePref();
		    	// Go to Product Selection
		    	Intent intent = new Intent();
		    	intent.setClass(this, SelectProduct.class);
		    	startActivity(intent);
		    }
		}
	}

	public void policy(View v) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri
				.parse(getString(R.string.PRIVACY_URL))));
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		SharedPreferences sharedPref = getSharedPreferences("redlightprefs", MODE_PRIVATE);
		
		//CHECK WHETHER USER AGREES TO TERMS
		if (sharedPref.getBoolean("agree", false) == false) {
			// Runs on every resume, so the agreement appears again each time until "agree" is
			// stored as true.
			HelpButtonHandlerH h = new HelpButtonHandlerH();
			h.showHelpAggrement(this);
	    }
	}
	
	public void actionBarDetails(Activity activity){
		
		// With only DISPLAY_SHOW_CUSTOM set, the bar shows just the custom view attached at the
		// end of this method.
		activity.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
				
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.actionbar_top, null);
		
		// Looked up in the activity's content, so setContentView must already have run.
		final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		
		dash = (Button) view.findViewById(R.id.dash);
		help = (Button) view.findViewById(R.id.help);
		
		mainLayout = (RelativeLayout) findViewById(R.id.relmain);
		barActivationLabel = (TextView) findViewById(R.id.text1);
		reminderLabel = (TextView) findViewById(R.id.text2);
		detailsLabel = (TextView) findViewById(R.id.text3);
		settingsLabel = (TextView) findViewById(R.id.text4);
		
		SharedPreferences prefs = getSharedPreferences("redlightprefs",MODE_PRIVATE);	
		boolean boolRed = prefs.getBoolean("ConnectionRedlight", false);
		boolean boolBlack = prefs.getBoolean("ConnectionBlackBox", false);
		boolean boolLeft = prefs.getBoolean("leftlight", false);
		boolean boolRight = prefs.getBoolean("rightlight", false);
		
		// No device connected yet: hide the menu button and lock the drawer
		if(boolRed || boolBlack || boolLeft || boolRight){
			
		}else{
			dash.setVisibility(View.INVISIBLE);
			drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
		
		
		 // Toggles the drawer that sits at the left edge.
		 dash.setOnClickListener(new OnClickListener() {
			 
			@Override
				public void onClick(View v) {
					
					if(drawer.isDrawerOpen(Gravity.LEFT)){
						drawer.closeDrawer(Gravity.LEFT);
					}else{			
						drawer.openDrawer(Gravity.LEFT);					
					}
				}
			});
		 
		 barActivationLabel.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Installs a one-time listener that opens the target screen only when the
					// drawer has finished closing, then clears itself so later closes launch
					// nothing. The closeDrawer call below triggers it.
					drawer.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
				           
				        @Override
				        public void onDrawerClosed(View drawerView) {
				        	super.onDrawerClosed(drawerView);
				        	drawer.setDrawerListener(null);
				        	
							Intent i = new Intent(YourDetails.this, BarActivationPackage.class);
							startActivity(i);
				        }
				       
				        @Override
				        public void onDrawerOpened(View drawerView) {				            				       	
				        	super.onDrawerOpened(drawerView);				        	
				        }
				    });
					
					drawer.closeDrawer(mainLayout);					
				}
			});
		 
		 reminderLabel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				drawer.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			           
			        @Override
			        public void onDrawerClosed(View drawerView) {
			        	super.onDrawerClosed(drawerView);
			        	drawer.setDrawerListener(null);
			        	
						Intent i = new Intent(YourDetails.this, RedlightReminder.class);
						startActivity(i);
			        }
			       
			        @Override
			        public void onDrawerOpened(View drawerView) {				            				       	
			        	super.onDrawerOpened(drawerView);				        	
			        }
			    });
				
				drawer.closeDrawer(mainLayout);					

			}
		});
		 
		detailsLabel.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					drawer.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
				           
				        @Override
				        public void onDrawerClosed(View drawerView) {
				        	super.onDrawerClosed(drawerView);
				        	drawer.setDrawerListener(null);
				        	
							// Starts a new instance of this same screen.
							Intent i = new Intent(YourDetails.this, YourDetails.class);
							startActivity(i);
				        }
				       
				        @Override
				        public void onDrawerOpened(View drawerView) {				            				       	
				        	super.onDrawerOpened(drawerView);				        	
				        }
				    });
					
					drawer.closeDrawer(mainLayout);					
				}
			});
		 
		 // Unlike the other entries, this opens its screen right away without closing the drawer
		 // first.
		 settingsLabel.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(YourDetails.this, SettingNavigation.class);
					startActivity(i);
				}
			});
			
			help.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					HelpButtonHandler h = new HelpButtonHandler();
					h.showHelp(8, YourDetails.this);
				}
				
			});
		
		getActionBar().setCustomView(view);
	}
		
	/**
	 * Builds the form body from the preferences and the three fields. Email, venue, phone, the
	 * team list and the delay are URL-encoded as UTF-8; the device ID is only trimmed, and plan ID
	 * and language are inserted unchanged. A team list "A,C," becomes "A%2CC%2C".
	 */
	private String createBodyString(final StringBuilder builder, String strImeeDevice, String strMute) {
		try {
			final SharedPreferences prefs = this.getSharedPreferences("redlightprefs", MODE_PRIVATE);
			String subscribe;
	    	String location;
	    		    	    	    	
	    	if (prefs.getBoolean("subscribe", false)) {
	    		subscribe = "1";
	    	}
	    	else {
	    		subscribe = "0";
	    	}

	    	// Sent empty when no plan ID has been stored.
	    	String planid = prefs.getString("planId", "");
	    	
	    	if (prefs.getBoolean("location", false)) {
	    		location = "1";
	    	}
	    	else {
	    		location = "0";
	    	}
	    	
	    	String teams = URLEncoder.encode(builder.toString(), "UTF-8");
	    	
	    	// The delay comes from a separate preferences file, "storedelay", and is sent empty if
	    	// it was never stored.
	    	final SharedPreferences delayPrefs = this.getSharedPreferences("storedelay", MODE_PRIVATE);
	    	String delay = URLEncoder.encode(delayPrefs.getString("delay", ""), "UTF-8");
	    	
	    	
	    	 
			String email = URLEncoder.encode(this.editText.getText().toString(), "UTF-8");
			String venue = URLEncoder.encode(this.editTextVenue.getText().toString(), "UTF-8");
			String phone = URLEncoder.encode(this.editTextPhone.getText().toString(), "UTF-8");
			
			String body = "email=" + email + "&venue=" + venue + "&phone=" + phone + "&device_id=" + strImeeDevice.trim() + "&plan_id=" + planid + "&subscribe=" + subscribe + "&mute=" + strMute +
					"&lang=" + this.getString(R.string.URL_LANG) + "&teams=" + teams + "&location=" + location + "&delay=" + delay;
			Log.v("Update ::", body);
			return body;
		}
		catch (UnsupportedEncodingException ex) {
			 // Java requires every platform to support UTF-8, so in practice this branch returns
			 // an empty body only in theory.
			 ex.printStackTrace();
			 return "";
		}	
	}
	
	/**
	 * Runs on a worker thread and sends exactly one message to the handler per call: BACKEND_OK
	 * for HTTP 200, BACKEND_ERROR otherwise. An error message for a status code carries the text
	 * plus the code, such as the CANNOT_CONNECT string followed by " 500". An I/O failure sends
	 * only the text.
	 */
	private void postToBackend(Handler handler, final StringBuilder builder, String strImeeDevice, String strMute) {
		Message message = new Message();
		HttpsURLConnection con = null;
		
		 try {
			con = (HttpsURLConnection) new URL(BUZZ_UPDATE_URL)
			 	.openConnection();
			 
			con.setConnectTimeout(CONNECTION_TIMEOUT);
			 
			 // Send POST request
			 con.setRequestMethod("POST");
			 con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			 con.setRequestProperty("X-Buzz-Language", this.getString(R.string.URL_LANG));
			 // Must be set before getOutputStream so the connection accepts a request body.
			 con.setDoOutput(true);

			 // The writer uses the platform default charset. The encoded parts are ASCII, but the
			 // raw device ID, plan ID and language are written as they are.
			 Writer writer = new OutputStreamWriter(con.getOutputStream());
			 writer.write(createBodyString(builder, strImeeDevice, strMute));
			 writer.close();	
				 
			 // Sends the request and blocks until the status line arrives or the connection fails,
			 // in which case the IOException branch below runs.
			 int responseCode = con.getResponseCode();
			 
			 if (responseCode == HttpsURLConnection.HTTP_OK) {
				 BufferedReader in = new BufferedReader(
						 new InputStreamReader(
								 con.getInputStream()));
				 // Only the first line of the response is read and logged.
				 Log.v("RED", String.valueOf(in.readLine()));
				 message.arg1 = BACKEND_OK;	
				 handler.sendMessage(message);
			 }
			 else {
				 message.arg1 = BACKEND_ERROR;
				 message.obj = getString(R.string.CANNOT_CONNECT) + " " + Integer.toString(responseCode);
				 handler.sendMessage(message);
			 }
		 }
		 catch (IOException ex) {
			 ex.printStackTrace();
			 message.arg1 = BACKEND_ERROR;
	    	 message.obj = getString(R.string.CANNOT_CONNECT);
	    	 handler.sendMessage(message);
		 }
		 finally {
			 // Disconnects in every outcome, including when openConnection or writing fails part
			 // way.
			 if (con != null) {
				 con.disconnect();
			 }
		 }
	}
	
	@Override
	protected void onStart() {
	  super.onStart();
	  // Analytics start and stop are paired with this activity's visible lifetime through onStart
	  // and onStop.
	  EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
	  super.onStop();
	  EasyTracker.getInstance(this).activityStop(this);
	}
}
