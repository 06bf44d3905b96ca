/*
 * Stand-in for the receipt printer (a device, not part of this app): accepts raw TCP connections on
 * loopback, as a network printer does on port 9100, and prints for each the byte count and the bytes
 * received (printable ASCII as it is, other bytes as \xNN). Nothing in src/ knows about it.
 * Run with: java stubs/PrinterStandIn.java [port]   (default 9100)
 */
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PrinterStandIn {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("printer stand-in listening on 127.0.0.1:" + port);
            while (true) {
                try (Socket connection = server.accept(); InputStream in = connection.getInputStream()) {
                    byte[] bytes = in.readAllBytes();
                    StringBuilder shown = new StringBuilder();
                    for (byte b : bytes) {
                        int c = b & 0xff;
                        shown.append(c >= 0x20 && c < 0x7f ? String.valueOf((char) c) : String.format("\\x%02x", c));
                    }
                    System.out.println(bytes.length + " bytes: " + shown);
                }
            }
        }
    }
}
