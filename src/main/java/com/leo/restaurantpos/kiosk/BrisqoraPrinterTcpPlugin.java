/*
 * Exposes two calls that let the web layer talk to a printer over raw TCP. ping opens a connection
 * to host:port and closes it straight away to report whether the printer is reachable. send turns
 * the caller's string into bytes and writes them over a single connection: base64 by default,
 * otherwise one byte per character. Both calls check their input on the calling thread, then do
 * the blocking socket work on a new named thread that resolves or rejects the call. The port
 * defaults to 9100, and any supplied timeout is raised to at least 500 ms.
 */
package com.leo.restaurantpos.kiosk;

import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

@CapacitorPlugin(name = "BrisqoraPrinterTcp")
public class BrisqoraPrinterTcpPlugin extends Plugin {
    private static final String TAG = "BrisqoraPrinterTcp";

    @PluginMethod
    public void ping(PluginCall call) {
        String host = call.getString("host");
        Integer port = call.getInt("port", 9100);
        Integer timeoutMs = call.getInt("timeoutMs", 3000);

        if (host == null || host.trim().isEmpty()) {
            call.reject("Missing host");
            return;
        }

        final int portNum = (port != null) ? port : 9100;
        // A supplied timeout has a floor of 500 ms, so timeoutMs 200 becomes 500 while 4000 stays
        // 4000. Here it bounds only the connect.
        final int timeout = (timeoutMs != null) ? Math.max(500, timeoutMs) : 3000;

        new Thread(() -> {
            Socket socket = null;
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(host, portNum), timeout);
                JSObject ret = new JSObject();
                ret.put("success", true);
                ret.put("reachable", true);
                // Success means only that the TCP handshake completed. Nothing is written, and
                // finally closes the socket.
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("Not reachable: " + e.getMessage());
            } finally {
                try { if (socket != null) socket.close(); } catch (Exception ignored) {}
            }
        }, "BrisqoraPrinterTcp-Ping").start();
    }

    @PluginMethod
    public void send(PluginCall call) {
        String host = call.getString("host");
        Integer port = call.getInt("port", 9100);
        String data = call.getString("data");
        String encoding = call.getString("encoding", "base64");
        Integer timeoutMs = call.getInt("timeoutMs", 5000);

        if (host == null || host.trim().isEmpty()) {
            call.reject("Missing host");
            return;
        }
        if (data == null) {
            call.reject("Missing data");
            return;
        }

        final int portNum = (port != null) ? port : 9100;
        // This uses the same 500 ms floor as ping but a 5000 ms default, and the value serves as
        // both the connect timeout and the read timeout set below.
        final int timeout = (timeoutMs != null) ? Math.max(500, timeoutMs) : 5000;

        byte[] payload;
        try {
            if ("base64".equalsIgnoreCase(encoding)) {
                // Malformed base64 throws IllegalArgumentException, which is caught below and
                // turned into a rejection before any thread starts.
                payload = Base64.decode(data, Base64.DEFAULT);
            } else {
                // Any encoding other than base64 maps each char to one byte: 'A' becomes 0x41, and
                // characters above U+00FF are replaced with '?'.
                payload = data.getBytes("ISO-8859-1");
            }
        } catch (Exception e) {
            call.reject("Failed to decode payload: " + e.getMessage());
            return;
        }

        // Empty input, such as data "", resolves with bytesSent 0 without opening a socket.
        if (payload.length == 0) {
            JSObject ret = new JSObject();
            ret.put("success", true);
            ret.put("bytesSent", 0);
            call.resolve(ret);
            return;
        }

        new Thread(() -> {
            Socket socket = null;
            OutputStream out = null;
            try {
                socket = new Socket();
                socket.setSoTimeout(timeout);
                // Disables Nagle batching so a small payload goes out without waiting to be
                // coalesced.
                socket.setTcpNoDelay(true);
                socket.connect(new InetSocketAddress(host, portNum), timeout);

                out = socket.getOutputStream();
                out.write(payload);
                out.flush();

                // brief pause after flushing before reporting success
                try { Thread.sleep(120); } catch (InterruptedException ignored) {}

                JSObject ret = new JSObject();
                ret.put("success", true);
                // bytesSent is the full payload length, because write either writes everything or
                // throws.
                ret.put("bytesSent", payload.length);
                call.resolve(ret);
            } catch (Exception e) {
                Log.w(TAG, "TCP print failed: " + e.getMessage());
                call.reject("TCP error: " + e.getMessage());
            } finally {
                try { if (out != null) out.close(); } catch (Exception ignored) {}
                try { if (socket != null) socket.close(); } catch (Exception ignored) {}
            }
        }, "BrisqoraPrinterTcp-Send").start();
    }
}
