/*
 * Lists saved files and lets the user load, delete or refresh them. onItemClick records the tapped
 * file and highlights its row. The load, delete and refresh buttons then act on StorageManager,
 * redraw the list and report to an optional FileChooserListener. Loading clears and reloads the
 * selected device's pages and stores the file's canonical path in the "EASY_REMOTE_PREF"
 * preferences under the device's mode name. It also resets SceneManager's change tracking.
 */
package lordaZa.project.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.IOException;

import lordaZa.project.R;
import lordaZa.project.protocol.DiscoveryManager;
import lordaZa.project.storage.StorageManager;
import lordaZa.project.widget.SceneManager;

public class FileChooserDialog extends DialogFragment implements View.OnClickListener,AdapterView.OnItemClickListener{
	
	private FileListAdapter adapter;
	
	private ListView listView;
	
	/**
	 * Set only by onItemClick, and load and delete do nothing while it is null.
	 */
	private File selectedFile;
	
	private ImageButton loadButton,refreshButton,deleteButton;
	
	private FileChooserListener listener;
	/**
	 * Holds the result of the last loadFile call, readable by whoever receives onFileSelected.
	 */
	public boolean loaded=false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View chooserView = View.inflate(getActivity(), R.layout.popup__file_chooser,	null);
		listView = (ListView)chooserView.findViewById(R.id.ID_POPUP_FILE_CHOOSER_LISTVIEW_LIST_FILE);
		// Overscroll modes need API level 9, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	    	listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		
		listView.setDivider(new ColorDrawable(Color.rgb(187, 187, 187)));
		listView.setDividerHeight(1);
		listView.setOnItemClickListener(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		
		// Redrawn with notifyDataSetChanged after each refresh or delete, once StorageManager has
		// rebuilt its file list.
		adapter = new FileListAdapter(getActivity());
		listView.setAdapter(adapter);
		
		loadButton 		= (ImageButton)chooserView.findViewById(R.id.ID_POPUP_FILE_CHOOSER_BUTTON_LOAD);
		loadButton.setOnClickListener(this);

		refreshButton 	= (ImageButton)chooserView.findViewById(R.id.ID_POPUP_FILE_CHOOSER_BUTTON_REFRESH);
		refreshButton.setOnClickListener(this);

		deleteButton	= (ImageButton)chooserView.findViewById(R.id.ID_POPUP_FILE_CHOOSER_BUTTON_DELETE);
		deleteButton.setOnClickListener(this);
		
		
		AlertDialog.Builder builder =  new AlertDialog.Builder(this.getActivity());
		builder
			.setTitle(this.getActivity().getResources().getString(R.string.LoadFile))
			.setView(chooserView);
		
		return builder.create();
	}

	public void setListener(FileChooserListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		if (v.equals(loadButton)) {
			if (selectedFile != null) {
				// The pages are cleared (onClearScreen) before the load and the progress closed (onDone) after.
				DiscoveryManager.selectedDevice.getListener().onClearScreen(null);
				loaded = StorageManager.getInstance().loadFile(selectedFile);
				DiscoveryManager.selectedDevice.getListener().onDone(null);
				try
				{
					SharedPreferences prefs = this.getActivity().getSharedPreferences("EASY_REMOTE_PREF", Context.MODE_PRIVATE);
					// The save dialogs write the same key, so the most recent load or save for a
					// mode is the one kept.
					prefs.edit().putString(DiscoveryManager.selectedDevice.getModeName(), selectedFile.getCanonicalPath()).commit();
				}catch (IOException e) {Log.e("console",Log.getStackTraceString(e));}
				dismiss();
				if (listener != null)
					listener.onFileSelected(this);
				
				// Change tracking is reset only after loading has finished and the listener has
				// been told.
				SceneManager.getInstance().clearChanges();
			}
		} else if (v.equals(refreshButton)) {
			StorageManager.getInstance().refreshFileList();
			adapter.notifyDataSetChanged();

			if (listener != null)
				listener.onRefreshRequested(this);

		} else if (v.equals(deleteButton)) {
			if (selectedFile != null) {
				StorageManager.getInstance().deleteFile(selectedFile);
				StorageManager.getInstance().refreshFileList();
				adapter.notifyDataSetChanged();

				if (listener != null)
					listener.onFileDeleted(this);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The chosen row is highlighted, and the loop below clears the other rows.
		view.setBackgroundColor(getResources().getColor(R.color.LordaZaTextColorWithTrans));
		listView.setItemChecked(position, true);
		selectedFile = (File) parent.getItemAtPosition(position);
		// getChildCount counts only the rows currently on screen, so only those lose their
		// highlight.
		for (int i = 0; i < parent.getChildCount(); i++)
			if (parent.getChildAt(i) != view)
				parent.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
	}
}
