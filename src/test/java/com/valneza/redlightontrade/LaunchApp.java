package com.valneza.redlightontrade;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/**
 * The start: runs the app on Robolectric as Android would, from the launcher activity that the
 * manifest names, with the stand-in servers of stubs/ up. Prints each activity that opens, in turn.
 * Not part of the plain test run; see README.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        StubServer.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
        Activity activity = open(info.activityInfo.name, launcher);
        // the splash time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = open(next.getComponent().getClassName(), next);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Activity open(String className, Intent intent) throws ClassNotFoundException {
        Activity activity = Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), intent)
                .setup().get();
        System.out.println(activity.getClass().getName());
        return activity;
    }
}
