/*
 * Checks ColorUtils' hex round trip and the paging of HorizontalScrollViewCustom in a Robolectric
 * activity. The paging test drives the view through a fixed sequence: make page 2, snap after a
 * release, remove a page and clear all from another thread, recording each listener call in told
 * so the order of notifications can be asserted. idle advances the paused main looper so layout,
 * scroll animation and posted work finish before each check.
 */
package lordaZa.project.tools;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    /** What colorToHex writes, parseColor reads back, alpha included; "#RRGGBB" is opaque. */
    @Test
    public void colorsRoundTripWithAlpha() {
        // Covers alpha 0, a half alpha (0x80), an opaque colour and white, so colorToHex must keep
        // the alpha byte.
        for (int color : new int[]{Color.TRANSPARENT, 0x80123456, ColorUtils.ORANGE, Color.WHITE})
            assertEquals(color, ColorUtils.parseColor(ColorUtils.colorToHex(color)));
        // A six-digit string carries no alpha and must come back fully opaque, equal to ORANGE.
        assertEquals(ColorUtils.ORANGE, ColorUtils.parseColor("#FF7000"));
    }

    /** Pages are made on demand one view width apart, a release snaps to a page, pages can be removed and cleared. */
    @Test
    public void pagesAreMadeOnDemandSnappedRemovedAndCleared() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final HorizontalScrollViewCustom scroll = new HorizontalScrollViewCustom(activity, null);
        final List<String> told = new ArrayList<>();
        scroll.setListener(new PageListener() {
            public void onPageAdded(int page) { told.add("added " + page); }
            public void onTouchStateChanged(boolean touching) { }
            public void onPageSelected(int page) { told.add("selected " + page); }
            public void onPageRemoved(int page) { told.add("removed " + page); }
            public void onIdle() { }
        });
        scroll.setPagingEnabled(true);
        activity.setContentView(scroll);

        // Asking for page 2 makes pages 0 and 1 too, but only page 2 is reported to the listener.
        scroll.getOrAddPage(2);
        idle(100);
        int width = scroll.getWidth();
        // Page n starts at n times the view width, so page 2 starts at 2 * width.
        assertEquals(2 * width, scroll.getPageAt(2).getLeft());
        assertEquals(width, scroll.getPageAt(1).getWidth());
        assertEquals("[added 2]", told.toString());

        // Released at 60 % of the way to page 1: the pages settle on page 1.
        scroll.scrollTo(width * 6 / 10, 0);
        long now = SystemClock.uptimeMillis();
        // DOWN and UP at the same point with no move, so the snap comes from the scroll position
        // alone.
        scroll.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        // A second of looper time lets the snap animation run; computeScroll then applies its
        // final position.
        idle(1000);
        scroll.computeScroll();
        assertEquals(width, scroll.getScrollX());
        assertEquals(1, scroll.getPageNumber());

        scroll.removePage();
        assertNull(scroll.getPageAt(2));
        // The snap reports page 1 selected and the removal reports page 1 removed, after the
        // earlier add.
        assertEquals("[added 2, selected 1, removed 1]", told.toString());

        // clearPages is called off the main thread; idle(100) afterwards runs main-looper work
        // before the checks.
        Thread worker = new Thread(new Runnable() {
            public void run() { scroll.clearPages(); }
        });
        worker.start();
        worker.join();
        idle(100);
        assertNull(scroll.getPageAt(0));
        // Child 0 of the scroll view holds the pages; it must be left empty.
        assertEquals(0, ((ViewGroup) scroll.getChildAt(0)).getChildCount());
    }

    private static void idle(long ms) {
        // Robolectric's paused main looper runs tasks due within this many milliseconds of
        // simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
