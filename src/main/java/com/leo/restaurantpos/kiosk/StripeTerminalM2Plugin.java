/*
 * Registers the StripeTerminalM2 name on the Capacitor bridge, beside KioskGuard and
 * BrisqoraPrinterTcp, so the web layer can reach it.
 */
package com.leo.restaurantpos.kiosk;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "StripeTerminalM2")
public class StripeTerminalM2Plugin extends Plugin {
}
