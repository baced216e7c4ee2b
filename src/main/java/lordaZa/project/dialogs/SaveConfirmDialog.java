/*
 * Asks yes or no about saving and passes the answer to the host activity as a SaveChoice. It
 * reuses the exit-confirmation layouts and relabels the two exit-only buttons YES and NO. It
 * cannot be cancelled and is dismissed after any click, with state loss allowed. Saving itself is
 * left to the host.
 */
package lordaZa.project.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import lordaZa.project.R;

public class SaveConfirmDialog extends DialogFragment implements View.OnClickListener{
	
	private Button yesButton,noButton;
	
	private SaveListener listener;
	
	//activities containing this fragment must implement its callbacks
	public interface SaveListener {
	    public void onSaveChoice(SaveChoice saveChoice);
	}
	
	public enum SaveChoice{
		EXIT_WITHOUT_SAVE,SAVE_AND_EXIT,CANCEL
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
		setStyle(STYLE_NO_TITLE, 0);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LinearLayout mainLayout = (LinearLayout)View.inflate(this.getActivity(),R.layout.popup__confirm_exit, null);
		
		TextView title = (TextView) mainLayout.findViewById(R.id.ID_POPUP_CONFIRM_EXIT_TITLE);
		title.setText(R.string.SaveMessage);
	
		// With a root given, View.inflate attaches the buttons to mainLayout and returns
		// mainLayout, so the lookups search the whole view.
		LinearLayout buttonLayout = (LinearLayout)View.inflate(this.getActivity(),R.layout.popup__confirm_exit__only_exit, mainLayout);
		// The layout's cancel button becomes NO and its quit-without-save button becomes YES.
		noButton = (Button) buttonLayout.findViewById(R.id.ID_POPUP_CONFIRM_EXIT_WITHOUT_SAVE_BUTTON_CANCEL);
		noButton.setText(R.string.NO);
		noButton.setOnClickListener(this);
		yesButton = (Button) buttonLayout.findViewById(R.id.ID_POPUP_CONFIRM_EXIT_WITHOUT_SAVE_BUTTON_QUIT_WITHOUT_SAVE);
		yesButton.setText(R.string.YES);
		yesButton.setOnClickListener(this);
		
		AlertDialog.Builder builder =  new AlertDialog.Builder(this.getActivity());
		builder
			.setTitle(this.getActivity().getResources().getString(R.string.SaveFile))
			.setView(mainLayout);
	    
	    return builder.create();
	}

	@Override
	public void onClick(View view) {
		
		// YES maps to SAVE_AND_EXIT and NO to EXIT_WITHOUT_SAVE, and these are the only two
		// buttons given listeners.
		if(view.equals(yesButton)){
			listener.onSaveChoice(SaveChoice.SAVE_AND_EXIT);
		}else if(view.equals(noButton)){
			listener.onSaveChoice(SaveChoice.EXIT_WITHOUT_SAVE);
		}
		
		dismissAllowingStateLoss();
	}
	
	
    @SuppressWarnings("deprecation")
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement SaveListener; if it does not, the cast fails and a
            // toast is shown.
            listener = (SaveListener) getActivity();
        } catch (ClassCastException e) {
            Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
        }
    }
}
