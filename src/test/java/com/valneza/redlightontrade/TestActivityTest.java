/*
 * Robolectric tests for the device check screens, TestActivity and TestActivityBlackBox. Each test
 * seeds the shared prefs, opens a screen through TestSupport and waits for its success or fail
 * group to show. It then checks the pref keys the screen wrote, the dialog text after a light test
 * against StubServer, or the activity that retry or next starts. StubServer keeps its counts and
 * known devices in static maps that are never cleared, so each test uses its own device id.
 */
package com.valneza.redlightontrade;

import static com.valneza.redlightontrade.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    /**
     * Opens TestActivity with one string extra and blocks until its success group is visible,
     * failing after waitFor's roughly 10 s.
     */
    private static TestActivity check(String extra, String value) throws InterruptedException {
        TestActivity test = open(TestActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TestActivity.class).putExtra(extra, value));
        waitFor(() -> test.findViewById(R.id.test_success_group).getVisibility() == View.VISIBLE);
        return test;
    }

    @Test
    public void chosenSlotGetsTheDeviceAndTheNextSlotOpens() throws Exception {
        // Slot 1 is seeded as taken by tt-old, and chkRd3 and chkBB2 are set. The asserts expect
        // tt-dev in impeeID3 with redAct3, firstime3 and redAct2 true, slot 1 untouched, both chk
        // flags cleared and impeeID2B still empty.
        prefs().edit().putString("impeeId", "tt-dev").putBoolean("firstime1", true).putBoolean("redAct1", true)
                .putString("impeeID1", "tt-old").putBoolean("chkRd3", true).putBoolean("chkBB2", true).commit();
        check("from", "redlight");
        assertEquals("tt-dev", prefs().getString("impeeID3", ""));
        assertTrue(prefs().getBoolean("redAct3", false));
        assertTrue(prefs().getBoolean("firstime3", false));
        assertTrue(prefs().getBoolean("redAct2", false));
        assertEquals("tt-old", prefs().getString("impeeID1", ""));
        assertFalse(prefs().getBoolean("chkRd3", true));
        assertFalse(prefs().getBoolean("chkBB2", true));
        assertEquals("", prefs().getString("impeeID2B", ""));
    }

    @Test
    public void rightLightIsStoredAsRight() throws Exception {
        prefs().edit().putString("impeeId", "tt-right").commit();
        // With type=right the id must go to impeeIDRight only, with no impeeIDLeft key and
        // ConnectionRedlight not true.
        check("type", "right");
        assertEquals("tt-right", prefs().getString("impeeIDRight", ""));
        assertFalse(prefs().contains("impeeIDLeft"));
        assertFalse(prefs().getBoolean("ConnectionRedlight", false));
    }

    @Test
    public void lightTestReportsTheServersError() throws Exception {
        server();
        prefs().edit().putString("impeeId", "tt-unknown").commit();
        TestActivity test = check("from", "redlight");
        test.testLight(null);
        // Until the reply is handled, the latest dialog shows test_resopnce.
        assertEquals(string(R.string.test_resopnce), message());
        // StubServer only knows ids that reached it through an update or a token, so tt-unknown
        // gets a 200 reply carrying this error text.
        message("Unknown device: tt-unknown");
        assertEquals(1, StubServer.tests("tt-unknown"));
    }

    @Test
    public void lightTestAnsweredAfterLeavingShowsNoAlert() throws Exception {
        server();
        prefs().edit().putString("impeeId", "tt-gone").commit();
        TestActivity test = check("from", "redlight");
        test.testLight(null);
        test.finish();
        waitFor(() -> StubServer.tests("tt-gone") > 0);
        // Once the server has counted the request, the 300 ms sleep lets the reply come back
        // before the looper runs. The latest dialog must still be the test_resopnce one, so no
        // alert came after finish.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(string(R.string.test_resopnce), message());
    }

    @Test
    public void noDeviceFailsAfterTheTriesAndRetryGoesBack() throws Exception {
        TestActivity test = open(TestActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TestActivity.class).putExtra("from", "blackbox"));
        View fail = test.findViewById(R.id.test_fail_group);
        // No impeeId is stored here, so the fail group is only expected after the screen's tries.
        // The test sleeps 39 s and then waits up to about 10 s more.
        Thread.sleep(39000);
        waitFor(() -> fail.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, test.findViewById(R.id.test_success_group).getVisibility());
        test.retry(null);
        Intent retry = shadowOf(test).getNextStartedActivity();
        assertEquals(SelectNetworkActivity.class.getName(), retry.getComponent().getClassName());
        assertEquals("blackbox", retry.getStringExtra("from"));
        // CLEAR_TOP is tested as one bit, since other flags may be set too.
        assertTrue((retry.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void blackBoxCheckSucceedsOnceTheDeviceIsStored() throws Exception {
        server();
        prefs().edit().putString("impeeId", "tb-dev").commit();
        TestActivityBlackBox test = open(TestActivityBlackBox.class);
        waitFor(() -> test.findViewById(R.id.test_success_group).getVisibility() == View.VISIBLE);
        // After success the id must be in DeviceID and Connection must be true.
        assertEquals("tb-dev", prefs().getString("DeviceID", ""));
        assertTrue(prefs().getBoolean("Connection", false));
        test.testLight(null);
        message("Unknown device: tb-dev");
        assertEquals(1, StubServer.tests("tb-dev"));
        test.next(null);
        assertEquals(BarActivationPackage.class.getName(), next(test));
    }
}
