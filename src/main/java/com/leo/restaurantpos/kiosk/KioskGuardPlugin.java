/*
 * Lets the web layer read and change the kiosk state of the hosting activity. Every action method
 * checks that the current activity is MainActivity, switches to its UI thread, runs the matching
 * best-effort methods there and resolves with an ok flag plus fresh lock-task state. If the
 * activity is missing or the check throws, the method resolves at once with ok false and an error
 * string. No call is ever rejected, so the web side must read ok. The private helpers query
 * ActivityManager and DevicePolicyManager and return false or -1 instead of throwing.
 */
package com.leo.restaurantpos.kiosk;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "KioskGuard")
public class KioskGuardPlugin extends Plugin {

    @PluginMethod
    public void getStatus(PluginCall call) {
        // This is a pure read: it changes nothing and works whatever activity is showing, because
        // it uses only the plugin context.
        JSObject out = new JSObject();
        out.put("inLockTask", isInLockTaskNow());
        out.put("lockTaskModeState", lockTaskStateInt());
        out.put("lockTaskPermitted", isLockTaskPermitted());
        out.put("deviceOwner", isDeviceOwnerApp());
        call.resolve(out);
    }

    @PluginMethod
    public void enterLockTask(PluginCall call) {
        JSObject out = new JSObject();
        try {
            if (getActivity() instanceof MainActivity) {
                MainActivity activity = (MainActivity) getActivity();
                // Lock task calls must run on the UI thread, so the result is built and resolved
                // inside the posted runnable. The return below keeps the outer code from resolving
                // the same call a second time.
                activity.runOnUiThread(() -> {
                    JSObject r = new JSObject();
                    try {
                        // Returning normally does not prove the task was pinned. The activity
                        // method skips silently when the variant is not managed kiosk, when the
                        // task is already locked, or when an attempt happened within the last 15
                        // s. Trust inLockTask below instead.
                        activity.tryEnterLockTaskBestEffort();
                        r.put("ok", true);
                    } catch (Exception e) {
                        r.put("ok", false);
                        r.put("error", String.valueOf(e.getMessage()));
                    }
                    // Read after the attempt, using the activity's own check instead of the plugin
                    // helper.
                    r.put("inLockTask", activity.isInLockTaskNow());
                    r.put("lockTaskModeState", lockTaskStateInt());
                    r.put("lockTaskPermitted", isLockTaskPermitted());
                    call.resolve(r);
                });
                return;
            }
            // Reached when getActivity() is null or is another activity type; the status fields
            // below still come from the plugin context.
            out.put("ok", false);
            out.put("error", "MainActivity not available");
        } catch (Exception e) {
            out.put("ok", false);
            out.put("error", String.valueOf(e.getMessage()));
        }
        out.put("inLockTask", isInLockTaskNow());
        out.put("lockTaskModeState", lockTaskStateInt());
        out.put("lockTaskPermitted", isLockTaskPermitted());
        out.put("deviceOwner", isDeviceOwnerApp());
        call.resolve(out);
    }

    @PluginMethod
    public void exitLockTask(PluginCall call) {
        JSObject out = new JSObject();
        try {
            if (getActivity() instanceof MainActivity) {
                MainActivity activity = (MainActivity) getActivity();
                activity.runOnUiThread(() -> {
                    JSObject r = new JSObject();
                    try {
                        // stopLockTask runs unconditionally and the activity swallows its
                        // exceptions, so ok is true even when no lock task was active.
                        activity.tryExitLockTaskBestEffort();
                        r.put("ok", true);
                    } catch (Exception e) {
                        r.put("ok", false);
                        r.put("error", String.valueOf(e.getMessage()));
                    }
                    r.put("inLockTask", activity.isInLockTaskNow());
                    r.put("lockTaskModeState", lockTaskStateInt());
                    call.resolve(r);
                });
                return;
            }
            out.put("ok", false);
            out.put("error", "MainActivity not available");
        } catch (Exception e) {
            out.put("ok", false);
            out.put("error", String.valueOf(e.getMessage()));
        }
        out.put("inLockTask", isInLockTaskNow());
        out.put("lockTaskModeState", lockTaskStateInt());
        out.put("deviceOwner", isDeviceOwnerApp());
        call.resolve(out);
    }

