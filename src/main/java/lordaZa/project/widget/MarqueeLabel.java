/*
 * Draws an element's name as one line of text over an optional rounded colour fill, a downloaded
 * background bitmap and a white outline, placed at one of nine anchors read from the element's
 * properties. setLayer feeds it: it queues the background image with DownloadManager, which calls
 * back onDownloaded, and copies a String VALUE into the name. When the measured text is wider than
 * the view, the first onDraw starts a worker thread that shifts scrollOffset and posts redraws,
 * and each later onDraw draws the text at that offset; close() ends the worker.
 */
package lordaZa.project.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import java.io.Closeable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lordaZa.project.R;
import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.DiscoveryManager;
import lordaZa.project.graphics.pagesScreen.PagesFragment;
import lordaZa.project.network.download.DownloadCallback;
import lordaZa.project.network.download.DownloadManager;
import lordaZa.project.tools.BitmapDecoder;
import lordaZa.project.tools.ColorUtils;

import static lordaZa.project.protocol.CommandKey.*;

public class MarqueeLabel extends ElementView implements DownloadCallback, Closeable {

    private Paint paint;
    private RectF labelBounds;
    /**
     * Written by close() on the caller's thread and read by the scroll thread's loop, so it is
     * volatile; the loop stops at its next check once it is false.
     */
    private volatile boolean scrolling;
    private Thread scrollThread;
    private int scrollOffset;
    /**
     * Guards startScroll so only one scroll thread is started per label; close() leaves it true,
     * so a closed label does not start scrolling again.
     */
    private boolean scrollStarted = false;
    private Bitmap background;
    private URL imageUrl;
    /**
     * Given in dp here and converted to pixels once in init; running init again would scale it a
     * second time.
     */
    private float cornerRadius = 10f;


    public MarqueeLabel(Context context) {
        super(context);
        init(null, 0);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Convert the corner radius from dp to pixels
        cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cornerRadius, getResources().getDisplayMetrics());
        // Set up a default Bounds instance
        labelBounds = new RectF();

