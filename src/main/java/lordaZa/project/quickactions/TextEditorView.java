/*
 * Edits the element's name in a one-line text field that starts with the controller's current
 * name. After each edit the text is stored both as the controller's name and as its NAME property,
 * and the controller is redrawn.
 */
package lordaZa.project.quickactions;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import lordaZa.project.R;
import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.CommandKey;
import lordaZa.project.widget.ElementView;

public class TextEditorView extends QuickActionView implements TextWatcher {

	public TextEditorView(Context context, ElementView controller,
			Command action) {
		super(context, controller, action);

		/** inflate general layout for element specific editors */
		LinearLayout layout = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.quick_actions__editor_view__text, this);

		/** set text view */
		((TextView) layout
				.findViewById(R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_TEXT_TEXT))
				.setText(action.getId());

		/** set text input of TextEditorView */
		EditText editText = (EditText) layout
				.findViewById(R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_TEXT_TEXT_INPUT);
		// The text is filled in before the watcher is added, so opening the editor does not write
		// the name back.
		editText.setText(controller.getName());
		editText.addTextChangedListener(this);
		editText.onCheckIsTextEditor();
		editText.setSingleLine();
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Name and NAME property are set together, so both keep the same text.
		controller.setName(s.toString());
		controller.setProperty(Command.of(CommandKey.NAME), s.toString());
		controller.postInvalidate();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

}
