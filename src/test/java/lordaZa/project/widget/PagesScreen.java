/*
 * Runs the app's pages screen in a test against a RecordingDevice, a DemoServer subclass that is
 * made DiscoveryManager.selectedDevice before the pages fragment opens, so every updateElement
 * call is captured rather than handled. A test builds a PagesScreen, adds elements by tapping a
 * tool (addTool) or by passing an add_element layer map (add), and drives them with touch and
 * draw. It then reads what was sent with sentBy and finishes with close. Both adding methods find
 * the new element by comparing SceneManager's page-sorted list before and after the action, with a
 * short idle in between.
 */
package lordaZa.project.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lordaZa.project.MainActivity;
import lordaZa.project.graphics.MainScreen;
import lordaZa.project.graphics.pagesScreen.PagesFragment;
import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.DiscoveryManager;
import lordaZa.project.stick.DemoServer;
import lordaZa.project.tools.CategoryView;

/**
 * Test host: the app's pages screen for a demo device that records what updateElement is asked to
 * send.
 */
public class PagesScreen {

    /** The demo device, recording each element it is told to update with the value it had. */
    public static class RecordingDevice extends DemoServer {
        public final List<Object[]> sent = new ArrayList<>();

        RecordingDevice(MainActivity activity) {
            super(activity, "local", null);
        }

        @Override
        public void updateElement(ElementView view) {
            // The value is read at call time, so later changes to the view don't alter what was
            // recorded; the superclass's updateElement is not called.
            sent.add(new Object[]{view, view.getValue()});
        }

        /** The values sent for this element, in order. */
        public List<String> sentBy(ElementView view) {
            List<String> values = new ArrayList<>();
            // Matches by reference (==), so only entries for this exact view instance are
            // returned, oldest first.
            for (Object[] s : sent) if (s[0] == view) values.add((String) s[1]);
            return values;
        }
    }

    public final MainActivity activity;
    public final RecordingDevice device;
    public final PagesFragment pages;

    private final MainScreen main;

    /** Starts the app, selects the recording device and opens its pages screen, as the device list does. */
    public PagesScreen() {
        main = new MainScreen();
        activity = main.activity;
        device = new RecordingDevice(activity);
        // The device is selected before openPagesFragment, in the order the device list uses.
        DiscoveryManager.selectedDevice = device;
        activity.openPagesFragment();
        idle(500);
        pages = main.pages();
    }

    /** Stops what the app left running. */
    public void close() {
        main.close();
    }

    public static void idle(long ms) {
        MainScreen.idle(ms);
    }

    /** Taps the tool of that name in the tools bar and returns the element it added. */
    public ElementView addTool(String name) {
        List<ElementView> before = new ArrayList<>(SceneManager.getInstance().getSortedByPage());
        for (int i = 0; i < device.getTools().size(); i++)
            for (CategoryView tool : device.getTools().get(i))
                if (tool.getName().equals(name)) tool.performClick();
        idle(100);
        List<ElementView> after = new ArrayList<>(SceneManager.getInstance().getSortedByPage());
        after.removeAll(before);
        // If nothing was added, for example because no tool has that name, get(0) throws
        // IndexOutOfBoundsException.
        return after.get(0);
    }

    /** Adds an element as the PC program's add_element does. */
    public ElementView add(HashMap<Command, Object> layer) {
        List<ElementView> before = new ArrayList<>(SceneManager.getInstance().getSortedByPage());
        pages.onAddElement(layer);
        idle(100);
        List<ElementView> after = new ArrayList<>(SceneManager.getInstance().getSortedByPage());
        after.removeAll(before);
        return after.get(0);
    }

    /** A finger put down at the first point, moved through the others and lifted at the last. */
    public static void touch(View view, float... xy) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // For touch(v, 10,20, 30,40, 50,60) this sends DOWN at (10,20), MOVE at (30,40) and UP
            // at (50,60). With a single point the i == 0 test wins, so only DOWN is sent and there
            // is no UP. An odd count of values throws on xy[i + 1].
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Every event keeps the gesture's first down time and takes the current time as its
            // event time, as a real touch sequence does.
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xy[i], xy[i + 1], 0));
            idle(50);
        }
    }

    /** Draws the view once, as the screen would. */
    public static void draw(View view) {
        // Bitmap.createBitmap throws for a width or height of 0, so a view that hasn't been laid
        // out still draws onto a 1x1 bitmap.
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
    }
}
