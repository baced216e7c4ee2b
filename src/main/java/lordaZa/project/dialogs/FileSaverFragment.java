/*
 * Asks for a file name and saves the current scene under it, prefilling the field from the open
 * file when there is one. A failed save shows a toast and leaves the dialog open for another name.
 * A successful save records the path in preferences, adds the name to SaveFileManager and closes
 * the dialog.
 */
package lordaZa.project.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import lordaZa.project.R;
import lordaZa.project.protocol.DiscoveryManager;
import lordaZa.project.storage.SaveFileManager;
import lordaZa.project.storage.StorageManager;

public class FileSaverFragment extends DialogFragment implements OnClickListener {
	private ImageButton saveButton;
	private EditText nameInput;


	public FileSaverFragment()
	{
		super();
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setCancelable(true);

		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		View v = View.inflate(getActivity(), R.layout.popup__file_saver, null);

		saveButton = (ImageButton) v.findViewById(R.id.ID_POPUP_FILE_SAVER_BUTTON_SAVE);
		saveButton.setOnClickListener(this);
		nameInput = (EditText) v.findViewById(R.id.ID_POPUP_FILE_SAVER_EDITTEXT_NAME);

		if (StorageManager.getInstance().currentFile != null) // If already
																// open, use its
																// name
		{
			String filename = StorageManager.getInstance().currentFile.getName();
			String text = filename.substring(0, filename.length() - 4); // Remove
																		// ".xml"
			text = StorageManager.getInstance().uniqueName(text);
			nameInput.setText(text);
		}

		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
		ab.setTitle(getActivity().getResources().getString(R.string.SaveFile)).setView(v);

		return ab.create();
	}

	@Override
	public void onClick(View view)
	{
		if (view.equals(saveButton))
		{
			// The raw text is used as the name. The ".xml" suffix is added only in the stored
			// preference path, matching the in-place save in the file menu.
			int result = StorageManager.getInstance().saveFile(nameInput.getText().toString());
			if (result == StorageManager.resultFailure)
			{
				Toast.makeText(getActivity(), "File already exist, please change name.", Toast.LENGTH_LONG).show();
			}
			else
				if (result == StorageManager.resultNotWritable)
				{
					Toast.makeText(getActivity(), "Error to write on memory (SD CARD)", Toast.LENGTH_LONG).show();
				}
				else
				{
					SharedPreferences shared = getActivity().getSharedPreferences("EASY_REMOTE_PREF",
							Context.MODE_PRIVATE);
					shared.edit()
							.putString(DiscoveryManager.selectedDevice.getModeName(),
									StorageManager.directory + "/" + nameInput.getText().toString() + ".xml").commit();

					SaveFileManager.getInstance().addEntry(nameInput.getText().toString());
					// Only success dismisses; on either error code the user can edit the name and
					// tap save again.
					dismiss();
				}
		}
	}

}
