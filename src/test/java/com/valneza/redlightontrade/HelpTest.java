/*
 * Robolectric tests of the help dialogs. They check which help_text entry each screen shows and
 * which video link its HELP_MORE button opens in PlayVideo. They also check how PlayVideo handles
 * a playable link, a player error and an empty link.
 */
package com.valneza.redlightontrade;

import static com.valneza.redlightontrade.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.VideoView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private static SelectNetworkActivity networks(String extra, String value) {
        return open(SelectNetworkActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SelectNetworkActivity.class).putExtra(extra, value));
    }

    private static BarActivationPackage bar() {
        BarActivationPackage bar = open(BarActivationPackage.class);
        // Lets work posted while the screen starts run before its help button is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return bar;
    }

    /** HELP_MORE of the video help on screen: the link PlayVideo is opened with. */
    private static String more(android.app.Activity activity) {
        // On video help the positive button is HELP_MORE; the intent it starts is read back from
        // the activity's shadow.
        click(AlertDialog.BUTTON_POSITIVE);
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayVideo.class.getName(), video.getComponent().getClassName());
        return video.getStringExtra("link");
    }

    @Test
    public void closeHelpShowsItsEntry() {
        networks("type", "left").help(null);
        // A screen opened with a "type" shows entry 22 as plain help, with HELP_CLOSE on the
        // positive button.
        assertEquals(help(22), message());
        assertEquals(string(R.string.HELP_CLOSE), dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void videoHelpPlaysTheProductsVideo() {
        SelectNetworkActivity networks = networks("from", "blackbox");
        networks.help(null);
        // A black-box set-up shows entry 2 and links the black-box video.
        assertEquals(help(2), message());
        assertEquals(string(R.string.BLACK_BOX_VIDEO), more(networks));
    }

    @Test
    public void barActivationHelpFollowsTheTab() {
        BarActivationPackage bar = bar();
        bar.help.performClick();
        // The entry follows the open tab: 14 on the starting tab and 20 on the red-light tab, and
        // each product tab links its own video.
        assertEquals(help(14), message());
        bar.redlight.performClick();
        bar.help.performClick();
        assertEquals(help(20), message());
        assertEquals(string(R.string.REDLIGHT_VIDEO), more(bar));
        bar.blackbox.performClick();
        bar.help.performClick();
        assertEquals(string(R.string.BLACK_BOX_VIDEO), more(bar));
    }

    @Test
    public void helpPastTheEndShowsTheFirstEntry() {
        TestActivityBlackBox test = open(TestActivityBlackBox.class);
        test.help(null);
        // The number this screen passes is past the end of help_text, so entry 0 appears.
        assertEquals(help(0), message());
        test.onBackPressed();
    }

    @Test
    public void videoPlaysTheLink() {
        PlayVideo video = open(PlayVideo.class, new Intent(RuntimeEnvironment.getApplication(), PlayVideo.class)
                .putExtra("link", string(R.string.REDLIGHT_VIDEO)));
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.youtube_view));
        assertEquals(string(R.string.REDLIGHT_VIDEO), player.getVideoURIString());
        // onCreate has already started the player, and the activity keeps running until an error.
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertFalse(video.isFinishing());

        // Firing the error listener by hand with what = 1 gives the toast and finishes the
        // activity.
        player.getOnErrorListener().onError(null, 1, 0);
        assertEquals(string(R.string.error_player), ShadowToast.getTextOfLatestToast());
        assertTrue(video.isFinishing());
    }

    @Test
    public void emptyLinkShowsThePlayerError() {
        PlayVideo video = open(PlayVideo.class, new Intent(RuntimeEnvironment.getApplication(), PlayVideo.class)
                .putExtra("link", ""));
        // An empty link finishes the activity at once, before any player set-up.
        assertEquals(string(R.string.error_player), ShadowToast.getTextOfLatestToast());
        assertTrue(video.isFinishing());
    }
}
