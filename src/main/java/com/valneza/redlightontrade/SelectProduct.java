/*
 * Home screen offering two choices, device setup and reminders, with an action-bar drawer of
 * further links. onCreate reads the connection flags from "redlightprefs", shows a location help
 * message on the first visit only, and wires the two images. actionBarDetails installs the custom
 * action bar and drawer. Most drawer links wait to start their activity until the drawer has
 * finished closing, using a one-shot drawer listener. The drawer and its button are only usable
 * when both Redlight and Black Box are marked connected.
 */
package com.valneza.redlightontrade;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

public class SelectProduct  extends Activity {
	ImageView firstImage,secondImage;
	Button dash,help;
	RelativeLayout mainLayout;
	TextView settingsLink,reminderLink,detailsLink,settingNavigationLink;
	/**
	 * Read once in onCreate; a connection saved later is not seen here until the activity is
	 * created again.
	 */
	boolean connectionRed, connectionBlack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drower_main);
		firstImage = (ImageView) findViewById(R.id.imageView1);
		secondImage = (ImageView) findViewById(R.id.imageView2);
		// Must follow setContentView, since actionBarDetails looks up the drawer and its links in
		// the content layout.
		actionBarDetails(SelectProduct.this);
		SharedPreferences preferences=getSharedPreferences("redlightprefs", Activity.MODE_PRIVATE);
		boolean message=preferences.getBoolean("loc_msg",false);
		if(!message)
		{
			firstMessage();
		}
		connectionRed = preferences.getBoolean("ConnectionRedlight",false);
		connectionBlack = preferences.getBoolean("ConnectionBlackBox",false);
		// loc_msg is set true on every creation, so the location message from firstMessage appears
		// on the first visit only.
		SharedPreferences.Editor editor=preferences.edit();
		editor.putBoolean("loc_msg", true);
		editor.commit();
		firstImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String from="";
				// With neither device connected, the image opens SettingsActivity with empty type
				// and from extras; otherwise it opens BarActivationPackage.
				if (connectionRed == false && connectionBlack == false) {
					Intent intent = new Intent(SelectProduct.this,SettingsActivity.class);
					intent.putExtra("type", "");
					intent.putExtra("from", "");
					startActivity(intent);
				} else {
					// The checks run in order and later ones override earlier ones. Redlight only
					// gives "redlight", Black Box only gives "blackbox", and both give an empty
					// string.
					if (connectionRed == true)
						from="redlight";
					if (connectionBlack == true)
						from="blackbox";
					if (connectionBlack == true && connectionRed == true)
						from="";		
					Intent intent1 = new Intent(SelectProduct.this,BarActivationPackage.class);
					intent1.putExtra("from", from);
					startActivity(intent1);	
				}
			}

		});

		secondImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent1 = new Intent(SelectProduct.this,
						RedlightReminder.class);
				startActivity(intent1);
			}

		});

	}
	public void actionBarDetails(Activity act){
		ActionBar ab=act.getActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		LayoutInflater layoutInflater = getLayoutInflater();
		View actionBarLayout = layoutInflater.inflate(R.layout.actionbar_top, null);
		final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		dash=(Button)actionBarLayout.findViewById(R.id.dash);
		help=(Button)actionBarLayout.findViewById(R.id.help);
		mainLayout=(RelativeLayout)findViewById(R.id.relmain);
		settingsLink=(TextView)findViewById(R.id.text1);
		reminderLink=(TextView)findViewById(R.id.text2);
		detailsLink=(TextView)findViewById(R.id.text3);
		settingNavigationLink=(TextView)findViewById(R.id.text4);
		
		SharedPreferences preferences=getSharedPreferences("redlightprefs", Activity.MODE_PRIVATE);
		boolean connectedRed=preferences.getBoolean("ConnectionRedlight",false);
		boolean connectedBlack=preferences.getBoolean("ConnectionBlackBox",false);
		
		// The dash button is hidden and the drawer locked closed unless both connection flags are
		// true; Redlight alone, for example, still locks it.
		if(!connectedRed||!connectedBlack){
			dash.setVisibility(View.INVISIBLE);
			drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
		
		dash.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
				// Toggles the left drawer from the action-bar button.
				if (drawer.isDrawerOpen(Gravity.LEFT)) {
					drawer.closeDrawer(Gravity.LEFT);
					
				} else {
				drawer.openDrawer(Gravity.LEFT);
				
				}
				
				
			}
		});
		
		settingsLink.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The activity starts only in onDrawerClosed, once the drawer has closed. The
				// listener removes itself first, so later closes don't start it again. The
				// reminder and details links use the same pattern.
				drawer.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			        @Override
			        public void onDrawerClosed(View drawerView) {

			            super.onDrawerClosed(drawerView);
			            drawer.setDrawerListener(null);
			            
			            Intent intent1=new Intent(SelectProduct.this,SettingsActivity.class);
			    		startActivity(intent1);
			        }

			        @Override
			        public void onDrawerOpened(View drawerView) {
			            super.onDrawerOpened(drawerView);
			        }
			    });
	
				// mainLayout is passed as the drawer view to close, and closing it is what fires
				// the listener above.
				drawer.closeDrawer(mainLayout);
				
			}
		});
		
		reminderLink.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				drawer.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			        @Override
			        public void onDrawerClosed(View drawerView) {

			            super.onDrawerClosed(drawerView);
			            drawer.setDrawerListener(null);
			            
			            Intent intent1=new Intent(SelectProduct.this,RedlightReminder.class);
			    		startActivity(intent1);
			        }

			        @Override
			        public void onDrawerOpened(View drawerView) {
			            super.onDrawerOpened(drawerView);
			        }
			    });
				drawer.closeDrawer(mainLayout);
			}
		});
		
		detailsLink.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				
				drawer.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			        @Override
			        public void onDrawerClosed(View drawerView) {

			            super.onDrawerClosed(drawerView);
			            drawer.setDrawerListener(null);
			            
			            Intent intent1=new Intent(SelectProduct.this,YourDetails.class);
			    		startActivity(intent1);
			   
			        }

			        @Override
			        public void onDrawerOpened(View drawerView) {
			            super.onDrawerOpened(drawerView);
			           
			        }
			    });
				drawer.closeDrawer(mainLayout);
				
			}
		});
		
		settingNavigationLink.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the other links, this one starts its activity at once and leaves the
				// drawer as it is.
				Intent intent1=new Intent(SelectProduct.this,SettingNavigation.class);
	    		startActivity(intent1);
				
			}
		});
		
		help.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HelpButtonHandler hbh=new HelpButtonHandler();
				// Help topic 9 belongs to this screen, while firstMessage uses topic 16 through
				// showHelpLocation.
				hbh.showHelp(9, SelectProduct.this);
			}
		});

		// The custom view is installed last, once all its buttons have listeners.
		getActionBar().setCustomView(actionBarLayout);		
	}
	public void dash(View v){
		
	}
	private void firstMessage(){
		HelpButtonHandler hbh=new HelpButtonHandler();
		hbh.showHelpLocation(16, this);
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
