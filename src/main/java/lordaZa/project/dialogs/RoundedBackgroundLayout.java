/*
 * A LinearLayout that paints a rounded, nearly opaque grey gradient behind its children, inside
 * its padding. A single static drawable is shared by every instance and given new bounds on each
 * draw.
 */
package lordaZa.project.dialogs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RoundedBackgroundLayout extends LinearLayout {
	
	private static int darkColor = 	Color.argb(250, 72, 72, 72);
	private static int lightColor = Color.argb(250, 131, 131, 131);
	
	private static int[] gradientColors = {darkColor,lightColor};
	
	private static GradientDrawable gradient;
	
	static{
		// BOTTOM_TOP puts the dark colour at the bottom and lightens toward the top.
		gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,gradientColors);
	}
	
	public RoundedBackgroundLayout(Context context) {
		super(context);
		init(null, 0);
	}
	
	private void init(AttributeSet attrs, int defStyle){
		// ViewGroups skip onDraw by default, and this turns it back on so the gradient is painted.
		setWillNotDraw(false);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		gradient.setBounds(getPaddingLeft(), getPaddingTop(), getWidth()-getPaddingRight(), getHeight()-getPaddingBottom());
		gradient.setCornerRadius(8);
		gradient.draw(canvas);
	}
}
