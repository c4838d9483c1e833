/*
 * Robolectric tests of the delay screen against the stub server. One slides the bar, presses done
 * and checks the stored delay, both update bodies and that the screen closes. The other checks
 * that a refused update leaves the screen open and shows the status.
 */
package com.valneza.redlightontrade;

import static com.valneza.redlightontrade.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AddDelayTest {

    @Before
    public void setUp() throws Exception {
        server();
    }

    /**
     * setProgress alone delivers no release event, so the listener's onStopTrackingTouch is called
     * by hand, as when a drag ends.
     */
    private static AddDelay slideTo(AddDelay delay, int seconds) {
        SeekBar bar = delay.findViewById(R.id.seekBar);
        bar.setProgress(seconds);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        return delay;
    }

    @Test
    public void doneStoresTheDelayPostsItAndCloses() throws Exception {
        prefs().edit().putString("impeeID2", "ad-red").putString("impeeID4B", "ad-box")
                .putString("venue", "Bar & Grill").putString("phone", "+15550100").commit();
        AddDelay delay = open(AddDelay.class);
        shadowOf(Looper.getMainLooper()).idle();
        TextView shown = delay.findViewById(R.id.progress);
        // Before any slide, the label reads "off" and done stays disabled.
        assertEquals(string(R.string.off), shown.getText().toString());
        assertFalse(delay.findViewById(R.id.doneBtn).isEnabled());

        slideTo(delay, 12);
        assertEquals("12s", shown.getText().toString());
        delay.findViewById(R.id.doneBtn).performClick();
        // The delay is kept as the text "12" under "delay" in the "storedelay" preferences.
        assertEquals("12", RuntimeEnvironment.getApplication().getSharedPreferences("storedelay", 0).getString("delay", ""));
        waitFor(() -> StubServer.updates("ad-red").size() == 1 && StubServer.updates("ad-box").size() == 1);
        assertTrue(StubServer.updates("ad-box").get(0).endsWith("&delay=12"));
        // Venue and phone arrive form-encoded: spaces as "+", "&" as "%26" and "+" as "%2B".
        assertTrue(StubServer.updates("ad-red").get(0).contains("&venue=Bar+%26+Grill&phone=%2B15550100&"));
        waitFor(delay::isFinishing);
    }

    @Test
    public void refusedUpdateShowsTheStatus() throws Exception {
        prefs().edit().putString("impeeID1", " ").commit();
        AddDelay delay = slideTo(open(AddDelay.class), 5);
        delay.findViewById(R.id.doneBtn).performClick();
        // The update for a device id of a single space is refused, and the alert carries status
        // 400 after the cannot-connect text.
        message(string(R.string.CANNOT_CONNECT) + " 400");
        assertFalse(delay.isFinishing());
    }
}
