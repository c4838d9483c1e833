/*
 * Robolectric tests of the bar activation screen against the stub server. Each test presets
 * preference flags and device ids, opens the screen with a "from" extra and clicks its tabs, slots
 * and dialogs. It then checks the drawn state, the stored preferences, the update bodies and test
 * calls each device id received, and the message shown. Every test uses its own device ids, and
 * the stub keeps updates and tests per id.
 */
package com.valneza.redlightontrade;

import static com.valneza.redlightontrade.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BarActivationTest {

    @Before
    public void setUp() throws Exception {
        server();
    }

    private static BarActivationPackage bar(String from) {
        BarActivationPackage bar = open(BarActivationPackage.class,
                new Intent(RuntimeEnvironment.getApplication(), BarActivationPackage.class).putExtra("from", from));
        // Idling the main looper for 100 ms lets work the screen posts while starting run before
        // the test inspects it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return bar;
    }

    private static void tapCity(BarActivationPackage bar, int position) {
        ListView cities = bar.findViewById(R.id.cities_list);
        // Children are indexed from the first visible row, which is position 0 here because the
        // list is never scrolled.
        cities.performItemClick(cities.getChildAt(position), position, position);
    }

    private static int circle(BarActivationPackage bar, int position) {
        ListView cities = bar.findViewById(R.id.cities_list);
        ImageView circle = cities.getChildAt(position).findViewById(R.id.circle);
        // The resource id the circle's drawable was created from tells a selected city from a
        // deselected one.
        return shadowOf(circle.getDrawable()).getCreatedFromResId();
    }

    /** The fields of the last update body the stand-in received for the device. */
    private static String lastUpdate(String device) {
        List<String> bodies = StubServer.updates(device);
        // Callers wait for at least one update first, since an empty list has no last element.
        return bodies.get(bodies.size() - 1);
    }

    @Test
    public void citiesTabUpdatesEveryDevice() throws Exception {
        prefs().edit().putBoolean("city1", true).putString("impeeID3", "ct-red").putString("impeeID5B", "ct-box")
                .putString("venue", "Bar & Grill").putString("phone", "+15550100").commit();
        BarActivationPackage bar = bar(null);
        // The stored city1 flag shows as selected, and update stays disabled until a city changes.
        assertEquals(R.drawable.city_selected, circle(bar, 1));
        assertEquals(R.drawable.city_deselected, circle(bar, 2));
        assertFalse(bar.update.isEnabled());

        tapCity(bar, 2);
        assertTrue(bar.update.isEnabled());
        assertEquals(R.drawable.city_selected, circle(bar, 2));
        bar.update.performClick();
        assertEquals(string(R.string.sure_update), message());
        // Confirming saves the new choice and sends an update to both the red light and the box.
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("city2", false));
        assertFalse(prefs().getBoolean("fiveMin", true));
        waitFor(() -> StubServer.updates("ct-red").size() == 1 && StubServer.updates("ct-box").size() == 1);
        // The box's body carries its own id, an empty plan, mute=0 for the unchecked five-minute
        // box, and the chosen teams joined by an encoded comma.
        assertTrue(lastUpdate("ct-box").contains("&device_id=ct-box&plan_id=&subscribe=0&mute=0&lang=en&teams=Montreal%2COttawa&"));
        assertTrue(lastUpdate("ct-red").contains("&venue=Bar+%26+Grill&phone=%2B15550100&"));
    }

    @Test
    public void updateWithoutACityIsRefused() {
        prefs().edit().putBoolean("city1", true).commit();
        BarActivationPackage bar = bar("");
        // Tapping the only chosen city deselects it, so the confirmed update is refused and city1
        // stays stored.
        tapCity(bar, 1);
        bar.update.performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(string(R.string.SETTINGS_FAIL), message());
        assertTrue(prefs().getBoolean("city1", false));
    }

    @Test
    public void fiveMinuteBoxPostsMuteForEveryDevice() throws Exception {
        prefs().edit().putString("impeeID1", "fm-red").putString("impeeID2B", "fm-box").commit();
        BarActivationPackage bar = bar(null);
        CheckBox fiveMin = bar.findViewById(R.id.fiveMinCheck);
        fiveMin.setChecked(true);
        // Switching tab after checking the box stores fiveMin and sends mute=1 to both paired
        // devices; unchecking it later sends a second round with mute=0.
        bar.redlight.performClick();
        assertTrue(prefs().getBoolean("fiveMin", false));
        waitFor(() -> StubServer.updates("fm-red").size() == 1 && StubServer.updates("fm-box").size() == 1);
        assertTrue(lastUpdate("fm-red").contains("&mute=1&"));
        assertTrue(lastUpdate("fm-box").contains("&mute=1&"));

        bar.cities.performClick();
        ((CheckBox) bar.findViewById(R.id.fiveMinCheck)).setChecked(false);
        waitFor(() -> StubServer.updates("fm-red").size() == 2 && StubServer.updates("fm-box").size() == 2);
        assertTrue(lastUpdate("fm-red").contains("&mute=0&"));
        assertTrue(lastUpdate("fm-box").contains("&mute=0&"));
    }

    @Test
    public void testAllReportsTheDevicesTheServerDoesNotKnow() throws Exception {
        // The stub does not know this id, so testing all devices reports it by name once the
        // prompt is answered with the negative button.
        prefs().edit().putString("impeeID4", "ta-unknown").commit();
        BarActivationPackage bar = bar(null);
        bar.testALL.performClick();
        assertEquals(string(R.string.test_resopnce), message());
        click(AlertDialog.BUTTON_NEGATIVE);
        message("Unknown device: ta-unknown");
    }

    @Test
    public void redLightTestAllTestsEachPairedDeviceOnce() throws Exception {
        prefs().edit().putString("impeeID1", "tr-1").putString("impeeID3", "tr-3").commit();
        BarActivationPackage bar = bar(null);
        bar.redlight.performClick();
        bar.findViewById(R.id.testredlight).performClick();
        waitFor(() -> StubServer.tests("tr-1") > 0 && StubServer.tests("tr-3") > 0);
        // The pause lets any duplicate test call reach the stub before counting. Exactly one call
        // goes to each paired id and none to the empty id of unpaired slot 2.
        Thread.sleep(300);
        assertEquals(1, StubServer.tests("tr-1"));
        assertEquals(1, StubServer.tests("tr-3"));
        assertEquals(0, StubServer.tests(""));
    }

    @Test
    public void redLightSlotsFollowThePairedDevices() {
        BarActivationPackage bar = bar(null);
        bar.redlight.performClick();
        TextView slot1 = bar.findViewById(R.id.txt11);
        // With nothing paired, only slot 1 can be activated; its test button and slot 2 stay
        // disabled.
        assertEquals(string(R.string.activate_redlight), slot1.getText().toString());
        assertTrue(slot1.isEnabled());
        assertFalse(bar.findViewById(R.id.txt12).isEnabled());
        assertFalse(bar.findViewById(R.id.txt21).isEnabled());

        prefs().edit().putBoolean("firstime1", true).putBoolean("redAct1", true).putBoolean("redAct2", true)
                .putString("impeeID1", "rs-1").commit();
        // Reopening the tab rereads the flags. Slot 1 now shows its paired name, with remove
        // visible and test enabled, and slot 2 becomes the next slot to activate.
        bar.redlight.performClick();
        assertEquals(string(R.string.redlight1), ((TextView) bar.findViewById(R.id.txt11)).getText().toString());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.txt13).getVisibility());
        assertTrue(bar.findViewById(R.id.txt12).isEnabled());
        TextView slot2 = bar.findViewById(R.id.txt21);
        assertEquals(string(R.string.activate_redlight), slot2.getText().toString());
        assertTrue(slot2.isEnabled());
        assertFalse(bar.findViewById(R.id.txt31).isEnabled());

        slot2.performClick();
        // Activating slot 2 stores chkRd2 and opens the network list for a red light.
        assertTrue(prefs().getBoolean("chkRd2", false));
        Intent network = shadowOf(bar).getNextStartedActivity();
        assertEquals(SelectNetworkActivity.class.getName(), network.getComponent().getClassName());
        assertEquals("redlight", network.getStringExtra("from"));

        bar.findViewById(R.id.txt13).performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        // Confirming remove clears the device id and the active flag, and the slot returns to its
        // activate label.
        assertEquals("", prefs().getString("impeeID1", "x"));
        assertFalse(prefs().getBoolean("redAct1", true));
        assertEquals(string(R.string.activate_redlight), ((TextView) bar.findViewById(R.id.txt11)).getText().toString());
    }

    @Test
    public void blackBoxTestOfAKnownDeviceShowsNoError() throws Exception {
        prefs().edit().putBoolean("ConnectionBlackBox", true).putBoolean("ConnectionRedlight", true)
                .putBoolean("first_tick", true).putBoolean("BlackAct1", true).putString("impeeID1B", "bb-known").commit();
        BarActivationPackage bar = bar("blackbox");
        assertEquals(string(R.string.blackbox1), ((TextView) bar.findViewById(R.id.txt11)).getText().toString());
        bar.cities.performClick();
        ((CheckBox) bar.findViewById(R.id.fiveMinCheck)).setChecked(true);
        waitFor(() -> StubServer.updates("bb-known").size() == 1);

        bar.blackbox.performClick();
        bar.findViewById(R.id.txt12).performClick();
        // Testing a known box first shows help entry 21. After the stub logs the blink and the
        // main looper runs the reply, the same message is still shown, so no error replaced it.
        assertEquals(help(21), message());
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("blinking bb-known")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(help(21), message());
    }

    @Test
    public void testWithoutTheServerShowsCannotConnect() throws Exception {
        prefs().edit().putBoolean("firstime1", true).putBoolean("redAct1", true).putString("impeeID1", "nc-1").commit();
        BarActivationPackage bar = bar(null);
        bar.redlight.performClick();
        StubServer.stop();
        try {
            bar.findViewById(R.id.txt12).performClick();
            // With the stub stopped, the test call fails and the cannot-connect alert is expected;
            // the finally block restarts the stub for the tests that follow.
            message(string(R.string.CANNOT_CONNECT));
        } finally {
            StubServer.start();
        }
    }
}
