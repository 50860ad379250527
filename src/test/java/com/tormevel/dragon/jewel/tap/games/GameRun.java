/*
 * Drives UnityPlayerActivity under Robolectric from a script: each line of the file named by the
 * calls property is an action name, optionally followed by one argument. After launch and after
 * each line, settle lets posted main-thread work and the billing helper's threads finish, then the
 * ad, buying and banner state is printed.
 */
package com.tormevel.dragon.jewel.tap.games;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.android.vending.billing.PlayBillingStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;

// The start: Robolectric is Android, the Play billing stand-in is the device's billing service, and
// the lines of the file named by -Dcalls play the game:  mvn -q test -Dtest=GameRun -Dcalls=FILE
@RunWith(RobolectricTestRunner.class)
public class GameRun {
    // Puts the Play billing stand-in behind Play's billing service intent, as the device would
    static void installPlay(PlayBillingStandIn play) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // A resolve entry makes queryIntentServices non-empty, so IabHelper.startSetup goes on to
        // bind instead of failing with code 3.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, new ResolveInfo());
        // Binding this intent hands play to onServiceConnected as the binder; its Stub constructor
        // attached the interface, so asInterface returns play itself.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName("com.android.vending", "Billing"), play);
    }

    // Runs what is posted to the main thread and what the billing helper's background work posts
    static void settle() throws InterruptedException {
        // The first idle runs queued main-thread work, such as the bind callback, which can start
        // IabHelper threads.
        shadowOf(Looper.getMainLooper()).idle();
        // Polls every 10 ms for at most 500 rounds, about five seconds, while any thread named
        // IabHelper is alive.
        for (int i = 0; i < 500 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("IabHelper")); i++) {
            Thread.sleep(10);
        }
        // The second idle delivers the listener calls those threads posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // Log output goes to standard output, beside the printed state.
        ShadowLog.stream = System.out;
        installPlay(new PlayBillingStandIn());
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity activity = controller.get();
        settle();
        String calls = System.getProperty("calls");
        // Without the calls property no lines run and the test only launches the app.
        for (String line : calls == null ? new String[0] : Files.readAllLines(Paths.get(calls)).toArray(new String[0])) {
            // At most two parts, so "ShowBanner Top Banner" gives the name ShowBanner and the
            // argument "Top Banner".
            String[] call = line.trim().split("\\s+", 2);
            // A blank line trims to "", which splits into one empty part.
            if (call[0].isEmpty()) continue;
            // result delivers its request code with RESULT_CANCELED and null data; a name not
            // handled here is called by reflection as a public method taking nothing or one
            // String, and an unknown name throws and ends the run.
            if (call[0].equals("pause")) controller.pause();
            else if (call[0].equals("resume")) controller.resume();
            else if (call[0].equals("touch")) activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            else if (call[0].equals("key")) activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
            else if (call[0].equals("result")) activity.onActivityResult(Integer.parseInt(call[1]), Activity.RESULT_CANCELED, null);
            else if (call[0].equals("destroy")) controller.pause().stop().destroy();
            else if (call.length == 1) UnityPlayerActivity.class.getMethod(call[0]).invoke(activity);
            else UnityPlayerActivity.class.getMethod(call[0], String.class).invoke(activity, call[1]);
            // Settling after each line lets that call's asynchronous effects show in the printed
            // state.
            settle();
            // The banner container is the first child of mUnityPlayer.
            System.out.println("[" + line.trim() + "] ads on: " + activity.adsOn + ", can buy: " + activity.CanBuyInApp
                    + ", views in the banner container: " + ((ViewGroup) activity.mUnityPlayer.getChildAt(0)).getChildCount()
                    + ", finishing: " + activity.isFinishing());
        }
    }
}
