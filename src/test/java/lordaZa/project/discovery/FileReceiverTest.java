package lordaZa.project.discovery;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lordaZa.project.discovery.transfer.FileReceiver;
import lordaZa.project.discovery.transfer.TransferCallback;
import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.CommandKey;
import lordaZa.project.protocol.DiscoveryManager;
import lordaZa.project.stick.DemoServer;
import lordaZa.project.stick.ResponseHandler;
import lordaZa.project.storage.ElementsXmlStore;
import lordaZa.project.storage.ServerListManager;
import lordaZa.project.storage.StorageManager;
import lordaZa.project.widget.SceneManager;

import static lordaZa.project.network.FarSide.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileReceiverTest {

    /** GUIDE job 11: a layout pushed to TCP 4003 is written, then loaded into the screen's elements. */
    @Test
    public void pushedLayoutIsWrittenAndLoaded() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // what MainActivity.onCreate sets up
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SceneManager.init(app);
        StorageManager.init();
        ElementsXmlStore.create();
        ServerListManager.initialize(app);
        FileReceiver.createInstance();
        List<HashMap<Command, Object>> loaded = new CopyOnWriteArrayList<>();
        DemoServer device = new DemoServer(app, "", null);
        device.setListener((ResponseHandler) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ResponseHandler.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onAlive")) loaded.add((HashMap<Command, Object>) args[0]);
                    return null;
                }));
        DiscoveryManager.selectedDevice = device;
        boolean[] started = new boolean[1];
        // as PagesFragment: a finished transfer loads the written file
        FileReceiver.getInstance().setCallback(new TransferCallback() {
            public void onTransferStart() {
                started[0] = true;
            }

            public void onFinish(boolean status, String path) {
                if (status) StorageManager.getInstance().loadFile(new File(StorageManager.directory, "/save/tmp-downloaded-file-auto.xml"));
            }
        });
        FileReceiver.getInstance().start();

        try (Socket socket = new Socket("127.0.0.1", 4003)) {
            OutputStream out = socket.getOutputStream();
            out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<elements>\n<element id=\"3\" type=\"btn\" page=\"0\" "
                    + "Stick3Button=\"OnOff\" Stick1Button=\"Button3\" name=\"Power\"/>\n</elements>\n").getBytes(StandardCharsets.UTF_8));
        }
        await(() -> loaded.size() == 1);
        assertTrue(started[0]);
        HashMap<Command, Object> element = loaded.get(0);
        assertEquals("3", element.get(Command.of(CommandKey.ID)));
        assertEquals(Command.of(CommandKey.BUTTON), element.get(Command.of(CommandKey.TYPE)));
        assertEquals(Command.of(CommandKey.POWER), element.get(Command.of(CommandKey.STICK3_BUTTON)));
        // the hub's actions come back as the Commands the editor stored
        assertEquals(Command.of(CommandKey.BUTTON_3), element.get(Command.of(CommandKey.STICK1_BUTTON)));
        assertEquals("Power", element.get(Command.of(CommandKey.NAME)));
    }
}
