/*
 * Sets up a Robolectric device with writable storage and a connected Wi-Fi network, then launches
 * MainActivity. The main looper is driven from a real-time loop instead of being idled once.
 * Inside that loop, one-shot actions fire when their time comes: the text tap, the control
 * touches, and the password answer once a dialog with the password field shows. Afterwards the
 * visible texts are gathered by walking the view tree, and the decor view is drawn into a bitmap
 * saved as PNG.
 */
package lordaZa.project;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import lordaZa.project.graphics.pagesScreen.PagesFragment;
import lordaZa.project.graphics.pagesScreen.StatusBarFragment;
import lordaZa.project.protocol.DiscoveryManager;
import lordaZa.project.widget.ElementView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.FileOutputStream;
import java.time.Duration;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here (not a test: run it by name, see README).
 * Launches MainActivity as Android would, with storage mounted and its permission granted, Wi-Fi connected
 * (the address of this host's first non-loopback interface), keeps the main looper running for
 * run.seconds, taps the entry whose text contains run.select and answers the authentication dialog
 * with run.password when they are given, at run.touch seconds puts the pages screen in play mode and taps
 * each control shown once, then prints the visible texts and writes run.shot (PNG).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class StartApp {

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Storage state and permissions are set before the activity is built, so its start already
        // sees them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The Wi-Fi network is reported as connected, and its connection info carries this host's
        // address, so code that checks Wi-Fi at start finds it up.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(hostAddress());
        shadowOf(wm).setConnectionInfo(info);

        // setup() takes the activity through create, start, postCreate, resume and visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The defaults are a 10 second run, no tap and no password.
        long seconds = Long.getLong("run.seconds", 10);
        String select = System.getProperty("run.select", "");
        String password = System.getProperty("run.password", "");
        long end = System.currentTimeMillis() + seconds * 1000;
        // The tap waits 40% of the run, capped at 4 s: a 10 s run taps at 4 s, a 5 s run at 2 s.
        long selectAt = System.currentTimeMillis() + Math.min(4000, seconds * 400);
        // A run.touch of -1, the default, means the controls are never touched; touchAt is then in
        // the past but never used.
        long touch = Long.getLong("run.touch", -1), touchAt = System.currentTimeMillis() + touch * 1000;
        while (System.currentTimeMillis() < end) {
            // The app's clock (SystemClock) moves with the looper: it follows real time here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            if (!select.isEmpty() && System.currentTimeMillis() > selectAt) {
                System.out.println(tap(activity.getWindow().getDecorView(), select)
                        ? "tapped: " + select : "not found: " + select);
                // Cleared so the tap happens at most once, whether the text was found or not.
                select = "";
            }
            if (touch >= 0 && System.currentTimeMillis() > touchAt) {
                touchControls(activity.getWindow().getDecorView());
                touch = -1;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Checked on every pass until the password is typed. A showing dialog without the
            // password field is left alone and checked again next pass.
            if (!password.isEmpty() && dialog != null && dialog.isShowing()) {
                View field = dialog.findViewById(R.id.dialog_authentification_et_password);
                if (field instanceof EditText) {
                    ((EditText) field).setText(password);
                    dialog.findViewById(R.id.dialog_authentification_btn_validate).performClick();
                    System.out.println("password typed");
                    password = "";
                }
            }
        }
        // Runs whatever is due now, without moving the clock further, before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("[dialog]");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println("Screen shows: " + String.join(" | ", texts));

        String shot = System.getProperty("run.shot", "target/screen.png");
        // At least 1 px each way, because createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + shot);
    }

    /** The address a phone on this network would have: the first non-loopback IPv4 one, else loopback. */
    private static InetAddress hostAddress() throws Exception {
        // Interfaces come in the order the system lists them. The first one that is up and not
        // loopback and has an IPv4 address wins, whatever network it is on.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (ni.isUp() && !ni.isLoopback()) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address) {
                        return a;
                    }
                }
            }
        }
        return InetAddress.getByName("127.0.0.1");
    }

    private static void collect(View view, List<String> texts) {
        // getGlobalVisibleRect returns false for a view clipped out entirely, so views off screen
        // or on another page are skipped along with their children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Leaves edit mode by the status bar's lock button, as a user would, then taps each control shown once. */
    private static void touchControls(View root) throws InterruptedException {
        StatusBarFragment bar = PagesFragment.getStatusBarFragment();
        // Acts only in the state where PanTiltView draws its handle; otherwise the controls are
        // touched in whatever mode the pages are in.
        if (bar != null && bar.isLocked() && DiscoveryManager.selectedDevice != null && DiscoveryManager.selectedDevice.isReady()) {
            // The editable device's status bar holds one row of buttons, the lock button first.
            ((ViewGroup) ((ViewGroup) bar.getView()).getChildAt(0)).getChildAt(0).performClick();
            System.out.println(bar.isLocked() ? "still in edit mode" : "play mode");
            // A second of looper time lets the mode switch finish before the controls are
            // collected.
            idle(1000);
        }
        List<ElementView> controls = new ArrayList<>();
        controls(root, controls);
        System.out.println("controls shown: " + controls.size());
        for (ElementView control : controls) {
            // Coordinates are local to the control, because dispatchTouchEvent is called on it
            // directly and not through its parents.
            float x = control.getWidth() / 2f, y = control.getHeight() / 2f;
            // Both events share one down time, so they form a single gesture; the up carries the
            // later event time.
            long down = SystemClock.uptimeMillis();
            control.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            idle(100);
            control.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
            idle(100);
            System.out.println("touched: " + control.getClass().getSimpleName());
        }
    }

    /** Runs the main looper for that long in real time, as the run's own loop does. */
    private static void idle(long ms) throws InterruptedException {
        // Each pass advances the looper 50 ms and then sleeps 50 ms, so ms = 1000 gives about 20
        // passes.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The controls shown on the screen (on the current page). */
    private static void controls(View view, List<ElementView> out) {
        if (view.isShown() && view.getGlobalVisibleRect(new Rect())) {
            // An ElementView's own children are not searched, so each control is listed once.
            if (view instanceof ElementView) out.add((ElementView) view);
            else if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) controls(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Clicks the shown view whose text contains the given text, as a list item when it is in a list. */
    private static boolean tap(View view, String text) {
        // Searches depth first in child order; the first match wins and stops the search.
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            View item = view;
            // Climbs from the matching text. At each level a list parent comes first and gets an
            // item click at the item's position; otherwise the first clickable view on the way,
            // starting with the text itself, gets a plain click.
            while (item.getParent() instanceof View) {
                View parent = (View) item.getParent();
                if (parent instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) parent;
                    int position = list.getPositionForView(item);
                    return list.performItemClick(item, position, list.getItemIdAtPosition(position));
                }
                if (item.isClickable()) {
                    return item.performClick();
                }
                item = parent;
            }
            // Reached when the climb ends at the root without finding a list or a clickable view.
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
