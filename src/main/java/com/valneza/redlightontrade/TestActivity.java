/*
 * Runs the device test screen: it waits for a stored device id to appear, shows a success or
 * failure layout, records which product slots are active, and lets the user send a test request to
 * the backend. onCreate starts a background thread that checks preferences once a second, up to 40
 * times. Each attempt posts setSuccessMsg to the UI thread, and the final outcome reaches
 * pollHandler, which calls setMode. setMode switches between the waiting, success and fail groups
 * and, on success, updates the shared "redlightprefs" flags through helpVisibility, setSuccess and
 * setTypeSuccess. The "from" and "type" intent extras choose the branches, and currentMode, which
 * holds 19 after a failure, decides what the help buttons show.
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
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class TestActivity extends Activity {


	/**
	 * Time limit in milliseconds for opening the test connection in testLight; 8000 is 8 seconds.
	 */
	private static final int CONNECTION_TIMEOUT = 8000;

	/**
	 * Created in onCreate on the UI thread, so the poll thread's final message is handled on that
	 * thread, where views may be changed.
	 */
	private Handler pollHandler;

	/**
	 * Receives error text from the testLight worker thread and shows it as an alert on the UI
	 * thread.
	 */
	private Handler testHandler;

	/**
	 * Started by pollLoop and never joined; it ends on its own after sending a result or when it
	 * sees stopPolling.
	 */
	private Thread pollThread;

	/**
	 * Set by onBackPressed and onDestroy. The poll thread reads it only after each one-second
	 * sleep, so stopping can take up to a second, and a stopped thread sends no result.
	 */
	private boolean stopPolling;

	/**
	 * Values of Message.arg1 set by pollBackend; any value other than POLL_RETRY ends the loop
	 * early.
	 */
	private static final int POLL_RETRY = 0;

	private static final int POLL_SUCCESS = 1;

	/**
	 * Passed to setMode; MODE_POLL matches neither of the other values, so it falls through to the
	 * waiting group.
	 */
	private static final int MODE_POLL = 1000;

	private static final int MODE_SUCCESS = 6;

	/**
	 * For failures, setMode stores 19 in currentMode instead of this value, and the help methods
	 * test for 19.
	 */
	private static final int MODE_FAIL = 5;

	/**
	 * Each attempt is followed by a one-second sleep, so 40 attempts bring up the fail screen
	 * about 40 seconds after start when no id arrives.
	 */
	private static final int RETRY_COUNT_MAX = 40;

	/**
	 * Holds 1000 while waiting, 6 after success and 19 after failure.
	 */
	private int currentMode;
	
	ImageView step,checklight,failText;
	
	ImageView success,ref;
	
	Button testButton,help;
	Button next;
	
	/**
	 * Intent extras read once in onCreate. Either can be null when the caller left it out, and
	 * each use is preceded by a null check.
	 */
	String from,type;
	
    static {StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());}
    
    /**
     * The device id from preferences is appended as is; with an empty id the request goes to this
     * path unchanged.
     */
    private static final String BUZZ_TEST_URL = "https://backend.example/rrl/api/test/device/";
	
    @Override
	public void onCreate(Bundle b) {
    	
    	
		super.onCreate(b);
		setContentView(R.layout.test);
		
		help=(Button) findViewById(R.id.help);
		
		from=getIntent().getStringExtra("from");
		type=getIntent().getStringExtra("type");
		
		success=(ImageView) findViewById(R.id.a);
		step=(ImageView) findViewById(R.id.step);
		failText=(ImageView) findViewById(R.id.fail_test);
		checklight=(ImageView) findViewById(R.id.test_title);
		ref=(ImageView) findViewById(R.id.blackbox_img);
		
		next=(Button) findViewById(R.id.next);
		
		testButton=(Button) findViewById(R.id.testBtn);
		
		// Shows the waiting group before polling begins. The views must be looked up first,
		// because setMode and setCheckText use them.
		setMode(MODE_POLL);

		//poll backend for registration status
		//once a second, up to RETRY_COUNT_MAX times
		pollHandler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				// arg1 is still POLL_RETRY when all 40 attempts found no id. That lands in the
				// fail branch with obj null, so a plain timeout shows no alert.
				if(msg.arg1 == POLL_SUCCESS){
					setMode(MODE_SUCCESS);
				} else {
					setMode(MODE_FAIL);
					if(msg.obj != null){
						errorAlert((String) msg.obj);
					}
				}
			}
		};
		
		testHandler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				
				// A screen that was left has no window to show the alert in.
				if (!isFinishing() && !isDestroyed())
					errorAlert((String) msg.obj);
				
			}
		};

		//start poll
		pollLoop(pollHandler);
	}

	/**
	 * Each call looks up the three groups again and leaves exactly one visible. Example: after a
	 * timeout, setMode(5) hides waiting and success, shows failed, and leaves currentMode at 19.
	 */
	private void setMode(int mode) {
		this.currentMode = mode;
		RelativeLayout success = (RelativeLayout) findViewById(R.id.test_success_group);
		RelativeLayout failed = (RelativeLayout) findViewById(R.id.test_fail_group);
		RelativeLayout waiting = (RelativeLayout) findViewById(R.id.test_polling_group);
		
		if (mode == MODE_FAIL) {
			// The stored value is 19, not MODE_FAIL; help, helpVdo and helpVisibility compare
			// against 19, so both sides must change together.
			currentMode=19;
			waiting.setVisibility(View.INVISIBLE);
			success.setVisibility(View.INVISIBLE);
			failed.setVisibility(View.VISIBLE);
			
			
			setFailText();
		} else if (mode == MODE_SUCCESS) {
			//we were successful!
			waiting.setVisibility(View.INVISIBLE);
			failed.setVisibility(View.INVISIBLE);
			success.setVisibility(View.VISIBLE);
			
			
			// All the preference writes below happen only in this branch, once per poll result.
			helpVisibility();
			// setSuccess reads the "from" extra straight from the intent and calls a method on it,
			// so this check must stay in front of the call.
			if(from!=null)
				setSuccess();
			
			
			// setTypeSuccess likewise reads the "type" extra directly and depends on this check.
			if(type!=null)
				setTypeSuccess();
			
		} else {
			failed.setVisibility(View.INVISIBLE);
			success.setVisibility(View.INVISIBLE);
			waiting.setVisibility(View.VISIBLE);
			setCheckText();
		}
	}
	
	/**
	 * Only the blackbox flow gets its own title image; other values keep the layout's default.
	 */
	private void setCheckText()
	{
		if((from!=null)&&(from.equalsIgnoreCase("blackbox")))
		{
			checklight.setImageResource(R.drawable.checkblackboxonline);
		}
	}
	
	/**
	 * Only the blackbox flow gets its own timeout image; other values keep the layout's default.
	 */
	private void setFailText()
	{
		if((from!=null)&&(from.equalsIgnoreCase("blackbox")))
		{
			failText.setImageResource(R.drawable.timeoutblackbox);
		}
	}



	/**
	 * Builds a dialog that cannot be cancelled and whose only button just closes it. It must run
	 * on the UI thread, which both handlers provide.
	 */
	private void errorAlert(String err) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.
				setMessage(err).
				setCancelable(false)
				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								
								
							}
						});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	
	/**
	 * Acts only after a failure (currentMode 19). With from set, the video string follows from,
	 * and a from that is neither redlight nor blackbox opens nothing. With no from, a
	 * HelpButtonHandler is used instead. Its single View parameter is the form android:onClick
	 * needs.
	 */
	public void helpVdo(View v)
	{
		if(currentMode==19)
		{
			if(from!=null)
			{
				   if(from.equalsIgnoreCase("redlight"))
				   {
					   HelpButtonHandlerH uHelp=new HelpButtonHandlerH();
			           uHelp.showVideoHelp(25,getResources().getString(R.string.REDLIGHT_VIDEO),this);
				   }
				   
				   if(from.equalsIgnoreCase("blackbox"))
				   {
					   HelpButtonHandlerH uHelp=new HelpButtonHandlerH();
			           uHelp.showVideoHelp(25,getResources().getString(R.string.BLACK_BOX_VIDEO),this); 
				   }
			}else{
				HelpButtonHandler hHelp = new HelpButtonHandler();
		        hHelp.showHelpClose(26, this);
			}
		}
	}
	
	/**
	 * Sets the help button state after success. For a known flow it shows the button when exactly
	 * one connection flag is set, hides it when both are, and leaves the layout default when
	 * neither is. A non-null type always hides it, overriding the from branch.
	 */
	public void helpVisibility()
	{
	 
		// Every method in this class uses the same "redlightprefs" file.
		SharedPreferences lsharedPreferences = getSharedPreferences("redlightprefs", MODE_PRIVATE);
		
	    boolean blackboxconn=lsharedPreferences.getBoolean("ConnectionBlackBox",false);
        boolean redlightconn=lsharedPreferences.getBoolean("ConnectionRedlight",false);
		
	
		if(from!=null)
		{
			if (currentMode==19)
			{
			  help.setVisibility(View.VISIBLE);
			}else
			{
				if(blackboxconn || redlightconn)
				{
					help.setVisibility(View.VISIBLE);
					
					// Example: blackbox true and redlight false shows help. With both true, the
					// button is shown and then hidden in the same call, so it ends up hidden.
					if(blackboxconn && redlightconn)
					{
						help.setVisibility(View.INVISIBLE);
					}
				}
			}
		
		 
		   
		}
		
		if (type!=null)
		 {
			 help.setVisibility(View.INVISIBLE);
		 }
		
	}



	/**
	 * flowtype is 25 after a failure and 18 otherwise, and it is passed to showVideoHelp
	 * unchanged. With no from, only the failure case opens help; otherwise the click does nothing.
	 */
	public void help(View v)
	{
		int flowtype =0;
		
		if((currentMode==19))
		{
			flowtype = 25;
		}else
		{
			flowtype = 18;
		}
		
		if(from!=null)
		{
		  if(from.equalsIgnoreCase("redlight"))
		   {
		    HelpButtonHandlerH uHelp=new HelpButtonHandlerH();
	        uHelp.showVideoHelp(flowtype,getResources().getString(R.string.REDLIGHT_VIDEO),this);
		  }
		
		   if(from.equalsIgnoreCase("blackbox"))
		   {
				   HelpButtonHandlerH uHelp=new HelpButtonHandlerH();
		           uHelp.showVideoHelp(flowtype,getResources().getString(R.string.BLACK_BOX_VIDEO),this); 
		   }
	    }else if(currentMode==19)
		{
			HelpButtonHandler uHelp = new HelpButtonHandler();
		    uHelp.showHelpClose(26,this);
		}
		
	}
	
	/**
	 * With a type, this marks that side as set up and restarts at RedlightReminder with CLEAR_TOP
	 * and NEW_TASK. A type other than left or right commits no change but still navigates. Without
	 * a type it goes on to BarActivationPackage and forwards from.
	 */
	public void next(View v)
	{
		if(type!=null)
		{
			SharedPreferences sharedPreferences = getSharedPreferences("redlightprefs", MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			
			if(type.equalsIgnoreCase("left"))
			{
				editor.putBoolean("leftlight", true);
			}else if (type.equalsIgnoreCase("right"))
			{
				editor.putBoolean("rightlight", true);
			}
			editor.commit();
			
			Intent redreminder = new Intent(TestActivity.this, RedlightReminder.class);
			redreminder.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(redreminder);
			
		}else
		{
			Intent bar=new Intent(this,BarActivationPackage.class);
			bar.putExtra("from",getIntent().getStringExtra("from"));
			startActivity(bar);
		}
	}
	
	/**
	 * Returns to network selection and forwards both extras unchanged. CLEAR_TOP reuses an
	 * instance already in the task and finishes the activities above it.
	 */
	public void retry(View v)
	{
		Intent intent = new Intent(this, SelectNetworkActivity.class);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("type",getIntent().getStringExtra("type"));
		intent.putExtra("from",getIntent().getStringExtra("from"));
		
		startActivity(intent);
	}
	
	/**
	 * Shows the explanation dialog at once and then sends the test request on a new thread, so the
	 * dialog appears whether or not the request works. Only failures reach testHandler; a reply
	 * without an "error" field sends nothing.
	 */
	public void testLight(View v)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		alertDialogBuilder.
		setMessage(getString(R.string.test_resopnce)).
		setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.HELP_MORE),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						
			
						if(from!=null)
						{
							   if(from.equalsIgnoreCase("redlight"))
							   {
								   HelpButtonHandlerH uHelp=new HelpButtonHandlerH();
						           uHelp.showVideoHelp(18,getResources().getString(R.string.REDLIGHT_VIDEO),TestActivity.this);
							   }
							   
							   if(from.equalsIgnoreCase("blackbox"))
							   {
								   HelpButtonHandlerH uHelp=new HelpButtonHandlerH();
						           uHelp.showVideoHelp(18,getResources().getString(R.string.BLACK_BOX_VIDEO),TestActivity.this); 
							   }
						}else
						{
							HelpButtonHandler uHelp = new HelpButtonHandler();
					        uHelp.showHelpClose(26,TestActivity.this);
						}
						
					}
				})
				.setNegativeButton(getResources().getString(R.string.HELP_CLOSE), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		
		
		SharedPreferences sharedPreferences = getSharedPreferences(
				"redlightprefs", MODE_PRIVATE);
		
		// Read on the UI thread before the thread starts, and final so the Runnable can capture
		// it.
		final String impeeId = sharedPreferences.getString("impeeId", "");
		
		// Copied to a final local so the anonymous Runnable can use it.
		final Handler handler = testHandler;
		

		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// One Message per request; each path below sends it at most once.
				Message msg = new Message();
				String result = null;
				HttpsURLConnection con = null;
				URL testURL = null;
				try {
					testURL = new URL(BUZZ_TEST_URL
							+ impeeId);
					Log.v("RED",
							"TESTURL = " + testURL.toString());
					// The cast holds because the URL uses the https scheme.
					con = (HttpsURLConnection) testURL.openConnection();
					con.setConnectTimeout(CONNECTION_TIMEOUT);
					con.setRequestMethod("POST");
					con.setRequestProperty("X-Buzz-Language", getString(R.string.URL_LANG));
					// getResponseCode sends the POST without a body and blocks until a status
					// arrives or an IOException is thrown.
					final int status = con.getResponseCode();
					
					// Any status other than 200 becomes an alert with the CANNOT_CONNECT text, a
					// space and the code, such as 500.
					if (status == HttpURLConnection.HTTP_OK) { // OK

											
						BufferedReader br = new BufferedReader(
								new InputStreamReader(con.getInputStream()));
						String strLine = br.readLine();
						Log.v("RED", String.valueOf(strLine));
						
						// The body parsed below is the POST reply: the first line, read above,
						// and the rest of it.
						try{
			                // A null first line means an empty body, so the builder starts empty;
			                // JSONObject then fails on it and the exception text is shown.
			                StringBuilder builder = new StringBuilder(strLine == null ? "" : strLine + "\n");

			                String line = null;
			                while ((line = br.readLine()) != null) {
			                        builder.append(line + "\n");
			                }
			            	br.close(); 
			                result = builder.toString();
			                Log.e("","RED light resopnce = "+result);
			            }catch(Exception ex){
			                ex.printStackTrace();
			                msg.obj = getString(R.string.CANNOT_CONNECT);
			                handler.sendMessage(msg);
			                return;
			            }


			            try {

			                JSONObject jObject = new JSONObject(result);
			                
			                // Only a reply that carries an "error" key shows an alert, with that
			                // value as its text.
			                if (jObject.has("error"))
			                {
			                	String error = jObject.getString("error");
			                	msg.obj = error;
			                	handler.sendMessage(msg);

			                	
			                }
			            } catch (JSONException e) {
			            	// A reply that is not a JSON object shows the parser's message
			            	// instead.
			            	msg.obj = e.toString(); 
			            	handler.sendMessage(msg);
			                e.printStackTrace();
			            }
						

					
					}else {
						msg.obj = getString(R.string.CANNOT_CONNECT) + " " + Integer.toString(status);
						handler.sendMessage(msg);

					}
				} catch (IOException e) {
					e.printStackTrace();
					msg.obj = getString(R.string.CANNOT_CONNECT);
					handler.sendMessage(msg);

				} finally {
					// disconnect runs on every path, including the early return from the
					// body-reading catch.
					if (con != null) {
						con.disconnect();
					}
				}
				
			}
		});
		t.start();
		
	}
	
	/**
	 * The id read here is passed to pollBackend, which reads "impeeId" again on each attempt, so a
	 * value stored during the wait is picked up on the next attempt.
	 */
	private void pollLoop(final Handler handler) {
		
		SharedPreferences sharedPreferences = getSharedPreferences(
				"redlightprefs", MODE_PRIVATE);
		
		final String impeeId = sharedPreferences.getString("impeeId", "");

		pollThread = new Thread(new Runnable() {
			@Override
			public void run() {
				
				
				// pollBackend fills in this single Message on each attempt, and it is sent once
				// after the loop.
				Message msg = new Message();
				msg.obj = null;
				msg.arg1 = POLL_RETRY;
				
				

				for (int i = 0; i < RETRY_COUNT_MAX; i++) { 
					Log.v("RED", "retry " + i);
					pollBackend(impeeId, msg);
					// Success breaks out before the sleep and the stopPolling check, so a found id
					// is reported even if polling was just stopped.
					if(msg.arg1 != POLL_RETRY){
						break;
					}
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Returning here sends nothing, so the mode does not change after the screen
					// is left.
					if(stopPolling){
						return;
					}
				}
				// Reached on success or after the last attempt; after the last attempt arg1 is
				// still POLL_RETRY.
				handler.sendMessage(msg);
				
			}
		});
		// Reset before the thread starts so that it cannot see an earlier true.
		stopPolling = false;
		pollThread.start();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		pollHandler.removeCallbacks(pollThread);
		stopPolling = true;
	}

	/**
	 * Any other way of leaving, rotation included, stops the poll thread the same way.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopPolling = true;
	}

	/**
	 * Makes no network call and runs on the poll thread. An attempt succeeds as soon as "impeeId"
	 * in preferences is non-empty.
	 */
	private void pollBackend(final String impeeId, final Message msg) {
		

		SharedPreferences sharedPreferences = getSharedPreferences(
				"redlightprefs", MODE_PRIVATE);
		
		
		final String testImpeeId = sharedPreferences.getString("impeeId", "");
		Log.i("impeeId","Test Impee ID:"+testImpeeId);
		if (testImpeeId.length()== 0 || testImpeeId==null){
			
			msg.arg1 = POLL_RETRY;
		}else
		{
			// On success the id is copied to DeviceID and the flags for the current flow are set.
			// commit writes them synchronously, so setSuccessMsg, queued right after, reads the
			// new values.
			msg.arg1 = POLL_SUCCESS;
			
			SharedPreferences.Editor editor = sharedPreferences.edit();

			editor.putString("DeviceID", testImpeeId);
			editor.putBoolean("Connection", true);
			
			if(from!=null)
			{
				if(from.equalsIgnoreCase("blackbox"))
				{
					editor.putBoolean("ConnectionBlackBox", true);

				}
				if(from.equalsIgnoreCase("redlight"))
				{
					editor.putBoolean("ConnectionRedlight", true);
				}
			}
		
			editor.commit();
		}
		

		
		// Posted on every attempt, retries included, so setSuccessMsg can run up to 40 times while
		// waiting. It is queued before pollLoop sends its result, so it runs on the UI thread
		// before setMode(MODE_SUCCESS).
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setSuccessMsg();
			}
		});
	}


	
	/**
	 * Fills in the success group for the current flow. Once both connection flags are true it sets
	 * firstVisit, which switches from the per-product views to the connected images; this class
	 * only ever sets firstVisit to true.
	 */
	private void setSuccessMsg()
	{
		
		 SharedPreferences sh = getSharedPreferences("redlightprefs",MODE_PRIVATE);
		 boolean blackboxconn=sh.getBoolean("ConnectionBlackBox",false);
		 boolean redlightconn=sh.getBoolean("ConnectionRedlight",false);
		
		 if(from!=null)
		 {
			  SharedPreferences lsharedPreferences = getSharedPreferences("redlightprefs", MODE_PRIVATE);
			 
			  if(blackboxconn && redlightconn)
			  { 
				 SharedPreferences.Editor beditor = lsharedPreferences.edit();
				 beditor.putBoolean("firstVisit", true);
				 beditor.commit();
		      }
			  
			  boolean firstVisit = lsharedPreferences.getBoolean("firstVisit", false);

				 
			  View redlight=findViewById(R.id.redligthtest);
			  View blackbox=findViewById(R.id.blackboxtest);
			  
			   // Example: on a first blackbox setup with redlight not yet connected, firstVisit is
			   // false, so blackboxtest is shown and redligthtest is gone.
			   if(firstVisit==false)
			   {
				   
				   if(from.equalsIgnoreCase("redlight"))
				   {
					   redlight.setVisibility(View.VISIBLE);
					   blackbox.setVisibility(View.GONE);
				   }else if(from.equalsIgnoreCase("blackbox"))
				   {
					   redlight.setVisibility(View.GONE);
					   blackbox.setVisibility(View.VISIBLE);
				   }
			   }
			   else
			   {
					 // An empty but non-null from takes the else branch and gets the generic
					 // connected images.
					 if( from.length()>0)
					 {
						 if(from.equalsIgnoreCase("redlight"))
						 {
							 success.setImageResource(R.drawable.yourlight_is_connected);
							 step.setImageResource(R.drawable.step_testlight);
							 next.setText(R.string.done_button);
						 }
						 else if(from.equalsIgnoreCase("blackbox"))
						 {
							
							
							 
							 redlight.setVisibility(View.GONE);
							 blackbox.setVisibility(View.VISIBLE);
							 
							 ImageView bsucess=(ImageView) findViewById(R.id.blackbox_success);
							 bsucess.setImageResource(R.drawable.yourlight_is_connected);
							 
							 Button testBbox=(Button) findViewById(R.id.testBlackButton);
							 testBbox.setText(R.string.test_black_text);
						
							 ImageView mimagetest=(ImageView) findViewById(R.id.blackbox_img);
							
							 mimagetest.setVisibility(View.GONE);

							 next.setText(R.string.done_button);
						 }
					 }  
					 else
					 {
							 success.setImageResource(R.drawable.yourlight_is_connected);
							 step.setImageResource(R.drawable.step_testlight);
					 }
			  }
		 }
		 
		
		
		// The type block runs after the from branch and can override the images set there; for any
		// type, next becomes the done button.
		if(type!=null)
		{
			
			 ImageView b=(ImageView)findViewById(R.id.b);
			 b.setVisibility(View.VISIBLE);
			 next.setText(R.string.done_button);
			
		  if(type.equalsIgnoreCase("left"))
		  {
			  
			  
			  success.setImageResource(R.drawable.yourlight_is_connected);
			  step.setImageResource(R.drawable.step_testlight);
		  }
		  else if(type.equalsIgnoreCase("right"))
		  {
			   success.setImageResource(R.drawable.yourlight_is_connected);
			   step.setImageResource(R.drawable.step_testlight);
	      }	
		}
		
	}
	
	/**
	 * Picks the step image for left or right; any other type leaves the image unchanged.
	 */
	private void setStepText()
	{
		if(type!=null)
		{
			 if(type.equalsIgnoreCase("left"))
			   {
				   step.setImageResource(R.drawable.step4of4left);
			   }else if(type.equalsIgnoreCase("right"))
			   {
				   step.setImageResource(R.drawable.step4of4right);
			   }
		}
	}
	

	/**
	 * Called only when type is non-null, so the extra read here is not null. Stores the current id
	 * under the left or right key; other types commit nothing.
	 */
	private void setTypeSuccess()
	{
		SharedPreferences sharedPreferences = getSharedPreferences(
				"redlightprefs", MODE_PRIVATE);
		
		
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		final String impeeId = sharedPreferences.getString("impeeId", "");
		
		if(getIntent().getStringExtra("type").equalsIgnoreCase("left"))
			 editor.putString("impeeIDLeft",impeeId);
		
		
		if(getIntent().getStringExtra("type").equalsIgnoreCase("right"))		 
			 editor.putString("impeeIDRight",impeeId);
		
		editor.commit();
	}
	
	/**
	 * Called only when from is non-null. Each flow keeps five slots of flags in preferences. All
	 * the reads below see the state from before this call, because editor changes become visible
	 * only on commit.
	 */
	private void setSuccess()
	{
	 if(getIntent().getStringExtra("from").equalsIgnoreCase("blackbox"))
	 {
		
		 
		 
		 SharedPreferences lsharedPreferences = getSharedPreferences("redlightprefs", MODE_PRIVATE);
		 SharedPreferences.Editor beditor = lsharedPreferences.edit();
	
		 
		 
		 boolean b1=lsharedPreferences.getBoolean("BlackAct1",false);
		 boolean b2=lsharedPreferences.getBoolean("BlackAct2",false) ;
		 boolean b3=lsharedPreferences.getBoolean("BlackAct3",false) ;
		 boolean b4=lsharedPreferences.getBoolean("BlackAct4",false) ;
		 boolean b5=lsharedPreferences.getBoolean("BlackAct5",false) ;
		
		 boolean first1=lsharedPreferences.getBoolean("Bfirstime1",false) ;
		 boolean first2=lsharedPreferences.getBoolean("Bfirstime2",false) ;
		 boolean first3=lsharedPreferences.getBoolean("Bfirstime3",false) ;
		 boolean first4=lsharedPreferences.getBoolean("Bfirstime4",false) ;
		 boolean first5=lsharedPreferences.getBoolean("Bfirstime5",false) ;
	
		 final String impeeId = lsharedPreferences.getString("impeeId", "");
				
				
		 
	   // When no slot has ever been set up, the id goes into slot 1, which is marked active and
	   // set up.
	   if((first1==false) && (first2==false) && (first3==false) && (first4==false)&&(first5==false))
		  {
			   beditor.putBoolean("BlackAct1",true);
			   beditor.putString("impeeID1B",impeeId);
			   beditor.putBoolean("Bfirstime1",true);
		  }		 
	   
	   
	   // Each chkBBn flag that is true stores the id in slot n and marks that slot; all these
	   // flags are cleared at the end of this method.
	   boolean b1check = lsharedPreferences.getBoolean("chkBB1", false);
	   if(b1check==true)
	   {
			   beditor.putBoolean("BlackAct1",true);
			   beditor.putString("impeeID1B",impeeId);
			   beditor.putBoolean("Bfirstime1",true);
	   }
		 
		 boolean b2check = lsharedPreferences.getBoolean("chkBB2", false);
		 if(b2check==true)
		 {
		   
		   beditor.putBoolean("BlackAct2",true);
		   beditor.putString("impeeID2B",impeeId);
		   beditor.putBoolean("Bfirstime2",true);
		  }
		 
		 
		 boolean b3check = lsharedPreferences.getBoolean("chkBB3", false);
		 if(b3check==true)
		 {
		   beditor.putBoolean("BlackAct3",true);
		   beditor.putString("impeeID3B",impeeId);
		   beditor.putBoolean("Bfirstime3",true);
		 }
		 	  
		  boolean b4check = lsharedPreferences.getBoolean("chkBB4", false);
		  if(b4check==true)
		  {
		   beditor.putBoolean("BlackAct4",true);
		   beditor.putString("impeeID4B",impeeId);
		   beditor.putBoolean("Bfirstime4",true);
		  }
		  
		  boolean b5check = lsharedPreferences.getBoolean("chkBB5", false);
		  if(b5check==true)
		  {
		   beditor.putBoolean("BlackAct5",true);
		   beditor.putString("impeeID5B",impeeId);
		   beditor.putBoolean("Bfirstime5",true);
		  }
		  
		  if((first1==false) && (first2==false) && (first3==false) && (first4==false)&&(first5==false))
		  {
			 beditor.putBoolean("BlackAct1",true);  
		  }
		  
		   
		  
		  // Activation moves one step per call: a slot that was active before this call activates
		  // the next one. Example: with BlackAct1 true and BlackAct2 false, this call sets
		  // BlackAct2, and BlackAct3 must wait for a later call.
		  if(b1==true)
		  {
				beditor.putBoolean("BlackAct2",true);  
		  }
		 
		  if(b2==true)
		  {
			  beditor.putBoolean("BlackAct3",true);
		  }
		 
		  if(b3==true)
		  {
			  beditor.putBoolean("BlackAct4",true);
		  }
		  
		  if(b4==true)
		  {
			  beditor.putBoolean("BlackAct5",true);
		  }
		  
		  beditor.commit();
		  	    
	 }

	 // Same slot logic as the blackbox branch, using the red keys, chkRd flags and impeeID1 to
	 // impeeID5.
	 if(getIntent().getStringExtra("from").equalsIgnoreCase("redlight"))
	 {
		 
		 	 
		 SharedPreferences lsharedPreferences = getSharedPreferences("redlightprefs", MODE_PRIVATE);
		 SharedPreferences.Editor editor = lsharedPreferences.edit();
	
		 
		 
		 boolean redAct1=lsharedPreferences.getBoolean("redAct1",false);
		 boolean redAct2=lsharedPreferences.getBoolean("redAct2",false) ;
		 boolean redAct3=lsharedPreferences.getBoolean("redAct3",false) ;
		 boolean redAct4=lsharedPreferences.getBoolean("redAct4",false) ;
		 boolean redAct5=lsharedPreferences.getBoolean("redAct5",false) ;
		
		 boolean first1=lsharedPreferences.getBoolean("firstime1",false) ;
		 boolean first2=lsharedPreferences.getBoolean("firstime2",false) ;
		 boolean first3=lsharedPreferences.getBoolean("firstime3",false) ;
		 boolean first4=lsharedPreferences.getBoolean("firstime4",false) ;
		 boolean first5=lsharedPreferences.getBoolean("firstime5",false) ;
		
		 final String impeeId = lsharedPreferences.getString("impeeId", "");
		 
		
		  if((first1==false) && (first2==false) && (first3==false) && (first4==false)&&(first5==false))
		  {
			   editor.putBoolean("redAct1",true);
			   editor.putString("impeeID1",impeeId);
			   editor.putBoolean("firstime1",true); 
		  }		 
		  
		 
	   boolean b1 = lsharedPreferences.getBoolean("chkRd1", false);
	   if(b1==true)
	   {
		   editor.putBoolean("redAct1",true);
		   editor.putString("impeeID1",impeeId);
		   editor.putBoolean("firstime1",true);
		  }
	 	
		 boolean b2 = lsharedPreferences.getBoolean("chkRd2", false);
		 if(b2==true)
		 {
		   editor.putBoolean("redAct2",true);
		   editor.putString("impeeID2",impeeId);
		   editor.putBoolean("firstime2",true);
		  }
	 	
		 boolean b3 = lsharedPreferences.getBoolean("chkRd3", false);
		 if(b3==true)
		 {
		   editor.putBoolean("redAct3",true);
		   editor.putString("impeeID3",impeeId);
		   editor.putBoolean("firstime3",true);
		 }
	 	  
		  boolean b4 = lsharedPreferences.getBoolean("chkRd4", false);
		  if(b4==true)
		  {
		   editor.putBoolean("redAct4",true);
		   editor.putString("impeeID4",impeeId);
		   editor.putBoolean("firstime4",true);
		  }
		 
		 boolean b5 = lsharedPreferences.getBoolean("chkRd5", false);
		  if(b5==true)
		  {
		   editor.putBoolean("redAct5",true);
		   editor.putString("impeeID5",impeeId);
		   editor.putBoolean("firstime5",true);
		  }
		  
		  if((first1==false) && (first2==false) && (first3==false) && (first4==false)&&(first5==false))
		  {
			 editor.putBoolean("redAct1",true);  
		  }
		  
		  // The same one-step cascade, based on the redAct values read before any edits.
		  if(redAct1==true)
			{
				editor.putBoolean("redAct2",true);  
		    }
		  
		  if(redAct2==true)
		  {
			  editor.putBoolean("redAct3",true);
		  }
		
		  if(redAct3==true)
		  {
			  editor.putBoolean("redAct4",true);
		  }
		  
		  if(redAct4==true)
		  {
			  editor.putBoolean("redAct5",true);
		  }
		  
		  editor.commit();
		  	    
	 }
	 
	 // Runs for any from value, even one that matches neither branch, and clears the selection
	 // flags of both flows so the next setup starts with none chosen.
	 SharedPreferences chksp = getSharedPreferences("redlightprefs", MODE_PRIVATE);
	 SharedPreferences.Editor ed = chksp.edit();
	 ed.putBoolean("chkRd1", false);
	 ed.putBoolean("chkRd2", false);
	 ed.putBoolean("chkRd3", false);
	 ed.putBoolean("chkRd4", false);
	 ed.putBoolean("chkRd5", false);
	 
	 ed.putBoolean("chkBB1", false);
	 ed.putBoolean("chkBB2", false);
	 ed.putBoolean("chkBB3", false);
	 ed.putBoolean("chkBB4", false);
	 ed.putBoolean("chkBB5", false);
	 ed.commit();
	}



	/**
	 * The tracker calls follow the activity's visible period: onStart begins it and onStop ends
	 * it.
	 */
	@Override
	  protected void onStart() {
	    super.onStart();
	    EasyTracker.getInstance(this).activityStart(this);  // Start the analytics tracking
	}
	
	@Override
	  protected void onStop() {
	    super.onStop();
	  EasyTracker.getInstance(this).activityStop(this);  // Stop the analytics tracking
	}
}
