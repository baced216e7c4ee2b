package lordaZa.project.stick;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lordaZa.project.graphics.mainScreen.state.Flag;
import lordaZa.project.graphics.mainScreen.state.Outcome;
import lordaZa.project.graphics.mainScreen.state.Toggle;
import lordaZa.project.network.FarSide;
import lordaZa.project.network.socket.SocketClient;
import lordaZa.project.network.socket.SocketListener;
import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.CommandKey;
import lordaZa.project.protocol.DiscoveryManager;
import lordaZa.project.widget.SceneManager;
import lordaZa.project.widget.SliderView;
import lordaZa.project.widget.ToggleButton2;

import static lordaZa.project.network.FarSide.await;
import static lordaZa.project.network.FarSide.bytes;
import static lordaZa.project.network.FarSide.control;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Stick gateway over TCP 2431, its far side on 127.0.0.2 checking the keyed login. */
@RunWith(RobolectricTestRunner.class)
public class StickDeviceTest {
    /**
     * Password the far side keys its check with; the device only knows it after setPassword, so a
     * login before that is refused.
     */
    private static final String PASSWORD = "secret";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Written from EventBus delivery threads and read by the test thread, hence a copy-on-write
     * list.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private ServerSocket server;
    private DataInputStream in;
    private DataOutputStream out;
    private StickDevice device;

    /** Receives what PagesFragment receives, and reconnects on a timeout as it does. */
    public class Screen {
        @Subscribe
        public void on(Toggle toggle) { events.add(toggle); }

        /**
         * Reconnecting from inside the handler means the Outcome that reports a timeout is
         * followed by a new TCP link, which silenceReconnects waits for on the server.
         */
        @Subscribe
        public void on(Outcome outcome) {
            events.add(outcome);
            device.reconnect();
        }
    }

    @Before
    public void connect() throws Exception {
        SceneManager.init(app);
        server = new ServerSocket();
        // Port 2431 is bound again for every test right after the previous one closed it; reuse
        // lets the bind succeed while the old link's port is still lingering.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.2", 2431));
        device = new StickDevice(app, InetAddress.getByName("127.0.0.2"));
        device.setIndex((short) 2);
        // The selected device is a static shared by everything that reads it, so each test's
        // device replaces the last one there.
        DiscoveryManager.selectedDevice = device;
        assertTrue(device.connect());
        // Waits for the device's link and reads its version frame, so later reads start at the
        // first frame the test provokes.
        accept();
    }

    @After
    public void close() throws Exception {
        // The device is stopped before the server closes, so its side of the link ends first.
        device.stop();
        server.close();
    }

    private void accept() throws Exception {
        Socket link = server.accept();
        in = new DataInputStream(link.getInputStream());
        out = new DataOutputStream(link.getOutputStream());
        // The device's first 14 bytes on every new link must be this version frame, whichever test
        // follows.
        assertArrayEquals("version frame", bytes("Stick_3A", 9, 0, 0, 0, 0, 13), read(14));
    }

    private byte[] read(int length) throws Exception {
        byte[] frame = new byte[length];
        in.readFully(frame);
        return frame;
    }

