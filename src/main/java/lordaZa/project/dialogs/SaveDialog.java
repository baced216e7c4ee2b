/*
 * Offers to save the current pages before a new-file or open-file action, then runs that action.
 * The action and the status bar that receives the file chooser are static. That lets the nested
 * SaveEnterNameDialog, which holds no reference to a SaveDialog, run the same action after naming
 * a new file. Yes saves under the open file's name, or opens the naming dialog if there is none.
 * No runs the action without saving, while Cancel and any failed save leave it undone. Successful
 * saves record the path in "EASY_REMOTE_PREF" under the device mode name and register the name
 * with SaveFileManager.
 */
package lordaZa.project.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import lordaZa.project.R;
import lordaZa.project.protocol.DiscoveryManager;
import lordaZa.project.graphics.pagesScreen.PagesFragment;
import lordaZa.project.graphics.pagesScreen.StatusBarFragment;
import lordaZa.project.storage.SaveFileManager;
import lordaZa.project.storage.StorageManager;

public class SaveDialog extends DialogFragment implements View.OnClickListener{
	
	public enum PendingAction{
		NOTHING,
		NEW_FILE,
		OPEN_FILE
	}
	
	public enum ButtonMode{
		YES_NO_BUTTONS,
		YES_NO_CANCEL_BUTTONS
	}
	
	/**
	 * Set through setPendingAction and read by performPendingAction from either dialog.
	 */
	private static PendingAction pendingAction = PendingAction.NOTHING;
	private Button yesButton,noButton,cancelButton;
	
	/**
	 * Read once per view creation, then reset to YES_NO_BUTTONS.
	 */
	private static ButtonMode buttonMode = ButtonMode.YES_NO_BUTTONS;
	
	/**
	 * Static for the same reason. The file chooser opened by OPEN_FILE reports to this status bar.
	 */
	private static StatusBarFragment statusBar;

