package lordaZa.project.network;

import android.os.Looper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;

import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.CommandKey;
import lordaZa.project.widget.ElementView;
import lordaZa.project.widget.SceneManager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device side of the device/network tests: sockets bound to other loopback addresses
 * (address reuse, so they share port numbers with the app's sockets), talking to the app at
 * 127.0.0.1.
 */
public final class FarSide {
    private FarSide() {
    }

    public static DatagramSocket udp(String ip, int port) throws IOException {
        // Created unbound so that address reuse can be switched on before bind; after binding the
        // option has no effect.
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(ip, port));
        // A five-second timeout makes receive throw SocketTimeoutException rather than hang when
        // nothing arrives.
        socket.setSoTimeout(5000);
        return socket;
    }

    public static void send(DatagramSocket from, int port, byte[] data) throws IOException {
        from.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), port));
    }

    public static byte[] receive(DatagramSocket socket) throws IOException {
        // Datagrams longer than 2048 bytes are cut short. copyOf trims the buffer to what arrived,
        // so a 12-byte frame returns 12 bytes.
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        socket.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    /** Runs the main looper until the condition holds, failing after 8 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        // The condition is checked before any pause, so one that already holds returns at once.
        // Otherwise it is polled every 20 ms for up to 8000 ms, about 400 tries, and an exception
        // thrown by the condition propagates.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pause(20);
        }
    }

    /** Lets ms pass on the wall clock and on the app's clock (SystemClock), running the main looper. */
    public static void pause(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Frame bytes: each int is one byte, each String its ASCII bytes. */
    public static byte[] bytes(Object... parts) {
        StringBuilder b = new StringBuilder();
        for (Object part : parts) {
            // An int keeps only its low 8 bits as one char, and ISO-8859-1 writes each char from 0
            // to 255 as a single byte of the same value. So 200 gives the byte 0xC8 and 256 gives
            // 0. A part that is neither a String nor an Integer throws ClassCastException.
            b.append(part instanceof String ? (String) part : String.valueOf((char) ((Integer) part & 0xFF)));
        }
        return b.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** A control with these properties (key, value, ...), added to the scene as a loaded layout adds it. */
    public static <T extends ElementView> T control(T view, Object... properties) {
        HashMap<Command, Object> map = new HashMap<>();
        // Properties are read in key and value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException. A repeated key keeps its last value.
        for (int i = 0; i < properties.length; i += 2) map.put(Command.of((CommandKey) properties[i]), properties[i + 1]);
        view.setLayer(map);
        SceneManager.getInstance().addElement(view);
        return view;
    }
}
