/*
 * Draws a rotary knob whose value is an integer string between a minimum and a maximum, and
 * changes it by circular drags around the view's center. Internally the value is an offset from
 * the minimum, read and written through getIntegerValue and setIntegerValue, and onDraw maps it
 * onto an arc that spans 360 degrees minus the offset property. When the button image URL given to
 * setLayer has downloaded, onDownloaded keeps the decoded bitmap and onDraw shows it with a
 * pointer line; otherwise the knob is built from arcs. Limits, colors and sizes are read from the
 * property map on each call, with fixed defaults.
 */
package lordaZa.project.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import lordaZa.project.R;
import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.CommandKey;
import lordaZa.project.protocol.DiscoveryManager;
import lordaZa.project.stick.AbstractServer;
import lordaZa.project.graphics.pagesScreen.PagesFragment;
import lordaZa.project.network.download.DownloadCallback;
import lordaZa.project.network.download.DownloadManager;
import lordaZa.project.tools.BitmapDecoder;
import lordaZa.project.tools.ColorUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

@SuppressLint("DrawAllocation")
public class KnobView extends ElementView implements DownloadCallback {

    /**
     * Set only in onDownloaded for the button URL. While it is null, onDraw draws the knob from
     * arcs.
     */
    private Bitmap buttonBitmap;
    /**
     * Kept so onDownloaded can tell the button image apart from the background download.
     */
    private URL buttonImageUrl;
    /**
     * Angle of the previous touch in degrees. After ACTION_DOWN it is -1, meaning no angle has
     * been seen yet, since angleOf never returns a negative value.
     */
    private float touchAnchor;

    private Matrix rotationMatrix;
    /**
     * These start out in dp, and init converts each to pixels by multiplying by the density, so
     * calling init twice would scale them twice.
     */
    private float ringGap = 4f;
    private float thinStroke = 2f;
    private float arcInset = 35f;
    private float thickStroke = 5f;
    private Rect viewBounds;
    private float valueTextSize = 25;

    public KnobView(Context context) {
        super(context);

        init(null, 0);
    }

    /**
     * Returns a new point relative to the view's center and leaves the argument unchanged.
     */
    private Point centerRelativePoint(Point point) {
        Point rv = new Point();
        rv.x = point.x - this.getWidth() / 2;
        rv.y = point.y - this.getHeight() / 2;
        return rv;
    }

    private float angleOf(Point point) {
        // Angles run 0..360 and grow clockwise on screen, with the seam to the left of center:
        // right of center is 180, below is 270, and above is 90.
        if (point.y == 0 && point.x == 0)
            return 0;
        else
            return (float) ((Math.atan2(point.y, point.x) + Math.PI) * 180 / Math.PI);
    }

    // Converts the default sizes from dp to pixels
    public void init(AttributeSet attrs, int defStyle) {

        thinStroke = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                thinStroke,
                getResources().getDisplayMetrics());


