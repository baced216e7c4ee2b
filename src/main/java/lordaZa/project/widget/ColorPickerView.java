/*
 * Draws an HSV color picker, with a round hue and saturation wheel, a selector marker, and a
 * vertical brightness bar on the right, and turns touches into a "hue,saturation,value" string
 * kept as the element's value. setLayoutParams sizes the wheel, selector and bar rectangles.
 * onDraw reads the value back through getColorValue to place the marker and fill the bar.
 * onTouchEvent writes changes through setColorValue and then sends the event on. The wheel and
 * selector bitmaps are static, so init decodes them once and every instance shares them.
 */
package lordaZa.project.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import lordaZa.project.R;
import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.CommandKey;
import lordaZa.project.protocol.DiscoveryManager;
import lordaZa.project.graphics.mainScreen.MainFragment;
import lordaZa.project.graphics.pagesScreen.PagesFragment;

import java.util.HashMap;
import java.util.List;

public class ColorPickerView extends ElementView {

    private static Bitmap colorWheelBitmap;
    private static Bitmap selectorBitmap;
    private Paint paint;
    private RectF wheelRect;
    private RectF selectorRect;
    private float hueAnchor;
    private RectF valueBarRect;
    private RectF valueHighlightRect;
    private LinearGradient valueGradient;
    /**
     * Y of the previous event in a value-bar drag. It is null until the first move after
     * ACTION_DOWN, so that move only records the position and changes nothing.
     */
    private Float lastTouchY = null;
    /**
     * Decided only on ACTION_DOWN. A drag that starts on the bar keeps changing brightness even
     * after it leaves the bar, and a drag that starts elsewhere keeps moving the wheel selector.
     */
    private boolean dragging;

    public ColorPickerView(Context context) {
        super(context);

        init(null, 0);
    }

    // Moves the point into coordinates relative to the wheel's center
    private void centerRelativePoint(Point point) {
        // Changes the point in place. Example: with a wheel left of 20 and width 320, a touch at x
        // 340 becomes x 160.
        point.x = (int) (point.x - wheelRect.width() / 2 - wheelRect.left);
        point.y = (int) (point.y - wheelRect.height() / 2 - wheelRect.top);
    }

    private float angleOf(Point point) {
        // Because p is moved in place, onTouchEvent must call angleOf before radiusOf, which
        // expects centered coordinates.
        centerRelativePoint(point);
        // The result is in 0..360 degrees, with the 0/360 seam to the left of center. A point
        // right of center gives 180, and one straight below (screen y grows downward) gives 270.
        if (point.y == 0 && point.x == 0) return 0;
        else
            return (float) ((Math.atan2(point.y, point.x) + Math.PI) * 180 / Math.PI);
    }

    private float radiusOf(Point point) {
        return (float) Math.sqrt((float) (point.x * point.x) + point.y * point.y);
    }

    // Top-left position of the selector for the given hue and saturation
    private Point hueToPoint(float hue, float saturation) {
        final float HALF = wheelRect.width() / 2;

        Point rv = new Point();
        // Inverts the touch mapping. onTouchEvent stores hue = 360 - angle, and the negated cosine
        // with a positive sine puts the marker back on the touched spot. Example: hue 180 with
        // saturation 1 gives x = +HALF and y = 0, the right edge, where a touch yields angle 180.
        rv.x = (int) -(HALF * saturation * Math.cos(hue * Math.PI / 180d));
        rv.y = (int) (HALF * saturation * Math.sin(hue * Math.PI / 180d));
        // Converts to view coordinates and subtracts half the selector size, so the returned point
        // is the selector's top-left corner with its center on the color.
        rv.x = (int) (rv.x + wheelRect.width() / 2 + wheelRect.left - selectorRect.width() / 2);
        rv.y = (int) (rv.y + wheelRect.height() / 2 + wheelRect.top - selectorRect.height()
                / 2);
        return rv;
    }

