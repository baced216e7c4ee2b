/*
 * A circular knob view that turns drag gestures into a direction value. setLayer reads the dial
 * and button image URLs from the view's properties and queues their downloads, and onDownloaded
 * decodes whichever bitmap matches and redraws. onTouchEvent turns each move into an angle around
 * the centre, adds to a drawing rotation, stores -1 or 1 as the value and sends the event. onDraw
 * paints the dial, then either the rotated button bitmap or a gradient disc with three grip ovals,
 * then the name and value text. The fields rotation, lastAngle and step carry state between touch
 * events and draws.
 */
package lordaZa.project.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import lordaZa.project.R;
import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.CommandKey;
import lordaZa.project.network.download.DownloadCallback;
import lordaZa.project.network.download.DownloadManager;
import lordaZa.project.tools.BitmapDecoder;
import lordaZa.project.tools.ColorUtils;

public class RotaryKnob extends ElementView implements DownloadCallback {

    /**
     * Accumulated rotation in degrees, applied about the view centre to the button bitmap or to
     * the grip ovals in onDraw; it is never wrapped, so it can grow past 360 or fall below 0.
     */
    private float rotation = 0;
    /**
     * Angle of the previous touch point in degrees, as returned by angleOf (0 to 360); -1 marks
     * that no point has been seen since ACTION_DOWN.
     */
    private float lastAngle;
    /**
     * Last non-zero turn direction, -1 or 1, reused when a move gives no change so that the value
     * keeps its previous direction.
     */
    private int step;
    private Paint paint;
    private URL dialUrl;
    private Bitmap dialBitmap;
    private URL buttonUrl;
    private Bitmap buttonBitmap;
    private Rect dialBounds;
    /**
     * Also sets the decode size of the button image in onDownloaded; it stays null until the first
     * draw with a button bitmap or the first button download.
     */
    private Rect buttonBounds;
    private RadialGradient buttonShader;
    private LinearGradient ringShader;
    private RectF ovalBounds;

    public RotaryKnob(Context context) {
        super(context);
        init(null, 0);
    }

