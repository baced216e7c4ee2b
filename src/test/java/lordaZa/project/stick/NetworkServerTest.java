package lordaZa.project.stick;

import android.app.ProgressDialog;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;

import lordaZa.project.graphics.MainScreen;
import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.CommandKey;
import lordaZa.project.protocol.DiscoveryManager;
import lordaZa.project.widget.ElementView;
import lordaZa.project.widget.SceneManager;
import lordaZa.project.widget.ToggleButton2;

import static lordaZa.project.network.FarSide.await;
import static lordaZa.project.network.FarSide.bytes;
import static lordaZa.project.network.FarSide.receive;
import static lordaZa.project.network.FarSide.send;
import static lordaZa.project.network.FarSide.udp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The PC program on UDP 4003, its far side on 127.0.0.5 (learn mode: 127.0.0.6). */
@RunWith(RobolectricTestRunner.class)
public class NetworkServerTest {
    private FragmentActivity activity;
    private DatagramSocket far;
    private NetworkServer server;
    /**
     * A copy-on-write list, because the handler may be called on another thread than the one that
     * reads the list in await.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    /** Records the ResponseHandler calls that PagesFragment implements; onAddElement adds the element as it does. */
    private final ResponseHandler screen = new ResponseHandler() {
        public void onAddPage(HashMap<Command, Object> cmd) { calls.add("onAddPage " + cmd.get(Command.of(CommandKey.PAGE))); }
        public void onDone(HashMap<Command, Object> cmd) { calls.add("onDone"); }
        public void onClearScreen(HashMap<Command, Object> cmd) { calls.add("onClearScreen"); }
        public void onRefreshRequested(HashMap<Command, Object> cmd) { calls.add("onRefreshRequested"); }
        public void onObjectCount(int status) { calls.add("onObjectCount " + status); }
        public void onRemoveElement(HashMap<Command, Object> cmd) { calls.add("onRemoveElement " + cmd.get(Command.of(CommandKey.ID))); }
        public void onRemovePage(HashMap<Command, Object> cmd) { calls.add("onRemovePage " + cmd.get(Command.of(CommandKey.PAGE))); }
        public void onSetLayer(HashMap<Command, Object> cmd) { calls.add("onSetLayer " + cmd.get(Command.of(CommandKey.ID))); }
        public void onSetPageLayer(HashMap<Command, Object> cmd) { calls.add("onSetPageLayer " + cmd.get(Command.of(CommandKey.BKGD_COLOR))); }

        // A ToggleButton2 is built whatever the frame's type, so a "sld" frame in learn mode also
        // gets a button.
        public void onAddElement(HashMap<Command, Object> cmd) {
            calls.add("onAddElement " + cmd.get(Command.of(CommandKey.TYPE)));
            ElementView view = new ToggleButton2(activity);
            view.setLayer(cmd);
            SceneManager.getInstance().addElement(view);
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SceneManager.init(activity);
    }

    @After
    public void close() throws InterruptedException {
        // Stops the server before closing the far socket.
        server.stop();
        far.close();
        Thread.sleep(300); // the message loop ends within its 200 ms sleep, so Robolectric's reset skips its Looper
    }

    private void select(NetworkServer device, String farAddress) throws Exception {
        far = udp(farAddress, 4003);
        server = device;
        server.setListener(screen);
        // Makes this server the selected device, as picking it in the device list would, before
        // connect.
        DiscoveryManager.selectedDevice = server;
        server.connect();
    }

    private static Attributes named(String name) {
        // Only the "name" key is set, used as the device's name.
        Attributes attributes = new Attributes();
        attributes.putValue("name", name);
        return attributes;
    }

    private static String text(byte[] frame) {
        return new String(frame, StandardCharsets.UTF_8);
    }

    /** GUIDE job 9: `ready` is answered with the layout frames, each reaching its handler. */
    @Test
    public void readyIsAnsweredWithTheLayout() throws Exception {
        select(new NetworkServer(activity, InetAddress.getByName("127.0.0.5"), named("Studio")), "127.0.0.5");
        server.sendReady();
        // The ready frame carries the screen size as decimal width and height fields.
        assertTrue(text(receive(far)).matches("action=ready&width=\\d+&height=\\d+"));
        String[] layout = {"action=object_count&value=3", "action=add_page&page=1", "action=add_element&id=4&page=1&type=btn&value=0",
                "action=set_layer&id=4&page=1&value=1", "action=set_page_layer&page=1&background_color=#FF0000",
                "action=remove_element&id=4&page=1", "action=remove_page&page=1", "action=clear_screen", "action=refresh", "action=done"};
        // Ten frames are sent and ten calls awaited. The expected order matches the send order;
        // for example, background_color=#FF0000 arrives as the BKGD_COLOR value in onSetPageLayer.
        for (String frame : layout) send(far, 4003, bytes(frame));
        await(() -> calls.size() >= 10);
        assertEquals("[onObjectCount 3, onAddPage 1, onAddElement btn, onSetLayer 4, onSetPageLayer #FF0000, onRemoveElement 4, onRemovePage 1, onClearScreen, onRefreshRequested, onDone]",
                calls.toString());
        // add_element created id 4 with value 0, and set_layer then set it to 1. The element can
        // still be found after remove_element because the stub only records that call.
        assertEquals("1", SceneManager.getInstance().findElement(4, 1).getValue());
    }

    /** GUIDE jobs 6, 8: a control sends update_element; the program's update_element changes it. */
    @Test
    public void updateElementBothWays() throws Exception {
        select(new NetworkServer(activity, InetAddress.getByName("127.0.0.5"), named("Studio")), "127.0.0.5");
        send(far, 4003, bytes("action=add_element&id=4&page=1&type=btn&value=1"));
        await(() -> SceneManager.getInstance().findElement(4, 1) != null);
        ElementView button = SceneManager.getInstance().findElement(4, 1);
        server.updateElement(button);
        // The outgoing frame lists its fields in this order: action, id, page, value, type.
        assertEquals("action=update_element&id=4&page=1&value=1&type=btn", text(receive(far)));
        send(far, 4003, bytes("action=update_element&id=4&page=1&value=0"));
        // The incoming update is applied on another thread, so its effect is polled for rather
        // than read at once.
        await(() -> button.getValue().equals("0"));
    }

    /** GUIDE job 9: on the pages screen, the program's refresh sends ready again and its done closes the progress dialog. */
    @Test
    public void refreshOnThePagesScreenSendsReadyAgain() throws Exception {
        MainScreen main = new MainScreen();
        try {
            select(new NetworkServer(main.activity, InetAddress.getByName("127.0.0.5"), named("Studio")), "127.0.0.5");
            main.activity.openPagesFragment();
            // One second of looper time lets the pages screen open, and opening it is expected to
            // send ready.
            MainScreen.idle(1000);
            assertTrue(text(receive(far)).startsWith("action=ready"));
            send(far, 4003, bytes("action=refresh"));
            send(far, 4003, bytes("action=done"));
            // The latest dialog must be the progress dialog, and it must be dismissed; that
            // happens only after done is handled.
            await(() -> MainScreen.dialog() instanceof ProgressDialog && !MainScreen.dialog().isShowing());
            assertTrue(text(receive(far)).startsWith("action=ready"));
        } finally {
            main.close();
        }
    }

    /** Learn mode shares the pooled 4003 socket and handles what the program sends. */
    @Test
    public void learnModeHandlesFrames() throws Exception {
        select(new LearnDevice(activity, InetAddress.getByName("127.0.0.6"), named("Learner")), "127.0.0.6");
        // A LearnDevice is expected to send a bare "action=ready" from connect alone, with no
        // sendReady call.
        assertEquals("action=ready", text(receive(far)));
        send(far, 4003, bytes("action=add_element&id=9&page=0&type=sld&value=5"));
        // contains rather than an exact list, because other calls may be recorded before this one.
        await(() -> calls.contains("onAddElement sld"));
    }
}