    public void init(AttributeSet attrs, int defStyle) {
        paint = new Paint(); // Create an internal Paint object
        paint.setAntiAlias(true);
        if (colorWheelBitmap == null)
            colorWheelBitmap = MainFragment.decodeSampledBitmap(getResources(),
                    R.drawable.color_wheel, 700, 700);
        if (selectorBitmap == null)
            selectorBitmap = MainFragment.decodeSampledBitmap(getResources(),
                    R.drawable.color_wheel_selector, 76,
                    74);
        valueHighlightRect = new RectF();
    }

    @Override
    public void setValueFromMap(HashMap<Command, Object> map) {
        String s = (String) map.get(Command.of(CommandKey.VALUE));
        if (s != null)
            setValue(s);
        // Round-trips the value through parsing and formatting, so an absent or malformed value is
        // rewritten as "0,0,255".
        setColorValue(getColorValue());
        postInvalidate();
    }

    // The value is stored as "hue,saturation,value" with saturation and value in 0..255
    public float[] getColorValue() {
        float[] value = new float[3];
        String[] values = getValue().split(",");
        // Saturation and value are scaled to 0..1, as Color.HSVToColor expects. Any failure, such
        // as fewer than three parts or a non-integer part, yields hue 0, saturation 0 and value 1,
        // which is white.
        try {

            value[0] = Integer.parseInt(values[0]);
            value[1] = Integer.parseInt(values[1]) / 255f;
            value[2] = Integer.parseInt(values[2]) / 255f;
        } catch (Exception e) {
            value[0] = 0;
            value[1] = 0;
            value[2] = 1;
        }

        return value;
    }

    @Override
    public List<Command> getGraphicsCommands() {
        List<Command> commands = super.getGraphicsCommands();
        Command textColor = Command.of(CommandKey.TEXT_COLOR);
        textColor.setId(R.string.TEXT_COLOR);
        textColor.setState(3);
        commands.add(textColor);
        return commands;
    }

    @Override
    @SuppressLint("DrawAllocation")
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float[] color = getColorValue();

        // wheelRect, selectorRect and valueBarRect are created only in setLayoutParams, so that
        // must run before the first draw or touch.
        canvas.drawBitmap(colorWheelBitmap, null, wheelRect, paint);
        Point p = hueToPoint(color[0], color[1]);

        // Only the selector's size comes from setLayoutParams. Its position is recomputed every
        // frame from the stored hue and saturation.
        selectorRect.offsetTo(p.x, p.y);
        canvas.drawBitmap(selectorBitmap, null, selectorRect, paint);

        // Pixels at the top of the bar left unfilled. Brightness 1 fills the whole bar. Brightness
        // 0.5 gives 255 - 127.5 = 127, and on a 200-pixel bar 127 * 200 / 255 = 99, so about the
        // lower half is filled.
        int value = (int) (255 - (color[2] * 255));
        value = (int) (value * valueBarRect.height() / 255);
        // The fill uses the picked color itself; the faint gradient and a white outline are then
        // painted over the whole bar.
        paint.setColor(Color.HSVToColor(color));
        paint.setStyle(Paint.Style.FILL);
        valueHighlightRect.set(valueBarRect.left + 1, valueBarRect.top + value,
                valueBarRect.right - 1, valueBarRect.bottom - 1);
        canvas.drawRoundRect(valueHighlightRect, 8f, 8f, paint);
        paint.setShader(valueGradient);
        canvas.drawRoundRect(valueBarRect, 8f, 8f, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(valueBarRect, 12f, 12f, paint);


        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(getTextSize());
        paint.setColor(getTextColor());
        canvas.save();
        canvas.drawText(getName(), getWidth() / 2, getHeight(), paint);
        canvas.restore();

        // Without a selected device the handle icon is skipped.
        if (DiscoveryManager.selectedDevice == null)
            return;

        bounds.set((getWidth() - defaultWidth), 0, getWidth(), defaultHeight);
        if (DiscoveryManager.selectedDevice.isReady() && PagesFragment.getStatusBarFragment().isLocked())
            canvas.drawBitmap(handleBitmap, null, bounds, null);

    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        setProportional(true);
        // Events the parent does not accept are still consumed by returning true.
        if (!super.onTouchEvent(event))
            return true;

        Point p = new Point((int) event.getX(), (int) event.getY());

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dragging = false;
            if (valueBarRect.contains(p.x, p.y)) {
                dragging = true;
                lastTouchY = null;
            }
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE
                || event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            float[] colorArray = getColorValue();
            float hue = colorArray[0];
            float saturation = colorArray[1];
            float value = colorArray[2];
            if (dragging) {
                // Vertical movement on the value bar changes the brightness
                float valueCopy = 255 * value;
                float newValue = event.getY();
                if (lastTouchY == null)
                    lastTouchY = newValue;
                // Each event moves brightness by the pixel distance plus one on the 0..255 scale,
                // and moving up brightens. Example: value 0.5 is 127.5; a 10-pixel move up adds 11
                // to reach 138.5, which setColorValue stores as 138.
                int diff = (int) (Math.abs((newValue - lastTouchY)) + 1);
                if (newValue < lastTouchY)
                    valueCopy += diff;
                else if (newValue > lastTouchY)
                    valueCopy -= diff;
                if (valueCopy > 255)
                    valueCopy = 255;
                if (valueCopy < 0)
                    valueCopy = 0;
                lastTouchY = newValue;
                value = valueCopy / 255;
            } else {
                float angle = angleOf(p);

                float radius = radiusOf(p);
                // The radius is normalized by the wheel's half width and capped at 1, so a touch
                // outside the wheel still picks full saturation at that angle.
                radius /= wheelRect.width() / 2;
                if (hueAnchor < 0)
                    hueAnchor = angle;
                if (radius > 1)
                    radius = 1f;
                saturation = radius;
                hue = 360 - angle;
            }

            colorArray[0] = hue;
            colorArray[1] = saturation;
            colorArray[2] = value;
            setColorValue(colorArray);
            sendEventAction(event);
        }