        arcInset = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                arcInset,
                getResources().getDisplayMetrics());

        thickStroke = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                thickStroke,
                getResources().getDisplayMetrics());

        valueTextSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                valueTextSize,
                getResources().getDisplayMetrics());

        ringGap = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                ringGap,
                getResources().getDisplayMetrics());
    }

    @Override
    public void onDownloaded(byte[] data, URL url) {
        // The background image enqueued in setLayer also arrives here. Only the button URL sets
        // the bitmap, but both redraw. The image is decoded to the view's size, which onDraw also
        // gives viewBounds; before the first layout that is 0, and the full size is kept.
        if (url.equals(buttonImageUrl))
            buttonBitmap = BitmapDecoder.decodeSampledBitmap(data, getWidth(), getHeight());
        postInvalidate();
    }

    public void setDiameter(int diameter) {
        setProperty(Command.of(CommandKey.DIAMETER), String.valueOf(diameter));
        // The button diameter is three quarters of the knob's, using integer division; 200 gives
        // 150.
        setProperty(Command.of(CommandKey.DIAMETER_BUTTON), String.valueOf(diameter * 3 / 4));
    }

    public int getBackgroundColor() {
        Object bgColor = getProperty(Command.of(CommandKey.BKGD_COLOR));
        if (bgColor != null)
            return ColorUtils.parseColor((String) bgColor);
        // Without the property the result is 0, fully transparent.
        return 0;

    }

    public int getButtonColor() {
        Object buttonColor = getProperty(Command.of(CommandKey.BUTTON_COLOR));
        if (buttonColor != null)
            return ColorUtils.parseColor((String) buttonColor);
        return ColorUtils.GRAY;
    }

    public int getDiameterButton() {
        Object objDButton = getProperty(Command.of(CommandKey.DIAMETER_BUTTON));

        if (objDButton != null)
            return Integer.parseInt((String) objDButton);
        // Defaults to 100 when unset. onDraw replaces a stored 0 with a third of the view width.
        return 100;
    }

    @Override
    public List<Command> getGraphicsCommands() {
        // Adds knob-specific editable entries to the parent's list: the hide-value flag, the text
        // color, two background colors, and the two limits.
        List<Command> commands = super.getGraphicsCommands();
        Command hideValue = Command.of(CommandKey.HIDE_VALUE);
        hideValue.setId(R.string.HIDE_VALUE);
        hideValue.setState(2);
        commands.add(hideValue);

        Command textColor = Command.of(CommandKey.TEXT_COLOR);
        textColor.setId(R.string.TEXT_COLOR);
        textColor.setState(3);
        commands.add(textColor);

        Command bkgColorValue = Command.of(CommandKey.BKGD_COLOR_CURSOR);
        bkgColorValue.setId(R.string.BACKGROUND_COLOR_CURSOR);
        bkgColorValue.setState(3);
        commands.add(bkgColorValue);

        Command bgkColor = Command.of(CommandKey.BKGD_COLOR);
        bgkColor.setId(R.string.BACKGROUND_COLOR);
        bgkColor.setState(3);
        commands.add(bgkColor);

        Command maxValue = Command.of(CommandKey.MAX_VALUE);
        maxValue.setId(R.string.MAX_VALUE);
        maxValue.setState(4);
        commands.add(maxValue);

        Command minValue = Command.of(CommandKey.MIN_VALUE);
        minValue.setId(R.string.MIN_VALUE);
        minValue.setState(4);
        commands.add(minValue);
        return commands;
    }

    // Value relative to the minimum, or -1 if it is not a number
    Integer getIntegerValue() {

        try {
            // Values in range map to 0..max-min. Any parse failure, including one of a limit
            // property, returns -1.
            return Integer.parseInt(getValue()) - getMinValue();
        } catch (Exception e) {
            return -1;
        }
    }

    public int getMaxValue() {
        Object obj = getProperty(Command.of(CommandKey.MAX_VALUE));
        if (obj != null)
            return Integer.parseInt((String) obj);
        // Together with the minimum's default of 0, the value spans 0..255 when no limits are set.
        return 255;
    }

    public int getMinValue() {
        Object obj = getProperty(Command.of(CommandKey.MIN_VALUE));
        if (obj != null)
            return Integer.parseInt((String) obj);
        return 0;
    }

    int getOffset() {
        Object objOffset = getProperty(Command.of(CommandKey.OFFSET));
        if (objOffset != null) return Integer.parseInt((String) objOffset);
        // Degrees left out of the circle as a gap; with the default 40 the knob sweeps 320
        // degrees.
        return 40;
    }

    public int getOffsetAngle() {
        Object offsetAngle = getProperty(Command.of(CommandKey.OFFSET_ANGLE));
        if (offsetAngle != null)
            return Integer.parseInt((String) offsetAngle);
        return 1;
    }

    @Override
    public String getValue() {
        String value = super.getValue();
        // An empty value reads as "0", so the integer parse and the value text get a number.
        if (value.equalsIgnoreCase(""))
            value = "0";
        return value;
    }

    @Override
    @SuppressLint("DrawAllocation")
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        SweepGradient buttonCircleGradient = new SweepGradient(getWidth() / 2,
                getHeight() / 2, 0xffcccccc, 0xffcccccc);
        viewBounds = new Rect(0, 0, getWidth(), getHeight());
        paint.reset();

        int angle = 0;
        paint.setAntiAlias(true);

        int value = getIntegerValue();
        // Maps the relative value onto the sweep. Example: offset 40, range 0..255 and value 128
        // give 320 * 128 / 255 = 160 with integer division. A zero or negative range uses the
        // value directly as degrees.
        if (getMaxValue() - getMinValue() > 0)
            angle = (360 - getOffset()) * value / (getMaxValue() - getMinValue());
        else
            angle = value;
        paint.setColor(0);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

        if (this.buttonBitmap != null) {

            canvas.drawBitmap(buttonBitmap, null, viewBounds, null);

            paint.setShader(null);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.5f);
            canvas.save();
            // The line points straight down from the center and is rotated clockwise by half the
            // gap plus the value angle, so it starts at the edge of the bottom gap and turns with
            // the value.
            canvas.rotate(getOffset() / 2 + angle, getWidth() / 2, getHeight() / 2);
            canvas.drawLine(this.getWidth() / 2, this.getHeight() / 2, this.getWidth() / 2, getHeight(), paint);
            canvas.restore();
        } else {


            // The property itself is written, so later draws see the new diameter.
            if (getDiameterButton() == 0)
                setDiameterButton((getWidth()) / 3);
            // This is the view width minus the button diameter, the thickness left for the rings.
            // Width 200 with the 150 from setDiameter gives 50.
            int diameterButton = getWidth() - (getDiameterButton());

            if (rotationMatrix == null) {
                rotationMatrix = new Matrix();
            }

            // drawArc measures from three o'clock clockwise. With the defaults the range starts at
            // 1 + 90 + 20 = 111 and runs 320 degrees to 431, which is 71, leaving the 40-degree
            // gap just past straight down.
            rotationMatrix.setRotate(getOffsetAngle() + 90 + getOffset() / 2, getWidth() / 2, getHeight() / 2);

            // Both ends of the sweep gradient have the same color, so the value arc is a solid
            // light gray whatever the rotation.
            buttonCircleGradient.setLocalMatrix(rotationMatrix);
            paint.setShader(buttonCircleGradient);
            paint.setColor(Color.WHITE);

            paint.setStyle(Paint.Style.STROKE);
            if (diameterButton == 0)
                ringGap = 0;
            paint.setStrokeWidth(diameterButton - 3 * ringGap + thickStroke);
            // Example at density 1 with a thickness of 50: the stroke is 50 - 12 + 5 = 43. The
            // rectangle is inset 21.5 + 8 - 2 = 27.5 on each side, leaving the stroke's outer edge
            // 6 pixels inside the border.
            RectF rectf = new RectF(
                    paint.getStrokeWidth() / 2 + 2 * ringGap - thinStroke,
                    paint.getStrokeWidth() / 2 + 2 * ringGap - thinStroke,
                    getHeight() - paint.getStrokeWidth() / 2 - 2 * ringGap + thinStroke,
                    getWidth() - paint.getStrokeWidth() / 2 - 2 * ringGap + thinStroke);
            float offset = 3;
            // The arc starts 3 degrees late. At the maximum the sweep is shortened by the same 3 so
            // the end stays put. At value 255: 114 + 317 = 431, the same end as 111 + 320.
            canvas.drawArc(rectf, getOffsetAngle() + 90 + getOffset() / 2 + offset, getIntegerValue() >= getMaxValue() - getMinValue() ? angle - offset : angle, false, paint);
            int colors[] = {0, 0};
            paint.setColor(0xffff0000);
            paint.setShader(new RadialGradient(getWidth() / 2, getHeight() / 2, (getWidth() - diameterButton) / 2, colors, null,
                    Shader.TileMode.MIRROR));
            canvas.drawArc(rectf, getOffsetAngle() + 90 + getOffset() / 2,
                    360 - getOffset(), false, paint);
            paint.setColor(Color.WHITE);


            paint.setShader(null);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(diameterButton);
            // Each tick sweeps 1.5 degrees. With offsetAngle 1 the tick rectangle's top is raised
            // by arcInset; otherwise its right side is extended by it.
            offset = 1.5f;

            // Tick marks at both ends of the range
            canvas.drawArc(
                    new RectF(paint.getStrokeWidth() / 2 + thinStroke, paint.getStrokeWidth() / 2 + -(getOffsetAngle() == 1 ? arcInset : 0) + thinStroke, getHeight()
                            - paint.getStrokeWidth() / 2 + (getOffsetAngle() == 1 ? 0 : arcInset) - thinStroke, getWidth() - paint.getStrokeWidth() / 2 - +thinStroke),
                    getOffsetAngle() + 90 - getOffset() / 2 + offset, offset, false, paint);

            // This tick starts exactly at the range's start, 111 with the defaults. The first tick
            // starts at 1 + 90 - 20 + 1.5 = 72.5, just after the range's end at 71.
            canvas.drawArc(
                    new RectF(paint.getStrokeWidth() / 2 + thinStroke, paint.getStrokeWidth() / 2 + -(getOffsetAngle() == 1 ? arcInset : 0) + thinStroke, getHeight()
                            - paint.getStrokeWidth() / 2 + (getOffsetAngle() == 1 ? 0 : arcInset) - thinStroke, getWidth() - paint.getStrokeWidth() / 2 - +thinStroke),
                    getOffsetAngle() + 90 + getOffset() / 2, offset, false, paint);
            paint.setStrokeWidth(thinStroke);
            // A thin outline just inside the view's edge spans the range, starting 1.5 degrees
            // late.
            canvas.drawArc(new RectF(paint.getStrokeWidth() / 2 + thinStroke, paint.getStrokeWidth() / 2 + thinStroke,
                            getHeight() - 1 - paint.getStrokeWidth() / 2 - thinStroke,
                            getWidth() - 1 - paint.getStrokeWidth() / 2 - thinStroke),
                    getOffsetAngle() + 90 + getOffset() / 2 + offset, 360 - getOffset(),
                    false, paint);
            offset = 3f;
            // An inner thin outline is inset by the ring thickness. Its sweep is 3 degrees longer
            // than the range, so with the defaults it ends at 434.
            canvas.drawArc(new RectF(diameterButton + thinStroke,
                            diameterButton + thinStroke,
                            getHeight() - diameterButton - thinStroke + 0,
                            getWidth() - diameterButton - thinStroke + 0),
                    getOffsetAngle() + 90 + getOffset() / 2, 360 - getOffset() + offset,
                    false, paint);

            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);

            Object textColor = getProperty(Command.of(CommandKey.TEXT_COLOR));
            // Falls back to the same light gray as the arc when no text color is set.
            paint.setColor(textColor != null ? ColorUtils.parseColor((String) textColor) : 0xffcccccc);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(getTextSize());

            canvas.drawText(getName(), getWidth() / 2, getHeight() / 2 - paint.getTextSize() / 2, paint);

            AbstractServer server = DiscoveryManager.selectedDevice;
            // Returning here also skips the value text below, so without a selected device the
            // drawn knob shows no value, while the bitmap branch always reaches it.
            if (server == null) return;


            if (server.isReady() && PagesFragment.getStatusBarFragment().isLocked()) {
                bounds.set((getWidth() - defaultWidth), 0, getWidth(), defaultHeight);
                canvas.drawBitmap(handleBitmap, null, bounds, null);
            }
        }

        if (!isHidden()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(valueTextSize);
            Object textColor = getProperty(Command.of(CommandKey.TEXT_COLOR));
            paint.setColor(textColor != null ? ColorUtils.parseColor((String) textColor) : 0xffcccccc);
            canvas.drawText(getValue(), getWidth() / 2,
                    getHeight() / 2 + paint.getTextSize() / 2, paint);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {

        // Events the parent does not accept are still consumed by returning true.
        if (!super.onTouchEvent(event))
            return true;

        // Clearing the anchor makes the first move of a gesture only record its angle.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            touchAnchor = -1;

        if (event.getAction() == MotionEvent.ACTION_MOVE
                || event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {

            Point p = centerRelativePoint(new Point((int) event.getX(), (int) event
                    .getY()));

            // Turn the knob by the angle moved since the last event; large jumps are ignored
            float angle = angleOf(p);
            if (touchAnchor < 0)
                touchAnchor = angle;

            // The change is in degrees plus one, applied directly to the value whatever the range.
            // Jumps of 100 or more, such as crossing the seam at the left, are dropped. Example:
            // anchor 180 and angle 190 give diff 11, so the value rises by 11.
            int diff = (int) (Math.abs(angle - touchAnchor) + 1);
            int newCursor = getIntegerValue();
            if (diff < 100) {

                if (angle < touchAnchor)
                    newCursor -= diff;
                else if (angle > touchAnchor)
                    newCursor += diff;
            }
            // Clamped to 0..max-min, so a -1 from an unparsable value with no movement becomes 0.
            if (newCursor > getMaxValue() - getMinValue())
                newCursor = getMaxValue() - getMinValue();
            else if (newCursor < 0)
                newCursor = 0;

            touchAnchor = angle;
            setIntegerValue(newCursor);
            sendEventAction(event);
        }

        return true;
    }

    void setDiameterButton(int diameter) {
        setProperty(Command.of(CommandKey.DIAMETER_BUTTON), String.valueOf(diameter));
    }

    void setIntegerValue(int cursor) {
        // Adds the minimum back; cursor 20 with minimum 10 stores "30".
        setValue("" + (cursor + getMinValue()));
        postInvalidate();
    }

    @Override
    public void setLayer(HashMap<Command, Object> map) {
        super.setLayer(map);

        // Each image URL is handled on its own, so a malformed one is printed and skipped without
        // stopping the other request.
        if (map.get(Command.of(CommandKey.BKGD_IMG)) != null) {
            try {
                URL url = new URL((String) map.get(Command.of(CommandKey.BKGD_IMG)));
                DownloadManager.getInstance().enqueue(url, this);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

        }

        if (map.get(Command.of(CommandKey.BUTTON_IMG)) != null) {
            try {
                // Stored before enqueueing, so onDownloaded can match the arriving data against
                // it.
                buttonImageUrl = new URL((String) map.get(Command.of(CommandKey.BUTTON_IMG)));
                DownloadManager.getInstance().enqueue(buttonImageUrl, this);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setValue(String string) {
        super.setValue(string);
        // Redraws on every change, so the arc and the value text follow the value.
        postInvalidate();
    }

}
