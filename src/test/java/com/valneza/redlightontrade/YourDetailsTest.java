/*
 * Robolectric tests for the YourDetails form, each starting with agree set. They fill the email,
 * venue and phone fields and press next, then check when next is enabled and what a bad email, a
 * first run and a screen with stored devices each lead to. The remaining tests tap through the
 * window to check the keyboard and check the privacy link intent.
 */
package com.valneza.redlightontrade;

import static com.valneza.redlightontrade.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class YourDetailsTest {

    @Before
    public void agreed() {
        prefs().edit().putBoolean("agree", true).commit();
    }

    /**
     * Sets all three fields on each call, so a later call replaces what an earlier one typed.
     */
    private static void fill(YourDetails details, String email, String venue, String phone) {
        ((EditText) details.findViewById(R.id.edit_email)).setText(email);
        ((EditText) details.findViewById(R.id.edit_venue)).setText(venue);
        ((EditText) details.findViewById(R.id.edit_phone)).setText(phone);
    }

    @Test
    public void nextNeedsEveryField() {
        YourDetails details = open(YourDetails.class);
        Button next = details.findViewById(R.id.next);
        assertFalse(next.isEnabled());
        // An empty phone keeps next disabled; all three filled enables it.
        fill(details, "owner@bar.ca", "The Rink", "");
        assertFalse(next.isEnabled());
        fill(details, "owner@bar.ca", "The Rink", "5551234");
        assertTrue(next.isEnabled());
    }

    @Test
    public void badEmailIsRefused() {
        YourDetails details = open(YourDetails.class);
        // The address has no @, so the only result expected is the EMAIL_FAIL dialog, with no
        // activity started and no email key written.
        fill(details, "owner-at-bar", "The Rink", "5551234");
        details.findViewById(R.id.next).performClick();
        assertEquals(string(R.string.EMAIL_FAIL), message());
        assertNull(next(details));
        assertFalse(prefs().contains("email"));
    }

    @Test
    public void firstRunStoresTheDetailsAndGoesOn() {
        YourDetails details = open(YourDetails.class);
        fill(details, "Owner@Bar.ca", "The Rink", "5551234");
        ((CheckBox) details.findViewById(R.id.subscribeCheck)).setChecked(true);
        details.findViewById(R.id.next).performClick();
        assertEquals(SelectProduct.class.getName(), next(details));
        assertEquals("Owner@Bar.ca", prefs().getString("email", ""));
        assertEquals("The Rink", prefs().getString("venue", ""));
        assertEquals("5551234", prefs().getString("phone", ""));
        assertTrue(prefs().getBoolean("subscribe", false));
        // location is read with default true, so false proves the screen wrote it.
        assertFalse(prefs().getBoolean("location", true));
    }

    @Test
    public void updatePostsTheDetailsForEveryDevice() throws Exception {
        server();
        // With these ids stored, next must stay on the screen and post one update per id.
        prefs().edit().putBoolean("ConnectionRedlight", true).putString("impeeID2", "yd-red")
                .putString("impeeID1B", "yd-box").putString("impeeIDLeft", "yd-left")
                .putBoolean("city1", true).putBoolean("cityL2", true).putBoolean("fiveMinLR", true)
                .putString("planId", "p9").commit();
        YourDetails details = open(YourDetails.class);
        fill(details, "new@bar.ca", "The Rink", "5551234");
        details.findViewById(R.id.next).performClick();
        assertNull(next(details));
        // StubServer keeps each raw form body under its device_id, in arrival order.
        waitFor(() -> StubServer.updates("yd-red").size() == 1 && StubServer.updates("yd-box").size() == 1
                && StubServer.updates("yd-left").size() == 1);
        // Form encoding turns @ into %40, the space into + and the comma into %2C. subscribe=0
        // because the box was left unchecked, and startsWith leaves the rest of the body
        // unchecked.
        assertTrue(StubServer.updates("yd-red").get(0).startsWith("email=new%40bar.ca&venue=The+Rink&phone=5551234"
                + "&device_id=yd-red&plan_id=p9&subscribe=0&mute=0&lang=en&teams=Montreal%2C"));
        assertTrue(StubServer.updates("yd-left").get(0).contains("&mute=1&lang=en&teams=Ottawa%2C&"));
        assertEquals("new@bar.ca", prefs().getString("email", ""));
    }

    @Test
    public void touchingTheBackgroundHidesTheKeyboard() {
        YourDetails details = open(YourDetails.class);
        View window = details.getWindow().getDecorView();
        EditText venue = details.findViewById(R.id.edit_venue);
        int[] at = new int[2];
        venue.getLocationInWindow(at);
        // getLocationInWindow gives the field's top-left in window pixels, so this taps 10 px in
        // from its left edge at half its height, sent through the decor view as a real touch would
        // be.
        touch(window, at[0] + 10, at[1] + venue.getHeight() / 2f);
        assertTrue(venue.hasFocus());
        InputMethodManager keyboard = showKeyboard(venue);
        // A second tap at 160, 440 of the window must hide the keyboard.
        touch(window, 160, 440);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void policyOpensThePrivacyPage() {
        YourDetails details = open(YourDetails.class);
        details.policy(null);
        Intent view = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The data must equal PRIVACY_URL parsed as a Uri.
        assertEquals(Uri.parse(string(R.string.PRIVACY_URL)), view.getData());
    }
}