	/**
	 * NEW_FILE clears the pages fragment tagged "pages_fragment" and forgets the current file, so
	 * the next Yes in this dialog asks for a name. OPEN_FILE refreshes the file list and shows a
	 * FileChooserDialog that reports to statusBar. NOTHING does nothing.
	 */
	private static void performPendingAction(FragmentActivity host){
		if(pendingAction == PendingAction.NEW_FILE){
			((PagesFragment)host.getSupportFragmentManager().findFragmentByTag("pages_fragment")).onClearScreen(null);
			StorageManager.getInstance().currentFile = null;
		}else if(pendingAction == PendingAction.OPEN_FILE){
			StorageManager.getInstance().refreshFileList();
			FileChooserDialog dialog = new FileChooserDialog();
			// If setStatusBar was never called this passes null, and FileChooserDialog then skips
			// its callbacks.
			dialog.setListener(statusBar);
			dialog.show(host.getSupportFragmentManager(), host.getResources().getString(R.string.LoadFile));
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// The dialog already exists here, because a DialogFragment creates its dialog before its
		// view.
		getDialog().setTitle(R.string.SaveFile);
		LinearLayout mainLayout = null;
		
		if(buttonMode == ButtonMode.YES_NO_BUTTONS){
			mainLayout = (LinearLayout)inflater.inflate(R.layout.popup__confirm_save, container);
			noButton = (Button) mainLayout.findViewById(R.id.ID_POPUP_CONFIRM_SAVE_NO);
			noButton.setOnClickListener(this);
			yesButton = (Button) mainLayout.findViewById(R.id.ID_POPUP_CONFIRM_SAVE_YES);
			yesButton.setOnClickListener(this);
		}else if(buttonMode == ButtonMode.YES_NO_CANCEL_BUTTONS){
			mainLayout = (LinearLayout)inflater.inflate(R.layout.popup__confirm_save_with_cancel, container);
			noButton = (Button) mainLayout.findViewById(R.id.ID_POPUP_CONFIRM_SAVE_WITH_CANCEL_NO);
			noButton.setOnClickListener(this);
			yesButton = (Button) mainLayout.findViewById(R.id.ID_POPUP_CONFIRM_SAVE_WITH_CANCEL_YES);
			yesButton.setOnClickListener(this);
			cancelButton = (Button) mainLayout.findViewById(R.id.ID_POPUP_CONFIRM_SAVE_WITH_CANCEL_CANCEL);
			cancelButton.setOnClickListener(this);
		}
		
		
		// Reset so that a later SaveDialog shows two buttons unless the mode is changed first.
		buttonMode = ButtonMode.YES_NO_BUTTONS;
		
		return mainLayout;
	}
	
	public void setPendingAction(PendingAction pendingAction){
		// Writes the static field through the instance, so the value is shared by every SaveDialog
		// and by the naming dialog.
		this.pendingAction = pendingAction;
	}
	
	public void setStatusBar(StatusBarFragment statusBar){
		this.statusBar = statusBar; 
	}
	
	@Override
	public void onClick(View view) {
		
		/* Save, then perform the pending action */
		if(view.equals(yesButton)){
			//check if a file is opened
			String fileName = "";
			if(StorageManager.getInstance().currentFile != null){
				fileName	= StorageManager.getInstance().currentFile.getName();
				// Strips a four-character extension, e.g. "scene.xml" becomes "scene", which is
				// then saved back under that name.
				fileName = fileName.substring(0, fileName.length() - 4);
			}
			
			// An empty name, as when no file is open, sends the user to the naming dialog instead
			// of saving.
			if(fileName.length() > 0){
				int result = StorageManager.getInstance().saveFile(fileName);
				if(result == StorageManager.resultFailure){
					Toast.makeText(getActivity(), "File already exist, please change name.", Toast.LENGTH_LONG).show();
				}else if(result == StorageManager.resultNotWritable){
					Toast.makeText(getActivity(), "Error to write on memory (SD CARD)", Toast.LENGTH_LONG).show();
				}else{ //SAVE SUCCESS
					SharedPreferences prefs = this.getActivity().getSharedPreferences("EASY_REMOTE_PREF", Context.MODE_PRIVATE);
					prefs.edit().putString(DiscoveryManager.selectedDevice.getModeName(), StorageManager.directory
							+ "/" + fileName + ".xml").commit();
					SaveFileManager.getInstance().addEntry(fileName);
					// Runs only after a successful save, so a failed one keeps the pages.
					performPendingAction(this.getActivity());
				}
			}else{//empty file name : new file with no name
				// The naming dialog runs the pending action itself once its own save succeeds.
				new SaveEnterNameDialog().show(getParentFragmentManager(), "EnterName");
			}
		}else if(!view.equals(cancelButton)){
			// No skips saving and goes straight to the pending action; cancel drops it.
			performPendingAction(this.getActivity());
		}
		
		// Reached on every path, including failed saves, which therefore leave the pending action
		// unrun.
		dismissAllowingStateLoss();
	}
	
	
/**
 * Naming step for the Yes path. It prefills the field the same way EnterNameDialog does and saves
 * under the typed name. On failure it shows a toast and stays open, since it cannot be cancelled.
 * On success it records the path and entry, closes and runs SaveDialog's pending action.
 */
public static class SaveEnterNameDialog extends DialogFragment implements View.OnClickListener{
		
		private Button actionButton;
		private EditText nameField;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setCancelable(false);
			setStyle(STYLE_NO_TITLE, 0);
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			View enterNameView = View.inflate(getActivity(), R.layout.popup__confirm_exit__save_2_enter_name,null);
			
			actionButton = (Button) enterNameView.findViewById(R.id.ID_POPUP_CONFIRM_EXIT_ENTER_NAME_2_ACTION);
			actionButton.setOnClickListener(this);
			nameField = (EditText) enterNameView.findViewById(R.id.ID_POPUP_CONFIRM_EXIT_ENTER_NAME_2_EDITTEXT_NAME);
					if(StorageManager.getInstance().currentFile != null){
			String uncheckedName = StorageManager.getInstance().currentFile.getName();
			uncheckedName = uncheckedName.substring(0, uncheckedName.length() - 4);
			uncheckedName = StorageManager.getInstance().uniqueName(uncheckedName);
			nameField.setText(uncheckedName);
		}

			AlertDialog.Builder builder =  new AlertDialog.Builder(this.getActivity());
			builder
				.setTitle(this.getActivity().getResources().getString(R.string.SaveFile))
				.setView(enterNameView);
			
		    return builder.create();
		}
		
		@Override
		public void onClick(View v) {
			if(v.equals(actionButton)){
				String fileName = nameField.getText().toString();

				int result = StorageManager.getInstance().saveFile(fileName);
				if(result == StorageManager.resultFailure){
					Toast.makeText(getActivity(), "File already exist, please change name.", Toast.LENGTH_LONG).show();
				}else if(result == StorageManager.resultNotWritable){
					Toast.makeText(getActivity(), "Error to write on memory (SD CARD)", Toast.LENGTH_LONG).show();
				}else{ //SAVE SUCCESS
					SharedPreferences prefs = this.getActivity().getSharedPreferences("EASY_REMOTE_PREF", Context.MODE_PRIVATE);
					prefs.edit().putString(DiscoveryManager.selectedDevice.getModeName(), StorageManager.directory
							+ "/" + nameField.getText() + ".xml").commit();
					SaveFileManager.getInstance().addEntry(nameField.getText().toString());
					dismiss();
					
					SaveDialog.performPendingAction(this.getActivity());
				}

			}
		}
	}
}
