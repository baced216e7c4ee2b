/*
 * Hosts the main screen and the editing session for DiscoveryManager.selectedDevice, which opens
 * by pushing the pages fragment onto the back stack. Back presses and the exit, save, name and
 * password dialogs end that session with one teardown: clear SceneManager, stop and null the
 * device, remove the pages fragment's children, pop the back stack and refresh the middle list.
 * Saving first writes the scene under the current file name and stores its path in preferences
 * under the device's mode name. appContext is set once storage permission is held or state is
 * saved.
 */
package lordaZa.project;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import lordaZa.project.protocol.DiscoveryManager;
import lordaZa.project.discovery.transfer.FileReceiver;
import lordaZa.project.graphics.mainScreen.fragments.MainPagerAdapter;
import lordaZa.project.graphics.mainScreen.fragments.MiddleFragment;
import lordaZa.project.graphics.pagesScreen.PagesFragment;
import lordaZa.project.network.download.DownloadManager;
import lordaZa.project.storage.ElementsXmlStore;
import lordaZa.project.storage.SaveFileManager;
import lordaZa.project.storage.ServerListManager;
import lordaZa.project.storage.StorageManager;
import lordaZa.project.tools.ContextHolder;
import lordaZa.project.dialogs.EnterNameDialog;
import lordaZa.project.dialogs.ExitConfirmDialog;
import lordaZa.project.dialogs.SaveConfirmDialog;
import lordaZa.project.widget.ElementView;
import lordaZa.project.widget.MarqueeLabel;
import lordaZa.project.widget.SceneManager;

/**
 * The three listener interfaces let the exit, save and name dialogs report the user's answer back
 * here, where the matching teardown runs.
 */
public class MainActivity extends FragmentActivity implements ExitConfirmDialog.ExitListener, SaveConfirmDialog.SaveListener, EnterNameDialog.EnterNameListener {

	/**
	 * Variable containing a reference to the application context.
	 */
	private static Context appContext;

	/**
	 * Variable containing a reference to the save confirm dialog shown when leaving edition.
	 */
	private SaveConfirmDialog saveConfirmDialog = new SaveConfirmDialog();

	/**
	 * Variable containing a reference to the enter name dialog.
	 */
	private EnterNameDialog enterNameDialog = new EnterNameDialog();

	/**
	 * This method return a reference to the application context.
	 *
	 * @return The application context.
	 */
	public static Context getAppContext() {
		// Null until initializeState or onSaveInstanceState has run; if storage permission is
		// refused, only onSaveInstanceState sets it.
		return MainActivity.appContext;
	}

	/**
	 * This method opens the page fragment if it is not already added.
	 */
	public void openPagesFragment() {
		// The tag check makes repeated calls harmless: while the fragment is attached, a second
		// call adds nothing, so there is at most one pages fragment and one back-stack entry.
		// Every other method finds the fragment by this same tag, so the tag must stay the same
		// everywhere.
		if (this.getSupportFragmentManager().findFragmentByTag("pages_fragment") == null) {
			PagesFragment pagesFragment = new PagesFragment();

			FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
			// The pop animations equal the enter and exit ones, so closing through popBackStack
			// zooms the same way opening does.
			transaction.setCustomAnimations(R.anim.zoom_in, R.anim.zoom_out, R.anim.zoom_in, R.anim.zoom_out);
			transaction.add(R.id.ID_MAIN_CONTAINER, pagesFragment, "pages_fragment");
			// The back-stack entry is what lets each exit path close editing with popBackStack.
			transaction.addToBackStack("pages_fragment");
			transaction.commit();
		}
	}

	/**
	 * This method is called by EnterNameDialog to leave edition.
	 */
	@Override
	public void onNameEntered() {
		// Saves nothing itself; it only runs the shared teardown, in the same order as the other
		// exit paths.
		SceneManager.getInstance().clear();
		try {
			// A stop that throws, or a selectedDevice that is already null, is only logged, so the
			// rest of the teardown still runs.
			DiscoveryManager.selectedDevice.stop();
		} catch (Exception e) {
			Log.v("console", Log.getStackTraceString(e));
		}
		DiscoveryManager.selectedDevice = null;

		// The result is used without a null check, so the pages fragment must be attached when
		// this callback fires.
		PagesFragment pagesFragment = (PagesFragment) MainActivity.this.getSupportFragmentManager().findFragmentByTag("pages_fragment");
		pagesFragment.removeFragments();
		// popBackStack is asynchronous, so the fragment actually leaves after this method returns.
		MainActivity.this.getSupportFragmentManager().popBackStack();

		((MiddleFragment) MainPagerAdapter.getMiddleFragment()).refreshList();
	}