    /** One login: time request, time frame with a challenge, keyed reply checked with the far side's password. */
    private boolean login() throws Exception {
        // Only the first 10 bytes of the 18-byte request are compared; the other 8 are read and
        // left unchecked.
        device.requestTime();
        assertArrayEquals(bytes("Stick_3A", 0x47, 0), Arrays.copyOf(read(18), 10));
        byte[] challenge = new byte[32];
        new java.util.Random().nextBytes(challenge);
        // 54 bytes: the 10-byte header, an 8-byte long, a 4-byte int and the 32-byte challenge,
        // all little-endian.
        ByteBuffer time = ByteBuffer.allocate(54).order(ByteOrder.LITTLE_ENDIAN);
        time.put(bytes("Stick_3A", 0x47, 0)).putLong(1700000000123L).putInt(0).put(challenge);
        out.write(time.array());
        // 114 bytes: the 82 bytes the device signed, then the 32-byte HMAC-SHA256 over them.
        byte[] keyed = read(114);
        ByteBuffer signed = ByteBuffer.allocate(82).order(ByteOrder.LITTLE_ENDIAN);
        // position(50) leaves bytes 24 to 49 as zeros after the 10-byte header, the long and the 6
        // bytes of "remote", so the challenge lands in bytes 50 to 81 as the device must place it.
        signed.put(bytes("Stick_3A", 0x48, 0)).putLong(1700000000123L).put(bytes("remote")).position(50);
        signed.put(challenge);
        assertArrayEquals(signed.array(), Arrays.copyOf(keyed, 82));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(("HMAC_KEY_PLACEHOLDER" + PASSWORD).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The device's MAC must equal one computed over the expected 82 bytes with the fixed
        // prefix plus PASSWORD as key; before setPassword the device's key differs, so this is
        // false.
        boolean accepted = Arrays.equals(mac.doFinal(signed.array()), Arrays.copyOfRange(keyed, 82, 114));
        ByteBuffer answer = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN);
        // The status int is written big-endian after the little-endian long: 0 accepts the login,
        // 1 refuses it.
        answer.put(bytes("Stick_3A", 0x48, 0)).putLong(1700000000123L).order(ByteOrder.BIG_ENDIAN).putInt(accepted ? 0 : 1);
        out.write(answer.array());
        return accepted;
    }

    private Flag awaitFlag() throws Exception {
        await(() -> EventBus.getDefault().getStickyEvent(Flag.class) != null);
        // Removing the sticky Flag after reading it makes the next awaitFlag wait for a new login
        // result instead of seeing this one.
        return EventBus.getDefault().removeStickyEvent(Flag.class);
    }

    /** GUIDE jobs 3, 4: the chosen gateway connects; a refused login is reported, the dialog's password is used next. */
    @Test
    public void refusedLoginThenDialogPasswordAccepted() throws Exception {
        // Clears a Flag a previous test may have left sticky, so the first awaitFlag waits for
        // this test's result.
        EventBus.getDefault().removeStickyEvent(Flag.class);
        assertEquals(false, login());
        assertEquals(false, awaitFlag().getValue());
        device.setPassword(PASSWORD);
        assertEquals(true, login());
        assertEquals(true, awaitFlag().getValue());
    }

    /** GUIDE job 4: ten silent seconds post a timeout; the reconnect opens a new link and starts again. */
    @Test
    public void silenceReconnects() throws Exception {
        Screen screen = new Screen();
        EventBus.getDefault().register(screen);
        // One-element array so the acceptor thread can hand the new socket back to the test
        // thread.
        Socket[] second = new Socket[1];
        Thread acceptor = new Thread(() -> {
            try {
                second[0] = server.accept();
            } catch (Exception ignored) {
            }
        });
        DataInputStream first = in;
        acceptor.start();
        // 14 seconds leaves room for the ten silent seconds before the timeout plus the reconnect.
        acceptor.join(14000);
        assertTrue("no reconnect", second[0] != null);
        // -1 shows the device closed the first link before opening the second.
        assertEquals(-1, first.read());
        in = new DataInputStream(second[0].getInputStream());
        assertArrayEquals("version frame", bytes("Stick_3A", 9, 0, 0, 0, 0, 13), read(14));
        // The first event seen is the timeout Outcome; the Toggle with value true follows once the
        // new link is up.
        assertTrue(events.get(0) instanceof Outcome);
        await(() -> events.stream().anyMatch(e -> e instanceof Toggle && ((Toggle) e).getValue()));
        EventBus.getDefault().unregister(screen);
    }

