/*
 * Splash screen that waits briefly, then routes the user by flags kept in the "redlightprefs"
 * preferences. nextView picks the next screen from the age-gate and connection flags and launches
 * it for a result. onActivityResult then finishes the splash, shows the age-refusal dialog, or
 * routes again. Request code 2 marks the age gate and 1 marks every other destination, so the two
 * methods must agree on those numbers. onStart and onStop report the screen to analytics.
 */
package com.valneza.redlightontrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.google.analytics.tracking.android.EasyTracker;

public class RedlightStartActivity extends Activity {
    
    /**
     * The Handler and Runnable are kept as fields so that onDestroy can cancel the exact callback
     * posted in onCreate.
     */
    private Handler h;
    private Runnable next;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // The 1500 ms delay is the splash time. The Runnable runs on the main thread, so nextView
        // can start activities directly. onDestroy removes it if the splash is left before then.
        h=new Handler();
        h.postDelayed(next=new Runnable(){
        	@Override
			public void run() {
				nextView();
			}    		
    	}, 1500);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        h.removeCallbacks(next);
    }
    
    private void nextView()
    {
    	SharedPreferences prefs = getSharedPreferences("redlightprefs", MODE_PRIVATE);
    	// Until agePass is true, the age gate (request 2) comes first and none of the connection
    	// flags are read.
    	if(!prefs.getBoolean("agePass", false)){
    		Intent intent=new Intent();
			intent.setClass(RedlightStartActivity.this, TerritoryActivity.class);
			startActivityForResult(intent, 2);    		
    	} else{
    		
    		prefs.getBoolean("Connection",false);
    		boolean connectionRed=prefs.getBoolean("ConnectionRedlight",false);
    		boolean connectionBlack=prefs.getBoolean("ConnectionBlackBox",false);
    		boolean leftLight=prefs.getBoolean("leftlight",false);
    		boolean rightLight=prefs.getBoolean("rightlight",false);	
    		
    		// Routing examples: Redlight connected with no light set gives BarActivationPackage.
    		// Any light set gives SelectProduct, with one connection, both or none. All four flags
    		// false gives YourDetails.
    		if(!connectionRed&&!connectionBlack&&!leftLight&&!rightLight){
    			Intent intent=new Intent();
    			intent.setClass(RedlightStartActivity.this, YourDetails.class);
    			startActivityForResult(intent, 1);    			
    		}else if(connectionRed&&connectionBlack&&(leftLight||rightLight)){
    			Intent intent=new Intent();
    			intent.setClass(RedlightStartActivity.this, SelectProduct.class);
    			startActivityForResult(intent, 1);    			
    		}else if((connectionRed||connectionBlack)&&(leftLight||rightLight)){
    			Intent intent=new Intent();
    			intent.setClass(RedlightStartActivity.this, SelectProduct.class);
    			startActivityForResult(intent, 1);    	
    		}else if(connectionRed||connectionBlack){
    			Intent intent=new Intent();
    			intent.setClass(RedlightStartActivity.this, BarActivationPackage.class);
    			startActivityForResult(intent, 1);    	
    		}else {
    			Intent intent=new Intent();
    			intent.setClass(RedlightStartActivity.this, SelectProduct.class);
    			startActivityForResult(intent, 1);    			
    		}
    		
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
    	SharedPreferences prefs = RedlightStartActivity.this.getSharedPreferences("redlightprefs", MODE_PRIVATE);
		 // Request 1 covers every main destination, so coming back from any of them closes the
		 // splash instead of showing it again. Any other result, such as the age gate returning
		 // without ageFail, routes again through nextView. If agePass is still false there, the
		 // age gate opens again.
		 if(requestCode==1){			
			finish();
		} else if(requestCode==2 && prefs.getBoolean("ageFail",false)){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.AGE_GATE))
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						SharedPreferences.Editor e1 = getSharedPreferences("redlightprefs", MODE_PRIVATE).edit();
						e1.putBoolean("ageFail", false);						
						e1.commit();
						RedlightStartActivity.this.finish();
					}
				});
			AlertDialog alert = builder.create();
			alert.show();
		} else
			nextView();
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
