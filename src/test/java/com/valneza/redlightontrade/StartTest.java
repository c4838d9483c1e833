/*
 * Checks the start flow: RedlightStartActivity's timed splash and how it routes by preference
 * flags, the TerritoryActivity age gate, and the terms dialog of YourDetails. splash() creates the
 * start activity and steps the main looper to just before and just after 1.5 s, so the delay
 * itself is pinned. territory() fills in the gate and presses enter; results come back into the
 * start activity through receiveResult, as Android would on return from the gate.
 */
package com.valneza.redlightontrade;

import static com.valneza.redlightontrade.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.ListView;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The splash, after its 1.5 s: the intent it started and its request code. */
    private ShadowActivity.IntentForResult splash(ActivityController<RedlightStartActivity> start) {
        // setup() creates and resumes the activity, which queues its delayed launch.
        start.setup();
        // At 1400 ms nothing has started; the next 100 ms reach 1500 ms and the launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(shadowOf(start.get()).peekNextStartedActivityForResult());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return shadowOf(start.get()).getNextStartedActivityForResult();
    }

    private static String routed(ShadowActivity.IntentForResult started) {
        return started.intent.getComponent().getClassName();
    }

    @Test
    public void newInstallGoesToTheAgeGateFirst() {
        ActivityController<RedlightStartActivity> start = Robolectric.buildActivity(RedlightStartActivity.class);
        ShadowActivity.IntentForResult gate = splash(start);
        assertEquals(TerritoryActivity.class.getName(), routed(gate));
        // The gate is started for a result with request code 2, and the first log under the
        // EasyTracker tag names the start activity.
        assertEquals(2, gate.requestCode);
        assertTrue(ShadowLog.getLogsForTag("EasyTracker").get(0).msg.contains("RedlightStartActivity"));
    }

    @Test
    public void routesByWhatIsSetUp() {
        // Flags are added one at a time: agePass alone routes to YourDetails, adding
        // ConnectionRedlight routes to the bar screen, adding rightlight routes to SelectProduct;
        // each splash builds a new activity so the flags are read again.
        prefs().edit().putBoolean("agePass", true).commit();
        assertEquals(YourDetails.class.getName(), routed(splash(Robolectric.buildActivity(RedlightStartActivity.class))));
        prefs().edit().putBoolean("ConnectionRedlight", true).commit();
        assertEquals(BarActivationPackage.class.getName(),
                routed(splash(Robolectric.buildActivity(RedlightStartActivity.class))));
        prefs().edit().putBoolean("rightlight", true).commit();
        assertEquals(SelectProduct.class.getName(), routed(splash(Robolectric.buildActivity(RedlightStartActivity.class))));
    }

    @Test
    public void leavingDuringTheSplashOpensNothing() {
        ActivityController<RedlightStartActivity> start = Robolectric.buildActivity(RedlightStartActivity.class).setup();
        // The activity is destroyed before its 1.5 s are up, and once that time passes nothing is
        // started.
        start.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(shadowOf(start.get()).getNextStartedActivityForResult());
    }

    /**
     * A territory below 0 taps no row; the birthday is today moved back yearsAgo years and then on
     * daysLater days.
     */
    private TerritoryActivity territory(int territory, int yearsAgo, int daysLater) {
        TerritoryActivity gate = open(TerritoryActivity.class);
        ListView list = gate.findViewById(R.id.terrotoryList);
        if (territory >= 0) {
            list.performItemClick(null, territory, territory);
        }
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -yearsAgo);
        birthday.add(Calendar.DAY_OF_MONTH, daysLater);
        ((DatePicker) gate.findViewById(R.id.birthdayPicker)).updateDate(birthday.get(Calendar.YEAR),
                birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH));
        // Null stands for the clicked view.
        gate.enter(null);
        return gate;
    }

    @Test
    public void ageRuleOnBothSidesOfTheLegalAge() {
        // Worked example: a birthday exactly LEGAL_DRINKING_AGE years ago today passes and sets
        // agePass; one day later is a day short and sets ageFail; both cases finish the gate.
        assertTrue(territory(3, TerritoryActivity.LEGAL_DRINKING_AGE, 0).isFinishing());
        assertTrue(prefs().getBoolean("agePass", false));
        assertFalse(prefs().getBoolean("ageFail", false));

        // Cleared so the second case starts without the agePass flag from the first.
        prefs().edit().clear().commit();
        assertTrue(territory(3, TerritoryActivity.LEGAL_DRINKING_AGE, 1).isFinishing());
        assertFalse(prefs().getBoolean("agePass", false));
        assertTrue(prefs().getBoolean("ageFail", false));
    }

    @Test
    public void noTerritoryChosenAsksForOneAndStoresNothing() {
        // No territory tapped: the gate stays open, asks for a region and writes no preference,
        // whatever the age.
        TerritoryActivity gate = territory(-1, 40, 0);
        assertFalse(gate.isFinishing());
        assertEquals(string(R.string.MESSAGE_SELECT_REGION), message());
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void adultGoesOnToYourDetails() {
        ActivityController<RedlightStartActivity> start = Robolectric.buildActivity(RedlightStartActivity.class);
        ShadowActivity.IntentForResult gate = splash(start);
        territory(0, 30, 0);
        // The result code is RESULT_CANCELED in both this test and the minor's, so the route
        // follows the stored age flags, not the code.
        shadowOf(start.get()).receiveResult(gate.intent, Activity.RESULT_CANCELED, null);
        assertEquals(YourDetails.class.getName(), next(start.get()));
    }

    @Test
    public void minorSeesTheAgeGateAndLeaves() {
        ActivityController<RedlightStartActivity> start = Robolectric.buildActivity(RedlightStartActivity.class);
        ShadowActivity.IntentForResult gate = splash(start);
        territory(0, 16, 0);
        shadowOf(start.get()).receiveResult(gate.intent, Activity.RESULT_CANCELED, null);
        assertEquals(string(R.string.AGE_GATE), message());
        // Pressing OK clears ageFail, so the gate runs again next time, and finishes the start
        // activity.
        click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(prefs().getBoolean("ageFail", true));
        assertTrue(start.get().isFinishing());
    }

    @Test
    public void termsAreAskedUntilAgreed() {
        YourDetails details = open(YourDetails.class);
        assertEquals(string(R.string.agree_msg), message());
        // The terms dialog cannot be cancelled, so only its two buttons close it.
        assertFalse(shadowOf(dialog()).isCancelable());
        // Declining finishes the screen and stores no agree key.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(details.isFinishing());
        assertFalse(prefs().contains("agree"));

        open(YourDetails.class);
        AlertDialog terms = dialog();
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("agree", false));
        open(YourDetails.class);
        // After agreeing, a third open shows no new dialog, so dialog() still returns the earlier
        // one.
        assertSame(terms, dialog());
    }
}
