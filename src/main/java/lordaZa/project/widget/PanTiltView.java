/*
 * Draws and drives a two-axis control. The stored value string is parsed into pan and tilt, drawn
 * as a cursor over a grid, and rewritten from each touch position. onDraw reads the colours again
 * on every draw, so a changed property shows at the next draw. onTouchEvent first lets the base
 * class decide whether the touch is for editing, and only then updates the value and passes the
 * event on.
 */
package lordaZa.project.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.List;

import lordaZa.project.R;
import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.DiscoveryManager;
import lordaZa.project.graphics.pagesScreen.PagesFragment;
import lordaZa.project.tools.ColorUtils;

import static lordaZa.project.protocol.CommandKey.*;

/**
 * A square pad for two axes. Its value is "pan,tilt", each 0..255: pan grows to the right, tilt
 * downward, and the cursor sits at that point of the grid. Touching the pad moves the cursor
 * under the finger; LOCK_PAN or LOCK_TILT set to "1" keeps that axis where it is.
 */
public class PanTiltView extends ElementView {

	/**
	 * The grid has this many squares each way.
	 */
	private static final int GRID_DIVISIONS = 8;

	private Paint paint;
	private RectF padBounds;

	public PanTiltView(Context context) {
		super(context);
		init();
	}

	private void init() {
		paint = new Paint();
		paint.setAntiAlias(true);
		padBounds = new RectF();
		// Resizing keeps the pad square.
		setProportional(true);
	}

	@Override
	public List<Command> getGraphicsCommands() {
		List<Command> commands = super.getGraphicsCommands();

		Command command = Command.of(LOCK_PAN);
		command.setId(R.string.LOCK_PAN);
		command.setState(2);
		commands.add(command);

		command = Command.of(LOCK_TILT);
		command.setId(R.string.LOCK_TILT);
		command.setState(2);
		commands.add(command);

		command = Command.of(TEXT_COLOR);
		command.setId(R.string.TEXT_COLOR);
		command.setState(3);
		commands.add(command);

		command = Command.of(GRID_COLOR);
		command.setId(R.string.GRID_COLOR);
		command.setState(3);
		commands.add(command);

		command = Command.of(BKGD_COLOR_CURSOR);
		command.setId(R.string.BACKGROUND_COLOR_CURSOR);
		command.setState(3);
		commands.add(command);

		command = Command.of(BKGD_COLOR);
		command.setId(R.string.BACKGROUND_COLOR);
		command.setState(3);
		commands.add(command);

		return commands;
	}

	/**
	 * Only the string "1", in any case, locks the axis.
	 */
	boolean isAxisLocked(Command lock) {
		// A missing property leaves the axis free.
		Object obj = getProperty(lock);
		return obj != null && ((String) obj).equalsIgnoreCase("1");
	}

	/**
	 * The colour stored under command, or the given one when none is stored.
	 */
	private int getColor(Command command, int fallback) {
		Object obj = getProperty(command);
		return obj != null ? ColorUtils.parseColor((String) obj) : fallback;
	}

	/**
	 * Pan and tilt read from the value. An unreadable value counts as the centre, 128,128.
	 */
	int[] getPanTilt() {
		// A value without a comma makes values[1] throw, and the catch turns that into the centre.
		// Numbers out of range are clamped instead, so "300, -5" reads as 255,0.
		String[] values = getValue().split(",");
		try {
			return new int[]{clamp(Integer.parseInt(values[0].trim())), clamp(Integer.parseInt(values[1].trim()))};
		} catch (Exception e) {
			return new int[]{128, 128};
		}
	}

	void setPanTilt(int pan, int tilt) {
		setValue(clamp(pan) + "," + clamp(tilt));
	}

	private static int clamp(int value) {
		return Math.max(0, Math.min(255, value));
	}

