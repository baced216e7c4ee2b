/*
 * Checks the two UDP devices on port 2430, the scene controller and the hub, against a
 * DatagramSocket that acts as each device's far side. select builds the shared state a test needs:
 * it prepares SceneManager, opens the far socket, makes the device the selected one and connects
 * it, and close stops both afterwards. Controls are built with FarSide.control from key/value
 * pairs; updateElement on a control has the device send a datagram, which receive reads at the far
 * side, while send delivers status frames that must set the controls' values.
 */
package lordaZa.project.stick;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.CommandKey;
import lordaZa.project.protocol.DiscoveryManager;
import lordaZa.project.widget.MarqueeLabel;
import lordaZa.project.widget.SceneManager;
import lordaZa.project.widget.SliderView;
import lordaZa.project.widget.ToggleButton2;

import static lordaZa.project.network.FarSide.await;
import static lordaZa.project.network.FarSide.bytes;
import static lordaZa.project.network.FarSide.control;
import static lordaZa.project.network.FarSide.receive;
import static lordaZa.project.network.FarSide.send;
import static lordaZa.project.network.FarSide.udp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The scene controller and the hub, both on UDP 2430, their far sides on 127.0.0.3 and 127.0.0.4. */
@RunWith(RobolectricTestRunner.class)
public class UdpDevicesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Stands in for the device on its address; every test must call select before close runs, or
     * close would dereference null.
     */
    private DatagramSocket far;
    private AbstractServer device;

    /**
     * Selecting the device before connect matters because incoming frames update the controls of
     * the selected device's scene.
     */
    private void select(AbstractServer device, String farAddress) throws Exception {
        SceneManager.init(app);
        far = udp(farAddress, 2430);
        this.device = device;
        DiscoveryManager.selectedDevice = device;
        device.connect();
    }

    /** A button on page 0 with this id and value, and these further properties (key, value, ...). */
    private ToggleButton2 button(String id, String value, Object... more) {
        // The eight base entries are four key/value pairs; the array is widened by more.length so
        // the extra pairs fit after index 8.
        Object[] all = Arrays.copyOf(new Object[]{CommandKey.ID, id, CommandKey.PAGE, "0", CommandKey.VALUE, value,
                CommandKey.TYPE, Command.of(CommandKey.BUTTON)}, 8 + more.length);
        System.arraycopy(more, 0, all, 8, more.length);
        return control(new ToggleButton2(app), all);
    }

    @After
    public void close() {
        device.stop();
        far.close();
    }

    /** GUIDE jobs 6, 8: a scene-on button sends its 20-byte frame on release only; a status frame sets the scene's controls. */
    @Test
    public void sceneControllerFramesBothWays() throws Exception {
        select(new SceneController(app, InetAddress.getByName("127.0.0.3")), "127.0.0.3");
        ToggleButton2 on = control(new ToggleButton2(app), CommandKey.ID, "1", CommandKey.PAGE, "0", CommandKey.VALUE, "0",
                CommandKey.TYPE, Command.of(CommandKey.BUTTON), CommandKey.SIUDI_7B_SCENE, Command.of(CommandKey.SCENE_ON),
                CommandKey.SCENE_INDEX, "C 7");
        SliderView dimmer = control(new SliderView(app), CommandKey.ID, "2", CommandKey.PAGE, "0", CommandKey.VALUE, "0",
                CommandKey.TYPE, Command.of(CommandKey.SLIDER), CommandKey.SIUDI_7B_SCENE, Command.of(CommandKey.SCENE_DIMMER),
                CommandKey.SCENE_INDEX, "C 7");
        on.setProperty(Command.of(CommandKey.EVENT), Command.of(CommandKey.DOWN));
        device.updateElement(on);
        on.setProperty(Command.of(CommandKey.EVENT), Command.of(CommandKey.UP));
        device.updateElement(on);
        // The DOWN event sends nothing; this one datagram comes from the UP event.
        assertArrayEquals(bytes("Siudi_7B", 109, 0, 7, 0, 2, 0, 1, 0, 0, 0, 0, 0), receive(far));
        // A 300 ms timeout turns "no second datagram" into a SocketTimeoutException; any datagram
        // that arrives fails the test with its length.
        far.setSoTimeout(300);
        try {
            fail("a second frame: " + receive(far).length);
        } catch (SocketTimeoutException expected) {
        }

        send(far, 2430, bytes("Siudi_7B", 109, 0, 7, 0, 2, 0, 0xE5, 3, 0, 0, 0, 0, 0, 0));
        // One status frame sets two controls of scene C 7: the dimmer to "255" and the scene-on
        // button to "1".
        await(() -> dimmer.getValue().equals("255") && on.getValue().equals("1"));
    }

    /** A toggle given its scene action but no scene yet: pressing it sends nothing, and status frames still set the other toggles. */
    @Test
    public void sceneControllerToggleWithoutScene() throws Exception {
        select(new SceneController(app, InetAddress.getByName("127.0.0.3")), "127.0.0.3");
        // No SCENE_INDEX, so this toggle has an action but no scene to send for.
        ToggleButton2 bare = button("1", "0", CommandKey.SIUDI_7B_SCENE, Command.of(CommandKey.SCENE_OFF));
        // Starts at "1" with scene A 1, so the status frame below is seen to work when it drops to
        // "0".
        ToggleButton2 other = button("2", "1", CommandKey.SIUDI_7B_SCENE, Command.of(CommandKey.SCENE_ON), CommandKey.SCENE_INDEX, "A 1");
        bare.setProperty(Command.of(CommandKey.EVENT), Command.of(CommandKey.UP));
        device.updateElement(bare);

        // The same status frame as in sceneControllerFramesBothWays; it must still be handled
        // after the bare toggle's release.
        send(far, 2430, bytes("Siudi_7B", 109, 0, 7, 0, 2, 0, 0xE5, 3, 0, 0, 0, 0, 0, 0));
        await(() -> other.getValue().equals("0"));
    }

    /** Short datagrams on the shared port are dropped; a toggle or label with no hub action yet leaves the scene-state frame to the others. */
    @Test
    public void hubSkipsShortFramesAndControlsWithoutAction() throws Exception {
        StickU1Device stick = new StickU1Device(app, InetAddress.getByName("127.0.0.4"));
        select(stick, "127.0.0.4");
        // A button with no STICK1_BUTTON action and a label with no action are both present when
        // the scene-state frame arrives.
        button("1", "1");
        control(new MarqueeLabel(app), CommandKey.ID, "2", CommandKey.PAGE, "0", CommandKey.TYPE, Command.of(CommandKey.LABEL));
        ToggleButton2 two = button("3", "0", CommandKey.STICK1_BUTTON, Command.of(CommandKey.BUTTON_2));
        InetAddress hub = InetAddress.getByName("127.0.0.4");
        // Short frames are passed straight to onPacketReceived; they must be dropped without
        // disturbing the socket handling that follows.
        stick.onPacketReceived(hub, bytes("Stick_U1", 0x67, 0));
        stick.onPacketReceived(hub, bytes("Stick_U1", 0x6A, 0, 0, 0, 5));

        send(far, 2430, bytes("Stick_U1", 0x67, 0, 0, 0, 2));
        // Only the toggle bound to BUTTON_2 turns on; the controls without an action must not stop
        // the frame from reaching it.
        await(() -> two.getValue().equals("1"));
    }

    /** GUIDE jobs 6, 8: a hub button sends the state frame; a scene-state frame lights the button bound to that scene. */
    @Test
    public void hubFramesBothWays() throws Exception {
        select(new StickU1Device(app, InetAddress.getByName("127.0.0.4")), "127.0.0.4");
        ToggleButton2 three = control(new ToggleButton2(app), CommandKey.ID, "1", CommandKey.PAGE, "0", CommandKey.VALUE, "0",
                CommandKey.TYPE, Command.of(CommandKey.BUTTON), CommandKey.STICK1_BUTTON, Command.of(CommandKey.BUTTON_3));
        ToggleButton2 one = control(new ToggleButton2(app), CommandKey.ID, "2", CommandKey.PAGE, "0", CommandKey.VALUE, "1",
                CommandKey.TYPE, Command.of(CommandKey.BUTTON), CommandKey.STICK1_BUTTON, Command.of(CommandKey.BUTTON_1));
        three.setProperty(Command.of(CommandKey.EVENT), Command.of(CommandKey.DOWN));
        device.updateElement(three);
        // BUTTON_3 is sent on its DOWN event, unlike the scene controller, which waits for UP.
        assertArrayEquals(bytes("Stick_U1", 0x65, 0, 4, 0, 0xFF), receive(far));

        send(far, 2430, bytes("Stick_U1", 0x67, 0, 0, 0, 4));
        // The scene-state frame lights the BUTTON_3 toggle and turns off the BUTTON_1 toggle that
        // started at "1".
        await(() -> three.getValue().equals("1") && one.getValue().equals("0"));
        assertEquals("1", three.getValue());
    }
}
