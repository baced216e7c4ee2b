/*
 * A slider widget that keeps its value as a string property between a minimum and a maximum, draws
 * it as a filled horizontal or vertical bar, and lets a drag change it. getIntegerValue turns the
 * stored value into an offset from the minimum, and setIntegerValue adds the minimum back before
 * storing. onDraw derives the fill length from that offset, and onTouchEvent turns drag distance
 * into a new offset. setLayer queues downloads for the background and cursor images, and
 * onDownloaded decodes whichever one matches its URL and schedules a redraw. getCursorColor
 * rebuilds the cursor gradients whenever the color property differs from the one they were built
 * for.
 */
package lordaZa.project.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;

import lordaZa.project.R;
import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.CommandKey;
import lordaZa.project.protocol.DiscoveryManager;
import lordaZa.project.graphics.pagesScreen.PagesFragment;
import lordaZa.project.network.download.DownloadCallback;
import lordaZa.project.network.download.DownloadManager;
import lordaZa.project.tools.BitmapDecoder;
import lordaZa.project.tools.ColorUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import static lordaZa.project.protocol.CommandKey.*;

@SuppressLint("ClickableViewAccessibility")
public class SliderView extends ElementView implements DownloadCallback {

    /**
     * Set by setLayer; onDownloaded compares each incoming URL with these two to decide which
     * bitmap the bytes belong to.
     */
    private URL backgroundUrl;
    private URL cursorImageUrl;

    /**
     * Null until a download finishes; while backgroundImage is null, onDraw paints the gradient
     * fill and white outline instead of the image.
     */
    private Bitmap backgroundImage;
    private Bitmap cursorImage;



    private Paint paint;

    /**
     * Starts as 255 dp and is converted to pixels in init; a drag moves the value by drag pixels
     * times this over the view size, so it does not depend on the min/max range.
     */
    private float horizontalScale = 255, verticalScale = 255;

    /**
     * Last touch coordinate along the drag axis, reset to null on ACTION_DOWN so the first move of
     * a gesture is measured from its own position.
     */
    private Float lastTouch;

    /**
     * Both overlays are translucent white at the edges and clear in the middle; the vertical one
     * is drawn over horizontal sliders and the horizontal one over vertical sliders.
     */
    private GradientDrawable horizontalOverlayGradient, verticalOverlayGradient;
    private GradientDrawable horizontalCursorGradient, verticalCursorGradient;

    /**
     * Allocated once in init and reset on every draw, so onDraw allocates no rectangles.
     */
    private RectF viewBounds, horizontalCursorBounds, verticalCursorBounds;

    /**
     * Only constructor; init runs with no attributes and no style.
     */
    public SliderView(Context context) {
        super(context);
        init(null, 0);
    }

