/*
 * Prompts for the edit-mode password. When the entry matches the value stored in the default
 * shared preferences, it posts an UnlockEvent on the default EventBus for subscribers to react to.
 * A wrong password or a cancel just closes the dialog with no event.
 */
package lordaZa.project.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import org.greenrobot.eventbus.EventBus;

import lordaZa.project.R;

/**
 * Fragment to show the unlock password prompt.
 */
public class UnlockDialogFragment extends DialogFragment {

    public static UnlockDialogFragment newInstance() {
        return new UnlockDialogFragment();
    }

    @Override
	@SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated without a parent because the dialog owns the view; the lint warning about a
		// null root is suppressed for this.
		final View view = inflater.inflate(R.layout.popup__ask_password, null);

        ab.setView(view);
        ab.setMessage(R.string.MESSAGE_UNLOCK);
        ab.setPositiveButton(R.string.CONFIRM_UNLOCK, new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int which) {

                // The field is found through the final view captured from the outer method, since
                // this listener runs after the dialog has been built.
                EditText etPassword = (EditText) view.findViewById(R.id.password);

                // check password matches
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String correctPassword =
                        defaultSharedPreferences.getString(getResources().getString(R.string.pref_lock_edit_mode_password),
                                "");
                String userPassword = etPassword.getText().toString();
                // The match must be exact and case-sensitive. The stored value is read at click
                // time, so a password changed in settings applies at once.
                if (correctPassword.equals(userPassword)) {
                     EventBus.getDefault().post(new UnlockEvent());
                }

            }
        });

        ab.setNegativeButton(R.string.CANCEL_UNLOCK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
            }
        });

        return ab.create();
    }
}