    @PluginMethod
    public void applyImmersive(PluginCall call) {
        JSObject out = new JSObject();
        try {
            if (getActivity() instanceof MainActivity) {
                MainActivity activity = (MainActivity) getActivity();
                activity.runOnUiThread(() -> {
                    JSObject r = new JSObject();
                    try {
                        // Only the system bars and the keep-screen-on flag change here; no
                        // lock-task state is reported.
                        activity.enforceImmersiveMode();
                        r.put("ok", true);
                    } catch (Exception e) {
                        r.put("ok", false);
                        r.put("error", String.valueOf(e.getMessage()));
                    }
                    call.resolve(r);
                });
                return;
            }
            out.put("ok", false);
            out.put("error", "MainActivity not available");
        } catch (Exception e) {
            out.put("ok", false);
            out.put("error", String.valueOf(e.getMessage()));
        }
        call.resolve(out);
    }

    @PluginMethod
    public void applyManagedKiosk(PluginCall call) {
        JSObject out = new JSObject();
        try {
            if (getActivity() instanceof MainActivity) {
                MainActivity activity = (MainActivity) getActivity();
                activity.runOnUiThread(() -> {
                    JSObject r = new JSObject();
                    try {
                        // The order matters. Policies come first so the package is on the
                        // lock-task list before startLockTask, then the immersive UI, then the
                        // pinning attempt. Each step stops on its own when the variant is not
                        // managed kiosk or the app is not device owner.
                        activity.applyDeviceOwnerPoliciesBestEffort();
                        activity.enforceImmersiveMode();
                        activity.tryEnterLockTaskBestEffort();
                        r.put("ok", true);
                    } catch (Exception e) {
                        r.put("ok", false);
                        r.put("error", String.valueOf(e.getMessage()));
                    }
                    r.put("deviceOwner", isDeviceOwnerApp());
                    r.put("inLockTask", activity.isInLockTaskNow());
                    r.put("lockTaskModeState", lockTaskStateInt());
                    r.put("lockTaskPermitted", isLockTaskPermitted());
                    call.resolve(r);
                });
                return;
            }
            out.put("ok", false);
            out.put("error", "MainActivity not available");
        } catch (Exception e) {
            out.put("ok", false);
            out.put("error", String.valueOf(e.getMessage()));
        }
        out.put("deviceOwner", isDeviceOwnerApp());
        out.put("inLockTask", isInLockTaskNow());
        out.put("lockTaskModeState", lockTaskStateInt());
        out.put("lockTaskPermitted", isLockTaskPermitted());
        call.resolve(out);
    }

    @PluginMethod
    public void relaxManagedKiosk(PluginCall call) {
        JSObject out = new JSObject();
        try {
            if (getActivity() instanceof MainActivity) {
                MainActivity activity = (MainActivity) getActivity();
                activity.runOnUiThread(() -> {
                    JSObject r = new JSObject();
                    try {
                        // This runs in the reverse order of applyManagedKiosk: it leaves lock task
                        // first, then restores the status bar and keyguard. The restore only
                        // happens for a device-owner app.
                        activity.tryExitLockTaskBestEffort();
                        activity.relaxDeviceOwnerPoliciesBestEffort();
                        r.put("ok", true);
                    } catch (Exception e) {
                        r.put("ok", false);
                        r.put("error", String.valueOf(e.getMessage()));
                    }
                    r.put("deviceOwner", isDeviceOwnerApp());
                    r.put("inLockTask", activity.isInLockTaskNow());
                    r.put("lockTaskModeState", lockTaskStateInt());
                    call.resolve(r);
                });
                return;
            }
            out.put("ok", false);
            out.put("error", "MainActivity not available");
        } catch (Exception e) {
            out.put("ok", false);
            out.put("error", String.valueOf(e.getMessage()));
        }
        out.put("deviceOwner", isDeviceOwnerApp());
        out.put("inLockTask", isInLockTaskNow());
        out.put("lockTaskModeState", lockTaskStateInt());
        call.resolve(out);
    }

    /**
     * True for both LOCK_TASK_MODE_LOCKED and LOCK_TASK_MODE_PINNED; any failure reads as not
     * locked.
     */
    private boolean isInLockTaskNow() {
        try {
            ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            int state = am.getLockTaskModeState();
            return state != ActivityManager.LOCK_TASK_MODE_NONE;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the raw platform constant, or -1 when the service is missing or the call throws. So
     * -1 means unknown, not "no lock task".
     */
    private int lockTaskStateInt() {
        try {
            ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return -1;
            return am.getLockTaskModeState();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * True only when a device owner has put this package on the lock-task list, as
     * applyDeviceOwnerPoliciesBestEffort does.
     */
    private boolean isLockTaskPermitted() {
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm == null) return false;
            return dpm.isLockTaskPermitted(getContext().getPackageName());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reports whether this package is the device owner, which every policy change in the activity
     * requires.
     */
    private boolean isDeviceOwnerApp() {
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm == null) return false;
            return dpm.isDeviceOwnerApp(getContext().getPackageName());
        } catch (Exception e) {
            return false;
        }
    }
}
