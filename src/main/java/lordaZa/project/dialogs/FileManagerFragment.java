/*
 * Shows a four-entry menu dialog for file actions and routes each tap to its next step: clearing
 * the pages, opening a file chooser, saving in place, or opening a save-as dialog. When the scene
 * has unsaved changes, new-file and load-file first open a SaveDialog carrying the pending action,
 * so the choice resumes after saving. setup must run before the view is created, because it builds
 * the menu labels the adapter shows and stores the status bar that is later passed to the load and
 * save dialogs. The menu dismisses itself after every tap.
 */
package lordaZa.project.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import lordaZa.project.R;
import lordaZa.project.protocol.DiscoveryManager;
import lordaZa.project.graphics.pagesScreen.PagesFragment;
import lordaZa.project.graphics.pagesScreen.StatusBarFragment;
import lordaZa.project.storage.SaveFileManager;
import lordaZa.project.storage.StorageManager;
import lordaZa.project.widget.SceneManager;

public class FileManagerFragment extends DialogFragment implements OnItemClickListener {
	/**
	 * Menu labels in the order onItemClick tests positions: 0 new, 1 load, 2 save, 3 save as.
	 * Reordering them here changes which action a row triggers.
	 */
	private List<String> fileNames;
	/**
	 * Handed to SaveDialog for a pending open and set as the FileChooserDialog listener; it stays
	 * null until setup runs.
	 */
	private StatusBarFragment statusBar;


	public FileManagerFragment()
	{
		super();
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NO_TITLE, getTheme());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = View.inflate(getActivity(), R.layout.popup__file_manager, null);