	/**
	 * The axis value of a touch at position along a side of the given length: 0 at the start,
	 * 255 at the end.
	 */
	private static int toValue(float position, int length) {
		// The position is scaled before rounding: x = 100 on a 200 px side gives 127.5, which
		// rounds to 128. A finger dragged past an edge gives a value outside the range, clamped to
		// 0 or 255. length is never 0 here, because onTouchEvent returns early on an empty view.
		return clamp(Math.round(position * 255 / length));
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float width = getWidth();
		float height = getHeight();
		// The rectangle is inset by 1 px so the 2 px outline, stroked centred on its edge, stays
		// inside the view.
		padBounds.set(1, 1, width - 1, height - 1);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(getColor(Command.of(BKGD_COLOR), Color.TRANSPARENT));
		canvas.drawRoundRect(padBounds, 8, 8, paint);

		// grid
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(getColor(Command.of(GRID_COLOR), ColorUtils.GRAY));
		// Draws seven inner lines each way at i/8 of the side; on a 400 px wide view the vertical
		// ones fall at 50, 100, ... 350 px.
		for (int i = 1; i < GRID_DIVISIONS; i++) {
			canvas.drawLine(width * i / GRID_DIVISIONS, 0, width * i / GRID_DIVISIONS, height, paint);
			canvas.drawLine(0, height * i / GRID_DIVISIONS, width, height * i / GRID_DIVISIONS, paint);
		}
		paint.setStrokeWidth(2);
		canvas.drawRoundRect(padBounds, 8, 8, paint);

		// cursor: cross lines through the point and a ring around it
		int[] panTilt = getPanTilt();
		// Maps 0..255 onto the full side: pan 255 puts the cross on the right edge, and pan 128 on
		// a 400 px view puts it at about 200.8 px.
		float x = panTilt[0] * width / 255;
		float y = panTilt[1] * height / 255;
		paint.setColor(getColor(Command.of(BKGD_COLOR_CURSOR), ColorUtils.ORANGE));
		canvas.drawLine(x, 0, x, height, paint);
		canvas.drawLine(0, y, width, y, paint);
		paint.setStrokeWidth(4);
		// The cross lines above still use the 2 px stroke; the ring uses 4 px, with a radius of a
		// sixteenth of the shorter side.
		canvas.drawCircle(x, y, Math.min(width, height) / 16, paint);

		// name at the bottom, value at the top left
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(getTextSize());
		paint.setColor(getTextColor());
		paint.setTextAlign(Paint.Align.CENTER);
		// The name's baseline sits a third of the text size above the bottom. The value's baseline
		// is one text size below the top, so its glyphs start inside the view.
		canvas.drawText(getName(), width / 2, height - paint.getTextSize() / 3, paint);
		paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(getValue(), 6, paint.getTextSize(), paint);

		// The handle is drawn only when a device is selected and ready and the status bar is in
		// edit mode.
		if (DiscoveryManager.selectedDevice == null) return;
		if (DiscoveryManager.selectedDevice.isReady() && PagesFragment.getStatusBarFragment().isLocked()) {
			bounds.set(width - defaultWidth, 0, width, defaultHeight);
			canvas.drawBitmap(handleBitmap, null, bounds, null);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When the base class keeps the touch (edit mode), it is consumed and the value is left
		// unchanged.
		if (!super.onTouchEvent(event)) return true;
		if (getWidth() <= 0 || getHeight() <= 0) return true;

		// getAction is compared unmasked. A second finger's down or up carries a pointer index, so
		// it matches none of these and leaves the value as it is.
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
				|| action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			int[] panTilt = getPanTilt();
			// A locked axis keeps the number already in the value, so with pan locked a drag
			// changes only tilt.
			if (!isAxisLocked(Command.of(LOCK_PAN))) panTilt[0] = toValue(event.getX(), getWidth());
			if (!isAxisLocked(Command.of(LOCK_TILT))) panTilt[1] = toValue(event.getY(), getHeight());
			setPanTilt(panTilt[0], panTilt[1]);
			// This runs after setPanTilt, so the value is already updated when the event is passed
			// on.
			sendEventAction(event);
		}
		// Returning true for every event, ACTION_DOWN included, keeps the rest of the gesture
		// coming to this view.
		return true;
	}
}
