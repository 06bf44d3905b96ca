/*
 * The device-admin component that MainActivity names when it sets or relaxes device-owner
 * policies. It is made device owner once, on provisioning (dpm set-device-owner).
 */
package com.leo.restaurantpos.kiosk;

import android.app.admin.DeviceAdminReceiver;

public class KioskDeviceAdminReceiver extends DeviceAdminReceiver {
}
