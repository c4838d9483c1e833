/*
 * Drives the app's menu screens and checks which activity each tap starts and with which extras,
 * with the connection flags set through prefs() before a screen is opened. Each test opens a
 * screen with open(), clicks its public views, then reads the started intent either whole through
 * its shadow or as a class name through next(). Drawer tests call settle() after every click that
 * opens or closes a drawer, because the slide only moves while the main looper runs and the decor
 * view is drawn. networks() sets the Wi-Fi state before SelectNetworkActivity is created, and
 * pick() taps one row of its list.
 */
package com.valneza.redlightontrade;

import static com.valneza.redlightontrade.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /** Lets the drawer's slide run to its end, frame by frame, as the screen would draw it. */
    private static void settle(Activity activity) {
        // The 480 by 800 bitmap only gives draw() a surface; drawing the decor view each frame is
        // what lets the DrawerLayout compute its next scroll step.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms move the main looper clock 960 ms in total, so a slide that ends
        // within that time is finished when this returns.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    @Test
    public void mainScreenShowsLocationHelpOnceAndLeadsToSetUp() {
        // Opened with no connection flag set, so the first image leads to setup rather than to the
        // bar screen.
        SelectProduct main = open(SelectProduct.class);
        // help(16) is expected only on this first open; both the help button and the reopen below
        // expect help(9), so the first text is not shown again.
        assertEquals(help(16), message());
        main.firstImage.performClick();
        // Taken whole rather than through next(), because its extras are checked as well as its
        // class.
        Intent setUp = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), setUp.getComponent().getClassName());
        // Both extras are present but empty when neither product is connected.
        assertEquals("", setUp.getStringExtra("type"));
        assertEquals("", setUp.getStringExtra("from"));
        main.secondImage.performClick();
        assertEquals(RedlightReminder.class.getName(), next(main));
        main.help.performClick();
        assertEquals(help(9), message());

        // commit() writes at once, so the screen opened next already reads the black-box flag and
        // its first image goes to the bar screen with from=blackbox.
        prefs().edit().putBoolean("ConnectionBlackBox", true).commit();
        SelectProduct again = open(SelectProduct.class);
        assertEquals(help(9), message());
        again.firstImage.performClick();
        Intent bar = shadowOf(again).getNextStartedActivity();
        assertEquals(BarActivationPackage.class.getName(), bar.getComponent().getClassName());
        assertEquals("blackbox", bar.getStringExtra("from"));
    }

    @Test
    public void drawerIsLockedUntilBothAreConnected() {
        SelectProduct main = open(SelectProduct.class);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // With neither flag set the dash button is hidden and the drawer cannot be swiped open.
        assertEquals(View.INVISIBLE, main.dash.getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.LEFT));

        // Both flags are needed; the screen is reopened because the lock is set when it is
        // created.
        prefs().edit().putBoolean("ConnectionBlackBox", true).putBoolean("ConnectionRedlight", true).commit();
        main = open(SelectProduct.class);
        drawer = main.findViewById(R.id.drawer_layout);
        main.dash.performClick();
        settle(main);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        // The settings link starts nothing while the drawer is still open; the launch comes only
        // once settle() has let it close.
        main.settingsLink.performClick();
        assertNull(next(main));
        settle(main);
        assertEquals(SettingsActivity.class.getName(), next(main));
    }

    @Test
    public void drawerLinksOpenTheirScreens() {
        SettingNavigation settings = open(SettingNavigation.class);
        DrawerLayout drawer = settings.findViewById(R.id.drawer_layout);
        settings.dash.performClick();
        settle(settings);
        // SettingNavigation's drawer is checked on Gravity.START, where SelectProduct's is checked
        // on Gravity.LEFT.
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        settings.reminderLink.performClick();
        settle(settings);
        // The reminder link both closes the drawer and, once it is closed, starts the reminder
        // screen.
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals(RedlightReminder.class.getName(), next(settings));
        settings.settingsLink.performClick();
        // On SettingNavigation the settings link starts SettingNavigation itself.
        assertEquals(SettingNavigation.class.getName(), next(settings));
    }

    @Test
    public void drawerLinkOpensItsScreenOnlyOnce() {
        prefs().edit().putBoolean("leftlight", true).commit();
        RedlightReminder reminder = open(RedlightReminder.class);
        reminder.dash.performClick();
        settle(reminder);
        // The link is tapped with the drawer open, and the bar screen starts after settle() lets
        // it close.
        reminder.barActivationItem.performClick();
        settle(reminder);
        assertEquals(BarActivationPackage.class.getName(), next(reminder));
        reminder.dash.performClick();
        settle(reminder);
        // Opening and closing the drawer again without tapping a link starts nothing, so the
        // earlier link is not launched a second time.
        reminder.dash.performClick();
        settle(reminder);
        assertNull(next(reminder));
    }

    @Test
    public void settingsListOpensDelayAndClearWifi() {
        SettingNavigation settings = open(SettingNavigation.class);
        settings.delay.performClick();
        // next() takes this intent off the queue, so the following click is read on its own.
        assertEquals(AddDelay.class.getName(), next(settings));
        settings.clBlackBox.performClick();
        Intent clear = shadowOf(settings).getNextStartedActivity();
        assertEquals(ClearWiFiActivity.class.getName(), clear.getComponent().getClassName());
        // The clear-Wi-Fi entry marks its target with from=blackbox.
        assertEquals("blackbox", clear.getStringExtra("from"));
    }

    @Test
    public void setUpChoiceOpensTheNetworkListForThatProduct() {
        // type is passed as an empty string, and the network intent below carries the same value
        // on.
        SettingsActivity choice = open(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("type", ""));
        choice.findViewById(R.id.redLight).performClick();
        Intent network = shadowOf(choice).getNextStartedActivity();
        assertEquals(SelectNetworkActivity.class.getName(), network.getComponent().getClassName());
        // The product view tapped decides from: redLight gives redlight here and blackBox gives
        // blackbox below.
        assertEquals("redlight", network.getStringExtra("from"));
        assertEquals("", network.getStringExtra("type"));
        choice.findViewById(R.id.blackBox).performClick();
        assertEquals("blackbox", shadowOf(choice).getNextStartedActivity().getStringExtra("from"));
    }

    /**
     * Must run before open(), as the list is built when the activity is created; a null ssid
     * removes the Wi-Fi service altogether instead of setting an empty network.
     */
    private static SelectNetworkActivity networks(String ssid) {
        if (ssid != null) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(ssid);
            WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
            shadowOf(wifi).setConnectionInfo(info);
        } else {
            // no Wi-Fi service: no current network can be read
            ShadowContextImpl context = Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext());
            context.setSystemService(Context.WIFI_SERVICE, null);
        }
        // from=redlight is fixed here, so every row's intent is expected to carry it on.
        return open(SelectNetworkActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SelectNetworkActivity.class).putExtra("from", "redlight"));
    }

    private static Intent pick(SelectNetworkActivity networks, int row) {
        ListView list = networks.findViewById(R.id.network_list);
        // No row view is passed; position and id are both the row index, and the started intent is
        // taken off the queue and returned.
        list.performItemClick(null, row, row);
        return shadowOf(networks).getNextStartedActivity();
    }

    @Test
    public void currentNetworkIsOfferedFirst() {
        SelectNetworkActivity networks = networks("Bar Wifi");
        ListView list = networks.findViewById(R.id.network_list);
        // With a current network the list holds 4 rows: row 0 is that network, row 2 starts WPS
        // and row 3 clears Wi-Fi.
        assertEquals(4, list.getAdapter().getCount());
        Intent current = pick(networks, 0);
        assertEquals(NetworkDetailsActivity.class.getName(), current.getComponent().getClassName());
        // The current network's SSID goes to the details screen as the ssid extra.
        assertEquals("Bar Wifi", current.getStringExtra("ssid"));
        assertEquals("redlight", current.getStringExtra("from"));
        assertEquals("wps", pick(networks, 2).getStringExtra("mode"));
        assertEquals(ClearWiFiActivity.class.getName(), pick(networks, 3).getComponent().getClassName());
    }

    @Test
    public void withoutCurrentNetworkTheRowsShift() {
        SelectNetworkActivity networks = networks(null);
        ListView list = networks.findViewById(R.id.network_list);
        // Without a current network only 2 rows remain, so WPS moves from row 2 to row 1 and row 0
        // becomes the other-network entry.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(string(R.string.OTHER_NETWORK), list.getAdapter().getItem(0));
        Intent other = pick(networks, 0);
        assertEquals("wifi", other.getStringExtra("mode"));
        // The other-network row leaves ssid unset, so the details screen gets no name to show.
        assertNull(other.getStringExtra("ssid"));
        assertEquals("wps", pick(networks, 1).getStringExtra("mode"));
    }
}
