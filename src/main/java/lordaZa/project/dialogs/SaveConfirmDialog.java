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

import androidx.fragment.app.c_2;

import lordaZa.project.R;

/**
 * Yes/no save question. Yes reports SAVE_AND_EXIT and no reports EXIT_WITHOUT_SAVE.
 */
public class SaveConfirmDialog extends c_2 implements View.OnClickListener{
	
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
	public void A0(Bundle savedInstanceState) {
		super.A0(savedInstanceState);
		V1(false);
		W1(STYLE_NO_TITLE, 0);
	}
	
	@Override
	public Dialog U1(Bundle savedInstanceState) {
		LinearLayout mainLayout = (LinearLayout)View.inflate(this.H(),R.layout.popup__confirm_exit, null);
		
		TextView title = (TextView) mainLayout.findViewById(R.id.ID_POPUP_CONFIRM_EXIT_TITLE);
		title.setText(R.string.SaveMessage);
	
		// Reuses the exit-only layout: its cancel button becomes No and its quit button becomes
		// Yes.
		LinearLayout buttonLayout = (LinearLayout)View.inflate(this.H(),R.layout.popup__confirm_exit__only_exit, mainLayout);
		noButton = (Button) buttonLayout.findViewById(R.id.ID_POPUP_CONFIRM_EXIT_WITHOUT_SAVE_BUTTON_CANCEL);
		noButton.setText(R.string.NO);
		noButton.setOnClickListener(this);
		yesButton = (Button) buttonLayout.findViewById(R.id.ID_POPUP_CONFIRM_EXIT_WITHOUT_SAVE_BUTTON_QUIT_WITHOUT_SAVE);
		yesButton.setText(R.string.YES);
		yesButton.setOnClickListener(this);
		
		AlertDialog.Builder builder =  new AlertDialog.Builder(this.H());
		builder
			.setTitle(this.H().getResources().getString(R.string.SaveFile))
			.setView(mainLayout);
	    
	    return builder.create();
	}

	@Override
	public void onClick(View view) {
		
		// Clicks on any other view report nothing to the listener.
		if(view.equals(yesButton)){
			listener.onSaveChoice(SaveChoice.SAVE_AND_EXIT);
		}else if(view.equals(noButton)){
			listener.onSaveChoice(SaveChoice.EXIT_WITHOUT_SAVE);
		}
		
		Q1();
	}
	
	
    @SuppressWarnings("deprecation")
	@Override
    public void w0(Activity activity) {
        super.w0(activity);

        try {
            listener = (SaveListener) H();
        } catch (ClassCastException e) {
            Toast.makeText(H(), "Error", Toast.LENGTH_SHORT).show();
        }
    }
}
