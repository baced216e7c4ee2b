/*
 * Asks whether to leave, and offers a save option only when a file is open and the selected device
 * is active. onCreateView picks one of two button layouts from that state. onClick maps the
 * pressed button to an ExitChoice and passes it to the host activity, which must implement
 * ExitListener. The dialog saves nothing itself and is dismissed after every choice, with state
 * loss allowed.
 */
package lordaZa.project.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import lordaZa.project.R;
import lordaZa.project.protocol.DiscoveryManager;
import lordaZa.project.storage.StorageManager;

public class ExitConfirmDialog extends DialogFragment implements View.OnClickListener{
	
	private Button quitWithoutSaveButton,saveAndQuitButton;
	
	private ExitListener listener;
	
	//activities containing this fragment must implement its callbacks
	public interface ExitListener {
	    public void onExitChoice(ExitChoice exitChoice);
	}
	
	/**
	 * CANCEL is reported for any click that matches neither quit button, which includes the cancel
	 * button.
	 */
	public enum ExitChoice{
		EXIT_WITHOUT_SAVE,SAVE_AND_EXIT,CANCEL
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Back and outside touches do not close it, so leaving goes through one of the buttons.
		setCancelable(false);
		setStyle(STYLE_NO_TITLE, 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		LinearLayout mainLayout = (LinearLayout)inflater.inflate(R.layout.popup__confirm_exit, container);
		
		TextView title = (TextView) mainLayout.findViewById(R.id.ID_POPUP_CONFIRM_EXIT_TITLE);
		
		// Stays empty when no file is open, and that selects the exit-only layout below.
		String fileName = "";
		if(StorageManager.getInstance().currentFile != null){
			fileName	= StorageManager.getInstance().currentFile.getName();
			// Strips the four-character extension, e.g. "scene.xml" gives "scene", for display in
			// the title.
			fileName = fileName.substring(0, fileName.length() - 4);
		}
		
		System.out.println("Need file ? " + DiscoveryManager.selectedDevice.isActive());		
		
		if(fileName.length() > 0 && DiscoveryManager.selectedDevice.isActive()){
			title.setText(R.string.ConfirmExit);
			title.append(getActivity().getString(R.string.MESSAGE_EXIT_WITH_SAVE_FILE) + fileName);
		
			// Inflating with a root attaches the buttons to mainLayout and returns mainLayout
			// itself, so the lookups search the whole dialog view.
			LinearLayout buttonLayout = (LinearLayout)inflater.inflate(R.layout.popup__confirm_exit__save_and_exit, mainLayout);
			Button cancelButton = (Button) buttonLayout.findViewById(R.id.ID_POPUP_CONFIRM_EXIT_SAVE_BUTTON_CANCEL);
			cancelButton.setOnClickListener(this);
			quitWithoutSaveButton = (Button) buttonLayout.findViewById(R.id.ID_POPUP_CONFIRM_EXIT_SAVE_BUTTON_QUIT_WITHOUT_SAVE);
			quitWithoutSaveButton.setOnClickListener(this);
	        saveAndQuitButton = (Button) buttonLayout.findViewById(R.id.ID_POPUP_CONFIRM_EXIT_SAVE_BUTTON_SAVE_AND_QUIT);
	        saveAndQuitButton.setOnClickListener(this);
		
		}else{
			title.setText(R.string.ConfirmExit);
		
			// In this branch saveAndQuitButton is not assigned, so onClick can report only
			// EXIT_WITHOUT_SAVE or CANCEL.
			LinearLayout buttonLayout = (LinearLayout)inflater.inflate(R.layout.popup__confirm_exit__only_exit, mainLayout);
			Button cancelButton = (Button) buttonLayout.findViewById(R.id.ID_POPUP_CONFIRM_EXIT_WITHOUT_SAVE_BUTTON_CANCEL);
			cancelButton.setOnClickListener(this);
			quitWithoutSaveButton = (Button) buttonLayout.findViewById(R.id.ID_POPUP_CONFIRM_EXIT_WITHOUT_SAVE_BUTTON_QUIT_WITHOUT_SAVE);
			quitWithoutSaveButton.setOnClickListener(this);
		}
		
		return mainLayout;
	}

	@Override
	public void onClick(View view) {
		
		if(view.equals(saveAndQuitButton)){
			listener.onExitChoice(ExitChoice.SAVE_AND_EXIT);
		}else if(view.equals(quitWithoutSaveButton)){
			listener.onExitChoice(ExitChoice.EXIT_WITHOUT_SAVE);
		}else{
			listener.onExitChoice(ExitChoice.CANCEL);
		}
		
		
		// Allowing state loss keeps the dismiss from throwing if the host has already saved its
		// instance state.
		dismissAllowingStateLoss();
	}
	
	
    @SuppressWarnings("deprecation")
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (ExitListener) getActivity();
        } catch (ClassCastException e) {
            Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
        }
    }

	

}