    @SuppressWarnings("unused")
    private void init(AttributeSet attrs, int defStyle) {
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    /**
     * Shifts a view-space point so that the view centre becomes the origin; integer division means
     * a width of 201 puts the centre at x = 100.
     */
    private Point toCenteredPoint(Point from) {
        Point to = new Point();
        to.x = from.x - getWidth() / 2;
        to.y = from.y - getHeight() / 2;
        return to;
    }

    /**
     * Maps the point to degrees in 0..360 by shifting the -180..180 range of atan2 up by 180: a
     * point straight right of centre (dx 10, dy 0) gives 180, one straight left gives 360, and one
     * below (dy positive in screen coordinates) gives 270.
     */
    private float angleOf(Point p) {
        float dx = p.x;
        float dy = p.y;
        // The centre itself has no direction, so it is reported as 0 instead of the atan2 result.
        if (dx == 0 && dy == 0)
            return 0;
        return (float) ((Math.atan2(dy, dx) + Math.PI) * 180 / Math.PI);
    }

    @Override
    public void setValueFromMap(HashMap<Command, Object> valuesMap) {
        String value = (String) valuesMap.get(Command.of(CommandKey.VALUE));
        if (value != null) {
            setValue(value);
        }
        // Passing the stored value back through setIntegerValue rewrites it as plain integer text:
        // "07" becomes "7", and a missing value becomes "0".
        setIntegerValue(getIntegerValue());
        postInvalidate();
    }

    @Override
    public void onDownloaded(byte[] bitmapBuffer, URL url) {
        // The URL tells which queued download finished; the dial is decoded to the full view size,
        // and a URL that matches neither field only triggers the redraw.
        if (url.equals(dialUrl)) {
            dialBitmap = BitmapDecoder.decodeSampledBitmap(bitmapBuffer, getWidth(), getHeight());
        } else if (url.equals(buttonUrl)) {
            // A button image can arrive before the first draw, so its decode size falls back to
            // the whole view.
            if (buttonBounds == null) {
                buttonBounds = new Rect(0, 0, getWidth(), getHeight());
            }
            buttonBitmap = BitmapDecoder.decodeSampledBitmap(bitmapBuffer, buttonBounds.width(), buttonBounds.height());
        }
        postInvalidate();
    }

    int getBackgroundColor() {
        Object rawValue = getProperty(Command.of(CommandKey.BKGD_COLOR));
        if (rawValue != null) {
            return ColorUtils.parseColor((String) rawValue);
        }
        // 0 is fully transparent as an Android colour int, so drawColor leaves the canvas
        // unchanged when no colour is set.
        return 0;
    }

    int getButtonColor() {
        Object rawValue = getProperty(Command.of(CommandKey.BUTTON_COLOR));
        if (rawValue != null) {
            return ColorUtils.parseColor((String) rawValue);
        }
        return ColorUtils.GRAY;
    }

    @Override
    public List<Command> getGraphicsCommands() {
        // Appends three colour commands, each with a string resource id and state 3, after
        // whatever the parent class lists.
        List<Command> commands = super.getGraphicsCommands();
        Command cmdTextColor = Command.of(CommandKey.TEXT_COLOR);
        cmdTextColor.setId(R.string.TEXT_COLOR);
        cmdTextColor.setState(3);
        commands.add(cmdTextColor);
        Command cmdButtonColor = Command.of(CommandKey.BUTTON_COLOR);
        cmdButtonColor.setId(R.string.BACKGROUND_COLOR_CURSOR);
        cmdButtonColor.setState(3);
        commands.add(cmdButtonColor);
        Command cmdBackgroundColor = Command.of(CommandKey.BKGD_COLOR);
        cmdBackgroundColor.setId(R.string.BACKGROUND_COLOR);
        cmdBackgroundColor.setState(3);
        commands.add(cmdBackgroundColor);
        return commands;
    }

    int getIntegerValue() {
        if (getValue() != null) {
            // Integer.valueOf throws NumberFormatException for text that is not a whole number; an
            // unset value counts as 0.
            return Integer.valueOf(getValue());
        } else
            return 0;
    }

    public boolean getValueHide() {
        Object rawValue = getProperty(Command.of(CommandKey.HIDE_VALUE));
        if (rawValue != null) {
            // Only the text "1", in any letter case, counts as hidden; with no property set the
            // value is treated as hidden.
            return ((String) rawValue).equalsIgnoreCase("1");
        } else
            return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int lineThickness = 2;
        // The radius leaves room for the 2-pixel outline: for a width of 200 it is 98, so the
        // circle centred at (100, 100) reaches 198.
        int circleRadius = getWidth() / 2 - lineThickness;

        canvas.drawColor(getBackgroundColor());

        // The dial image is stretched over the whole view, and the rectangle is rebuilt on each
        // draw so that it follows a size change.
        dialBounds = new Rect(0, 0, getWidth(), getHeight());
        if (dialBitmap != null) {
            canvas.drawBitmap(dialBitmap, null, dialBounds, paint);
        }

        if (buttonBitmap != null) {
            canvas.save();
            // Only the button layer turns with rotation; save and restore keep the dial and the
            // text unrotated.
            canvas.rotate(rotation, getWidth() / 2, getHeight() / 2);
            buttonBounds = new Rect(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(buttonBitmap, null, buttonBounds, paint);
            canvas.restore();
        }
        if (buttonBitmap == null) {

            // Draw button background
            int[] colors = ColorUtils.getGradientColors(getButtonColor());
            // RadialGradient runs from the centre to the edge, so swapping the first two colours
            // puts the second gradient colour at the centre.
            int tmp = colors[0];
            colors[0] = colors[1];
            colors[1] = tmp;
            // Built on each draw from the current size and button colour, so that a changed
            // colour or size shows.
            buttonShader = new RadialGradient(getWidth() / 2, getHeight() / 2,
                    circleRadius + lineThickness, colors, null, Shader.TileMode.CLAMP);
            paint.setShader(buttonShader);
            canvas.drawCircle(lineThickness + circleRadius ,
                    lineThickness + circleRadius, circleRadius, paint);

            // The grip shading fades from colour 0 (transparent) at 8% of the width to dark grey
            // at the centre line.
            int[] colors2 = new int[2];
            colors2[0] = 0;
            colors2[1] = Color.rgb(40,40,40);


            // The integer half-width is scaled by 0.3125: for a width of 200 the radius is 31.25,
            // so each oval spans x 2..100 and y 68.75..131.25, a grip lying left of centre.
            float radius = getWidth() / 2 * 0.3125f;
            ringShader = new LinearGradient(getWidth() * 0.08f, 0, getWidth() / 2, 0, colors2, null,
                    Shader.TileMode.CLAMP);
            paint.setShader(ringShader);
            canvas.save();
            ovalBounds = new RectF(
                    lineThickness,
                    getWidth()/2 - radius,
                    getWidth()/2,
                    getWidth()/2 + radius);

            // Ovals drawn at rotation, rotation + 120 and rotation + 240 degrees spread three
            // grips evenly around the knob, and all three turn together as rotation changes.
            canvas.rotate(rotation, getWidth() / 2, getHeight() / 2);
            canvas.drawOval(
                    ovalBounds,
                    paint);
            canvas.rotate(120, getWidth() / 2, getHeight() / 2);
            canvas.drawOval(
                    ovalBounds,
                    paint);
            canvas.rotate(120, getWidth() / 2, getHeight() / 2);
            canvas.drawOval(
                    ovalBounds,
                    paint);
            canvas.restore();
            // The shader is cleared and the style set to stroke so that the white outline is drawn
            // as a line, without the grip gradient.
            paint.setShader(null);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            canvas.drawCircle(lineThickness + circleRadius ,
                    lineThickness + circleRadius, circleRadius, paint);
        }



        // Draw Titre & value
        paint.setShader(null);
        // The style is reset to FILL because the outline branch leaves the shared paint stroking.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(97,97,97));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(25);
        // The name and the value are both centred horizontally; the value baseline sits 8 pixels
        // below the name's.
        canvas.drawText(getName(), getWidth() / 2, getHeight() / 2, paint);
        // The value text is drawn only when isHidden() from the parent class is false.
        if (!isHidden()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(25);
            paint.setColor(Color.rgb(173,173,173));
            canvas.drawText(getValue(), getWidth() / 2, getHeight() / 2 + 8, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // When the parent class rejects the event it is still consumed, but the knob neither turns
        // nor reports.
        if (!super.onTouchEvent(event))
            return true;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Resetting the sentinel makes the first later move seed lastAngle instead of
            // comparing against a point from an earlier gesture.
            lastAngle = -1;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

            float angle = angleOf(toCenteredPoint(new Point((int) event.getX(), (int) event.getY())));
            // On the first point after a press the delta below is 1 with no direction, so step
            // keeps its previous value.
            if (lastAngle < 0) {
                lastAngle = angle;
            }
            int newStep = 0;

            // The +1 makes any real movement count as at least 1 degree. A jump of 100 degrees or
            // more, such as crossing from 359 to 1 (delta 358 + 1), is skipped, so passing the
            // 0/360 seam does not spin the knob the wrong way.
            int deltaAngle = (int) Math.abs(angle - lastAngle) +1;
            if (deltaAngle < 100) {
                if (angle < lastAngle) {
                    newStep = -1;
                    rotation -= deltaAngle;
                } else if (angle > lastAngle) {
                    newStep = 1;
                    rotation += deltaAngle;
                }
            }

            if (newStep == 0)
                newStep = step;
            lastAngle = angle;
            step = newStep;
            // The value becomes the direction of this move, -1 or 1, not an accumulated position;
            // the event is then sent with that value set.
            setIntegerValue(newStep);
            sendEventAction(event);
        }

        return true;
    }

    void setIntegerValue(int value) {
        // Stores the number as decimal text and schedules a redraw through postInvalidate.
        setValue(value + "");
        postInvalidate();
    }

    @Override
    public void setLayer(HashMap<Command, Object> values) {
        // The parent class must store the properties first, because both URLs are read back
        // through getProperty.
        super.setLayer(values);
        if (getProperty(Command.of(CommandKey.BKGD_IMG)) != null) {
            try {
                dialUrl = new URL((String) getProperty(Command.of(CommandKey.BKGD_IMG)));
                // The download completes later through onDownloaded, which matches the result
                // against dialUrl.
                DownloadManager.getInstance().enqueue(dialUrl, this);
            } catch (MalformedURLException e) {
                // A malformed URL only prints the stack trace, and that image is left undrawn.
                e.printStackTrace();
            }
        }

        if (getProperty(Command.of(CommandKey.BUTTON_IMG)) != null) {
            try {
                buttonUrl = new URL((String) getProperty(Command.of(CommandKey.BUTTON_IMG)));
                DownloadManager.getInstance().enqueue(buttonUrl, this);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    public void setValueHide(boolean valueHide) {
        // Stores the flag as a Boolean object under the HIDE_VALUE key.
        setProperty(Command.of(CommandKey.HIDE_VALUE), valueHide);
    }

}
