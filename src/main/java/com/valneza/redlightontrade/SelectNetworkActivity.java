/*
 * Lets the user choose how to connect a device to Wi-Fi: the phone's current network, another
 * network, WPS, or clearing Wi-Fi. onResume reads the current SSID and builds a list whose rows
 * depend on whether one was found. A tap maps the row to a mode and opens NetworkDetailsActivity
 * or ClearWiFiActivity, passing on the "from" and "type" extras this screen was started with.
 * "type" also picks the step image in the header and which help the help button shows.
 */
package com.valneza.redlightontrade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;

public class SelectNetworkActivity extends Activity
{
	String currentSSID;
	/**
	 * Static, so one value is shared by every instance of this screen; each onCreate overwrites it
	 * with its own intent's extra, which may be null.
	 */
	static String type;
	ImageView head;
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.select_network);
		type=getIntent().getStringExtra("type");
		head=(ImageView)findViewById(R.id.step);
		setHeaderText();		
	}

	private void getCurrentSSID()
	{
		// Reset first so that a network lost since the last resume leaves no stale SSID; an
		// exception below also leaves it null.
		currentSSID = null;
		
		try
		{
			Context context = getApplicationContext();
			WifiManager wifiMan = (WifiManager)
				context.getSystemService(Context.WIFI_SERVICE);
			// The SSID may come back wrapped in double quotes. They are stripped when the row is
			// tapped, not here. Without a network the platform gives UNKNOWN_SSID, not null.
			WifiInfo wifiInfo = wifiMan.getConnectionInfo();
			
			if (wifiInfo != null)
				if (wifiInfo.getSSID() != null && !WifiManager.UNKNOWN_SSID.equals(wifiInfo.getSSID()))
					currentSSID = wifiInfo.getSSID();
		} catch (Exception exc) { exc.printStackTrace(); }
		
	}
	
	public void help(View v)
	{
		String from=getIntent().getStringExtra("from");
		HelpButtonHandlerH help= new HelpButtonHandlerH();
		// A non-empty type gives the close-style help, topic 22. A null or empty type gives a
		// video chosen by "from", and any other "from" value shows nothing.
		if(type!=null)
		{
			if(type.length()>0)
			{
				HelpButtonHandler hob=new HelpButtonHandler();
					hob.showHelpClose(22,SelectNetworkActivity.this);
			}
			else
			{
				if(from.equalsIgnoreCase("redlight"))
				{
					help.showVideoHelp(2,this.getResources().getString(R.string.REDLIGHT_VIDEO),SelectNetworkActivity.this);
				}
				else if(from.equalsIgnoreCase("blackbox"))
				{
					help.showVideoHelp(2,this.getResources().getString(R.string.BLACK_BOX_VIDEO),SelectNetworkActivity.this);
				}
			}
		}
		else
		{
			if(from.equalsIgnoreCase("redlight"))
			{
				help.showVideoHelp(2,this.getResources().getString(R.string.REDLIGHT_VIDEO),SelectNetworkActivity.this);
			}
			else if(from.equalsIgnoreCase("blackbox"))
			{
				help.showVideoHelp(2,this.getResources().getString(R.string.BLACK_BOX_VIDEO),SelectNetworkActivity.this);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Runs on every resume, so the list reflects the network in use when the user returns, for
		// example after changing Wi-Fi settings.
		getCurrentSSID();
		
		String [] networkNames;
		// With an SSID the list has four rows, and the Clear Wi-Fi row is only offered then;
		// without one it has two.
		if (currentSSID != null)
			networkNames = new String [] {
					currentSSID, getString(R.string.OTHER_NETWORK),
					getString(R.string.CONNECT_USING_WPS), getString(R.string.CLEAR_WIFI)
				};
		else
			networkNames = new String [] {
					getString(R.string.OTHER_NETWORK),
					getString(R.string.CONNECT_USING_WPS)
				};
		
		ListView listView = (ListView)findViewById(R.id.network_list);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				this, R.layout.select_network_row, R.id.select_text, networkNames
			);
		listView.setAdapter(adapter);
		final SelectNetworkActivity selectNetwork = this;
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {     
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view,  int position, long id)
			{
	        	Intent i = new Intent();
				// Without a current network the first row is missing, so shift the position
				if (currentSSID == null) position++;
				// Example: with no SSID, tapping row 0 ("other network") becomes position 1 and
				// row 1 (WPS) becomes 2. The branches below therefore always use the four-row
				// numbering, and position 0 is only reached when currentSSID is set.
				if (position == 0)
				{
					i.putExtra("mode", "wifi");
					// Drops one leading and one trailing double quote, so "\"Home\"" becomes Home.
					i.putExtra("ssid", currentSSID.replaceAll("^\"|\"$",""));
					i.setClass(selectNetwork, NetworkDetailsActivity.class);
					i.putExtra("from",getIntent().getStringExtra("from"));
					i.putExtra("type",getIntent().getStringExtra("type"));
					startActivity(i);
				}
				else if (position == 1)
				{
					i.putExtra("mode", "wifi");
					i.setClass(selectNetwork, NetworkDetailsActivity.class);
					i.putExtra("from",getIntent().getStringExtra("from"));
					i.putExtra("type",getIntent().getStringExtra("type"));
					startActivity(i);
				}
				else if (position == 2)
				{
					i.putExtra("mode", "wps");
					i.setClass(selectNetwork, NetworkDetailsActivity.class);
					i.putExtra("from",getIntent().getStringExtra("from"));
					i.putExtra("type",getIntent().getStringExtra("type"));
					startActivity(i);
				}
				else
				{
					// Position 3, the Clear Wi-Fi row, which exists only in the four-row list.
					i.setClass(selectNetwork, ClearWiFiActivity.class);
					i.putExtra("from",getIntent().getStringExtra("from"));
					i.putExtra("type",getIntent().getStringExtra("type"));
						startActivity(i);
				}
	        }
	    });
	}
	
	public void setHeaderText()
	{
		// Only "left" and "right" change the header image; any other type, or null, leaves the
		// image from the layout.
		if(type!=null)
		{
			if(type.equalsIgnoreCase("left"))
			{
				head.setImageResource(R.drawable.step2of4);
			}
			if(type.equalsIgnoreCase("right"))
			{
				head.setImageResource(R.drawable.step2of4_r);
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
