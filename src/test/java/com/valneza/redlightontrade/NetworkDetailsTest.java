/*
 * Checks NetworkDetailsActivity: where its Next leads, how it keeps the last password in its own
 * preferences file, when it refills the password field and how it hides the keyboard. details()
 * opens the screen in wifi mode for one SSID with one more extra, from or type, and that extra
 * decides which connect screen Next starts. Each test calls next(null) directly instead of tapping
 * a button, and reopening with details() is how the refill is observed.
 */
package com.valneza.redlightontrade;

import static com.valneza.redlightontrade.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.method.HideReturnsTransformationMethod;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkDetailsTest {

    /**
     * extra is either from or type; the first test shows from leading to ConnectActivity and type
     * to ConnectActivityType.
     */
    private static NetworkDetailsActivity details(String ssid, String extra, String value) {
        return open(NetworkDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                NetworkDetailsActivity.class).putExtra("mode", "wifi").putExtra("ssid", ssid).putExtra(extra, value));
    }

    private static EditText password(NetworkDetailsActivity details) {
        return details.findViewById(R.id.password);
    }

    @Test
    public void nextHandsTheNetworkToTheConnectScreen() {
        NetworkDetailsActivity details = details("Bar", "from", "blackbox");
        password(details).setText("pw1");
        // Null stands for the clicked view.
        details.next(null);
        Intent connect = shadowOf(details).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), connect.getComponent().getClassName());
        assertEquals("Bar", connect.getStringExtra("ssid"));
        assertEquals("blackbox", connect.getStringExtra("from"));
        // Next starts exactly one activity: after the connect intent is taken nothing else is
        // queued.
        assertNull(next(details));

        details = details("Bar", "type", "right");
        details.next(null);
        Intent typed = shadowOf(details).getNextStartedActivity();
        assertEquals(ConnectActivityType.class.getName(), typed.getComponent().getClassName());
        // The type extra is passed on unchanged to the typed connect screen.
        assertEquals("right", typed.getStringExtra("type"));
    }

    @Test
    public void lastPasswordIsKeptEncryptedForItsNetworkOnly() {
        NetworkDetailsActivity details = details("Bar", "from", "redlight");
        password(details).setText("pw1");
        details.next(null);
        // The password lives in the activity's own preferences file, named NetworkDetailsActivity,
        // not in the file that prefs() returns.
        SharedPreferences kept = RuntimeEnvironment.getApplication()
                .getSharedPreferences("NetworkDetailsActivity", Context.MODE_PRIVATE);
        String stored = kept.getString("pwd", "");
        // 32 uppercase hex digits encode 16 bytes, so the stored value is not the typed pw1.
        assertTrue(stored.matches("[0-9A-F]{32}"));

        // An SSID that differs only in letter case keeps the stored value, while a different name
        // removes both the pwd and ssid keys.
        details("bar", "from", "redlight");
        assertEquals(stored, kept.getString("pwd", ""));
        details("Cafe", "from", "redlight");
        assertFalse(kept.contains("pwd"));
        assertFalse(kept.contains("ssid"));
    }

    @Test
    public void rememberedPasswordIsRefilledForItsNetworkOnly() {
        // No next() call on this screen: the refill below follows from the typed text and the two
        // boxes alone.
        NetworkDetailsActivity details = details("Bar", "from", "redlight");
        password(details).setText("pw1");
        ((CheckBox) details.findViewById(R.id.rememberPasswordCheckBox)).setChecked(true);
        ((CheckBox) details.findViewById(R.id.showPasswordCheckBox)).setChecked(true);

        details = details("Bar", "from", "redlight");
        assertEquals("pw1", password(details).getText().toString());
        // HideReturnsTransformationMethod shows the text in the clear, which the show box asks
        // for.
        assertTrue(password(details).getTransformationMethod() instanceof HideReturnsTransformationMethod);

        // Another network starts empty, and only after Next with pw2 does it refill with pw2.
        details = details("Cafe", "from", "redlight");
        assertEquals("", password(details).getText().toString());
        password(details).setText("pw2");
        details.next(null);
        details = details("Cafe", "from", "redlight");
        assertEquals("pw2", password(details).getText().toString());

        ((CheckBox) details.findViewById(R.id.rememberPasswordCheckBox)).setChecked(false);
        // Unchecking the remember box on the open screen leaves the next open of the same network
        // empty.
        assertEquals("", password(details("Cafe", "from", "redlight")).getText().toString());
    }

    @Test
    public void touchingTheBackgroundHidesTheKeyboard() {
        NetworkDetailsActivity details = details("Bar", "from", "redlight");
        InputMethodManager keyboard = showKeyboard(password(details));
        touch(details.findViewById(R.id.top), 5, 5);
        // A touch at 5,5 on the top view, outside the field, hides the keyboard that
        // showKeyboard() opened.
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }
}
