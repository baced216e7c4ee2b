/*
 * Exercises controls on the pages screen: touches in play mode must change each control's value
 * and have the selected device send it, and slider ranges and dial drawing are checked.
 * PagesScreen builds and closes the screen around each test and supplies touch, idle, draw and a
 * device that records what each control sent; last reads the latest value sent. Pixel checks draw
 * a view into a fresh bitmap, which needs native graphics mode to get real colours.
 */
package lordaZa.project.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;

import lordaZa.project.graphics.pagesScreen.PagesFragment;
import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.CommandKey;

import static lordaZa.project.widget.PagesScreen.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 6: touching a control in play mode changes its value and has the selected device send it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ControlsTest {

    private PagesScreen screen;

    @Before
    public void open() {
        screen = new PagesScreen();
    }

    @After
    public void close() {
        screen.close();
    }

    @Test
    public void touchingEachControlSendsItsNewValue() {
        ElementView button = screen.addTool("Button");
        ElementView bistate = screen.addTool("Bistate");
        ElementView sliderV = screen.addTool("Slider V");
        ElementView sliderH = screen.addTool("Slider H");
        ElementView dial = screen.addTool("Dial V");
        ElementView wheel = screen.addTool("Color Wheel");
        ElementView panTilt = screen.addTool("Pan Tilt");
        ElementView rotary = addRotary("77");
        assertTrue(panTilt instanceof PanTiltView);

        // The tools open in edit mode; the lock button's toggle goes to play mode.
        PagesFragment.getStatusBarFragment().refreshState();
        PagesScreen.idle(500);

        touch(button, 20, 20, 20, 20);
        // One tap on the button sends "1" on press and "0" on release.
        assertEquals(Arrays.asList("1", "0"), screen.device.sentBy(button));
        touch(bistate, 20, 20, 20, 20);
        // The bistate sends "1" for both press and release of this first tap.
        assertEquals(Arrays.asList("1", "1"), screen.device.sentBy(bistate));

        // Sliders count from their first move: up, and to the right, raise the value.
        float w = sliderV.getWidth(), h = sliderV.getHeight();
        // Pairs of x, y: down and a first move at the centre, then 40 pixels up; the first move is
        // the start, so the 40-pixel rise is what sets the value.
        touch(sliderV, w / 2, h / 2, w / 2, h / 2, w / 2, h / 2 - 40, w / 2, h / 2 - 40);
        assertTrue(Integer.parseInt(last(sliderV)) > 128);
        w = sliderH.getWidth();
        h = sliderH.getHeight();
        touch(sliderH, w / 2, h / 2, w / 2, h / 2, w / 2 + 40, h / 2, w / 2 + 40, h / 2);
        assertTrue(Integer.parseInt(last(sliderH)) > 128);

        // Moves count from the first one: a quarter turn clockwise, from 3 o'clock to 6 o'clock.
        w = dial.getWidth();
        // From (w, w/2) at the right edge to (w/2, w) at the bottom, a quarter turn clockwise
        // around the centre.
        touch(dial, w, w / 2, w, w / 2, w / 2, w, w / 2, w);
        assertTrue(Integer.parseInt(last(dial)) > 128);
        w = rotary.getWidth();
        touch(rotary, w, w / 2, w, w / 2, w / 2, w, w / 2, w);
        // The same quarter turn moves the increment wheel by one step, so it sends "1".
        assertEquals("1", last(rotary));

        w = wheel.getWidth();
        // The wheel is touched left of centre and moved 10 pixels down; the colour sent must
        // differ from "0,0,255".
        touch(wheel, w / 4, w / 2, w / 4, w / 2 + 10, w / 4, w / 2 + 10);
        assertNotEquals("0,0,255", last(wheel));

        w = panTilt.getWidth();
        touch(panTilt, w / 4, w / 4, w / 4, w / 4);
        // A touch at a quarter of the width in both axes gives 64 for pan and tilt.
        assertEquals("64,64", last(panTilt));
        // A locked pan keeps its place while the tilt follows the finger.
        panTilt.setProperty(Command.of(CommandKey.LOCK_PAN), "1");
        touch(panTilt, w * 3 / 4, w * 3 / 4, w * 3 / 4, w * 3 / 4);
        // With pan locked at 64, a touch at three quarters moves only tilt, to 191.
        assertEquals("64,191", last(panTilt));
    }

    @Test
    public void slidersKeepTheirValueInTheirRange() {
        // A value above the maximum of a range that starts above 0 is brought back to it.
        ElementView sliderV = screen.addTool("Slider V");
        // Range 50 to 100: a range starting above 0 with 120 above its maximum.
        sliderV.setProperty(Command.of(CommandKey.MIN_VALUE), "50");
        sliderV.setProperty(Command.of(CommandKey.MAX_VALUE), "100");
        sliderV.setValue("120");
        // The value is brought into range by the time the view has drawn, so it reads "100".
        PagesScreen.draw(sliderV);
        assertEquals("100", sliderV.getValue());
        // A horizontal slider whose maximum is its minimum draws, as a vertical one does.
        ElementView sliderH = screen.addTool("Slider H");
        sliderH.setProperty(Command.of(CommandKey.MIN_VALUE), "100");
        sliderH.setProperty(Command.of(CommandKey.MAX_VALUE), "100");
        sliderH.setValue("100");
        // Minimum and maximum equal gives a zero-width range; the test only requires the draw to
        // complete.
        PagesScreen.draw(sliderH);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dialsShowTheirButtonImageAndColour() throws Exception {
        // A button image that arrives before the dial's first draw, as from the download cache.
        KnobView dial = new KnobView(screen.activity);
        HashMap<Command, Object> layer = new HashMap<>();
        layer.put(Command.of(CommandKey.BUTTON_IMG), "http://127.0.0.1:9/button.png");
        dial.setLayer(layer);
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The image is handed over before layout and before the first draw, as the download cache
        // can do.
        dial.onDownloaded(png.toByteArray(), new URL("http://127.0.0.1:9/button.png"));
        dial.layout(0, 0, 200, 200);
        // The 8 x 8 red image is drawn over the 200 x 200 dial, so (20, 20) is red.
        assertEquals(Color.RED, pixel(dial, 20, 20));

        // The rotary's button colour, edited through its colour command after a first draw.
        ElementView rotary = addRotary("79");
        int w = rotary.getWidth();
        // Checked before the colour change, so the blue seen after is shown to come from the edit.
        assertFalse(isBlue(pixel(rotary, w * 3 / 4, w / 2)));
        for (Command c : rotary.getGraphicsCommands())
            if (c.getId() == lordaZa.project.R.string.BACKGROUND_COLOR_CURSOR) rotary.setProperty(c, "#FF0000FF");
        assertTrue(isBlue(pixel(rotary, w * 3 / 4, w / 2)));
    }

    /** Adds a 200 x 200 increment wheel as the PC program does. */
    private ElementView addRotary(String id) {
        // ID, PAGE, TYPE, size and VALUE are the entries a control needs to be placed by
        // screen.add.
        HashMap<Command, Object> layer = new HashMap<>();
        layer.put(Command.of(CommandKey.ID), id);
        layer.put(Command.of(CommandKey.PAGE), "0");
        layer.put(Command.of(CommandKey.TYPE), Command.of(CommandKey.INCREMENT_WHEEL));
        layer.put(Command.of(CommandKey.WIDTH), "200");
        layer.put(Command.of(CommandKey.HEIGHT), "200");
        layer.put(Command.of(CommandKey.VALUE), "0");
        return screen.add(layer);
    }

    private static int pixel(ElementView view, int x, int y) {
        // The bitmap is the view's size, so x and y must lie inside its laid-out bounds.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    private static boolean isBlue(int color) {
        // A margin of 50 over red rather than exact equality, so blended edge pixels still count.
        return Color.blue(color) > Color.red(color) + 50;
    }

    private String last(ElementView view) {
        java.util.List<String> sent = screen.device.sentBy(view);
        // Fails with the view in the message when the control sent nothing, instead of an index
        // error.
        assertTrue("nothing sent by " + view, sent.size() > 0);
        return sent.get(sent.size() - 1);
    }
}
