/*
 * Collects a network name and password for a connection step, pre-fills them from earlier input
 * and passes them on to a connect screen. Two preference stores are used. The activity's own
 * preferences hold the last mode, ssid and hex-encrypted password, plus the AES key that encrypt
 * and decrypt share. The "rempass" store holds the remember-me and show-password flags and a
 * remembered password with its network name. onCreate restores the fields from both stores, the
 * checkbox listeners and onBackPressed write to "rempass", and next() saves the encrypted password
 * before starting the next screen.
 */
package com.valneza.redlightontrade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 
 * Network details UI activity
 *
 */
public class NetworkDetailsActivity extends Activity {
	/**
	 * Preference key under which getRawKey keeps the Base64 form of the AES key, in the same
	 * preferences as "pwd", "ssid" and "mode".
	 */
	private static final String KEY = "key";
	/**
	 * Digits indexed by nibble value, so index 10 gives 'A'; used to turn each encrypted byte into
	 * two characters.
	 */
	private static final String HEX = "0123456789ABCDEF";
	String ssid;
	String password;
	String mode;
	String type;
	EditText ssidField;
	EditText passwordField;
	ImageView head;
	CheckBox rememberme;
	CheckBox showPassText;
	RelativeLayout rootLayout;
	/**
	 * The "rempass" preferences, kept in a field because the listeners and onBackPressed write to
	 * it after onCreate returns.
	 */
	SharedPreferences store;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.network_details);

		// type is read before setHeaderText, which picks the step image from it.
		type = getIntent().getStringExtra("type");
		head = (ImageView) findViewById(R.id.step);
		rememberme = (CheckBox) findViewById(R.id.rememberPasswordCheckBox);
		showPassText = (CheckBox) findViewById(R.id.showPasswordCheckBox);
		rootLayout = (RelativeLayout) findViewById(R.id.top);
		setHeaderText();

		SharedPreferences sp1 = this.getPreferences(Context.MODE_PRIVATE);

		String tmpmode = sp1.getString("mode", "");
		String tmpid = sp1.getString("ssid", "");
		String tmppw = sp1.getString("pwd", "");

		// Decrypting an empty value returns "" without touching the key, and any decryption
		// failure also yields "".
		password = decrypt(tmppw);

		Bundle extras = getIntent().getExtras();
		// A mode extra is required, because the comparisons below call methods on it directly.
		mode = extras.getString("mode");
		// only fill in SSID if wifi
		if (mode.equalsIgnoreCase("wifi")) {
			ssid = extras.getString("ssid");
			EditText tv = (EditText) (findViewById(R.id.ssid));
			tv.setText(ssid);
		} else {
			// WPS has no SSID to enter, so the field is disabled
			EditText tv = (EditText) (findViewById(R.id.ssid));
			tv.setText(this.getString(R.string.WPS_NETWORK));
			tv.setEnabled(false);
		}
		// check if any previous password was set
		if (tmppw.length() > 0) {
			// check if previous was of same type
			if (tmpmode.equalsIgnoreCase(mode)) {
				// check if same ssid if it is wifi if wps then is always same
				if (mode.equalsIgnoreCase("wps")
						|| ssid == null || tmpid.equalsIgnoreCase(ssid)) {
					// When the mode is wps, the stored ssid is whatever text next() saved from the
					// disabled field.
					EditText tv = (EditText) (findViewById(R.id.password));
					tv.setText(password);
					tv = (EditText) (findViewById(R.id.ssid));
					tv.setText(tmpid);
				} else {
					// delete all since the stored network does not match
					SharedPreferences.Editor editor = sp1.edit();
					editor.remove("pwd");
					editor.remove("ssid");
					editor.remove("mode");
					editor.commit();
				}
			} else {
				// delete all since the stored network does not match
				SharedPreferences.Editor editor = sp1.edit();
				editor.remove("pwd");
				editor.remove("ssid");
				editor.remove("mode");
				editor.commit();
			}
		}

		// The fields are taken after the restore above, so the remember-me check compares against
		// any ssid text that was just restored.
		ssidField = (EditText) findViewById(R.id.ssid);
		passwordField = (EditText) findViewById(R.id.password);
		store = getSharedPreferences("rempass", MODE_PRIVATE);

		boolean staterem = store.getBoolean("remember", false);
		boolean statshow = store.getBoolean("showpass", false);

		// With remember on, the "rempass" password replaces the field only if its saved network id
		// matches the current ssid text. With remember off, the field is cleared, which also
		// discards a password restored above.
		if (staterem == true) {

			rememberme.setChecked(true);
			String passwords = store.getString("passwd", "");
			// The remembered password is only for the network it was remembered on.
			if (store.getString("networkid", "").equalsIgnoreCase(ssidField.getText().toString()))
				passwordField.setText(passwords);
		} else {
			rememberme.setChecked(false);
			passwordField.setText("");
		}
		if (statshow == true) {
			showPassText.setChecked(true);
		} else {
			showPassText.setChecked(false);
		}
		// Checking the box saves the current field text. Unchecking only resets the flag, so
		// onCreate stops using the old networkid and passwd without deleting them.
		rememberme
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(
							CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							SharedPreferences.Editor editor = store.edit();
							editor.putString("networkid",
									ssidField.getText()
											.toString());
							editor.putString("passwd",
									passwordField.getText()
											.toString());
							editor.putBoolean("remember", true);
							editor.commit();

						} else {

							SharedPreferences.Editor editor = store.edit();
							editor.putBoolean("remember", false);
							editor.commit();

						}

					}
				});
		// Masks or reveals the password and saves the choice; onResume applies it again when the
		// screen comes back.
		showPassText
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						if (!isChecked) {

							passwordField
									.setTransformationMethod(PasswordTransformationMethod
											.getInstance());

							SharedPreferences.Editor editor = store.edit();
							editor.putBoolean("showpass", false);
							editor.commit();

						} else {
							passwordField
									.setTransformationMethod(HideReturnsTransformationMethod
											.getInstance());
							SharedPreferences.Editor editor = store.edit();
							editor.putBoolean("showpass", true);
							editor.commit();

						}
					}
				});

		// Returns false so the touch is not consumed while the keyboard is hidden.
		rootLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				HideSoftKeyBoard obj = new HideSoftKeyBoard(
						getApplicationContext());
				obj.hideKeyboard(NetworkDetailsActivity.this);
				return false;
			}
		});

	}

	/**
	 * On click on next button after the user input the result
	 * 
	 * @param v
	 *            -button view
	 */
	public void next(View v) {

		// The from block and the type block run independently, so an intent with both a from extra
		// and a left/right type starts both connect screens.
		String from = getIntent().getStringExtra("from");
		type = getIntent().getStringExtra("type");

		// go to next screen regardless of password
		if (from != null) {
			Intent intent = new Intent();

			intent.putExtra("mode", mode);
			ssidField = (EditText) findViewById(R.id.ssid);
			intent.putExtra("ssid", ssidField.getText().toString());
			passwordField = (EditText) findViewById(R.id.password);
			intent.putExtra("password", passwordField.getText().toString());
			intent.setClass(NetworkDetailsActivity.this,
					ConnectActivity.class);

			// An empty password is not saved, so the values stored earlier stay in place.
			if (passwordField.getText().toString().length() > 0) {
				SharedPreferences sp1 = this.getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp1.edit();
				editor.putString("pwd",
						encrypt(passwordField.getText().toString()));
				editor.putString("ssid", ssidField.getText().toString());
				editor.putString("mode", mode);
				editor.commit();
			}

			intent.putExtra("from", from);
			startActivity(intent);
		}

		if (type != null) {
			// Only left and right lead anywhere; any other type value starts nothing from this
			// block.
			if (type.equalsIgnoreCase("left")
					|| (type.equalsIgnoreCase("right"))) {
				Intent intent = new Intent();
				intent.putExtra("mode", mode);
				ssidField = (EditText) findViewById(R.id.ssid);
				intent.putExtra("ssid", ssidField.getText().toString());
				passwordField = (EditText) findViewById(R.id.password);
				intent.putExtra("password", passwordField.getText().toString());
				intent.setClass(NetworkDetailsActivity.this,
						ConnectActivityType.class);

				if (passwordField.getText().toString().length() > 0) {
					SharedPreferences sp1 = this.getPreferences(Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp1.edit();
					editor.putString("pwd",
							encrypt(passwordField.getText().toString()));
					editor.putString("ssid", ssidField.getText().toString());
					editor.putString("mode", mode);
					editor.commit();
				}

				intent.putExtra("type", type);
				startActivity(intent);
			}
		}
	}

	/**
	 * On click of help button on screen
	 */
	public void help(View v) {
		String from = getIntent().getStringExtra("from");
		HelpButtonHandlerH hb = new HelpButtonHandlerH();

		// A non-empty type shows help page 23. Otherwise the from value chooses a video, and any
		// value other than redlight or blackbox shows nothing.
		if (type != null) {
			if (type.length() > 0) {
				new HelpButtonHandler().showHelpClose(23, NetworkDetailsActivity.this);
			} else {
				if (from.equalsIgnoreCase("redlight")) {
					hb.showVideoHelp(
							3,
							getResources().getString(
									R.string.REDLIGHT_VIDEO), NetworkDetailsActivity.this);
				} else if (from.equalsIgnoreCase("blackbox")) {
					hb.showVideoHelp(
							3,
							getResources().getString(
									R.string.BLACK_BOX_VIDEO), NetworkDetailsActivity.this);
				}
			}
		} else {

			if (from.equalsIgnoreCase("redlight")) {
				hb.showVideoHelp(
						3,
						getResources().getString(
								R.string.REDLIGHT_VIDEO),NetworkDetailsActivity.this);
			} else if (from.equalsIgnoreCase("blackbox")) {
				hb.showVideoHelp(
						3,
						getResources().getString(
								R.string.BLACK_BOX_VIDEO),
						NetworkDetailsActivity.this);
			}

		}

	}

	/**
	 * Encrypt the password into an upper-case hex string
	 */
	private String encrypt(String clear) {
		// An empty input maps to "", which onCreate reads as no stored password.
		if (clear.length() == 0)
			return "";
		try {
			byte[] raw = getRawKey();
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			// getBytes and decrypt's new String both use the platform default charset, so the two
			// must run with the same one to round-trip.
			byte[] encrypted = cipher.doFinal(clear.getBytes());
			StringBuffer sb = new StringBuffer(2 * encrypted.length);

			// The mask is needed because >> sign-extends a negative byte. For -3 (0xFD),
			// (b>>4)&0x0f is 15, giving 'F', and b&0x0f is 13, giving 'D', so the output is "FD".
			for (int i = 0; i < encrypted.length; i++) {
				sb.append(HEX.charAt((encrypted[i] >> 4) & 0x0f)).append(
						HEX.charAt(encrypted[i] & 0x0f));
			}
			return sb.toString();
		}

		catch (Exception e) {
			// On any failure the result is "", so next() would store an empty pwd.
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * decrypt password from its hex string form
	 */
	private String decrypt(String encrypted) {
		if (encrypted.length() == 0)
			return "";
		try {
			byte[] raw = getRawKey();
			// Two hex characters make one byte; a trailing odd character is ignored.
			byte[] enc = new byte[encrypted.length() / 2];
			for (int i = 0; i < enc.length; i++) {
				// Reverses encrypt: "FD" parses to 253 and byteValue turns it back into -3.
				enc[i] = Integer.valueOf(
						encrypted.substring(2 * i, 2 * i + 2), 16).byteValue();
			}
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			byte[] decrypted = cipher.doFinal(enc);
			return new String(decrypted);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * The key is made at random once per install and kept in this screen's private preferences.
	 */
	private byte[] getRawKey() throws Exception {
		SharedPreferences keys = getPreferences(Context.MODE_PRIVATE);
		String stored = keys.getString(KEY, "");
		// The first call creates a 128-bit key and stores it. Later calls decode the same key, so
		// earlier hex values still decrypt. If this entry is lost, decrypt fails and returns "".
		if (stored.length() == 0) {
			KeyGenerator kgen = KeyGenerator.getInstance("AES");
			kgen.init(128);
			SecretKey skey = kgen.generateKey();
			stored = Base64.encodeToString(skey.getEncoded(), Base64.NO_WRAP);
			keys.edit().putString(KEY, stored).commit();
		}
		return Base64.decode(stored, Base64.NO_WRAP);
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();

		// Saves the current text again so that edits made after ticking the box are kept.
		if (rememberme.isChecked()) {
			SharedPreferences.Editor editor = store.edit();
			editor.putString("networkid", ssidField.getText().toString());
			editor.putString("passwd", passwordField.getText().toString());
			editor.putBoolean("remember", true);
			editor.commit();
		}

	}

	/**
	 * Only left and right change the image; any other type keeps the layout's default header.
	 */
	public void setHeaderText() {
		if (type != null) {

			if (type.equalsIgnoreCase("left")) {

				head.setImageResource(R.drawable.step2of4);

			}

			if (type.equalsIgnoreCase("right")) {
				head.setImageResource(R.drawable.step2of4_r);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener fires only when the checked state changes, so the masking is set here to
		// match the box on every resume.
		if (showPassText.isChecked() == false) {
			passwordField.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
		} else {
			passwordField.setTransformationMethod(HideReturnsTransformationMethod
					.getInstance());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so the analytics tracker sees each visible period of
		// this screen.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

}