		ListView list = (ListView) view.findViewById(R.id.ID_POPUP_FILE_MANAGER_LIST);
		list.setOnItemClickListener(this);
		// The adapter wraps fileNames as given, so this relies on setup having filled it first.
		list.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.popup__file_manager__text_view_center, fileNames));

		return view;
	}

	public void setup(androidx.fragment.app.FragmentActivity act, StatusBarFragment statusBar)
	{
		this.statusBar = statusBar;
		fileNames = new ArrayList<String>();
		fileNames.add(act.getResources().getString(R.string.NewFile));
		fileNames.add(act.getResources().getString(R.string.LoadFile));
		fileNames.add(act.getResources().getString(R.string.Save));
		fileNames.add(act.getResources().getString(R.string.SaveAs));
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int pos, long id)
	{
		// With unsaved changes, the save dialog opens first with NEW_FILE pending if a file is
		// open or the sorted scene is not empty. Otherwise the pages are reset and the current
		// file is cleared directly.
		if (pos == 0) // NEW FILE BUTTON
		{
			// hasChanges decides whether work could be lost; when it is false, the pages are
			// cleared at once in the else branch below.
			if (SceneManager.getInstance().hasChanges()) // We got elements to
															// save
			{
				if (StorageManager.getInstance().currentFile != null) // If it's
																		// already
																		// open
				{
					SaveDialog sd = new SaveDialog();
					sd.setPendingAction(SaveDialog.PendingAction.NEW_FILE);
					sd.show(getActivity().getSupportFragmentManager(), getActivity().getResources().getString(R.string.SaveFile));
				}
				else
				{
					if (SceneManager.getInstance().getSortedByPage().isEmpty()) // It
																				// was
																				// empty
					{
						// The pages fragment is found by its tag. Clearing it and nulling
						// currentFile together start an empty document with no save target.
						PagesFragment pf = (PagesFragment) getActivity().getSupportFragmentManager().findFragmentByTag("pages_fragment");
						pf.onClearScreen(null);
						StorageManager.getInstance().currentFile = null; // Reset
																			// the
																			// loaded
																			// file
					}
					else
					{
						SaveDialog sd = new SaveDialog();
						sd.setPendingAction(SaveDialog.PendingAction.NEW_FILE);
						sd.show(getActivity().getSupportFragmentManager(), getActivity().getResources().getString(R.string.SaveFile));
					}
				}
			}
			else
			{
				PagesFragment pf = (PagesFragment) getActivity().getSupportFragmentManager().findFragmentByTag("pages_fragment");
				pf.onClearScreen(null);
				StorageManager.getInstance().currentFile = null; // Reset the
																	// loaded
																	// file
			}
		}
		else
			if (pos == 1) // LOAD FILE BUTTON
			{
				if (SceneManager.getInstance().hasChanges()) // We got some
																// elements
																// we need to save
				{
					if (StorageManager.getInstance().currentFile != null) // If
																			// already
																			// open
					{
						SaveDialog sd = new SaveDialog();
						sd.setPendingAction(SaveDialog.PendingAction.OPEN_FILE);
						sd.setStatusBar(statusBar);
						sd.show(getActivity().getSupportFragmentManager(), getActivity().getResources().getString(R.string.SaveFile));
					}
					else
					{
						if (SceneManager.getInstance().getSortedByPage().isEmpty()) // It
																					// was
																					// empty
																					// :
																					// all
																					// visible
																					// items
																					// won't
																					// be
																					// saved
						{
							// The file list is refreshed before the chooser is shown, here and in
							// the no-changes path alike.
							StorageManager.getInstance().refreshFileList();
							FileChooserDialog fc = new FileChooserDialog();
							fc.setListener(statusBar);
							fc.show(getActivity().getSupportFragmentManager(), getActivity().getResources().getString(R.string.LoadFile));
						}
						else
						{
							SaveDialog sd = new SaveDialog();
							sd.setPendingAction(SaveDialog.PendingAction.OPEN_FILE);
							sd.setStatusBar(statusBar);
							sd.show(getActivity().getSupportFragmentManager(), getActivity().getResources().getString(R.string.SaveFile));
						}
					}
				}
				else
				{
					StorageManager.getInstance().refreshFileList();
					FileChooserDialog fc = new FileChooserDialog();
					fc.setListener(statusBar);
					fc.show(getActivity().getSupportFragmentManager(), getActivity().getResources().getString(R.string.LoadFile));
				}
			}
			else
				if (pos == 2) // SAVE FILE BUTTON
				{
					// Save in place: when a file is current, its name minus the last four
					// characters becomes the save name, e.g. "remote.xml" gives "remote". Without
					// a current file, text stays empty and the save-as dialog opens instead.
					String text = "";
					if (StorageManager.getInstance().currentFile != null) // We
																			// can't
																			// save
																			// a
																			// file
																			// that
																			// never
																			// existed
					{
						String filename = StorageManager.getInstance().currentFile.getName();
						text = filename.substring(0, filename.length() - 4); // Remove
																				// ".xml"
					}
					if (text.length() > 0)
					{
						// saveFile reports failure or not-writable through its result codes; in
						// those cases only an error is logged and nothing else changes.
						int result = StorageManager.getInstance().saveFile(text);
						if (result == StorageManager.resultFailure)
						{
							Log.e("error", "File already exist");
						}
						else
							if (result == StorageManager.resultNotWritable)
							{
								Log.e("error", "File write error");
							}
							else
							{
								SharedPreferences shared = getActivity().getSharedPreferences("EASY_REMOTE_PREF",
										Context.MODE_PRIVATE);
								// On success the file path is stored in the private preference
								// store under the selected device's mode name, e.g. directory +
								// "/remote.xml". The name is also added to SaveFileManager's list
								// so the file list shows it.
								shared.edit().putString(DiscoveryManager.selectedDevice.getModeName(), StorageManager.directory + "/" + text + ".xml").commit();

								SaveFileManager.getInstance().addEntry(text);
							}
					}
					else
					{ // We need to create a new file
						FileSaverFragment fs = new FileSaverFragment();
						fs.show(getActivity().getSupportFragmentManager(), getActivity().getResources().getString(R.string.SaveFile));
					}
				}
				else
					if (pos == 3) // SAVE AS BUTTON
					{
						// Save as always asks for a name, whether or not a file is open.
						FileSaverFragment fs = new FileSaverFragment();
						fs.show(getActivity().getSupportFragmentManager(), getActivity().getResources().getString(R.string.SaveFile));
					}

		// Runs for every position, so the menu closes even after a follow-up dialog has been
		// shown.
		dismiss();
	}
}
