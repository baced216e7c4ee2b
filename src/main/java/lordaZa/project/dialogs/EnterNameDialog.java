/*
 * Asks for a file name and saves the current pages under it through StorageManager. The field is
 * prefilled from the open file's name, adjusted by uniqueName. A successful save remembers the
 * path in the "EASY_REMOTE_PREF" preferences under the selected device's mode name, adds the name
 * to SaveFileManager and tells the host activity through EnterNameListener. A failed save shows a
 * toast and leaves the dialog open with the typed name, so the user can pick another one.
 */
package lordaZa.project.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import lordaZa.project.R;
import lordaZa.project.protocol.DiscoveryManager;
import lordaZa.project.storage.SaveFileManager;
import lordaZa.project.storage.StorageManager;

public class EnterNameDialog extends DialogFragment implements View.OnClickListener{

	
	private Button actionButton;
	private EditText nameField;
	
	/**
	 * Filled in onAttach by casting the host activity to EnterNameListener.
	 */
	private EnterNameListener listener;
	//Activities containing this fragment must implement its callback
	public interface EnterNameListener {
	    public void onNameEntered();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Not cancellable, so the user leaves this dialog only through a save that succeeds.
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
			// Drops a four-character extension, e.g. "scene.xml" becomes "scene", before
			// uniqueName adjusts it.
			uncheckedName = uncheckedName.substring(0, uncheckedName.length() - 4);
			uncheckedName = StorageManager.getInstance().uniqueName(uncheckedName);
			nameField.setText(uncheckedName);
		}

		AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity());
		builder
			.setTitle(getActivity().getResources().getString(R.string.SaveFile))
			.setView(enterNameView);
		
	    return builder.create();
	}

	@Override
	public void onClick(View v) {
		if(v.equals(actionButton)){
			String fileName = nameField.getText().toString();

			int result = StorageManager.getInstance().saveFile(fileName);
			// Neither failure branch dismisses, so the user can edit the name and press the button
			// again.
			if(result == StorageManager.resultFailure){
				Toast.makeText(getActivity(), "File already exist, please change name.", Toast.LENGTH_LONG).show();
			}else if(result == StorageManager.resultNotWritable){
				Toast.makeText(getActivity(), "Error to write on memory (SD CARD)", Toast.LENGTH_LONG).show();
			}else{ //SAVE SUCCESS
			SharedPreferences prefs = this.getActivity().getSharedPreferences("EASY_REMOTE_PREF", Context.MODE_PRIVATE);
			// The key is the device mode name, so each mode keeps its own last-saved path, e.g.
			// directory + "/scene.xml".
			prefs.edit().putString(DiscoveryManager.selectedDevice.getModeName(), StorageManager.directory
					+ "/" + nameField.getText() + ".xml").commit();
			SaveFileManager.getInstance().addEntry(nameField.getText().toString());
				dismiss();
				// The listener is notified only after a successful save.
				listener.onNameEntered();
			}
		}
		
	}
    @SuppressWarnings("deprecation")
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (EnterNameListener) getActivity();
        } catch (ClassCastException e) {
            Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
        }
    }

}
