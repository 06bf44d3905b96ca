/*
 * Calls the KioskGuard plugin's methods through the bridge and checks the status fields they
 * answer with. Device ownership is granted to the KioskV3 package through the policy-manager
 * shadow, and lock-task state is set on the ActivityManager shadow before launch, so each test
 * starts the activity in a known mode. The kioskGuard helper asserts that the bridge call itself
 * succeeded and returns only its data, where each method reports its own outcome in "ok".
 */
package com.leo.restaurantpos.kiosk;

import static com.leo.restaurantpos.kiosk.MainActivityTest.KIOSK_V3;
import static com.leo.restaurantpos.kiosk.MainActivityTest.activityManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.leo.restaurantpos.kiosk.MainActivityTest.Customer;
import com.leo.restaurantpos.kiosk.MainActivityTest.KioskV3;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KioskGuardPluginTest {

    /** A host of the plugin that is not MainActivity. */
    public static class OtherHost extends BridgeActivity {
        /**
         * Registering the plugin before super.onCreate puts it on the bridge that BridgeActivity
         * builds there; this host lets lock-task calls run from an activity that is not a
         * MainActivity.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            registerPlugin(KioskGuardPlugin.class);
            super.onCreate(savedInstanceState);
        }
    }

    private static JSONObject kioskGuard(BridgeActivity activity, String method) throws Exception {
        JSONObject answer = WebLayer.call(activity, "KioskGuard", method, "{}");
        // Bridge-level success is asserted even for methods whose data says ok is false, as in
        // lockTaskCallsAnswerNotOkWithoutMainActivity.
        assertTrue(answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    /** A device-owner managed kiosk whose task is pinned already, so its start makes no lock-task attempt. */
    private static KioskV3 launchPinnedManagedKiosk() {
        WebLayer.makeDeviceOwner(KIOSK_V3);
        // With the pinned state set before launch, start finds the task already in lock task, so
        // the lock-task state each test reads comes only from the plugin calls.
        shadowOf(activityManager()).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED);
        return WebLayer.launch(KioskV3.class);
    }

    @Test
    public void getStatusReportsLockTaskAndDeviceOwner() throws Exception {
        WebLayer.makeDeviceOwner(KIOSK_V3);
        // Start enters lock task for a device-owned KioskV3, so the fresh status reports LOCKED
        // rather than NONE.
        JSONObject status = kioskGuard(WebLayer.launch(KioskV3.class), "getStatus");
        assertTrue(status.getBoolean("inLockTask"));
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, status.getInt("lockTaskModeState"));
        assertTrue(status.getBoolean("lockTaskPermitted"));
        assertTrue(status.getBoolean("deviceOwner"));
    }

    @Test
    public void withoutDeviceOwnerNoPolicyIsSetAndLockTaskIsNotPermitted() throws Exception {
        // There is no makeDeviceOwner call here, so the same variant reports neither device owner
        // nor lock-task permission.
        JSONObject status = kioskGuard(WebLayer.launch(KioskV3.class), "getStatus");
        assertFalse(status.getBoolean("deviceOwner"));
        assertFalse(status.getBoolean("lockTaskPermitted"));
    }

    @Test
    public void exitAndEnterLockTaskAnswerWithTheFreshState() throws Exception {
        KioskV3 activity = launchPinnedManagedKiosk();
        JSONObject exited = kioskGuard(activity, "exitLockTask");
        assertTrue(exited.getBoolean("ok"));
        // Each answer carries the state read after the call, so leaving the pinned task reads NONE
        // and the enter that follows reads LOCKED.
        assertFalse(exited.getBoolean("inLockTask"));
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, exited.getInt("lockTaskModeState"));

        JSONObject entered = kioskGuard(activity, "enterLockTask");
        assertTrue(entered.getBoolean("ok"));
        assertTrue(entered.getBoolean("inLockTask"));
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, entered.getInt("lockTaskModeState"));
        assertTrue(entered.getBoolean("lockTaskPermitted"));
    }

    @Test
    public void lockTaskCallsAnswerNotOkWithoutMainActivity() throws Exception {
        OtherHost host = WebLayer.launch(OtherHost.class);
        // Both methods answer inside data, with ok false and an error string, rather than with a
        // bridge-level rejection.
        for (String method : new String[]{"enterLockTask", "exitLockTask"}) {
            JSONObject answer = kioskGuard(host, method);
            assertFalse(answer.getBoolean("ok"));
            assertEquals("MainActivity not available", answer.getString("error"));
        }
    }

    @Test
    public void applyImmersiveHidesTheBarsAndKeepsTheScreenOn() throws Exception {
        Customer activity = WebLayer.launch(Customer.class);
        // The Customer variant starts with both bars shown, which makes the later drop to 0 the
        // effect of applyImmersive.
        assertEquals(WebLayer.BARS, WebLayer.visibleBars(activity));
        assertTrue(kioskGuard(activity, "applyImmersive").getBoolean("ok"));
        assertEquals(0, WebLayer.visibleBars(activity));
        assertTrue(WebLayer.keepsScreenOn(activity));
    }

    @Test
    public void relaxAndApplyManagedKioskLeaveAndEnterLockTask() throws Exception {
        KioskV3 activity = launchPinnedManagedKiosk();
        JSONObject relaxed = kioskGuard(activity, "relaxManagedKiosk");
        assertTrue(relaxed.getBoolean("ok"));
        // deviceOwner stays true after relaxing, and the apply that follows enters lock task again
        // and reports it permitted.
        assertTrue(relaxed.getBoolean("deviceOwner"));
        assertFalse(relaxed.getBoolean("inLockTask"));

        JSONObject applied = kioskGuard(activity, "applyManagedKiosk");
        assertTrue(applied.getBoolean("ok"));
        assertTrue(applied.getBoolean("deviceOwner"));
        assertTrue(applied.getBoolean("inLockTask"));
        assertTrue(applied.getBoolean("lockTaskPermitted"));
    }
}
