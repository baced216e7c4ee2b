/*
 * Runs one long scenario through demo mode's pages screen, with each step starting from the state
 * the step before it left. It counts the tools, then adds each control kind in turn and checks its
 * class by its child index on page 0. It then adds a page with Page+, taps the first dot of the
 * page indicator to go back, and removes a page with Page-. Last, it works the status bar's lock
 * and panel buttons. A new MainScreen is built before the test and closed after it.
 */
package lordaZa.project.graphics;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import lordaZa.project.R;
import lordaZa.project.graphics.pagesScreen.PageIndicator;
import lordaZa.project.graphics.pagesScreen.PagesFragment;
import lordaZa.project.graphics.pagesScreen.StatusBarFragment;
import lordaZa.project.tools.CategoryView;
import lordaZa.project.tools.HorizontalScrollViewCustom;
import lordaZa.project.widget.ColorPickerView;
import lordaZa.project.widget.KnobView;
import lordaZa.project.widget.MarqueeLabel;
import lordaZa.project.widget.PanTiltView;
import lordaZa.project.widget.SliderView;
import lordaZa.project.widget.ToggleButton2;

import static lordaZa.project.graphics.MainScreen.child;
import static lordaZa.project.graphics.MainScreen.idle;
import static lordaZa.project.graphics.MainScreen.tool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 5: the demo mode's pages screen, its status bar, tools bar and page indicator.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class PagesScreenTest {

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
    public void eachToolAddsItsControlToTheCurrentPageAndTheBarsAndDotsWork() {
        screen.choose("Demo mode");
        HorizontalScrollViewCustom pages = screen.pages().pagesScroll;
        StatusBarFragment bar = PagesFragment.getStatusBarFragment();
        ViewGroup tools = screen.activity.findViewById(R.id.ID_TOOLS_BAR_SCROLL_VIEW_CONTENT_CONTAINER);
        int shown = 0;
        // Only CategoryView children count as tools; any other child of the container is left out
        // of the eleven.
        for (int i = 0; i < tools.getChildCount(); i++) if (tools.getChildAt(i) instanceof CategoryView) shown++;
        assertEquals(11, shown);

        // names and kinds are parallel arrays, and index i is also the expected child index on
        // page 0, because each tool appends to the current page. Button is child 0 and Label is
        // child 8, and both Button and Bistate give a ToggleButton2.
        String[] names = {"Button", "Bistate", "Slider V", "Slider H", "Dial V", "Dial H", "Pan Tilt", "Color Wheel", "Label"};
        Class<?>[] kinds = {ToggleButton2.class, ToggleButton2.class, SliderView.class, SliderView.class, KnobView.class,
                KnobView.class, PanTiltView.class, ColorPickerView.class, MarqueeLabel.class};
        for (int i = 0; i < names.length; i++) {
            tool(names[i]);
            assertTrue(names[i], kinds[i].isInstance(pages.getPageAt(0).getChildAt(i)));
        }

        // Page+ adds a page and shows it, so the next control goes there
        tool("Page+");
        PageIndicator dots = screen.activity.findViewById(R.id.ID_STATUS_BAR_PAGE_INDICATOR);
        assertEquals(2, dots.getPageCount());
        tool("Button");
        // The one child on page 1 is the Button just added, which shows that Page+ also made the
        // new page current.
        assertEquals(1, pages.getPageAt(1).getChildCount());

        // The left dot (of two, 20 px apart around the centre) goes back to the first page
        float x = dots.getWidth() / 2f - 10, y = dots.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same time and point make a tap. The idle afterwards lets the
        // page scroll finish before getPageNumber is read.
        dots.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        dots.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
        assertEquals(0, pages.getPageNumber());

        tool("Page-");
        // After Page-, the second page no longer exists and the indicator is back to one dot.
        assertNull(pages.getPageAt(1));
        assertEquals(1, dots.getPageCount());

        // Status bar: lock, file manager and panel buttons; lock goes to play mode, panel hides the tools
        View buttons = child(bar.getView(), 0);
        // The status bar's first child holds exactly three buttons.
        assertEquals(3, ((ViewGroup) buttons).getChildCount());
        // The first click on the lock button is expected to unlock the bar; the second click comes
        // before the panel button and is not checked.
        child(buttons, 0).performClick();
        idle(1000);
        assertFalse(bar.isLocked());
        child(buttons, 0).performClick();
        child(buttons, 2).performClick();
        idle(1000);
        // The panel button hides the tools, seen as the "DisplayTools" fragment's view being GONE.
        assertEquals(View.GONE, screen.activity.getSupportFragmentManager().findFragmentByTag("DisplayTools").getView().getVisibility());
    }
}
