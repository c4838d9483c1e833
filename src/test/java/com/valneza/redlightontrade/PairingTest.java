/*
 * Runs the pairing flow against StubServer, which server() starts before each test. pair() goes
 * from NetworkDetailsActivity through ConnectActivity, or its Type subclass, to TestActivity,
 * using waitFor() wherever the result is not ready when the call returns; each test then checks
 * the preference keys that the pairing wrote. The later tests call the token client directly to
 * check the request headers and the refusal on the vendor host, and one stops the server to make
 * the token request fail.
 */
package com.valneza.redlightontrade;

import static com.valneza.redlightontrade.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drarevel.blinkup.retrofit.ImpOkHttpClient;
import com.drarevel.blinkup.retrofit.Token;

import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    @Before
    public void setUp() throws Exception {
        server();
    }

    /** NetworkDetailsActivity's Next through ConnectActivity to TestActivity's success view. */
    private TestActivity pair(Intent network) throws InterruptedException {
        NetworkDetailsActivity details = open(NetworkDetailsActivity.class, network);
        ((EditText) details.findViewById(R.id.password)).setText("secret");
        details.next(null);
        Intent connect = shadowOf(details).getNextStartedActivity();
        // The typed password travels to the connect screen as an extra.
        assertEquals("secret", connect.getStringExtra("password"));
        // open() needs a class, so the one the intent names is picked by its Type suffix;
        // ConnectActivityType extends ConnectActivity, so both fit the variable below.
        Class<? extends ConnectActivity> type = connect.getComponent().getClassName().endsWith("Type")
                ? ConnectActivityType.class : ConnectActivity.class;
        ConnectActivity connecting = open(type, connect);
        connecting.ready(null);
        // peek does not take the intent off the queue, so the get on the next line still returns
        // it.
        waitFor(() -> shadowOf(connecting).peekNextStartedActivity() != null);
        Intent test = shadowOf(connecting).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), test.getComponent().getClassName());
        TestActivity testActivity = open(TestActivity.class, test);
        // The success group turning visible marks the end of pairing; the caller reads preferences
        // only after this.
        waitFor(() -> testActivity.findViewById(R.id.test_success_group).getVisibility() == View.VISIBLE);
        return testActivity;
    }

    @Test
    public void redLightPairsIntoSlotOne() throws Exception {
        Intent network = new Intent(RuntimeEnvironment.getApplication(), NetworkDetailsActivity.class)
                .putExtra("mode", "wifi").putExtra("ssid", "Bar").putExtra("from", "redlight");
        TestActivity test = pair(network);

        String device = prefs().getString("impeeId", "");
        // The device id comes back with a device- prefix, and a non-empty planId is stored with
        // it.
        assertTrue(device.startsWith("device-"));
        assertFalse(prefs().getString("planId", "").isEmpty());
        assertTrue(prefs().getBoolean("ConnectionRedlight", false));
        // The same id is copied into slot key impeeID1, and redAct1 marks that slot as active.
        assertEquals(device, prefs().getString("impeeID1", ""));
        assertTrue(prefs().getBoolean("redAct1", false));
        // The first BlinkupController log carries the network name and password that were sent.
        assertTrue(ShadowLog.getLogsForTag("BlinkupController").get(0).msg.contains("ssid=Bar password=secret"));

        test.next(null);
        Intent bar = shadowOf(test).getNextStartedActivity();
        assertEquals(BarActivationPackage.class.getName(), bar.getComponent().getClassName());
        assertEquals("redlight", bar.getStringExtra("from"));
        BarActivationPackage slots = open(BarActivationPackage.class, bar);
        // Tapping the red light entry labels slot txt11 with the redlight1 text.
        slots.redlight.performClick();
        assertEquals(string(R.string.redlight1), ((TextView) slots.findViewById(R.id.txt11)).getText().toString());
    }

    @Test
    public void planIdIsKeptForTheNextToken() throws Exception {
        // A planId already stored survives the pairing unchanged, while the black-box flag and
        // slot key impeeID1B are written.
        prefs().edit().putString("planId", "plan-bar").commit();
        Intent network = new Intent(RuntimeEnvironment.getApplication(), NetworkDetailsActivity.class)
                .putExtra("mode", "wps").putExtra("from", "blackbox");
        pair(network);
        assertEquals("plan-bar", prefs().getString("planId", ""));
        assertTrue(prefs().getBoolean("ConnectionBlackBox", false));
        assertEquals(prefs().getString("impeeId", ""), prefs().getString("impeeID1B", ""));
    }

    @Test
    public void leftLightPairsAndReturnsToTheReminder() throws Exception {
        Intent network = new Intent(RuntimeEnvironment.getApplication(), NetworkDetailsActivity.class)
                .putExtra("mode", "wifi").putExtra("ssid", "Bar").putExtra("type", "left");
        TestActivity test = pair(network);
        // The default x keeps the check from passing when both keys are absent, as two empty
        // defaults would.
        assertEquals(prefs().getString("impeeId", ""), prefs().getString("impeeIDLeft", "x"));

        test.next(null);
        // leftlight is set by Next on TestActivity, not by the pairing itself.
        assertTrue(prefs().getBoolean("leftlight", false));
        Intent reminder = shadowOf(test).getNextStartedActivity();
        assertEquals(RedlightReminder.class.getName(), reminder.getComponent().getClassName());
        // Back on the reminder the left test button is shown for the newly paired side.
        assertEquals(View.VISIBLE, open(RedlightReminder.class, reminder).testLeft.getVisibility());
    }

    @Test
    public void failedTokenRequestShowsCannotConnect() throws Exception {
        // With the server down the token request fails; finally restarts it even when an assertion
        // below fails.
        StubServer.stop();
        try {
            Intent connect = new Intent(RuntimeEnvironment.getApplication(), ConnectActivity.class)
                    .putExtra("mode", "wifi").putExtra("from", "redlight");
            ConnectActivity connecting = open(ConnectActivity.class, connect);
            connecting.ready(null);
            message(string(R.string.CANNOT_CONNECT));
            // After the failure no TestActivity is started.
            assertNull(next(connecting));
        } finally {
            StubServer.start();
        }
    }

    @Test
    public void setupTokenRequestCarriesKeyAndUserAgent() throws Exception {
        AtomicReference<Response<Token>> answer = new AtomicReference<>();
        // The key is abc and the plan plan7; the empty onFailure leaves answer null, so the wait
        // below ends only on a response.
        new ImpOkHttpClient("https://setup.example/", "abc").acquireSetupToken("plan7", new Callback<Token>() {
            @Override
            public void onResponse(Call<Token> call, Response<Token> response) {
                answer.set(response);
            }

            @Override
            public void onFailure(Call<Token> call, Throwable t) {
            }
        });
        waitFor(() -> answer.get() != null);
        assertEquals("plan7", answer.get().body().plan_id);
        // The Authorization header is compared against a fixed Basic value, and one User-agent
        // entry must end in v6.3.2.
        assertEquals("Basic YWJjOg==", StubServer.lastAcquireHeaders().get("Authorization").get(0));
        assertTrue(StubServer.lastAcquireHeaders().get("User-agent").stream().anyMatch(agent -> agent.endsWith(" v6.3.2")));
    }

    @Test
    public void pinnedVendorHostRefusesOtherCertificates() throws Exception {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // The success callback is left empty, so the wait below ends only when the request fails
        // on this host.
        new ImpOkHttpClient("https://api.vendor.example/", "abc").acquireSetupToken("", new Callback<Token>() {
            @Override
            public void onResponse(Call<Token> call, Response<Token> response) {
            }

            @Override
            public void onFailure(Call<Token> call, Throwable t) {
                failure.set(t);
            }
        });
        waitFor(() -> failure.get() != null);
        // The failure must be a certificate refusal, not some other error.
        assertTrue(failure.get() instanceof SSLPeerUnverifiedException);
    }

    @Test
    public void clearWifiReachesTheDeviceAndCloses() {
        ClearWiFiActivity clear = open(ClearWiFiActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ClearWiFiActivity.class).putExtra("from", "blackbox"));
        clear.next(null);
        // Next finishes the screen straight away and logs under BlinkupController.
        assertTrue(clear.isFinishing());
        assertFalse(ShadowLog.getLogsForTag("BlinkupController").isEmpty());
    }
}
