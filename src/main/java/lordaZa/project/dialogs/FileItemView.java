/*
 * Draws one row of the saved-file list. The view keeps only a position; on each draw it looks up
 * that position in SaveFileManager's save-file list and paints the entry's name in light grey.
 * Sizes are given in dp and converted to pixels once, at construction.
 */
package lordaZa.project.dialogs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import lordaZa.project.storage.SaveFileManager;

class FileItemView extends View {
	/**
	 * Position into SaveFileManager's save-file list. The adapter sets it on every bind, so a
	 * recycled view shows the new entry on its next draw.
	 */
	private int index;

	private float textSize = 15;
	private float textX = 20, textY = 30;
	private Paint paint;


	public FileItemView(Context context)
	{
		super(context);
		init(null, 0);
	}

	private void init(AttributeSet attrs, int defaultStyle)
	{
		textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, getResources().getDisplayMetrics());
		textX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textX, getResources().getDisplayMetrics());
		textY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textY, getResources().getDisplayMetrics());

		paint = new Paint();
		paint.setAntiAlias(true);
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (isSelected())
		{
			setBackgroundColor(0xFF888888);
		}

		paint.setColor(Color.rgb(0xBB, 0xBB, 0xBB));
		paint.setTextSize(textSize);
		// The entry's name is cut at its last dot, e.g. "remote.xml" is drawn
		// as "remote".
		canvas.drawText(SaveFileManager.getInstance().getSaveFiles().get(index).getName()
				.substring(0, SaveFileManager.getInstance().getSaveFiles().get(index).getName().lastIndexOf('.')),
				textX, textY, paint);
	}
}
