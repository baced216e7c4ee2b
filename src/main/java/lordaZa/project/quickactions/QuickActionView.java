/*
 * Base row for quick action editors. It keeps the command and the element it edits for subclasses,
 * and reports a minimum width of 450 dp converted to pixels.
 */
package lordaZa.project.quickactions;

import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;

import lordaZa.project.protocol.Command;
import lordaZa.project.widget.ElementView;

public class QuickActionView extends LinearLayout {
	private float minWidth = 450;

	/**
	 * These fields are package-private so subclasses in this package read them directly.
	 */
	Command action;
	ElementView controller;

	EditorChangeListener listener;


	QuickActionView(Context context, ElementView controller, Command action)
	{
		super(context);

		minWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minWidth, getResources().getDisplayMetrics());
		this.action = action;
		this.controller = controller;
	}

	@Override
	public int getMinimumWidth()
	{
		return (int) minWidth;
	}

	public void setListener(EditorChangeListener listener)
	{
		this.listener = listener;
	}
}
