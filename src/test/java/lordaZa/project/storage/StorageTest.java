/*
 * Checks saving layout files, the list of saved files and the stored gateway list, on Robolectric
 * storage marked as mounted. setUp prepares the managers in order, with the storage state set
 * first, before StorageManager and the XML store are initialised, and ServerListManager last. Each
 * test then works through the singletons, with 0 as a successful save result.
 */
package lordaZa.project.storage;

import android.content.Context;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.List;

import lordaZa.project.stick.AbstractServer;
import lordaZa.project.stick.StickDevice;
import lordaZa.project.widget.SceneManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The external storage state is set to mounted before StorageManager.init runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SceneManager.init(app);
        StorageManager.init();
        ElementsXmlStore.create();
        ServerListManager.initialize(app);
    }

    /** Saving under another file's name is refused; saving the current file again is not. */
    @Test
    public void saveKeepsOtherFiles() {
        StorageManager storage = StorageManager.getInstance();
        assertEquals(0, storage.saveFile("first"));
        assertEquals(0, storage.saveFile("second"));
        // "second" is the current file now, so saving under the name of the other existing file
        // "first" is refused.
        assertEquals(StorageManager.resultFailure, storage.saveFile("first"));
        // Saving again under the current file's name succeeds.
        assertEquals(0, storage.saveFile("second"));
    }

    /** The saved files' list drops an entry whose file is gone and keeps the others. */
    @Test
    public void savedFilesListDropsAMissingFile() {
        SaveFileManager list = SaveFileManager.getInstance();
        // Opens the list kept under the name "device"; each saved name is then added to it.
        list.open("device");
        for (String name : new String[] {"lost", "kept"}) {
            assertEquals(0, StorageManager.getInstance().saveFile(name));
            list.addEntry(name);
        }
        assertTrue(new File(StorageManager.directory, "lost.xml").delete());
        // Only kept.xml is listed; the entry for the deleted lost.xml is dropped when the list is
        // read.
        assertEquals(Collections.singletonList(new File(StorageManager.directory, "kept.xml")), list.getSaveFiles());
    }

    /** A saved gateway, whose constructor takes no attributes, is listed again. */
    @Test
    public void savedGatewayIsListed() {
        // The server is stored with its class name, which getServers uses to build a StickDevice
        // again.
        ServerListManager.getInstance().addServer("Gateway", "127.0.0.2", "2431", StickDevice.class.getName());
        List<AbstractServer> servers = ServerListManager.getInstance().getServers();
        assertEquals(1, servers.size());
        assertEquals(StickDevice.class, servers.get(0).getClass());
        assertEquals("Gateway", servers.get(0).getName());
        assertEquals("127.0.0.2", servers.get(0).getAddress());
    }
}