    /** GUIDE job 4: each read from the gateway reaches the listener as the bytes read; the link's end adds none. */
    @Test
    public void framesArriveAsRead() throws Exception {
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        // A bare SocketClient, without StickDevice, so each onMessage call can be compared with
        // the bytes the server wrote.
        SocketClient client = new SocketClient(new SocketListener() {
            public void onConnectFailed() { }
            public void onConnected() { }
            public void onMessage(byte[] data) { frames.add(data); }
        }, "127.0.0.2");
        client.connect();
        Socket link = server.accept();
        link.getOutputStream().write(bytes("Stick_3A", 0x23, 0));
        await(() -> frames.size() == 1);
        link.close();
        // The pause gives the reader time to report the link's end, so a call made for the close
        // would be counted below.
        FarSide.pause(300);
        client.disconnect();
        // One frame only: closing the link added no empty or partial message.
        assertEquals(1, frames.size());
        assertArrayEquals(bytes("Stick_3A", 0x23, 0), frames.get(0));
    }

    /** GUIDE job 3: a gateway whose TCP port refuses the connect is reported as not connected. */
    @Test
    public void refusedConnectIsReported() throws Exception {
        assertEquals(false, new StickDevice(app, InetAddress.getByName("127.0.0.3")).connect());
    }

    /** GUIDE job 6: a button sends its event frame, a scene slider its scene frame. */
    @Test
    public void controlsSendEventAndSceneFrames() throws Exception {
        ToggleButton2 power = control(new ToggleButton2(app), CommandKey.ID, "1", CommandKey.PAGE, "0", CommandKey.VALUE, "0",
                CommandKey.TYPE, Command.of(CommandKey.BUTTON), CommandKey.STICK3_BUTTON, Command.of(CommandKey.POWER));
        // The button's frame is sent on its UP event, read next as 13 bytes.
        power.setProperty(Command.of(CommandKey.EVENT), Command.of(CommandKey.UP));
        device.updateElement(power);
        assertArrayEquals(bytes("Stick_3A", 0x65, 0, 1, 1, 0), read(13));

        SliderView dimmer = control(new SliderView(app), CommandKey.ID, "2", CommandKey.PAGE, "0", CommandKey.VALUE, "25",
                CommandKey.TYPE, Command.of(CommandKey.SLIDER), CommandKey.STICK3_SLIDER, Command.of(CommandKey.SCENE_DIMMER),
                CommandKey.SCENE_INDEX, "C 7");
        // The slider's scene index "C 7" goes into its 24-byte scene frame together with its value
        // 25.
        device.updateElement(dimmer);
        assertArrayEquals(bytes("Stick_3A", 0x6D, 0, 107, 0, 0, 5, 0xFA, 0, 0, 0, 0, 0, 0, 0, 0, 0), read(24));
    }

    /** GUIDE job 8: a ping frame for scene C 7 sets that scene's dimmer slider. */
    @Test
    public void pingFrameUpdatesControls() throws Exception {
        SliderView dimmer = control(new SliderView(app), CommandKey.ID, "2", CommandKey.PAGE, "0", CommandKey.VALUE, "0",
                CommandKey.TYPE, Command.of(CommandKey.SLIDER), CommandKey.STICK3_SLIDER, Command.of(CommandKey.SCENE_DIMMER),
                CommandKey.SCENE_INDEX, "C 7");
        // A 66-byte ping frame: the first 17 bytes are copied from the built header and name, the
        // rest stay zero apart from the three bytes set below.
        byte[] ping = new byte[66];
        System.arraycopy(bytes("Stick_3A", 0x23, 0, 1, 7, 0, "Warm"), 0, ping, 0, 17);
        ping[25] = 2;   // row C
        ping[38] = 60;  // dimmer level
        ping[50] = 3;   // control group: dimmer
        out.write(ping);
        // The ping is handled on the device's reading side, so the test waits until the slider
        // reads "60".
        await(() -> dimmer.getValue().equals("60"));
    }
}
