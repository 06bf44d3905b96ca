/*
 * Checks how MainActivity behaves at start and afterwards for each app variant, which are told
 * apart only by the package name each nested subclass returns. A device-owned KioskV3 is the
 * managed kiosk: it gets lock-task and location policies, enters lock task, hides the bars and
 * keeps the screen on. The Customer and Kitchen variants leave lock task and differ in whether the
 * bars stay shown. Time-dependent steps, such as the delayed re-hiding of bars, are driven by
 * advancing the main looper's clock.
 */
package com.leo.restaurantpos.kiosk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String KIOSK_V3 = "com.leo.restaurantpos.kioskv3";

    /** The variants, as their packages name them. */
    public static class KioskV3 extends MainActivity {
        /**
         * Overriding getPackageName makes MainActivity see a variant's package while the test app
         * runs under its own.
         */
        @Override public String getPackageName() { return KIOSK_V3; }
    }

    public static class Customer extends MainActivity {
        @Override public String getPackageName() { return "com.leo.restaurantpos.customer"; }
    }

    public static class Kitchen extends MainActivity {
        @Override public String getPackageName() { return "com.leo.restaurantpos.kitchen"; }
    }

    public static class KioskV3Kitchen extends MainActivity {
        @Override public String getPackageName() { return "com.leo.restaurantpos.kioskv3.kitchen"; }
    }

    /**
     * Shared with KioskGuardPluginTest; tests set lock-task state on this manager's shadow and
     * read back what the activity left there.
     */
    static ActivityManager activityManager() {
        return RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
    }

    @Test
    public void startRegistersThePluginsOnTheBridge() {
        MainActivity activity = WebLayer.launch(MainActivity.class);
        assertNotNull(activity.getBridge().getPlugin("KioskGuard"));
        assertNotNull(activity.getBridge().getPlugin("BrisqoraPrinterTcp"));
        assertNotNull(activity.getBridge().getPlugin("StripeTerminalM2"));
    }

    @Test
    public void managedKioskAppliesPoliciesHidesBarsAndLocksTask() {
        WebLayer.makeDeviceOwner(KIOSK_V3);
        KioskV3 activity = WebLayer.launch(KioskV3.class);
        DevicePolicyManager dpm = activity.getSystemService(DevicePolicyManager.class);
        // The admin component pairs the KioskV3 package with the receiver class, the same pair
        // makeDeviceOwner registered, so the policy lookups target the owner.
        ComponentName admin = new ComponentName(KIOSK_V3, KioskDeviceAdminReceiver.class.getName());
        assertArrayEquals(new String[]{KIOSK_V3}, dpm.getLockTaskPackages(admin));
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
            dpm.getPermissionGrantState(admin, KIOSK_V3, Manifest.permission.ACCESS_FINE_LOCATION));
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
            dpm.getPermissionGrantState(admin, KIOSK_V3, Manifest.permission.ACCESS_COARSE_LOCATION));
        assertTrue(dpm.isLockTaskPermitted(KIOSK_V3));
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activityManager().getLockTaskModeState());
        assertEquals(0, WebLayer.visibleBars(activity));
        assertTrue(WebLayer.keepsScreenOn(activity));
    }

    @Test
    public void otherVariantsLeaveLockTaskAndShowOrKeepHidingBars() {
        // Each launch starts from LOCKED so that the test shows start leaving lock task; it is set
        // again before Kitchen because Customer's start cleared it.
        shadowOf(activityManager()).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_LOCKED);
        Customer customer = WebLayer.launch(Customer.class);
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activityManager().getLockTaskModeState());
        assertEquals(WebLayer.BARS, WebLayer.visibleBars(customer));

        shadowOf(activityManager()).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_LOCKED);
        Kitchen kitchen = WebLayer.launch(Kitchen.class);
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activityManager().getLockTaskModeState());
        // Kitchen leaves lock task like Customer but keeps both bars hidden.
        assertEquals(0, WebLayer.visibleBars(kitchen));
    }

    @Test
    public void kioskV3WithAnotherMarkerIsNotManagedButKeepsBarsHidden() {
        // Device owner is granted, yet this kioskv3 kitchen package is not managed: it gets no
        // lock task and no lock-task permission.
        WebLayer.makeDeviceOwner("com.leo.restaurantpos.kioskv3.kitchen");
        KioskV3Kitchen activity = WebLayer.launch(KioskV3Kitchen.class);
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activityManager().getLockTaskModeState());
        assertFalse(activity.getSystemService(DevicePolicyManager.class).isLockTaskPermitted(activity.getPackageName()));
        assertEquals(0, WebLayer.visibleBars(activity));
    }

    @Test
    public void backPressIsSwallowedOnlyInManagedKiosk() {
        // There is no makeDeviceOwner call here, so swallowing the back press follows from the
        // KioskV3 package alone, while Customer finishes as usual.
        KioskV3 kiosk = WebLayer.launch(KioskV3.class);
        kiosk.onBackPressed();
        assertFalse(kiosk.isFinishing());

        Customer customer = WebLayer.launch(Customer.class);
        customer.onBackPressed();
        assertTrue(customer.isFinishing());
    }

    /**
     * The first trigger is at t=0 and the second at t=150. At t=329 the status bar is still shown
     * and at t=330 it is hidden, so the 180 ms delay restarts at each trigger; a delay running
     * from the first trigger would have hidden it at t=180.
     */
    @Test
    public void reappearingBarsAreHidden180msAfterTheLastTrigger() {
        Kitchen activity = WebLayer.launch(Kitchen.class);
        View decorView = activity.getWindow().getDecorView();
        idle(1000);
        // The status bar comes back: its insets change is one trigger, a visibility change later
        // another.
        decorView.getWindowInsetsController().show(WindowInsets.Type.statusBars());
        idle(150);
        // A visibility value of 0 sets no hide flags, reporting the bars as shown again.
        decorView.dispatchSystemUiVisibilityChanged(0);
        idle(179);
        assertEquals(WindowInsets.Type.statusBars(), WebLayer.visibleBars(activity));
        idle(1);
        assertEquals(0, WebLayer.visibleBars(activity));
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms, running each task that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void lockTaskIsNotRetriedWithin15s() {
        WebLayer.makeDeviceOwner(KIOSK_V3);
        KioskV3 activity = WebLayer.launch(KioskV3.class);
        // Launch already attempted lock task; after this exit, the focus gain below falls within
        // 15 s of that attempt, so no new attempt is made and the state stays NONE.
        activity.tryExitLockTaskBestEffort();
        activity.onWindowFocusChanged(true);
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activityManager().getLockTaskModeState());
    }

    @Test
    public void lockTaskIsNotEnteredAgainWhenAlreadyPinned() {
        // A pinned task counts as already in lock task, so start leaves it pinned instead of
        // switching to LOCKED, even without a device owner.
        shadowOf(activityManager()).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED);
        WebLayer.launch(KioskV3.class);
        assertEquals(ActivityManager.LOCK_TASK_MODE_PINNED, activityManager().getLockTaskModeState());
    }
}
