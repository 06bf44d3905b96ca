/*
 * Drives the BrisqoraPrinterTcp plugin through the Capacitor bridge of a launched MainActivity,
 * with a loopback ServerSocket playing the printer. Each test builds options that point at that
 * socket's port, calls ping or send, then checks the bridge's answer and what, if anything, the
 * socket accepted. The socket's backlog holds a connection until accept is called, so checks made
 * after a call still see any connection the plugin opened.
 */
package com.leo.restaurantpos.kiosk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrisqoraPrinterTcpPluginTest {
    private MainActivity activity;
    /** The printer: a socket on loopback. */
    private ServerSocket printer;

    @Before
    public void setUp() throws Exception {
        activity = WebLayer.launch(MainActivity.class);
        // Port 0 lets the system pick a free port, which toPrinter reads back; binding to loopback
        // keeps the listener off other interfaces.
        printer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Two seconds bound each accept, so a test fails with a timeout instead of hanging when no
        // connection comes.
        printer.setSoTimeout(2000);
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
    }

    private JSONObject printerCall(String method, String options) throws Exception {
        return WebLayer.call(activity, "BrisqoraPrinterTcp", method, options);
    }

    private String toPrinter(String data) {
        return "{\"host\":\"127.0.0.1\",\"port\":" + printer.getLocalPort() + "," + data + "}";
    }

    /** The bytes of the next connection to the printer. */
    private byte[] received() throws Exception {
        try (Socket connection = printer.accept()) {
            // readAllBytes returns only at end of stream, once the plugin closes its end of the
            // connection.
            return connection.getInputStream().readAllBytes();
        }
    }

    private void assertNoConnection() throws Exception {
        // With the shorter timeout, accept fails after 300 ms unless an earlier call left a
        // connection queued, and that timeout is the pass.
        printer.setSoTimeout(300);
        try (Socket connection = printer.accept()) {
            fail("connection opened");
        } catch (SocketTimeoutException expected) {
        }
    }

    private static void assertRejected(String messageStart, JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        String message = answer.getJSONObject("error").getString("message");
        // Only the start is compared, because prefixes such as "TCP error: " end in ": " and the
        // message may carry more text after them.
        assertTrue(message, message.startsWith(messageStart));
    }

    @Test
    public void pingReportsAReachablePrinter() throws Exception {
        JSONObject answer = printerCall("ping", toPrinter("\"timeoutMs\":1000"));
        assertTrue(answer.getBoolean("success"));
        assertTrue(answer.getJSONObject("data").getBoolean("reachable"));
        // A ping opens a connection and writes nothing, so the accepted connection reads as empty.
        assertArrayEquals(new byte[0], received());
    }

    @Test
    public void sendWritesTheDecodedBase64Payload() throws Exception {
        JSONObject answer = printerCall("send", toPrinter("\"data\":\"G0BIaQo=\""));
        assertEquals(5, answer.getJSONObject("data").getInt("bytesSent"));
        assertArrayEquals(new byte[]{0x1b, '@', 'H', 'i', '\n'}, received());
    }

    @Test
    public void sendWithAnotherEncodingWritesOneBytePerChar() throws Exception {
        // With a non-base64 encoding each char becomes one byte: 'A' stays 0x41, é becomes 0xe9,
        // and €, which is above 0xff, becomes '?'.
        JSONObject answer = printerCall("send", toPrinter("\"data\":\"A\u00e9\u20ac\",\"encoding\":\"text\""));
        assertEquals(3, answer.getJSONObject("data").getInt("bytesSent"));
        assertArrayEquals(new byte[]{'A', (byte) 0xe9, '?'}, received());
    }

    @Test
    public void emptyPayloadResolvesWithoutConnecting() throws Exception {
        JSONObject answer = printerCall("send", toPrinter("\"data\":\"\""));
        assertTrue(answer.getBoolean("success"));
        assertEquals(0, answer.getJSONObject("data").getInt("bytesSent"));
        assertNoConnection();
    }

    @Test
    public void badInputIsRejectedBeforeAnyConnection() throws Exception {
        assertRejected("Missing host", printerCall("ping", "{\"host\":\"  \"}"));
        assertRejected("Missing host", printerCall("send", "{\"data\":\"QQ==\"}"));
        assertRejected("Missing data", printerCall("send", toPrinter("\"encoding\":\"base64\"")));
        // The payload is malformed base64, so decoding fails before the host is contacted.
        assertRejected("Failed to decode payload: ", printerCall("send", toPrinter("\"data\":\"QUJD=\"")));
        assertNoConnection();
    }

    @Test
    public void closedPortIsRejected() throws Exception {
        // Closing the listener first makes the port refuse connections, so both calls fail at the
        // connection step.
        printer.close();
        assertRejected("Not reachable: ", printerCall("ping", toPrinter("\"timeoutMs\":1000")));
        assertRejected("TCP error: ", printerCall("send", toPrinter("\"data\":\"QQ==\"")));
    }
}