    private void init(AttributeSet attrs, int defStyle) {

        // applyDimension converts dp to pixels, so at a density of 2 the 255 becomes 510.
        horizontalScale = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, horizontalScale, getResources().getDisplayMetrics());
        verticalScale = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, verticalScale, getResources().getDisplayMetrics());

        viewBounds = new RectF();
        // Seeded with gray so that a cursor color property differing from gray makes
        // getCursorColor rebuild the gradients.
        currentCursorColor = ColorUtils.GRAY;
        int[] colors = ColorUtils.getGradientColors(getCursorColor());

        horizontalCursorGradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        verticalCursorGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

        // Both overlays share these three stops, only their orientation differs.
        colors = new int[]{Color.argb(30, 255, 255, 255), Color.TRANSPARENT, Color.argb(30, 255, 255, 255)};

        verticalOverlayGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

        horizontalOverlayGradient = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);

        paint = new Paint();

        paint.setAntiAlias(true);

        horizontalCursorBounds = new RectF();
        verticalCursorBounds = new RectF();

        // The range defaults to 0..255, stored as properties so getMaxValue and getMinValue read
        // real values.
        this.setProperty(Command.of(MAX_VALUE), "255");
        this.setProperty(Command.of(MIN_VALUE), "0");

    }


    /**
     * Color the cursor gradients were last built for; getCursorColor compares against it to avoid
     * rebuilding them on every draw.
     */
    private int currentCursorColor;

    @Override
    public void onDownloaded(byte[] data, URL url) {
        // Each bitmap is sampled to the view's current size; bytes for any other URL are dropped
        // but still trigger a redraw.
        if (url.equals(this.backgroundUrl)) {
            backgroundImage = BitmapDecoder.decodeSampledBitmap(data, this.getWidth(), this.getHeight());
        } else if (url.equals(this.cursorImageUrl)) {
            cursorImage = BitmapDecoder.decodeSampledBitmap(data, this.getWidth(), this.getHeight());
        }
        // postInvalidate rather than invalidate, since it may be called from any thread.
        this.postInvalidate();
    }

    /**
     * Only the property value "1", in any case, means horizontal; a missing property or any other
     * value means vertical.
     */
    public boolean isHorizontal() {
        Object obj = this.getProperty(Command.of(IS_HORIZONTAL));
        return obj != null ? ((String) obj).equalsIgnoreCase("1") : false;
    }

    /**
     * White is both the default and the value onDraw treats as no fill: the background round
     * rectangle is painted only for other colors.
     */
    int getBackgroundColor() {
        Object obj = this.getProperty(Command.of(BKGD_COLOR));

        if (obj != null) {
            return ColorUtils.parseColor((String) obj);
        } else {
            return Color.WHITE;
        }
    }

    /**
     * Has a side effect: a parsed color that differs from currentCursorColor rebuilds both cursor
     * gradients. A missing property or a parse exception (logged) gives gray and leaves the
     * gradients as they were.
     */
    int getCursorColor() {
        Object obj = this.getProperty(Command.of(BKGD_COLOR_CURSOR));

        if (obj != null) {
            try {
                int color = ColorUtils.parseColor((String) obj);

                if (currentCursorColor != color) {
                    int[] colors = ColorUtils.getGradientColors(color);

                    horizontalCursorGradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
                    verticalCursorGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

                    currentCursorColor = color;
                }

                return color;
            } catch (Exception exception) {
                Log.e("console", "erreur set color");
            }
        }

        return ColorUtils.GRAY;
    }

    @Override
    public List<Command> getGraphicsCommands() {
        List<Command> commands = super.getGraphicsCommands();

        Command command = Command.of(HIDE_VALUE);
        command.setId(R.string.HIDE_VALUE);
        command.setState(2);
        commands.add(command);

        command = Command.of(TEXT_COLOR);
        command.setId(R.string.TEXT_COLOR);
        command.setState(3);
        commands.add(command);

        command = Command.of(BKGD_COLOR);
        command.setId(R.string.BACKGROUND_COLOR);
        command.setState(3);
        commands.add(command);

        command = Command.of(BKGD_COLOR_CURSOR);
        command.setId(R.string.BACKGROUND_COLOR_CURSOR);
        command.setState(3);
        commands.add(command);

        command = Command.of(MAX_VALUE);
        command.setId(R.string.MAX_VALUE);
        command.setState(4);
        commands.add(command);

        command = Command.of(MIN_VALUE);
        command.setId(R.string.MIN_VALUE);
        command.setState(4);
        commands.add(command);

        return commands;
    }

    /**
     * Offset from the minimum, e.g. min 10 and value "25" give 15; any exception while parsing
     * gives -1.
     */
    Integer getIntegerValue() {
        try {
            return Integer.parseInt(getValue()) - getMinValue();
        } catch (Exception e) {
            return -1;
        }
    }

    public int getMaxValue() {
        Object obj = this.getProperty(Command.of(MAX_VALUE));

        return obj != null ? Integer.parseInt((String) obj) : 255;
    }

    public int getMinValue() {
        Object obj = this.getProperty(Command.of(MIN_VALUE));

        return obj != null ? Integer.parseInt((String) obj) : 0;
    }

    /**
     * An empty value reads as "0", so parsing and the displayed text both show zero.
     */
    @Override
    public String getValue() {
        String value = super.getValue();

        return value.equals("") ? "0" : value;
    }

    /**
     * Offsets in background-image pixels; onDraw scales them by the view-to-background ratio.
     */
    int getXCursor() {
        Object obj = this.getProperty(Command.of(X_CURSOR));

        return obj != null ? Integer.valueOf((String) obj) : 0;
    }

    int getYCursor() {
        Object obj = this.getProperty(Command.of(Y_CURSOR));

        return obj != null ? Integer.valueOf((String) obj) : 0;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Reused: first the x centre for the name text, then the cursor's pixel offset along the
        // bar.
        int barOffset;

        // getIntegerValue() is an offset from the minimum, so it is compared with the range and
        // the maximum is written back as the value when the offset is larger.
        if (this.getIntegerValue() > this.getMaxValue() - this.getMinValue()) {
            this.setValue(String.valueOf(this.getMaxValue()));
        }

        // reset also clears anti-aliasing and the shader left from the last frame, so
        // anti-aliasing is turned back on right after.
        paint.reset();

        paint.setAntiAlias(true);

        // The top-right defaultWidth x defaultHeight corner holds the edit-mode handle drawn at
        // the end; viewBounds covers the whole view.
        bounds.set(getWidth() - defaultWidth, 0, getWidth(), defaultHeight);
        viewBounds.set(0, 0, getWidth(), getHeight());

        paint.setStyle(Paint.Style.FILL);

        if (this.isHorizontal()) {
            // unfilledWidth is the unfilled pixel width, and the cursor gradient
            // ends that far from the right edge. Example: range 255, offset 51, width 510 gives
            // noFill 204, unfilledWidth 408, gradient 3..99. As in the vertical branch, with no range
            // the raw length is used unscaled.
            int noFillLength = this.getMaxValue() - this.getMinValue() - this.getIntegerValue();
            int sliderLength = this.getMaxValue() - this.getMinValue();
            int unfilledWidth = sliderLength > 0 ? (noFillLength * this.getWidth()) / sliderLength : noFillLength;

            paint.setStyle(Paint.Style.FILL);

            // Order matters: colour fill, then image or gradient, then overlay, then outline and
            // text on top.
            if (getBackgroundColor() != Color.WHITE) {
                paint.setColor(getBackgroundColor());
                canvas.drawRoundRect(viewBounds, 9, 9, paint);
            }

            // An image replaces the gradient fill, so the cursor color is only refreshed when
            // there is no image.
            if (backgroundImage != null) {
                canvas.drawBitmap(backgroundImage, null, viewBounds, null);
            } else {
                // refreshes the cursor gradients if the cursor color changed
                getCursorColor();

                // The fill runs from a 3-pixel inset on the left to unfilledWidth plus 3 short of
                // the right edge.
                horizontalCursorGradient.setBounds(3, 3, getWidth() - unfilledWidth - 3, getHeight() - 3);
                horizontalCursorGradient.setCornerRadius(8);
                horizontalCursorGradient.draw(canvas);
            }
            verticalOverlayGradient.setBounds((int) viewBounds.left, (int) viewBounds.top, (int) viewBounds.right, (int) viewBounds.bottom);
            verticalOverlayGradient.setCornerRadius(8);
            verticalOverlayGradient.draw(canvas);

            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(Color.WHITE);

            // The white outline is skipped when an image supplies the slider's look.
            if (backgroundImage == null) {
                canvas.drawRoundRect(viewBounds, 12, 12, paint);
            }

            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(getTextSize());
            paint.setColor(getTextColor());

            barOffset = this.getWidth() / 2;

            // Name centered horizontally, baseline a third of the text size above the bottom edge.
            canvas.drawText(getName(), barOffset, getHeight() - (paint.getTextSize() / 3), paint);

            if (!this.isHidden()) {
                // Value text centered 70 pixels from the right edge, with its baseline one text
                // size below the top.
                canvas.drawText(getValue(), this.getWidth() - 70, 0 + paint.getTextSize(), paint);
            }

            if (cursorImage != null) {
                // With no background the ratios stay 1 and the cursor image keeps its native size;
                // otherwise cursor size and offsets stretch like the background, e.g. a
                // 200-pixel-wide background in a 400-pixel view doubles a 20-pixel cursor to 40.
                float backgroundImageRatioTop = 1;
                float backgroundImageRatioLeft = 1;

                if (backgroundImage != null) {
                    backgroundImageRatioLeft = (float) this.getWidth() / backgroundImage.getWidth();
                    backgroundImageRatioTop = (float) this.getHeight() / backgroundImage.getHeight();
                }

                float xCursor = getXCursor() * backgroundImageRatioLeft;
                float yCursor = getYCursor() * backgroundImageRatioTop;
                float cursorWidth = cursorImage.getWidth() * backgroundImageRatioLeft;
                float cursorHeight = cursorImage.getHeight() * backgroundImageRatioTop;

                // The cursor travels width + 3 - cursorWidth pixels in proportion to the unfilled
                // width; with width 510, unfilledWidth 408 and cursorWidth 30: 408 * 483 / 510 =
                // 386.4, truncated to 386.
                barOffset = (int) (unfilledWidth * ((this.getWidth() + 3 - cursorWidth)) / this.getWidth());

                // The cursor's right edge sits barOffset in from the view's right edge, so
                // continuing the example it spans 94..124 before xCursor is added.
                horizontalCursorBounds.set(this.getWidth() - cursorWidth - barOffset + xCursor, yCursor, this.getWidth() - barOffset + xCursor, cursorHeight + yCursor);

                canvas.drawBitmap(cursorImage, null, horizontalCursorBounds, null);
            }
        } else {
            // Fill height is scaled to height - 3; range 255, offset 51 and height 300 give 51 *
            // 297 / 255 = 59 after integer division. With no range the raw offset is used.
            int filledLength = this.getIntegerValue();

            if (this.getMaxValue() - this.getMinValue() > 0) {
                filledLength = (filledLength * (this.getHeight() - 3)) / (this.getMaxValue() - this.getMinValue());
            }

            paint.setStyle(Paint.Style.FILL);

            if (getBackgroundColor() != Color.WHITE) {
                paint.setColor(getBackgroundColor());

                canvas.drawRoundRect(viewBounds, 9, 9, paint);
            }

            if (backgroundImage != null) {
                canvas.drawBitmap(backgroundImage, null, viewBounds, null);
            } else {
                // refreshes the cursor gradients if the cursor color changed
                getCursorColor();

                // The fill grows upward from 3 pixels above the bottom, spanning 241..297 in that
                // example.
                verticalCursorGradient.setBounds(3, this.getHeight() - filledLength, getWidth() - 3, this.getHeight() - 3);
                verticalCursorGradient.setCornerRadius(8);
                verticalCursorGradient.draw(canvas);
            }
            horizontalOverlayGradient.setBounds((int) viewBounds.left, (int) viewBounds.top, (int) viewBounds.right, (int) viewBounds.bottom);
            horizontalOverlayGradient.setCornerRadius(8);
            horizontalOverlayGradient.draw(canvas);

            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(Color.WHITE);

            if (backgroundImage == null) {
                canvas.drawRoundRect(viewBounds, 12, 12, paint);
            }

            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(getTextSize());
            paint.setColor(getTextColor());

            canvas.save();

            // Rotating 270 degrees about the centre draws the name along the bar; save and restore
            // keep the rotation from affecting the value text.
            canvas.rotate(270, this.getWidth() / 2, this.getHeight() / 2);
            canvas.drawText(getName(), 0, (this.getHeight() / 2) + (paint.getTextSize() / 3), paint);

            canvas.restore();

            if (!this.isHidden()) {
                // Value text is drawn unrotated, centered near the top.
                canvas.drawText(getValue(), this.getWidth() / 2, paint.getTextSize() + 3, paint);
            }

            if (cursorImage != null) {
                float backgroundImageRatioTop = 1;
                float backgroundImageRatioLeft = 1;

                if (backgroundImage != null) {
                    backgroundImageRatioLeft = (float) this.getWidth() / backgroundImage.getWidth();
                    backgroundImageRatioTop = (float) this.getHeight() / backgroundImage.getHeight();
                }

                float xCursor = getXCursor() * backgroundImageRatioLeft;
                float yCursor = getYCursor() * backgroundImageRatioTop;
                float cursorWidth = cursorImage.getWidth() * backgroundImageRatioLeft;
                float cursorHeight = cursorImage.getHeight() * backgroundImageRatioTop;

                // Same proportional travel as the horizontal cursor, measured upward so the
                // cursor's bottom sits barOffset above the view's bottom.
                barOffset = (int) (filledLength * (this.getHeight() + 3 - cursorHeight) / this.getHeight());

                verticalCursorBounds.set(xCursor, this.getHeight() - barOffset - cursorHeight + yCursor, cursorWidth + xCursor, this.getHeight() - barOffset + yCursor);

                canvas.drawBitmap(cursorImage, null, verticalCursorBounds, null);
            }
        }
        // The edit handle is drawn only when a device is selected and ready and the status bar is
        // locked.
        if (DiscoveryManager.selectedDevice == null) {
            return;
        }

        if (DiscoveryManager.selectedDevice.isReady() && PagesFragment.getStatusBarFragment().isLocked()) {
            canvas.drawBitmap(handleBitmap, null, bounds, null);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // When the base class returns false the event is still consumed, but the value is left
        // unchanged.
        if (!super.onTouchEvent(event)) {
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouch = null;
        }
        // UP and CANCEL apply their final movement like MOVE, so the last stretch of a drag is not
        // lost.
        if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {

            if (this.isHorizontal()) {
                float begin = this.getIntegerValue();
                // scale is pixels per value unit, e.g. width 510 over 510 gives 1, so each pixel
                // moves the value by one.
                float scale = this.getWidth() / horizontalScale;
                float touchPosition = event.getX();

                if (lastTouch == null) {
                    lastTouch = touchPosition;
                }

                // dx is at least 1 and truncated, so a 2.6-pixel move counts as 3; it is only
                // applied when the position actually changed.
                int dx = 1 + (int) Math.abs(touchPosition - lastTouch);

                if (touchPosition < lastTouch) {
                    begin -= (dx / scale);
                } else if (touchPosition > lastTouch) {
                    begin += (dx / scale);
                }

                // Keeps the offset within 0..range before it is stored.
                if (begin > this.getMaxValue() - this.getMinValue()) {
                    begin = this.getMaxValue() - this.getMinValue();
                }
                if (begin < 0) {
                    begin = 0;
                }

                lastTouch = touchPosition;

                this.setIntegerValue((int) begin);
                this.sendEventAction(event);
                this.postInvalidate();
            } else {
                // Works on the unfilled amount because y grows downward: dragging down raises
                // begin and lowers the value, which is converted back when stored.
                float begin = this.getMaxValue() - this.getMinValue() - this.getIntegerValue();
                float scale = this.getHeight() / verticalScale;
                float touchPosition = event.getY();

                if (lastTouch == null) {
                    lastTouch = touchPosition;
                }

                int dx = 1 + (int) Math.abs(touchPosition - lastTouch);

                if (touchPosition < lastTouch) {
                    begin -= (dx / scale);
                } else if (touchPosition > lastTouch) {
                    begin += (dx / scale);
                }
                if (begin > this.getMaxValue() - this.getMinValue()) {
                    begin = this.getMaxValue() - this.getMinValue();
                }
                if (begin < 0) {
                    begin = 0;
                }

                lastTouch = touchPosition;

                this.setIntegerValue(this.getMaxValue() - this.getMinValue() - (int) begin);
                this.sendEventAction(event);
                this.postInvalidate();
            }
        }
        return true;
    }

    /**
     * Takes an offset and stores offset plus minimum as the string value; invalidate must run on
     * the UI thread, unlike postInvalidate.
     */
    void setIntegerValue(int value) {
        this.setValue("" + (value + this.getMinValue()));
        invalidate();
    }

    @Override
    public void setLayer(HashMap<Command, Object> layer) {
        super.setLayer(layer);

        if (layer.get(Command.of(CommandKey.BKGD_IMG)) != null) {

            try {
                backgroundUrl = new URL((String) layer.get(Command.of(BKGD_IMG)));

                DownloadManager.getInstance().enqueue(backgroundUrl, this);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        if (layer.get(Command.of(CommandKey.BKGD_IMG_CURSOR)) != null) {

            try {
                cursorImageUrl = new URL((String) layer.get(Command.of(BKGD_IMG_CURSOR)));

                DownloadManager.getInstance().enqueue(cursorImageUrl, this);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

}