	/**
	 * This method receives the user choice on exiting edition.
	 *
	 * @param exitChoice The user choice.
	 */
	@Override
	public void onExitChoice(ExitConfirmDialog.ExitChoice exitChoice) {
		// Any choice other than these two leaves the scene, the device and the pages fragment as
		// they are.
		if (exitChoice == ExitConfirmDialog.ExitChoice.EXIT_WITHOUT_SAVE || exitChoice == ExitConfirmDialog.ExitChoice.SAVE_AND_EXIT) {
			// Every MarqueeLabel is closed before saving or leaving; a label that fails to close
			// only prints its trace, and the loop goes on.
			for (ElementView elementView: SceneManager.getInstance().getSortedByPage()) {
				if (elementView instanceof MarqueeLabel) {
					try {
						((MarqueeLabel) elementView).close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			if (exitChoice == ExitConfirmDialog.ExitChoice.SAVE_AND_EXIT) {
				String name = "";

				// Current file name without its ".xml" extension
				if (StorageManager.getInstance().currentFile != null) {
					name = StorageManager.getInstance().currentFile.getName();
					// Drops the last four characters, so "scene.xml" (length 9) becomes
					// substring(0, 5), "scene"; the name is assumed to end in ".xml".
					name = name.substring(0, name.length() - 4);
				}

				// With no current file the name stays empty; here nothing is saved, but the
				// session still ends below.
				if (name.length() > 0) {
					int result = StorageManager.getInstance().saveFile(name);

					// Both failure results return early, keeping the scene, the device and the
					// pages fragment so the user can try again.
					if (result == StorageManager.resultFailure) {
						Toast.makeText(this, "File already exist, please change name.", Toast.LENGTH_LONG).show();
						return;
					} else if (result == StorageManager.resultNotWritable) {
						Toast.makeText(this, "Error to write on memory (SD CARD)", Toast.LENGTH_LONG).show();
						return;
					} else {
						SharedPreferences sharedPreferences = this.getSharedPreferences("EASY_REMOTE_PREF", android.content.Context.MODE_PRIVATE);
						// The device is read here before the teardown nulls it. For the name
						// "scene" the stored value is StorageManager.directory + "/scene.xml";
						// commit writes it synchronously.
						sharedPreferences.edit().putString(DiscoveryManager.selectedDevice.getModeName(), StorageManager.directory + "/" + name + ".xml").commit();

						// SaveFileManager is given the bare name, without the extension.
						SaveFileManager.getInstance().addEntry(name);
					}
				}
			}

			// A failed save has returned above and keeps the session; any other choice leaves it.
			SceneManager.getInstance().clear();
			try {
				DiscoveryManager.selectedDevice.stop();
			} catch (Exception e) {
				Log.v("console", Log.getStackTraceString(e));
			}
			DiscoveryManager.selectedDevice = null;
			PagesFragment pagesFragment = (PagesFragment) MainActivity.this.getSupportFragmentManager().findFragmentByTag("pages_fragment");
			pagesFragment.removeFragments();
			MainActivity.this.getSupportFragmentManager().popBackStack();

			((MiddleFragment) MainPagerAdapter.getMiddleFragment()).refreshList();
		}
	}

	/**
	 * This method receives the user choice on exiting edition.
	 *
	 * @param saveChoice The user choice.
	 */
	@Override
	public void onSaveChoice(SaveConfirmDialog.SaveChoice saveChoice) {
		// Unlike onExitChoice, a save with no current file name opens the name dialog instead of
		// leaving, and teardown only follows a successful save.
		if (saveChoice == SaveConfirmDialog.SaveChoice.EXIT_WITHOUT_SAVE || saveChoice == SaveConfirmDialog.SaveChoice.SAVE_AND_EXIT) {
			for (ElementView elementView: SceneManager.getInstance().getSortedByPage()) {
				if (elementView instanceof MarqueeLabel) {
					try {
						((MarqueeLabel) elementView).close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			if (saveChoice == SaveConfirmDialog.SaveChoice.SAVE_AND_EXIT) {
				String name = "";

				// Current file name without its ".xml" extension
				if (StorageManager.getInstance().currentFile != null) {
					name = StorageManager.getInstance().currentFile.getName();
					name = name.substring(0, name.length() - 4);
				}

				if (name.length() > 0) {
					int result = StorageManager.getInstance().saveFile(name);

					if (result == StorageManager.resultFailure) {
						Toast.makeText(this, "File already exist, please change name.", Toast.LENGTH_LONG).show();
						return;
					} else if (result == StorageManager.resultNotWritable) {
						Toast.makeText(this, "Error to write on memory (SD CARD)", Toast.LENGTH_LONG).show();
						return;
					} else {
						SharedPreferences sharedPreferences = this.getSharedPreferences("EASY_REMOTE_PREF", android.content.Context.MODE_PRIVATE);
						sharedPreferences.edit().putString(DiscoveryManager.selectedDevice.getModeName(), StorageManager.directory + "/" + name + ".xml").commit();

						SaveFileManager.getInstance().addEntry(name);
					}

					// Reached only after a successful save; both early returns above skip this
					// teardown.
					SceneManager.getInstance().clear();
					try {
						DiscoveryManager.selectedDevice.stop();
					} catch (Exception e) {
						Log.v("console", Log.getStackTraceString(e));
					}
					DiscoveryManager.selectedDevice = null;
					PagesFragment pagesFragment = (PagesFragment) MainActivity.this.getSupportFragmentManager().findFragmentByTag("pages_fragment");
					pagesFragment.removeFragments();
					MainActivity.this.getSupportFragmentManager().popBackStack();

					((MiddleFragment) MainPagerAdapter.getMiddleFragment()).refreshList();
				} else {
					// The session stays open while the name dialog shows; onNameEntered runs the
					// teardown afterwards.
					this.enterNameDialog.show(this.getSupportFragmentManager(), "dialog");
				}
			} else {
				// EXIT_WITHOUT_SAVE tears down without touching storage.
				SceneManager.getInstance().clear();
				try {
					DiscoveryManager.selectedDevice.stop();
				} catch (Exception e) {
					Log.v("console", Log.getStackTraceString(e));
				}
				DiscoveryManager.selectedDevice = null;
				PagesFragment pagesFragment = (PagesFragment) MainActivity.this.getSupportFragmentManager().findFragmentByTag("pages_fragment");
				pagesFragment.removeFragments();
				MainActivity.this.getSupportFragmentManager().popBackStack();

				((MiddleFragment) MainPagerAdapter.getMiddleFragment()).refreshList();
			}
		}
	}

	/**
	 * This method is called when pressing the back button.
	 */
	@Override
	public void onBackPressed() {
		// Null here means editing is not open, and the press falls through to the default
		// handling.
		PagesFragment pagesFragment = (PagesFragment) this.getSupportFragmentManager().findFragmentByTag("pages_fragment");

		if (pagesFragment != null && pagesFragment.isVisible()) {
			// Presses that arrive while the fragment is still animating are dropped, so no
			// teardown starts mid-transition.
			if (!pagesFragment.isAnimationFinished()) {
				return;
			}

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			// The lock preference defaults to false, so an unset preference lets back leave
			// editing; when it is true, leaving needs the password.
			if (!preferences.getBoolean(this.getResources().getString(R.string.pref_lock_edit_mode), false)) {
				// selectedDevice is read outside any try here, so it must be set whenever the
				// pages fragment is visible.
				if (DiscoveryManager.selectedDevice.isReady()) {
					// Only a scene with unsaved changes prompts for saving; otherwise it is
					// dropped directly.
					if (SceneManager.getInstance().hasChanges()) {
						// The answer arrives through onSaveChoice, which does the saving and the
						// teardown; this press does nothing more.
						this.saveConfirmDialog.show(this.getSupportFragmentManager(), "dialog");
					} else {
						SceneManager.getInstance().clear();
						try {
							DiscoveryManager.selectedDevice.stop();
						} catch (Exception e) {
							Log.v("console", Log.getStackTraceString(e));
						}
						DiscoveryManager.selectedDevice = null;
						pagesFragment.removeFragments();
						MainActivity.this.getSupportFragmentManager().popBackStack();

						((MiddleFragment) MainPagerAdapter.getMiddleFragment()).refreshList();
					}
				} else {
					// A device that is not ready is torn down without offering to save, even if
					// the scene has changes.
					SceneManager.getInstance().clear();
					try {
						DiscoveryManager.selectedDevice.stop();
					} catch (Exception e) {
						Log.v("console", Log.getStackTraceString(e));
					}
					DiscoveryManager.selectedDevice = null;
					pagesFragment.removeFragments();
					MainActivity.this.getSupportFragmentManager().popBackStack();

					((MiddleFragment) MainPagerAdapter.getMiddleFragment()).refreshList();
				}
				// Returning keeps super.onBackPressed from acting on the same press after the
				// teardown or the dialog.
				return;
			}

			// Edit mode is locked: ask for the password
			PasswordDialogFragment dialogFragment = new PasswordDialogFragment();
			// Cancel in this dialog leaves editing open; only a matching password closes it.
			dialogFragment.show(this.getSupportFragmentManager(), "");
			return;
		}

		// Reached when no pages fragment is shown.
		super.onBackPressed();
	}

	/**
	 * This method is called when the activity is created
	 *
	 * @param savedInstanceState A bundle containing the saved state.
	 * @see FragmentActivity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These managers are released again in LordaZaApplication.onTerminate.
		DownloadManager.init();
		// The managers are set up before setContentView, so they exist when the layout and its
		// fragments are created.
		SceneManager.init(this);
		ContextHolder.init(this);
		StorageManager.init();
		ElementsXmlStore.create();
		ServerListManager.initialize(this);
		FileReceiver.createInstance();

		setContentView(R.layout.main_activity__layout);

		// Ask for the storage permission before initializing
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Request code 0 matches the case in onRequestPermissionsResult; until the answer
			// arrives, appContext stays unset.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
		} else {
			initializeState();
		}
	}

	@Override
	protected void onDestroy() {
		// Killing its own process means static state, such as selectedDevice and the managers,
		// does not outlive this activity.
		android.os.Process.killProcess(android.os.Process.myPid());
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// An empty result array means the request was cancelled; the dialogs are made with the
			// activity, whatever the answer.
			case 0: {
				// Initialize once the storage permission is granted
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					initializeState();
				}
				return;
			}
		}
	}

	/**
	 * This method saves the instance state and keeps a reference to the application context.
	 *
	 * @param savedInstanceState Bundle containing saved state
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Keeps the saved bundle from being empty
		if (savedInstanceState.isEmpty()) {
			savedInstanceState.putBoolean("bug:fix", true);
		}

		// Setting it here makes appContext non-null even when storage permission was refused.
		appContext = this.getApplicationContext();
	}

	/**
	 * This method is called to request wi-fi network activation.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// This check runs on every start, so the prompt comes back each time the activity returns
		// without a Wi-Fi connection.
		if (!wifiNetworkInfo.isConnected()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle("Wifi");
			builder.setMessage(R.string.WifiNeededToBeConnected);

			builder.setNegativeButton(R.string.CANCEL_UNLOCK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Cancel only closes the prompt; the app goes on without Wi-Fi.
					dialog.dismiss();
				}
			});

			builder.setPositiveButton(R.string.ActivateWifi, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Opens the system Wi-Fi picker; the check runs again on the next onStart,
					// once the user comes back.
					MainActivity.this.startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
				}
			});

			builder.create().show();
		}
	}

	/**
	 * Only stores the application context; it is called once storage permission is held.
	 */
	public void initializeState() {
		MainActivity.appContext = this.getApplicationContext();
	}

	/**
	 * Dialog box displayed on back press while edit mode is locked, to ask for the password
	 */
	public static class PasswordDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
			// Kept final so the button listener below can read the password field from the
			// inflated view.
			final View view = View.inflate(this.getActivity(), R.layout.popup__ask_password, null);

			builder.setView(view).setMessage(R.string.MESSAGE_EXIT_KIOSK_MODE).setPositiveButton(R.string.CONFIRM_EXIT_KIOSK_MODE, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					EditText password = (EditText) view.findViewById(R.id.password);

					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(PasswordDialogFragment.this.getActivity());
					// An unset password preference gives "", so an empty entry matches in that
					// case.
					String passwordPref = sharedPref.getString(PasswordDialogFragment.this.getResources().getString(R.string.pref_lock_edit_mode_password), "");

					// On a wrong password nothing happens beyond the dialog closing, so editing
					// stays open.
					if (passwordPref.equals(password.getText().toString())) {
						SceneManager.getInstance().clear();
						DiscoveryManager.selectedDevice.stop();
						DiscoveryManager.selectedDevice = null;
						PagesFragment pagesFragment = (PagesFragment) PasswordDialogFragment.this.getActivity().getSupportFragmentManager().findFragmentByTag("pages_fragment");

						if (pagesFragment != null) {
							pagesFragment.removeFragments();
						}

						// Pops the pages back-stack entry, closing editing, just as the activity's
						// own teardown does.
						PasswordDialogFragment.this.getActivity().getSupportFragmentManager().popBackStack();
						((MiddleFragment) MainPagerAdapter.getMiddleFragment()).refreshList();
					}
				}
			}).setNegativeButton(R.string.CANCEL_EXIT_KIOSK_MODE, new DialogInterface.OnClickListener() {
				// Cancel only dismisses the dialog; editing stays open.
				public void onClick(DialogInterface dialog, int id) {}
			});

			// Create the AlertDialog object and return it
			return builder.create();
		}
	}
}
