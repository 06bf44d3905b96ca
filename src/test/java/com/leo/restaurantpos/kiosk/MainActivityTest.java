package com.leo.restaurantpos.kiosk;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersThePluginsOnTheBridge() {
        MainActivity activity = WebLayer.launch(MainActivity.class);
        assertNotNull(activity.getBridge().getPlugin("KioskGuard"));
        assertNotNull(activity.getBridge().getPlugin("BrisqoraPrinterTcp"));
        assertNotNull(activity.getBridge().getPlugin("StripeTerminalM2"));
    }
}
