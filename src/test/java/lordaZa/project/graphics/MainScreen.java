/*
 * Starts MainActivity in Robolectric as the launcher would and drives it the way a user does:
 * tapping device-list entries and tools, typing into dialogs, and pressing back. The main looper
 * only runs when a test tells it to, so almost every action is followed by idle, which moves the
 * looper's clock forward and runs what has fallen due, such as fragment changes and posted
 * callbacks. A test builds one MainScreen and must call close at the end. close winds down
 * discovery, shuts down the FileReceiver singleton, destroys the activity and clears
 * DiscoveryManager.selectedDevice, since these statics outlive a single test.
 */
package lordaZa.project.graphics;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

import lordaZa.project.MainActivity;
import lordaZa.project.R;
import lordaZa.project.discovery.transfer.FileReceiver;
import lordaZa.project.graphics.mainScreen.fragments.MainPagerAdapter;
import lordaZa.project.network.FarSide;
import lordaZa.project.graphics.pagesScreen.PagesFragment;
import lordaZa.project.protocol.DiscoveryManager;
import lordaZa.project.stick.AbstractServer;
import lordaZa.project.tools.CategoryView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test host: the app started as the launcher starts it (storage mounted, permission granted), driven through
 * its main screen as a user would.
 */
public class MainScreen {

    /**
     * Kept so that close can step the same activity through pause, stop and destroy.
     */
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public MainScreen() {
        this(true);
    }

    /** With permitted false, the storage permission is left as it is (the app then asks for it). */
    public MainScreen(boolean permitted) {
        // Storage state and permissions are set before the activity is built, so the activity sees
        // them from its first lifecycle call.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (permitted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // setup takes the activity through create, start and resume. The idle that follows runs
        // what those steps posted to the looper.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(100);
    }

    /**
     * Ends the activity (its process kill is only recorded here) and what it left running. The device
     * list's discovery times its windows (2 s in all) by the app's clock, which moves only with the
     * looper: it is let run to its end, so that the next test can discover.
     */
    public void close() {
        try {
            // Twenty-two steps of 100 ms make 2.2 s, just past the 2 s of discovery windows.
            // FarSide.pause also sleeps on the wall clock, so threads that use real time get the
            // same span.
            for (int i = 0; i < 22; i++) FarSide.pause(100);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // The receiver singleton may never have been started in a test, so it is shut down only
        // when it exists.
        if (FileReceiver.getInstance() != null) FileReceiver.getInstance().shutdown();
        controller.pause().stop().destroy();
        // The selected device is static and would otherwise carry over into the next test's tool
        // calls.
        DiscoveryManager.selectedDevice = null;
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public ListView deviceList() {
        return (ListView) MainPagerAdapter.getMiddleFragment().getView();
    }

    /** Taps the device list entry of that name and lets the pages screen open. */
    public void choose(String name) {
        ListView list = deviceList();
        // Every entry whose name matches is clicked; the loop does not stop at the first match.
        // Subtracting the first visible position turns an adapter position into a child index:
        // with entry 2 shown first, position 5 is child 3.
        for (int i = 0; i < list.getCount(); i++)
            if (((AbstractServer) list.getItemAtPosition(i)).getName().equals(name))
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
        // One second lets the pages screen's fragment change complete before the caller looks for
        // it.
        idle(1000);
    }

    /** Taps the selected device's tool of that name in the tools bar. */
    public static void tool(String name) {
        // DiscoveryManager.selectedDevice must already be set, usually by choose. Every tool with
        // that name in every category is clicked.
        for (int i = 0; i < DiscoveryManager.selectedDevice.getTools().size(); i++)
            for (CategoryView tool : DiscoveryManager.selectedDevice.getTools().get(i))
                if (tool.getName().equals(name)) tool.performClick();
        idle(100);
    }

    public PagesFragment pages() {
        // Returns null until the pages screen has been opened under the "pages_fragment" tag.
        return (PagesFragment) activity.getSupportFragmentManager().findFragmentByTag("pages_fragment");
    }

    public SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    public void back() {
        activity.onBackPressed();
        idle(500);
    }

    public static Dialog dialog() {
        // Robolectric keeps the last dialog created, so this may be one that is already dismissed.
        return ShadowDialog.getLatestDialog();
    }

    /** Types the text into the field of the shown dialog. */
    public static void type(int field, String text) {
        ((EditText) dialog().findViewById(field)).setText(text);
    }

    /** Types the password into the shown password prompt and confirms it. */
    public static void password(String text) {
        idle(100);
        // Assumes the latest dialog is an AlertDialog with an R.id.password field. The idle before
        // it lets the prompt appear, and the idle after it lets the confirm step run.
        type(R.id.password, text);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
    }

    /** Clicks the view of the shown dialog. */
    public static void click(int id) {
        dialog().findViewById(id).performClick();
        idle(500);
    }

    /** The view's child at each index in turn. */
    public static View child(View view, int... path) {
        // Each index goes one level deeper: child(v, 0, 2) is v.getChildAt(0).getChildAt(2). Every
        // view along the path except the last must be a ViewGroup. An empty path returns the view
        // itself.
        for (int i : path) view = ((ViewGroup) view).getChildAt(i);
        return view;
    }
}
