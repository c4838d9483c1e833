/*
 * Shows a step screen for clearing a device's Wi-Fi settings, picking the background from the
 * "from" extra, and on next asks the BlinkUp controller to clear the device and then closes.
 */
package com.valneza.redlightontrade;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.drarevel.blinkup.BlinkupController;

public class ClearWiFiActivity extends Activity {

	BlinkupController blinkup;

	ImageView page_bg,stepHead;
	String from;
	String type;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clear_wifi);
			
		page_bg=(ImageView) findViewById(R.id.bg_clear);
		stepHead=(ImageView) findViewById(R.id.step);
		
		type=getIntent().getStringExtra("type");
		from= getIntent().getStringExtra("from");
		
		// A missing "from" uses the connect background; "blackbox" in any case uses the black one;
		// any other value uses the red light one.
		if(null!=from)
		{
			if (from.equalsIgnoreCase("blackbox")) {
				page_bg.setImageResource(R.drawable.black_bg);
				stepHead.setImageResource(R.drawable.clear_wifi);
			} else
			{
				page_bg.setImageResource(R.drawable.redlight_bg);
				stepHead.setImageResource(R.drawable.clear_wifi);
			}
		}
		else
		{
			page_bg.setImageResource(R.drawable.connect);
			stepHead.setImageResource(R.drawable.clear_wifi);
		}
	}

	public void next(View view) {
		
			blinkup = BlinkupController.getInstance();
			// The clear step is started and the activity finishes right away without waiting for a
			// result.
			blinkup.clearDevice(this);
			
			finish();
		
	}

}