        // Set up a default Paint instance
        paint = new Paint();
        paint.setAntiAlias(true);
        // Centre alignment makes the x passed to drawText the horizontal middle of the text, which
        // is why onDraw adds or subtracts half the measured width for left and right anchors.
        paint.setTextAlign(Paint.Align.CENTER);
    }

    // Moves the text one pixel to the left every 30 ms and wraps it around until closed. The
    // flags are set here, before the thread starts, so that a close() or a second draw that
    // comes first sees them.
    private void startScroll(final int viewWidth, final float textWidth) {
        scrollStarted = true;
        scrolling = true;
        scrollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // With centred text, starting at viewWidth + textWidth/2 puts the text's left edge
                // on the view's right edge; for viewWidth 200 and textWidth 300 the offset starts
                // at 350.
                scrollOffset = (int) (viewWidth + (textWidth / 2));
                while (scrolling) {
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    scrollOffset--;
                    // postInvalidate rather than invalidate because this runs off the UI thread.
                    postInvalidate();
                    // Wraps once the text's right edge has passed the view's left edge: in the
                    // 200/300 example that is below -150, so one pass takes 500 steps, about 15
                    // seconds at 30 ms each.
                    if (scrollOffset < -textWidth / 2) {
                        scrollOffset = (int) (viewWidth + (textWidth / 2));
                    }

                }
            }
        });
        scrollThread.start();
    }

    @Override
    public void onDownloaded(byte[] data, URL url) {
        // Results for any other URL, such as a download queued by an earlier setLayer, are
        // dropped, yet a redraw is still posted.
        if (url.equals(imageUrl)) {
            // Sampled against the view's size at the moment the download completes.
            background = BitmapDecoder.decodeSampledBitmap(data, getWidth(), getHeight());
        }
        postInvalidate();
    }

    @Override
    public void close() {
        // Only stops a thread that was started; clearing scrolling lets the worker finish after
        // its current sleep rather than interrupting it.
        if (scrollThread != null) {
            scrolling = false;
            scrollThread = null;
        }
    }

    /**
     * Returns 0 when no BKGD_COLOR is set; onDraw treats 0 as no fill, so a colour that parses to
     * 0 also draws nothing.
     */
    int getBackgroundColor() {
        Object obj = getProperty(Command.of(BKGD_COLOR));

        if (obj != null) {
            return ColorUtils.parseColor((String) obj);
        }
        return 0;
    }

    @Override
    public List<Command> getGraphicsCommands() {
        // The nine anchor commands, each tagged with a string id, become the selectable labels of
        // the TEXT_POSITION command below.
        ArrayList<Object> positions = new ArrayList<>();

        Command command0 = Command.of(TOP_LEFT);
        command0.setId(R.string.TLEFT);
        positions.add(command0);

        Command command1 = Command.of(TOP_CENTER);
        command1.setId(R.string.TCENTER);
        positions.add(command1);

        Command command2 = Command.of(TOP_RIGHT);
        command2.setId(R.string.TRIGHT);
        positions.add(command2);

        Command command3 = Command.of(CENTER_RIGHT);
        command3.setId(R.string.CRIGHT);
        positions.add(command3);

        Command command4 = Command.of(BOTTOM_RIGHT);
        command4.setId(R.string.BRIGHT);
        positions.add(command4);

        Command command5 = Command.of(BOTTOM_CENTER);
        command5.setId(R.string.BCENTER);
        positions.add(command5);

        Command command6 = Command.of(BOTTOM_LEFT);
        command6.setId(R.string.BLEFT);
        positions.add(command6);

        Command command7 = Command.of(CENTER_LEFT);
        command7.setId(R.string.CLEFT);
        positions.add(command7);

        Command command8 = Command.of(CENTER_CENTER);
        command8.setId(R.string.CCENTER);
        positions.add(command8);

        // The four label-specific commands are appended after whatever the parent returns.
        List<Command> list = super.getGraphicsCommands();

        Command command9 = Command.of(TEXT_POSITION);
        command9.setId(R.string.TEXT_POSITION);
        command9.setState(1);
        command9.setLabels(positions);
        list.add(command9);

        Command command10 = Command.of(IS_SURROUNDED);
        command10.setId(R.string.IS_SURROUNDED);
        command10.setState(2);
        list.add(command10);

        Command command11 = Command.of(TEXT_COLOR);
        command11.setId(R.string.TEXT_COLOR);
        command11.setState(3);
        list.add(command11);

        Command command12 = Command.of(BKGD_COLOR);
        command12.setId(R.string.BACKGROUND_COLOR);
        command12.setState(3);
        list.add(command12);

        return list;
    }

    /**
     * Falls back to CENTER_CENTER when unset; onDraw compares the result with equals against
     * freshly built commands.
     */
    Command getTextPosition() {
        Object obj = getProperty(Command.of(TEXT_POSITION));
        if (obj != null) {
            return (Command) obj;
        } else {
            return Command.of(CENTER_CENTER);
        }
    }

    boolean isSurrounded() {
        Object obj = getProperty(Command.of(IS_SURROUNDED));
        if (obj != null) {
            // Only the string "1", in any case, counts as surrounded; any other value, or no
            // value, yields false.
            return ((String) obj).equalsIgnoreCase("1");
        }
        return false;
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Inset by the padding plus one pixel on every side, so the fill, bitmap and outline share
        // one rectangle.
        labelBounds.set(getPaddingLeft() + 1, getPaddingTop() + 1, getWidth() - getPaddingRight() - 1, getHeight() - getPaddingBottom() - 1);
        if (getBackgroundColor() != 0) {
            paint.setColor(getBackgroundColor());
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(labelBounds, cornerRadius, cornerRadius, paint);
        }

        if (background != null) {
            canvas.drawBitmap(background, null, labelBounds, paint);
        }

        String text = getName();
        // If the stored position matches none of the nine anchors, x and y stay 0.
        float x = 0;
        float y = 0;

        // Measure the text,
        paint.setColor(getTextColor());
        paint.setTextSize(getTextSize());

        float measure = paint.measureText(text);

        // Position the text.
        if (getTextPosition().equals(Command.of(TOP_LEFT))) {
            // x is the text centre: for text 100 px wide this gives 54, leaving the left edge 4 px
            // in; the right anchors mirror this from getWidth().
            x = (measure / 2f) + 4;
            // y is the baseline: for text size 20 it sits at 22, one text size plus 2 px below the
            // top.
            y = 2 + paint.getTextSize();
        } else if (getTextPosition().equals(Command.of(TOP_CENTER))) {
            x = getWidth() / 2;
            y = 2 + paint.getTextSize();
        } else if (getTextPosition().equals(Command.of(TOP_RIGHT))) {
            x = getWidth() - 4 - (measure / 2f);
            y = 2 + paint.getTextSize();
        } else if (getTextPosition().equals(Command.of(CENTER_LEFT))) {
            x = (measure / 2f) + 4;
            // For height 100 and text size 20 the baseline is at 60, placing the text around the
            // vertical middle.
            y = (getHeight() + paint.getTextSize()) / 2f;
        } else if (getTextPosition().equals(Command.of(CENTER_CENTER))) {
            x = getWidth() / 2;
            y = (getHeight() + paint.getTextSize()) / 2f;
        } else if (getTextPosition().equals(Command.of(CENTER_RIGHT))) {
            x = getWidth() - 4 - (measure / 2f);
            y = (getHeight() + paint.getTextSize()) / 2f;
        } else if (getTextPosition().equals(Command.of(BOTTOM_LEFT))) {
            x = (measure / 2f) + 4;
            // For height 100 and text size 20 the baseline lands at 88.
            y = (getHeight() - 2) - (paint.getTextSize() / 2f);
        } else if (getTextPosition().equals(Command.of(BOTTOM_CENTER))) {
            x = getWidth() / 2;
            y = (getHeight() - 2) - (paint.getTextSize() / 2f);
        } else if (getTextPosition().equals(Command.of(BOTTOM_RIGHT))) {
            x = getWidth() - 4 - (measure / 2f);
            y = (getHeight() - 2) - (paint.getTextSize() / 2f);
        }

        // Once the text is wider than the view, the anchor's x is replaced by the scroll offset
        // while y still comes from the anchor; the thread is started only on the first such draw.
        if (measure > getWidth()) {
            if (!scrollStarted) {
                startScroll(getWidth(), measure);
            }
            x = scrollOffset;

        }

        canvas.drawText(text, x, y, paint);

        // The outline reuses the paint, switching it to a white stroke.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        if (isSurrounded()) {
            canvas.drawRoundRect(labelBounds, cornerRadius, cornerRadius, paint);
        }

        // The edit handle is drawn in the top-right corner only when a device is selected and
        // ready and the status bar is locked.
        if (DiscoveryManager.selectedDevice == null) return;
        if (DiscoveryManager.selectedDevice.isReady() && PagesFragment.getStatusBarFragment().isLocked()) {
            bounds.set(getWidth() - defaultWidth, 0f, getWidth(), defaultHeight);
            canvas.drawBitmap(handleBitmap, null, bounds, null);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The parent always sees the event; this view then claims it only in the same selected,
        // ready and locked state that shows the handle, and otherwise returns false so the touch
        // passes on.
        super.onTouchEvent(event);
        if (DiscoveryManager.selectedDevice == null) return false;
        return DiscoveryManager.selectedDevice.isReady() && PagesFragment.getStatusBarFragment().isLocked();
    }


    @Override
    public void setLayer(HashMap<Command, Object> props) {
        super.setLayer(props);

        // A malformed URL is logged and skipped, leaving imageUrl at its previous value.
        if (getProperty(Command.of(BKGD_IMG)) != null) {
            try {
                imageUrl = new URL((String) getProperty(Command.of(BKGD_IMG)));
                DownloadManager.getInstance().enqueue(imageUrl, this);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        // Only a String VALUE replaces the text; values of other types are ignored.
        if (getProperty(Command.of(VALUE)) != null && getProperty(Command.of(VALUE)) instanceof String) {
            setName((String) getProperty(Command.of(VALUE)));
        }

    }

    @Override
    public void setName(String name) {
        // Keeps the name and value in step, and postInvalidate lets this be called from a non-UI
        // thread.
        super.setName(name);
        setValue(name);
        postInvalidate();
    }


}
