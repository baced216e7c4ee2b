/*
 * Edits a numeric property of an element with a number wheel. initSelection fills the wheel either
 * with the value strings of the command that the selected device resolves for the action, or, when
 * there is no such command or its list is empty, with "0" to "255", whose index equals the number.
 * In that fallback it also makes sure MIN_VALUE and MAX_VALUE exist. onDraw resolves the list
 * again on every draw and pulls the wheel back when it points past the end. onValueChange keeps
 * MAX above MIN and stores the wheel position as a decimal string.
 */
package lordaZa.project.quickactions;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import lordaZa.project.R;
import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.CommandKey;
import lordaZa.project.protocol.DiscoveryManager;
import lordaZa.project.tools.CustomNumberPicker;
import lordaZa.project.widget.ElementView;

import java.util.ArrayList;
import java.util.List;

public class PickerEditorView extends QuickActionView implements
		NumberPicker.OnValueChangeListener {

	private CustomNumberPicker picker;
	private String[] displayValues;
	/**
	 * Wheel index chosen from the current property; it is -1 when the property is not in the list.
	 */
	private int selectedIndex;
	/**
	 * The strings "0" to "255"; index n holds the text of n.
	 */
	private List<String> values;

	public PickerEditorView(Context context, ElementView controller,
			Command action) {
		super(context, controller, action);

		/** inflate general layout for element specific editors */
		LinearLayout layout = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.quick_actions__editor_view__picker, this);

		// ViewGroups skip onDraw by default, and this class relies on onDraw to refresh the wheel.
		setWillNotDraw(false);

		/** set label of the PickerEditor View */
		((TextView) layout
				.findViewById(R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_PICKER_TEXT))
				.setText(action.getId());

		// Must run before the picker is set up, because it fills displayValues and selectedIndex.
		initSelection(controller, action);

		picker = (CustomNumberPicker) layout
				.findViewById(R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_PICKER_NUMBER_WHEEL);

		// The maximum is set before the displayed values, because NumberPicker rejects a values
		// array shorter than its current range.
		picker.setMaxValue(displayValues.length - 1);
		picker.setDisplayedValues(displayValues);
		picker.setWrapSelectorWheel(false);
		// With wrapping off, NumberPicker clamps the value, so an index of -1 shows the first
		// entry.
		picker.setValue(selectedIndex);
		// Keeps the wheel's inner text field from taking focus, so values are chosen by scrolling,
		// not typed.
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		picker.setOnValueChangedListener(this);

	}

	/**
	 * initializes the displayed values and the selected index of the picker
	 */
	private void initSelection(ElementView controller, Command action) {
		Command dataCommand = DiscoveryManager.selectedDevice.resolveAction(
				controller, action);

		values = new ArrayList<String>();
		// Example: a stored property "42" is found at index 42.
		for (int cnt = 0; cnt < 256; cnt++)
			values.add("" + cnt);

		if (dataCommand == null) {
			displayValues = values.toArray(new String[values.size()]);

			String min= (String)controller.getProperty(Command.of(CommandKey.MIN_VALUE));
			String max = (String)controller.getProperty(Command.of(CommandKey.MAX_VALUE));
			if(min ==null || max==null){
				controller.setProperty(Command.of(CommandKey.MIN_VALUE),"0");
				controller.setProperty(Command.of(CommandKey.MAX_VALUE),"255");
			}
			 min= (String)controller.getProperty(Command.of(CommandKey.MIN_VALUE));
			 max = (String)controller.getProperty(Command.of(CommandKey.MAX_VALUE));
			// Checked after the null check, so min and max are non-null strings here.
			if(min.equals("null") || max.equals("null")){
				// reset the range when it was stored as the string "null"
				controller.setProperty(Command.of(CommandKey.MIN_VALUE),"0");
				controller.setProperty(Command.of(CommandKey.MAX_VALUE),"255");
			}
			// The picker for MAX_VALUE starts on the stored maximum; any other action starts on
			// the stored minimum.
			if (action.equals(Command.of(CommandKey.MAX_VALUE))) {
				selectedIndex = values.indexOf(controller
						.getProperty(Command.of(CommandKey.MAX_VALUE)));
			} else {
				selectedIndex = values.indexOf(controller
						.getProperty(Command.of(CommandKey.MIN_VALUE)));
			}

			
		} else {
			displayValues = dataCommand.getValueStrings();
			
			if (displayValues.length <= 0) {
				displayValues = values.toArray(new String[values.size()]);
				
				String min= (String)controller.getProperty(Command.of(CommandKey.MIN_VALUE));
				String max = (String)controller.getProperty(Command.of(CommandKey.MAX_VALUE));
				if(min ==null || max==null){
					controller.setProperty(Command.of(CommandKey.MIN_VALUE),"0");
					controller.setProperty(Command.of(CommandKey.MAX_VALUE),"255");
				}
				 min= (String)controller.getProperty(Command.of(CommandKey.MIN_VALUE));
				 max = (String)controller.getProperty(Command.of(CommandKey.MAX_VALUE));
				if(min.equals("null") || max.equals("null")){
					// reset the range when it was stored as the string "null"
					controller.setProperty(Command.of(CommandKey.MIN_VALUE),"0");
					controller.setProperty(Command.of(CommandKey.MAX_VALUE),"255");
				}
				
				if (action.equals(Command.of(CommandKey.MAX_VALUE))) {
					selectedIndex = values.indexOf(controller
							.getProperty(Command.of(CommandKey.MAX_VALUE)));
				} else {
					selectedIndex = values.indexOf(controller
							.getProperty(Command.of(CommandKey.MIN_VALUE)));
				}
			} else
				selectedIndex = dataCommand.getValues().indexOf(
						controller.getProperty(action));
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Resolved again on each draw, so the wheel follows whatever list the device returns now.
		Command dataCommand = DiscoveryManager.selectedDevice.resolveAction(
				controller, action);
		String[] displayValues;

		
		if (dataCommand == null) {
			displayValues = values.toArray(new String[values.size()]);
		} else {
			displayValues = dataCommand.getValueStrings();
			if (displayValues.length <= 0)
				displayValues = values.toArray(new String[values.size()]);
		}
		// Example: the list shrinks to 3 entries while the wheel is at 10; for MAX_VALUE the wheel
		// goes to 2, otherwise to 0, and that index is stored.
		if (picker.getValue() >= displayValues.length) {
			int newIndex = 0;
			if (action.equals(Command.of(CommandKey.MAX_VALUE)))
				newIndex = displayValues.length - 1;

			picker.setValue(newIndex);
			controller.setProperty(action, "" + newIndex);
		}
		// Setting the values first fails when the new list is shorter than the current range (3
		// entries against max 255). The catch then lowers the maximum before setting the values.
		try {
			picker.setDisplayedValues(displayValues);
			picker.setMaxValue(displayValues.length - 1);
		} catch (Exception e) {
			picker.setMaxValue(displayValues.length - 1);
			picker.setDisplayedValues(displayValues);
		}
		picker.invalidate();
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		
		int displayValue = newVal;
		// make sure min and max are set before comparing against them
		String min= (String)controller.getProperty(Command.of(CommandKey.MIN_VALUE));
		String max = (String)controller.getProperty(Command.of(CommandKey.MAX_VALUE));
		if(min ==null || max==null){
			controller.setProperty(Command.of(CommandKey.MIN_VALUE),"0");
			controller.setProperty(Command.of(CommandKey.MAX_VALUE),"255");
		}
		 min= (String)controller.getProperty(Command.of(CommandKey.MIN_VALUE));
		 max = (String)controller.getProperty(Command.of(CommandKey.MAX_VALUE));
		if(min.equals("null") || max.equals("null")){
			// reset the range when it was stored as the string "null"
			controller.setProperty(Command.of(CommandKey.MIN_VALUE),"0");
			controller.setProperty(Command.of(CommandKey.MAX_VALUE),"255");
		}
		// keep the maximum above the minimum and the minimum below the maximum
		if (action.equals(Command.of(CommandKey.MAX_VALUE))) {
			// parseInt expects the stored bound as a decimal string; it holds one here after the
			// checks above.
			int min1= Integer.parseInt((String)controller.getProperty(Command.of(CommandKey.MIN_VALUE)));
			if(displayValue <= min1){
				// Example: MIN is "10" and the user turns MAX to 7, so MAX becomes 11.
				displayValue= min1+1;
			}
		}
		else if (action.equals(Command.of(CommandKey.MIN_VALUE))) {
			int max1= Integer.parseInt((String)controller.getProperty(Command.of(CommandKey.MAX_VALUE)));
			if(displayValue >= max1){
				// Example: MAX is "200" and the user turns MIN to 230, so MIN becomes 199.
				displayValue= max1-1;
			}
		}
		picker.setValue(displayValue);
		// The wheel position, after the adjustment, is what gets stored.
		controller.setProperty(action, "" + displayValue);
		controller.postInvalidate();
	}
}
