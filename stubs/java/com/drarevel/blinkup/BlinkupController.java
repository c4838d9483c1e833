/*
 * Stand-in for the vendor's optical set-up SDK, which flashes the screen to hand Wi-Fi settings
 * and a set-up token to a device. No device is here: it logs what it would send.
 */
package com.drarevel.blinkup;

import android.app.Activity;
import android.util.Log;

public class BlinkupController {

    private static final String TAG = "BlinkupController";
    private static BlinkupController instance;

    public static synchronized BlinkupController getInstance() {
        if (instance == null) {
            instance = new BlinkupController();
        }
        return instance;
    }

    /** mode is "wifi" (ssid and password sent) or "wps" (password is the optional WPS pin). */
    public void setupDevice(Activity activity, String mode, String ssid, String password, String token) {
        if ("wps".equalsIgnoreCase(mode)) {
            Log.i(TAG, "flash WPS pin=" + password + " token=" + token);
        } else {
            Log.i(TAG, "flash Wi-Fi ssid=" + ssid + " password=" + password + " token=" + token);
        }
    }

    public void clearDevice(Activity activity) {
        Log.i(TAG, "flash clear Wi-Fi settings");
    }
}