        return true;
    }

    public void setColorValue(float[] value) {
        // Hue is truncated, and saturation and value are scaled to 0..255 and truncated. For
        // example, {200.7, 0.5, 1} becomes "200,127,255".
        setValue((int) value[0] + "," + (int) (value[1] * 255) + "," + (int) (value[2] * 255));

        this.postInvalidate();
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super.setLayoutParams(layoutParams);
        // Margins are 20 on the left and 10 on the right, and the bar takes an eighth of the
        // width. Example: width 400 gives a 50-wide bar and a 320 wheel spanning x 20 to 340,
        // centered vertically.
        int right = 10;
        int left = 20;
        int valueBarWidth = layoutParams.width / 8;
        float wheelDiameter = layoutParams.width - right - left
                - valueBarWidth;

        wheelRect = new RectF(left, (layoutParams.height - wheelDiameter) / 2,
                left + wheelDiameter, (layoutParams.height - wheelDiameter)
                / 2 + wheelDiameter);

        // The selector bitmap is scaled by the same ratio as the wheel, so it keeps its size
        // relative to the wheel.
        float scale = wheelDiameter / colorWheelBitmap.getWidth();

        selectorRect = new RectF(wheelRect.width() / 2 - selectorBitmap.getWidth()
                * scale / 2, layoutParams.height / 2 - selectorBitmap.getHeight()
                * scale / 2, wheelRect.width() / 2 + selectorBitmap.getWidth()
                * scale - selectorBitmap.getWidth() * scale / 2,
                layoutParams.height / 2 + selectorBitmap.getHeight() * scale
                        - selectorBitmap.getHeight() * scale / 2);
        // The bar shares the wheel's vertical extent and ends 2 pixels from the right edge; for
        // width 400 it spans x 348 to 398.
        valueBarRect = new RectF(layoutParams.width - valueBarWidth - 2,
                (layoutParams.height - wheelDiameter) / 2,
                layoutParams.width + valueBarWidth - valueBarWidth - 2,
                (layoutParams.height - wheelDiameter) / 2 + wheelDiameter);
        int[] colors = new int[]{0x00, Color.argb(30, 0xff, 0xff, 0xff)};
        // The gradient goes from transparent to a faint white over half the view width and is
        // mirrored beyond that.
        valueGradient = new LinearGradient(layoutParams.width / 2, 0, 0, 0,
                colors, null, Shader.TileMode.MIRROR);

    }

}
