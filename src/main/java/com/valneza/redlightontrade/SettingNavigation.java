/*
 * Settings screen with three rows: add a delay, or clear the Wi-Fi setup of the Redlight or of the
 * Black Box. Both clear rows go through ClearWiFiActivity with a different "from" extra.
 * actionBarDetails installs the same custom action bar and drawer layout as the product screen,
 * but hides the help button and always leaves the drawer usable. The drawer links to bar
 * activation, reminders and details wait for the drawer to close before starting their screen,
 * through a listener that removes itself.
 */
package com.valneza.redlightontrade;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SettingNavigation extends Activity {
	LinearLayout delay, clRedLight, clBlackBox;
	TextView barActivationLink, reminderLink, detailsLink, settingsLink;
	Button dash, help;
	RelativeLayout mainLayout;

	@Override
	protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		setContentView(R.layout.setting_activity);
		// Called right after setContentView because it looks up the drawer, mainLayout and the
		// link views in this layout.
		actionBarDetails(SettingNavigation.this);
		delay = (LinearLayout) findViewById(R.id.delay);
		clRedLight = (LinearLayout) findViewById(R.id.clear_red);
		clBlackBox = (LinearLayout) findViewById(R.id.clear_back);

		delay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent1 = new Intent(SettingNavigation.this,
						AddDelay.class);
				startActivity(intent1);
			}
		});

		clRedLight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent i=new Intent();
				i.setClass(SettingNavigation.this, ClearWiFiActivity.class);
				// The "from" extra tells ClearWiFiActivity which device's settings to clear; the
				// Black Box row below sends "blackbox".
				i.putExtra("from","redlight");
				startActivity(i);
			}
		});

		clBlackBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent i=new Intent();
				i.setClass(SettingNavigation.this, ClearWiFiActivity.class);
				i.putExtra("from","blackbox");
				startActivity(i);

			}
		});

	}

	public void actionBarDetails(Activity act) {
		ActionBar ab = act.getActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		LayoutInflater layoutInflater = getLayoutInflater();
		View actionBarLayout = layoutInflater.inflate(R.layout.actionbar_top,
				null);
		final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		dash = (Button) actionBarLayout.findViewById(R.id.dash);
		help = (Button) actionBarLayout.findViewById(R.id.help);
		// Help is hidden on this screen, and its click listener below does nothing.
		help.setVisibility(View.INVISIBLE);
		mainLayout = (RelativeLayout) findViewById(R.id.relmain);
		barActivationLink = (TextView) findViewById(R.id.text1);
		reminderLink = (TextView) findViewById(R.id.text2);
		detailsLink = (TextView) findViewById(R.id.text3);
		settingsLink=(TextView) findViewById(R.id.text4);
		// Unlike the product screen, nothing here is locked or hidden: the drawer toggles whatever
		// the saved connection state is.
		dash.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Gravity.START is the leading edge, which is the left side in left-to-right
				// layouts.
				if (drawer.isDrawerOpen(Gravity.START)) {
					drawer.closeDrawer(Gravity.START);
				} else {
					drawer.openDrawer(Gravity.START);
				}
			}
		});

		barActivationLink.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Starting the activity in onDrawerClosed lets the drawer finish closing first.
				// Clearing the listener keeps a later close from starting the activity a second
				// time.
				drawer.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {

					@Override
					public void onDrawerClosed(View drawerView) {

						super.onDrawerClosed(drawerView);
						drawer.setDrawerListener(null);

						Intent intent1 = new Intent(SettingNavigation.this,
								BarActivationPackage.class);
						startActivity(intent1);
					}

					@Override
					public void onDrawerOpened(View drawerView) {
						super.onDrawerOpened(drawerView);
					}
				});
				// Closing the drawer view mainLayout is what triggers onDrawerClosed above.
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

						Intent intent1 = new Intent(SettingNavigation.this,
								RedlightReminder.class);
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

						Intent intent1 = new Intent(SettingNavigation.this,
								YourDetails.class);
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

		settingsLink.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens a new instance of this same screen on top of the current one, without
				// closing the drawer.
				Intent intent1=new Intent(SettingNavigation.this,SettingNavigation.class);
	    		startActivity(intent1);
			}
		});
		help.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		getActionBar().setCustomView(actionBarLayout);

	}

}
