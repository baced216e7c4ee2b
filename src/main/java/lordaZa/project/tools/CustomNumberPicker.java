package lordaZa.project.tools;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

/**
 * A NumberPicker with white numbers, readable on the dark quick actions dialog.
 */
public class CustomNumberPicker extends NumberPicker {

	public CustomNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * NumberPicker adds its text field while it is built and takes the colour of the wheel from
	 * it afterwards, so colouring the field here colours the whole wheel.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		if (child instanceof EditText) {
			((EditText) child).setTextColor(Color.WHITE);
		}
	}
}
