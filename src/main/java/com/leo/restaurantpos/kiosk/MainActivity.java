/*
 * Hosts the web app and keeps the device in one of two modes, chosen from the package name.
 * Managed kiosk builds apply device-owner policies, hide the system bars and pin the task. Every
 * other build leaves lock task, restores the status bar and keyguard, and then either keeps the
 * bars hidden or shows them. The same decision runs on create, on resume and when focus returns,
 * so the chosen mode is reapplied after any interruption. The KioskGuard plugin also calls the
 * public methods on the UI thread, and those calls share the lock-task throttle timestamp.
 */
package com.leo.restaurantpos.kiosk;

import android.Manifest;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * Minimum gap between startLockTask attempts. A refused attempt is not retried by onResume or
     * focus events within 15 s.
     */
    private static final long LOCK_TASK_RETRY_MS = 15000;
    /**
     * Starts at 0, so the first attempt always passes the throttle: now minus 0 far exceeds 15000.
     */
    private long lastLockTaskAttemptMs = 0;
    /**
     * Debounce delay before re-hiding bars after they appear.
     */
    private static final int IMMERSIVE_REAPPLY_DELAY_MS = 180;
    /**
     * Posted through scheduleImmersiveReapply. Exceptions are swallowed so a failed re-hide never
     * propagates out of the UI thread.
     */
    private final Runnable immersiveReapplyRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (shouldEnforceManagedKiosk() || shouldKeepImmersiveUi()) {
                    enforceImmersiveMode();
                }
            } catch (Exception ignored) {}
        }
    };

    /**
     * Variant tests are plain substring checks on the package name, so a package such as
     * a.b.kioskv3.kitchen counts as both kitchen and kiosk v3.
     */
    private boolean isKitchenVariant() {
        try {
            String pkg = getPackageName();
            return pkg != null && pkg.contains(".kitchen");
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isPanelShellVariant() {
        try {
            String pkg = getPackageName();
            return pkg != null && pkg.contains(".panelshell");
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isCustomerVariant() {
        try {
            String pkg = getPackageName();
            return pkg != null && pkg.contains(".customer");
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isKioskV3Variant() {
        try {
            String pkg = getPackageName();
            return pkg != null && pkg.contains(".kioskv3");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Managed kiosk needs .kioskv3 and none of the other three markers. A package containing both
     * .kioskv3 and .kitchen is excluded here but still keeps the immersive UI below.
     */
    private boolean shouldEnforceManagedKiosk() {
        if (isPanelShellVariant()) return false;
        if (isKitchenVariant()) return false;
        if (isCustomerVariant()) return false;
        return isKioskV3Variant();
    }

    /**
     * Customer builds, and packages that match no marker at all, are the ones that show the system
     * bars.
     */
    private boolean shouldKeepImmersiveUi() {
        return isKitchenVariant() || isPanelShellVariant() || isKioskV3Variant();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, where the Capacitor bridge is built;
        // if registered later, the web layer cannot reach them.
        registerPlugin(StripeTerminalM2Plugin.class);
        registerPlugin(KioskGuardPlugin.class);
        registerPlugin(BrisqoraPrinterTcpPlugin.class);
        // WebView remote debugging is on only for debuggable builds.
        WebView.setWebContentsDebuggingEnabled(
            (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        super.onCreate(savedInstanceState);
        if (shouldEnforceManagedKiosk()) {
            applyDeviceOwnerPoliciesBestEffort();
            enforceImmersiveMode();
            tryEnterLockTaskBestEffort();
        } else {
            // Non-kiosk builds call stopLockTask even when nothing is pinned, and any failure is
            // swallowed.
            tryExitLockTaskBestEffort();
            relaxDeviceOwnerPoliciesBestEffort();
            if (shouldKeepImmersiveUi()) {
                enforceImmersiveMode();
            } else {
                relaxImmersiveMode();
            }
        }
        // The listeners are installed once here. Later resumes rely on them plus the direct calls
        // in onResume.
        if (shouldEnforceManagedKiosk() || shouldKeepImmersiveUi()) {
            installImmersiveAutoHideHooks();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (shouldEnforceManagedKiosk()) {
            applyDeviceOwnerPoliciesBestEffort();
            enforceImmersiveMode();
            tryEnterLockTaskBestEffort();
        } else {
            tryExitLockTaskBestEffort();
            relaxDeviceOwnerPoliciesBestEffort();
            if (shouldKeepImmersiveUi()) {
                enforceImmersiveMode();
            } else {
                relaxImmersiveMode();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus does nothing; the mode is reapplied only when the window regains focus.
        if (hasFocus) {
            if (shouldEnforceManagedKiosk()) {
                applyDeviceOwnerPoliciesBestEffort();
                enforceImmersiveMode();
                tryEnterLockTaskBestEffort();
            } else {
                tryExitLockTaskBestEffort();
                relaxDeviceOwnerPoliciesBestEffort();
                if (shouldKeepImmersiveUi()) {
                    enforceImmersiveMode();
                } else {
                    relaxImmersiveMode();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (shouldEnforceManagedKiosk()) {
            // Back navigation is blocked in managed kiosk mode.
            return;
        }
        super.onBackPressed();
    }

    public void enforceImmersiveMode() {
        try {
            // Stays set even for builds that later relax immersive mode, because
            // relaxImmersiveMode never clears it.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception ignored) {}

        try {
            View decorView = getWindow().getDecorView();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // API 30+: system bars come back as a transient peek when the user
                // swipes from the edge, then auto-hide.
                WindowInsetsController c = decorView.getWindowInsetsController();
                if (c != null) {
                    c.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            } else {
                // Pre-API 30 path: sticky immersive hides the status and navigation bars. The
                // layout flags size the content as if the bars were gone, so it does not jump when
                // they peek in.
                decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                );
            }
        } catch (Exception ignored) {}
    }

    private void scheduleImmersiveReapply() {
        try {
            View decorView = getWindow().getDecorView();
            // Removing the pending run first debounces the calls: several triggers within 180 ms
            // collapse into one re-hide, 180 ms after the last.
            decorView.removeCallbacks(immersiveReapplyRunnable);
            decorView.postDelayed(immersiveReapplyRunnable, IMMERSIVE_REAPPLY_DELAY_MS);
        } catch (Exception ignored) {}
    }

    private void installImmersiveAutoHideHooks() {
        try {
            View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if (!shouldEnforceManagedKiosk() && !shouldKeepImmersiveUi()) return;
                    // Both hide flags must still be set. For example, visibility with
                    // HIDE_NAVIGATION set but FULLSCREEN cleared counts as shown and schedules a
                    // re-hide.
                    boolean hidden = (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        && (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == View.SYSTEM_UI_FLAG_FULLSCREEN;
                    if (!hidden) {
                        scheduleImmersiveReapply();
                    }
                }
            });
            // Covers the API 30+ path, which hides bars through WindowInsetsController rather than
            // visibility flags. Returning v.onApplyWindowInsets keeps the default insets handling.
            decorView.setOnApplyWindowInsetsListener((v, insets) -> {
                if (shouldEnforceManagedKiosk() || shouldKeepImmersiveUi()) {
                    scheduleImmersiveReapply();
                }
                return v.onApplyWindowInsets(insets);
            });
            // The first reapply catches bars shown during startup, before any listener event
            // arrives.
            scheduleImmersiveReapply();
        } catch (Exception ignored) {}
    }

    public boolean isInLockTaskNow() {
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (am == null) return false;
            int state = am.getLockTaskModeState();
            return state != ActivityManager.LOCK_TASK_MODE_NONE;
        } catch (Exception e) {
            return false;
        }
    }

    public void tryEnterLockTaskBestEffort() {
        // Only managed kiosk variants pin the task; attempts are throttled.
        if (!shouldEnforceManagedKiosk()) return;
        // If the task is already locked or pinned, no call is needed. This check comes before the
        // throttle, so it never uses up the timestamp.
        if (isInLockTaskNow()) return;
        long now = System.currentTimeMillis();
        if (now - lastLockTaskAttemptMs < LOCK_TASK_RETRY_MS) return;
        // The timestamp is stored before the call, so a refused or throwing startLockTask still
        // blocks retries for 15 s.
        lastLockTaskAttemptMs = now;
        try {
            startLockTask();
        } catch (Exception ignored) {}
    }

    public void tryExitLockTaskBestEffort() {
        try {
            stopLockTask();
        } catch (Exception ignored) {}
    }

    /**
     * Non-kiosk builds go to the relax path instead, so they get the status bar and keyguard
     * restored.
     */
    public void applyDeviceOwnerPoliciesBestEffort() {
        if (!shouldEnforceManagedKiosk()) {
            relaxDeviceOwnerPoliciesBestEffort();
            return;
        }
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm == null) return;
            String pkg = getPackageName();
            // All calls below are device-owner APIs; when the app is not owner, the method returns
            // and nothing changes.
            if (!dpm.isDeviceOwnerApp(pkg)) return;

            ComponentName admin = new ComponentName(this, KioskDeviceAdminReceiver.class);
            // Replaces the whole lock-task list with this one package, which makes
            // isLockTaskPermitted true and lets startLockTask enter locked mode.
            dpm.setLockTaskPackages(admin, new String[]{ pkg });
            dpm.setStatusBarDisabled(admin, true);
            dpm.setKeyguardDisabled(admin, true);
            // Each grant is tried separately, so one failure does not skip the other.
            autoGrantPermission(dpm, admin, pkg, Manifest.permission.ACCESS_FINE_LOCATION);
            autoGrantPermission(dpm, admin, pkg, Manifest.permission.ACCESS_COARSE_LOCATION);
        } catch (Exception ignored) {}
    }

    private void autoGrantPermission(DevicePolicyManager dpm, ComponentName admin, String pkg, String permission) {
        try {
            dpm.setPermissionGrantState(
                admin,
                pkg,
                permission,
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
            );
        } catch (Exception ignored) {}
    }

    /**
     * Undoes only the status bar and keyguard settings. The lock-task package list and the granted
     * permissions stay as applyDeviceOwnerPoliciesBestEffort set them.
     */
    public void relaxDeviceOwnerPoliciesBestEffort() {
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm == null) return;
            String pkg = getPackageName();
            if (!dpm.isDeviceOwnerApp(pkg)) return;
            ComponentName admin = new ComponentName(this, KioskDeviceAdminReceiver.class);
            dpm.setStatusBarDisabled(admin, false);
            dpm.setKeyguardDisabled(admin, false);
        } catch (Exception ignored) {}
    }

    public void relaxImmersiveMode() {
        try {
            View decorView = getWindow().getDecorView();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController c = decorView.getWindowInsetsController();
                if (c != null) {
                    c.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                }
            } else {
                // Setting only LAYOUT_STABLE clears every hide and immersive flag at once, which
                // brings both bars back.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        } catch (Exception ignored) {}
    }
}
