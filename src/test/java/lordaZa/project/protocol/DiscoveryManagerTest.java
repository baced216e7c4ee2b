package lordaZa.project.protocol;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import lordaZa.project.stick.AbstractServer;
import lordaZa.project.stick.LearnDevice;
import lordaZa.project.stick.NetworkServer;
import lordaZa.project.stick.SceneController;
import lordaZa.project.stick.StickDevice;
import lordaZa.project.stick.StickU1Device;

import static lordaZa.project.network.FarSide.await;
import static lordaZa.project.network.FarSide.bytes;
import static lordaZa.project.network.FarSide.pause;
import static lordaZa.project.network.FarSide.send;
import static lordaZa.project.network.FarSide.udp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryManagerTest {

    /**
     * Volatile, and replaced by a new list on each change rather than edited in place, so await
     * and the assertions on the test thread always read a complete list from the listener.
     */
    private volatile ArrayList<AbstractServer> listed = new ArrayList<>();

    /** GUIDE job 2: each kind's answer to the enumerate broadcast becomes one entry, named from it. */
    @Test
    public void eachKindsAnswerBecomesOneEntry() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.7"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // Each row holds the far address, the port the answer is sent from and to, and the
        // answer's bytes.
        Object[][] answers = {
                {"127.0.0.2", 2430, bytes("Stick_3A", 0xc9, 0, "Gateway", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 200, 0)},
                {"127.0.0.3", 2430, bytes("Siudi_7B", 0xc9, 0, "Scenes", 0)},
                {"127.0.0.4", 2430, bytes("Stick_U1", 1, 0, "Hub", 0)},
                {"127.0.0.5", 4003, bytes("action=alive&name=Studio")},
                {"127.0.0.6", 4003, bytes("action=alive&name=Learner&learn_mode=1")},
                // sent from this device's own Wi-Fi address: ignored
                {"127.0.0.7", 2430, bytes("Stick_3A", 0xc9, 0, "Self", 0)}};
        DatagramSocket[] far = new DatagramSocket[answers.length];
        // The sockets are bound before discovery starts, so each one is ready to answer from the
        // first round.
        for (int i = 0; i < answers.length; i++) far[i] = udp((String) answers[i][0], (Integer) answers[i][1]);
        final AtomicInteger updates = new AtomicInteger();

        DiscoveryManager.getInstance().start(app, new DiscoveryListener() {
            public void onDevicesChanged(ArrayList<AbstractServer> devices) {
                // The copy keeps later changes the manager makes to its own list out of the test's
                // snapshot.
                listed = new ArrayList<>(devices);
            }

            public void onUpdate() {
                updates.incrementAndGet();
            }
        });
        // Read straight after start, before any answer is sent.
        assertEquals("no update before the first frame is sent", 0, updates.get());
        // answers repeat while the enumeration runs (about 2 s: four kinds, 500 ms each)
        for (int round = 0; round < 25; round++) {
            for (int i = 0; i < answers.length; i++) send(far[i], (Integer) answers[i][1], (byte[]) answers[i][2]);
            pause(100);
        }
        // Five entries are expected: six senders minus the self-addressed one. The pause that
        // follows lets late listener calls arrive before the list is read.
        await(() -> listed.size() == 5 && updates.get() > 0);
        pause(300);

        HashMap<String, AbstractServer> byAddress = new HashMap<>();
        for (AbstractServer device : listed) byAddress.put(device.getAddress(), device);
        // The size is checked on listed rather than on the map, so two entries for one address
        // would fail here instead of merging in the map.
        assertEquals(5, listed.size());
        assertEquals(StickDevice.class, byAddress.get("127.0.0.2").getClass());
        assertEquals("Gateway", byAddress.get("127.0.0.2").getName());
        assertEquals(2, byAddress.get("127.0.0.2").getIndex());
        assertEquals(SceneController.class, byAddress.get("127.0.0.3").getClass());
        assertEquals("Scenes", byAddress.get("127.0.0.3").getName());
        assertEquals(StickU1Device.class, byAddress.get("127.0.0.4").getClass());
        assertEquals("Hub", byAddress.get("127.0.0.4").getName());
        assertEquals(NetworkServer.class, byAddress.get("127.0.0.5").getClass());
        assertEquals("Studio", byAddress.get("127.0.0.5").getName());
        assertTrue(byAddress.get("127.0.0.6") instanceof LearnDevice);
        assertFalse(byAddress.containsKey("127.0.0.7"));
        // Closing the sockets frees their addresses and ports for later tests.
        for (DatagramSocket socket : far) socket.close();
    }
}
