/*
 * Does the web app's part of the bridge under Robolectric, where the WebView runs no JavaScript:
 * starts MainActivity as Android's launcher does, posts web-layer messages to the androidBridge
 * interface that Capacitor registers and reads the answers it evaluates in the WebView.
 */
package com.leo.restaurantpos.kiosk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

final class WebLayer {
    private static final String ANSWER_PREFIX = "window.Capacitor.fromNative(";
    /** The status and navigation bars, as WindowInsets types. */
    static final int BARS = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();

    private WebLayer() {}

    /** Makes the app's KioskDeviceAdminReceiver, in the given package, device owner. */
    static void makeDeviceOwner(String pkg) {
        DevicePolicyManager dpm = RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setDeviceOwner(new ComponentName(pkg, KioskDeviceAdminReceiver.class.getName()));
    }

    /** The status and navigation bars that the window asks to show: 0 when hidden, BARS when shown. */
    static int visibleBars(Activity activity) {
        return activity.getWindow().getDecorView().getWindowInsetsController().getRequestedVisibleTypes() & BARS;
    }

    static boolean keepsScreenOn(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Starts the activity through the package's launcher intent, with a WebView installed, and
     * gives its window focus, as Android does.
     */
    static <T extends BridgeActivity> T launch(Class<T> activityClass) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(activityClass, launcher).setup().windowFocusChanged(true).get();
    }

    /**
     * Posts one message as the web app does and returns the JSON of the bridge's answer to its
     * callbackId, or null when none comes within the given time.
     */
    static JSONObject post(BridgeActivity activity, String message, long timeoutMs) throws Exception {
        String callbackId = new JSONObject(message).getString("callbackId");
        WebView webView = activity.getBridge().getWebView();
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage(message);
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + timeoutMs;
        do {
            // One task at a time: the bridge evaluates other scripts too, and only the last stays.
            while (!mainLooper.isIdle()) {
                mainLooper.runOneTask();
                String js = shadowOf(webView).getLastEvaluatedJavascript();
                if (js != null && js.startsWith(ANSWER_PREFIX)) {
                    JSONObject answer = new JSONObject(js.substring(ANSWER_PREFIX.length(), js.length() - 1));
                    if (callbackId.equals(answer.optString("callbackId"))) return answer;
                }
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < deadline);
        return null;
    }

    /** Calls a plugin method with the given options and returns the bridge's answer. */
    static JSONObject call(BridgeActivity activity, String pluginId, String method, String options) throws Exception {
        String message = "{\"callbackId\":\"" + System.nanoTime() + "\",\"pluginId\":\"" + pluginId
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}";
        return post(activity, message, 5000);
    }
}
