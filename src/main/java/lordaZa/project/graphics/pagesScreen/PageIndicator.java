/*
 * Draws a centred row of dots, one per page, with the selected page white and the rest gray. A tap
 * near a dot selects that page and notifies the listener. addPage, removePage and reset change the
 * page count, and each triggers a redraw.
 */
package lordaZa.project.graphics.pagesScreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class PageIndicator extends View {
	private PageSelectionListener listener;
	private Paint paint = new Paint();
	private int selectedPage;
	private int pageCount;
	private static int margin = 10;
	private static int dotSize = 10;

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
	}
	public void addPage(){
		pageCount++;
		postInvalidate();
	}
	public void reset(){
		pageCount=0;
		postInvalidate();
	}
	public void removePage(){
		if(pageCount>0){
			pageCount--;
			postInvalidate();
		}
	}
	public int getPageCount(){
		return pageCount;
	}
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setStyle(Paint.Style.FILL);
		for (int i = 0; i < pageCount; i++) {
			if (pageCount - i - 1 == selectedPage)
				paint.setColor(Color.WHITE);
			else
				paint.setColor(Color.GRAY);
			// Page index pageCount-i-1 puts page 0 leftmost. With width 200 and three pages, i
			// from 0 to 2 gives centres 120, 100 and 80, so page 0 is at 80.
			int cx = getWidth() / 2 - pageCount * (margin + dotSize) / 2 - margin + (pageCount - i) * (margin + dotSize);
			int cy = getHeight() / 2;
			canvas.drawCircle(cx, cy, dotSize / 2, paint);
		}
	}
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);

		if (event.getAction() == MotionEvent.ACTION_UP) {
			for (int i = 0; i < pageCount; i++) {
				int cx = getWidth() / 2 - pageCount * (margin + dotSize) / 2 - margin + (pageCount - i) * (margin + dotSize);
				// A tap hits a dot only when it is strictly within half a spacing of its centre,
				// so an x exactly midway between two dots selects nothing.
				int halfSpacing = (margin + dotSize)/2;
				if (event.getX() > cx - halfSpacing && event.getX() < cx + halfSpacing) {
					int pageSelected=pageCount - i - 1;
					setPageSelected(pageSelected);
					if(listener!=null)
						listener.scrollToPage(pageSelected);
				}
			}
		}
		// Returning true consumes every event, so ACTION_UP is delivered to this view.
		return true;
	}

	/*
	 * 
	 * Listener Methods
	 */
	public void setListener(PageSelectionListener listener) {
		this.listener = listener;
	}

	/*
	 * 
	 * Page methods
	 */
	public void setPageSelected(int pageSelected) {
		selectedPage = pageSelected;
		postInvalidate();
	}
	
}
