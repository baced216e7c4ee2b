package lordaZa.project.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round colour swatch filled with its background colour. Marked transparent it shows "no
 * colour": an empty ring crossed by a red line.
 */
public class CircleView extends View {

	private Paint paint;
	private int color = Color.TRANSPARENT;
	private boolean transparent = false;

	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	/**
	 * Keeps the colour for the circle instead of filling the whole rectangle.
	 */
	@Override
	public void setBackgroundColor(int color) {
		this.color = color;
		invalidate();
	}

	public void setTransparant(boolean transparent) {
		this.transparent = transparent;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The 2 px ring stays inside the view.
		float radius = Math.min(getWidth(), getHeight()) / 2f - 2;
		if (radius <= 0) return;

		if (!transparent) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(color);
			canvas.drawCircle(cx, cy, radius, paint);
		}

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(cx, cy, radius, paint);

		if (transparent) {
			// The diagonal of the circle, bottom left to top right.
			float d = (float) (radius / Math.sqrt(2));
			paint.setColor(Color.RED);
			canvas.drawLine(cx - d, cy + d, cx + d, cy - d, paint);
		}
	}
}
