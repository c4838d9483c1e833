/*
 * Checks RedlightReminder's per-side state: choosing cities through LeftRightCitySelect,
 * unpairing, the five-minute box and the test light. cities() opens the picker for one side by
 * calling the activation handler directly and checks its type extra; tap() clicks a row of its
 * list. The leftlight and rightlight flags in prefs decide whether saving a choice closes the
 * picker or goes on to network selection. Two tests start StubServer through server() and read
 * what it recorded for each device id.
 */
package com.valneza.redlightontrade;

import static com.valneza.redlightontrade.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private static LeftRightCitySelect cities(RedlightReminder reminder, boolean left) {
        if (left) {
            reminder.LeftActivation(null);
        } else {
            reminder.RightActivation(null);
        }
        // The handler starts the picker with type left or right; taking the intent here leaves the
        // queue empty for later checks.
        Intent select = shadowOf(reminder).getNextStartedActivity();
        assertEquals(left ? "left" : "right", select.getStringExtra("type"));
        return open(LeftRightCitySelect.class, select);
    }

    private static void tap(LeftRightCitySelect select, int position) {
        ListView list = select.findViewById(R.id.cities_list);
        // getChildAt counts visible children, so this child is the tapped row only while the list
        // shows its rows from the top.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void citiesChosenForAPairedSideAreListedUnderIt() {
        prefs().edit().putBoolean("leftlight", true).commit();
        // The controller is kept so the same reminder can be paused and resumed to reload its
        // lists.
        ActivityController<RedlightReminder> controller = Robolectric.buildActivity(RedlightReminder.class).setup();
        LeftRightCitySelect select = cities(controller.get(), true);
        tap(select, 0);
        tap(select, 4);
        // With the side already paired, save finishes the picker and starts nothing.
        select.save(null);
        assertTrue(select.isFinishing());
        assertNull(next(select));

        // Resuming makes the reminder build its lists again; rows 0 and 4 appear in row order,
        // Toronto then Calgary, under the left side only.
        controller.pause().resume();
        ListAdapter left = ((ListView) controller.get().findViewById(R.id.leftList)).getAdapter();
        assertEquals(2, left.getCount());
        assertEquals("Toronto", left.getItem(0));
        assertEquals("Calgary", left.getItem(1));
        assertEquals(0, ((ListView) controller.get().findViewById(R.id.rightList)).getAdapter().getCount());

        LeftRightCitySelect again = cities(controller.get(), true);
        ListView list = again.findViewById(R.id.cities_list);
        ImageView mark = list.getChildAt(4).findViewById(R.id.circle);
        // Reopening the picker marks the saved row 4 with the selected circle drawable.
        assertEquals(R.drawable.city_selected, shadowOf(mark.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void unpairedSideGoesOnToPairing() {
        // Opened with no side paired.
        RedlightReminder reminder = open(RedlightReminder.class);
        LeftRightCitySelect select = cities(reminder, false);
        tap(select, 1);
        select.save(null);
        // Row 1 on the right side is stored as cityR1, and the picker then starts network
        // selection with type right and no from extra.
        assertTrue(prefs().getBoolean("cityR1", false));
        Intent network = shadowOf(select).getNextStartedActivity();
        assertEquals(SelectNetworkActivity.class.getName(), network.getComponent().getClassName());
        assertEquals("right", network.getStringExtra("type"));
        assertFalse(network.hasExtra("from"));
    }

    @Test
    public void unpairClearsTheSideOnlyWhenConfirmed() {
        prefs().edit().putBoolean("leftlight", true).putBoolean("rightlight", true).commit();
        RedlightReminder reminder = open(RedlightReminder.class);
        assertEquals(View.VISIBLE, reminder.testRight.getVisibility());
        // Unpair asks first; the negative button leaves the rightlight flag set.
        reminder.unpairRight.performClick();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(prefs().getBoolean("rightlight", false));
        reminder.unpairRight.performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        // Confirming clears only the right side and hides its test button, while leftlight stays
        // set.
        assertFalse(prefs().getBoolean("rightlight", true));
        assertTrue(prefs().getBoolean("leftlight", false));
        assertEquals(View.INVISIBLE, reminder.testRight.getVisibility());
    }

    @Test
    public void fiveMinuteBoxPostsForEachPairedSide() throws Exception {
        server();
        // Only the right device id and the cityR3 choice are set; no paired flag is needed for the
        // post.
        prefs().edit().putString("impeeIDRight", "rm-right").putBoolean("cityR3", true).commit();
        RedlightReminder reminder = open(RedlightReminder.class);
        ((CheckBox) reminder.findViewById(R.id.fiveMinCheck)).setChecked(true);
        // Checking the box stores fiveMinLR and sends one update for rm-right, whose body carries
        // mute=1, an empty plan_id and the city chosen for that side.
        assertTrue(prefs().getBoolean("fiveMinLR", false));
        waitFor(() -> StubServer.updates("rm-right").size() == 1);
        assertTrue(StubServer.updates("rm-right").get(0).contains("&device_id=rm-right&plan_id=&subscribe=0&mute=1&lang=en&teams=Winnipeg&"));
    }

    @Test
    public void rightTestUsesTheRightDevice() throws Exception {
        server();
        // Both device ids are set, so the count below shows the right test went to rm-r alone.
        prefs().edit().putBoolean("rightlight", true).putString("impeeIDLeft", "rm-l").putString("impeeIDRight", "rm-r").commit();
        RedlightReminder reminder = open(RedlightReminder.class);
        reminder.testLightRight(null);
        // The reply text is checked first, then the message for the device the server does not
        // know, and the server counts one test for rm-r.
        assertEquals(string(R.string.test_resopnce), message());
        message("Unknown device: rm-r");
        assertEquals(1, StubServer.tests("rm-r"));
    }
}
