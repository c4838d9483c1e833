/*
 * Static helpers that the Robolectric tests import: they read the redlightprefs file, start
 * StubServer, open activities and poll for the results of background work. The helpers that wait,
 * click or touch idle the main looper, because Robolectric queues main-thread work and only runs
 * it then. waitFor also sleeps between checks so that network threads can finish.
 */
package com.valneza.redlightontrade;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

/** What the tests share: prefs, the stand-in server, waiting for background work, dialogs, touch. */
final class TestSupport {

    private TestSupport() {
    }

    static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("redlightprefs", 0);
    }

    static void server() throws Exception {
        StubServer.start();
    }

    /** Runs the main looper until the condition holds: network calls run on their own threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of a looper run and a 20 ms sleep give about 10 s before fail throws an
        // AssertionError.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its views are laid out before the test uses them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** The class of the next activity that the screen started, or null. */
    static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns, so a second call gives the
        // following start or null.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message() {
        AlertDialog dialog = dialog();
        // Null when no alert dialog has been shown yet.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    static String message(String expected) throws InterruptedException {
        // expected goes first in equals, so a null message just keeps the loop waiting.
        waitFor(() -> expected.equals(message()));
        return message();
    }

    static void click(int button) {
        // button is a DialogInterface.BUTTON_ constant; with no dialog shown this throws
        // NullPointerException.
        dialog().getButton(button).performClick();
        // Runs what the click posted to the main thread before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the soft keyboard for the field and returns the manager that shows it. */
    static InputMethodManager showKeyboard(View field) {
        InputMethodManager keyboard = (InputMethodManager) field.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(field, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        return keyboard;
    }

    /** A tap at x, y of the view: down, then up. */
    static void touch(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // x and y are in the view's coordinates; the up event comes 10 ms after the down, both
        // with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String help(int entry) {
        // An entry past the end of help_text throws ArrayIndexOutOfBoundsException.
        return RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.help_text)[entry];
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
