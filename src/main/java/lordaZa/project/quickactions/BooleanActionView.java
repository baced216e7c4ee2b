/*
 * Edits one on/off property of an element. It shows the command's id beside a Switch on API 14 and
 * above, or a ToggleButton on older platforms, starts the control from the element's stored value,
 * and writes every change straight back to the element.
 */
package lordaZa.project.quickactions;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import lordaZa.project.R;
import lordaZa.project.protocol.Command;
import lordaZa.project.widget.ElementView;

public class BooleanActionView extends QuickActionView implements OnCheckedChangeListener {
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public BooleanActionView(Context context, ElementView controller, Command action)
	{
		super(context, controller, action);

		LayoutInflater inflater = LayoutInflater.from(context);

		boolean status;

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) // Switch boolean selector
		{
			LinearLayout view = (LinearLayout) inflater.inflate(R.layout.quick_actions__editor_view__boolean, this);

			((TextView) view.findViewById(R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_BOOLEAN_TEXT)).setText(action.getId());
			Switch s = (Switch) view.findViewById(R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_BOOLEAN_SWITCH);
			s.setOnCheckedChangeListener(this);

			Object storedValue = controller.getProperty(action);

			// Only the string "1", in any letter case, counts as on; a missing property shows as
			// off.
			status = storedValue != null && ((String) storedValue).equalsIgnoreCase("1");
			// The listener is already attached, so checking the control here fires
			// onCheckedChanged and writes "1" back to the element once.
			s.setChecked(status);
		}
		else
		{ // Toggle boolean selector
			LinearLayout view = (LinearLayout) inflater.inflate(R.layout.quick_actions__editor_view__boolean_lvl12,
					this);

			((TextView) view.findViewById(R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_BOOLEAN_TEXT_LVL12)).setText(action
					.getId());
			ToggleButton tb = (ToggleButton) view.findViewById(R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_BOOLEAN_SWITCH_LVL12);
			tb.setOnCheckedChangeListener(this);

			Object storedValue = controller.getProperty(action);

			status = storedValue != null && ((String) storedValue).equalsIgnoreCase("1");
			tb.setChecked(status);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean status)
	{
		// The value is stored as "1" or "0", the form the constructor reads back. postInvalidate
		// asks the element to redraw with the new value.
		controller.setProperty(action, status ? "1" : "0");
		controller.postInvalidate();
	}
}
