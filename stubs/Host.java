// Stand-in for the computer host of the magnet bridge (the program that records the stream).
// It connects to the WebSocket URL given as its first argument, sends each line of its standard
// input as a text message, prints every message that it receives on a line of its own, and ends
// after the number of seconds given as its second argument.
// Run (Java 11+, source launch) with Java-WebSocket on the class path; the README gives the command.

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class Host {
    public static void main(String[] args) throws Exception {
        WebSocketClient bridge = new WebSocketClient(new URI(args[0])) {
            @Override public void onOpen(ServerHandshake handshake) { }
            @Override public void onMessage(String message) { System.out.println(message); }
            @Override public void onClose(int code, String reason, boolean remote) { }
            @Override public void onError(Exception e) { System.err.println("host: " + e); }
        };
        if (!bridge.connectBlocking(10, TimeUnit.SECONDS)) {
            System.err.println("host: cannot connect to " + args[0]);
            System.exit(1);
        }
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) bridge.send(line);
            } catch (Exception e) {
                System.err.println("host: " + e);
            }
        });
        input.setDaemon(true);
        input.start();
        Thread.sleep((long) (Double.parseDouble(args[1]) * 1000));
        bridge.closeBlocking();
        System.exit(0);
    }
}
