/*
 * The start of the app here, where Robolectric is the device: launches MainActivity as Android does
 * for the installed package (the build's -Dapp.id), after making the app device owner when
 * -Ddevice.owner=true (on a device: dpm set-device-owner), then posts each line of -Dweb.calls=FILE to
 * the bridge as the web app would and prints the answers and what the device shows.
 * Run with: mvn -B test -Dtest=KioskHost [-Dapp.id=NAME] [-Ddevice.owner=true] [-Dweb.calls=FILE]
 */
package com.leo.restaurantpos.kiosk;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KioskHost {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("device.owner")) WebLayer.makeDeviceOwner(context.getPackageName());
        MainActivity activity = WebLayer.launch(MainActivity.class);
        System.out.println("started: " + device(activity));
        String calls = System.getProperty("web.calls");
        if (calls != null) {
            for (String message : Files.readAllLines(Paths.get(calls))) {
                if (message.isBlank()) continue;
                JSONObject answer = WebLayer.post(activity, message, 5000);
                System.out.println(answer != null ? answer.toString() : "no answer to " + message);
            }
        }
        System.out.println("device: " + device(activity));
    }

    private static String device(MainActivity activity) {
        String pkg = activity.getPackageName();
        int bars = WebLayer.visibleBars(activity);
        return "package=" + pkg
            + " lockTaskModeState=" + activity.getSystemService(ActivityManager.class).getLockTaskModeState()
            + " deviceOwner=" + activity.getSystemService(DevicePolicyManager.class).isDeviceOwnerApp(pkg)
            + " keepScreenOn=" + WebLayer.keepsScreenOn(activity)
            + " bars=" + (bars == 0 ? "hidden" : bars == WebLayer.BARS ? "shown" : "partly shown");
    }
}
