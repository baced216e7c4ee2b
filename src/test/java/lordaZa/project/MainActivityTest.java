/*
 * Robolectric tests of the main screen, driven through the MainScreen helper. A new helper is
 * built before each test and closed after it, so each test begins on a fresh device list. A test
 * chooses a device by its row text, adds controls with MainScreen.tool and leaves with
 * screen.back. It then checks DiscoveryManager.selectedDevice, the pages fragment from
 * screen.pages(), and the files and preferences left behind.
 */
package lordaZa.project;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.jar.Attributes;

import lordaZa.project.graphics.MainScreen;
import lordaZa.project.graphics.mainScreen.fragments.MainPagerAdapter;
import lordaZa.project.graphics.pagesScreen.PagesFragment;
import lordaZa.project.graphics.pagesScreen.StatusBarFragment;
import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.CommandKey;
import lordaZa.project.protocol.DiscoveryManager;
import lordaZa.project.stick.AbstractServer;
import lordaZa.project.stick.NetworkServer;
import lordaZa.project.storage.StorageManager;
import lordaZa.project.widget.SceneManager;

import static lordaZa.project.graphics.MainScreen.child;
import static lordaZa.project.graphics.MainScreen.click;
import static lordaZa.project.graphics.MainScreen.idle;
import static lordaZa.project.graphics.MainScreen.password;
import static lordaZa.project.graphics.MainScreen.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1, 3, 12, 13 and 14: the start on the device list, choosing a device, leaving it, the kiosk
 * password and the settings page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class MainActivityTest {

    private MainScreen screen;

    @Before
    public void start() {
        screen = new MainScreen();
    }

    @After
    public void close() {
        screen.close();
    }

    @Test
    public void startsOnTheDeviceListAndOffersToTurnWifiOn() {
        ViewPager pager = screen.activity.findViewById(R.id.ID_MAIN_SCREEN_PAGER);
        // The pager opens on MIDDLE_PAGE, and the device list's first row is the demo device.
        assertEquals(MainPagerAdapter.MIDDLE_PAGE, pager.getCurrentItem());
        assertEquals("Demo mode", ((TextView) screen.deviceList().getChildAt(0)).getText().toString());

        // Robolectric's Wi-Fi is not connected
        AlertDialog wifi = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(wifi.isShowing());
        // The Wi-Fi dialog's positive button must start the system Wi-Fi picker; idle lets the
        // click's work run before the started intent is read.
        wifi.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, shadowOf(screen.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void choosingADeviceSelectsItAndOpensItsPages() {
        // The item is read before choosing, so assertSame can show that this very listed object
        // becomes the selected device.
        AbstractServer demo = (AbstractServer) screen.deviceList().getItemAtPosition(0);
        screen.choose("Demo mode");
        assertSame(demo, DiscoveryManager.selectedDevice);
        assertTrue(screen.pages().isVisible());
        assertEquals("Demo mode", ((TextView) screen.activity.findViewById(R.id.ID_STATUS_BAR_SERVER_NAME)).getText().toString());
    }

    @Test
    public void aDiscoveredDeviceIsListedByNameWithItsIcon() throws Exception {
        // A 16 by 16 PNG is served from an HTTP server bound to port 0, which takes any free port;
        // the icon URL is built from the port it actually got.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/icon.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        http.start();
        Attributes answer = new Attributes();
        answer.putValue(Command.of(CommandKey.NAME).toString(), "Console");
        answer.putValue(Command.of(CommandKey.ICON).toString(), "http://127.0.0.1:" + http.getAddress().getPort() + "/icon.png");
        InetAddress address = InetAddress.getByName("127.0.0.9");
        NetworkServer console = new NetworkServer(screen.activity, address, answer);

        // Discovery reports devices on its own threads
        Thread found = new Thread(() -> DiscoveryManager.getInstance().onFound(console, address));
        found.start();
        found.join();
        // (answers left from an earlier discovery in this process may be listed too)
        TextView row = null;
        // Polls up to 60 times, each about 200 ms of sleep and looper time, until the "Console"
        // row exists and has a drawable on its left.
        for (int i = 0; i < 60 && (row == null || row.getCompoundDrawables()[0] == null); i++) {
            Thread.sleep(100);
            idle(100);
            for (int j = 0; j < screen.deviceList().getChildCount(); j++)
                if (((TextView) screen.deviceList().getChildAt(j)).getText().toString().equals("Console"))
                    row = (TextView) screen.deviceList().getChildAt(j);
        }
        // The server is stopped before the asserts, so a failing assertion does not leave it
        // running.
        http.stop(0);
        assertNotNull("listed by name", row);
        assertNotNull(row.getCompoundDrawables()[0]);
    }

    @Test
    public void backAsksToSaveVisibleControlsThenLeavesTheDeviceAndRefreshesTheList() throws Exception {
        // Nothing to save: back leaves at once, also before the pages' first check (500 ms) has run
        screen.deviceList().performItemClick(screen.deviceList().getChildAt(0), 0, 0);
        // 400 ms keeps the run short of the pages' 500 ms check, so back is tested before that
        // check has run.
        idle(400);
        screen.back();
        assertNull(screen.pages());
        assertNull(DiscoveryManager.selectedDevice);

        // Kept so that assertNotSame can show leaving replaced the list's entries with new
        // objects.
        AbstractServer listed = (AbstractServer) screen.deviceList().getItemAtPosition(0);
        screen.choose("Demo mode");
        MainScreen.tool("Button");
        screen.back();
        click(R.id.ID_POPUP_CONFIRM_EXIT_WITHOUT_SAVE_BUTTON_QUIT_WITHOUT_SAVE);

        // No file is open, so a name is asked; one taken by another file keeps the layout
        assertTrue(new File(StorageManager.directory, "taken.xml").createNewFile());
        type(R.id.ID_POPUP_CONFIRM_EXIT_ENTER_NAME_2_EDITTEXT_NAME, "taken");
        click(R.id.ID_POPUP_CONFIRM_EXIT_ENTER_NAME_2_ACTION);
        assertNotNull(screen.pages());
        // One control still counted means the refused name neither closed nor cleared the pages.
        assertEquals(1, SceneManager.getInstance().getSortedByPage().size());

        type(R.id.ID_POPUP_CONFIRM_EXIT_ENTER_NAME_2_EDITTEXT_NAME, "salon");
        click(R.id.ID_POPUP_CONFIRM_EXIT_ENTER_NAME_2_ACTION);
        File saved = new File(StorageManager.directory, "salon.xml");
        assertTrue(saved.length() > 0);
        // Saving under a new name records its path in the preferences, keyed by the mode name of
        // the device that was listed.
        assertEquals(saved.getPath(), screen.activity.getSharedPreferences("EASY_REMOTE_PREF", 0).getString(listed.getModeName(), null));
        assertNull(screen.pages());
        assertNull(DiscoveryManager.selectedDevice);
        assertNotSame(listed, screen.deviceList().getItemAtPosition(0));

        // The open file's save fails on read-only storage: the session and its controls stay
        screen.preferences().edit().putBoolean(screen.activity.getString(R.string.pref_auto_load), true).commit();
        // With auto-load on, choosing the device again reopens salon.xml with its one button, so
        // adding another gives the two counted at the end.
        screen.choose("Demo mode");
        MainScreen.tool("Button");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        screen.back();
        click(R.id.ID_POPUP_CONFIRM_EXIT_WITHOUT_SAVE_BUTTON_QUIT_WITHOUT_SAVE);
        assertNotNull(screen.pages());
        assertEquals(2, SceneManager.getInstance().getSortedByPage().size());
    }

    @Test
    public void backAsksToSaveAlsoWhenStorageWasRefused() {
        // The default screen is closed and rebuilt after write permission is denied. The denied
        // result is then delivered by hand, as the system would after asking.
        screen.close();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen = new MainScreen(false);
        screen.activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        screen.choose("Demo mode");
        MainScreen.tool("Button");
        screen.back();
        // Back must still raise a dialog, and the pages stay until it is answered.
        assertTrue(MainScreen.dialog().isShowing());
        assertNotNull(screen.pages());
    }

    @Test
    public void kioskModeAsksThePasswordOnUnlockAndOnBack() {
        screen.preferences().edit().putBoolean(screen.activity.getString(R.string.pref_lock_edit_mode), true)
                .putString(screen.activity.getString(R.string.pref_lock_edit_mode_password), "1234").commit();
        screen.choose("Demo mode");
        StatusBarFragment bar = PagesFragment.getStatusBarFragment();
        // With the lock preference on, the bar starts with isLocked false; only the right password
        // turns it true.
        assertFalse(bar.isLocked());

        // The first view in the first row of the status bar.
        View lockButton = child(bar.getView(), 0, 0);
        lockButton.performClick();
        // password answers the shown dialog; a wrong one leaves isLocked unchanged.
        password("0000");
        assertFalse(bar.isLocked());
        lockButton.performClick();
        password("1234");
        assertTrue(bar.isLocked());

        // Back also asks for the password, and a wrong one keeps the pages visible.
        screen.back();
        assertTrue(screen.pages().isVisible());
        password("0000");
        assertTrue(screen.pages().isVisible());
        AbstractServer listed = (AbstractServer) screen.deviceList().getItemAtPosition(0);
        screen.back();
        password("1234");
        assertNull(screen.pages());
        assertNull(DiscoveryManager.selectedDevice);
        assertNotSame(listed, screen.deviceList().getItemAtPosition(0));
    }

    @Test
    public void theSettingsPageSetsWhatTheCodeReads() {
        // Each switch starts false, so a single click must store true under its key.
        for (int key : new int[] {R.string.pref_lock_edit_mode, R.string.pref_hide_header_bar, R.string.pref_auto_load}) {
            setting(key).performClick();
            assertTrue(screen.preferences().getBoolean(screen.activity.getString(key), false));
        }
        ((EditText) setting(R.string.pref_lock_edit_mode_password)).setText("1234");
        assertEquals("1234", screen.preferences().getString(screen.activity.getString(R.string.pref_lock_edit_mode_password), ""));

        // Hidden header bar: the pages screen fades its bars out
        screen.choose("Demo mode");
        assertEquals(0f, PagesFragment.getStatusBarFragment().getView().getAlpha(), 0f);
        // Hiding the header bar also disables the second view in the bar's first row.
        assertFalse(child(PagesFragment.getStatusBarFragment().getView(), 0, 1).isEnabled()); // file manager
    }

    private View setting(int key) {
        // Settings are found by a view tag equal to their preference key's string.
        return screen.activity.findViewById(R.id.ID_MAIN_SCREEN_PAGER).findViewWithTag(screen.activity.getString(key));
    }
}
