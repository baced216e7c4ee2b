/*
 * Shows a titleless password prompt for a StickDevice session that arrives through the fragment
 * arguments. newInstance stores the session, and onViewCreated reads it back and wires both
 * buttons. onClick then either hands the typed password to the session and asks it for the time,
 * or just closes. The session field is filled only in onViewCreated, so onClick depends on that
 * having run first.
 */
package lordaZa.project.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import lordaZa.project.R;
import lordaZa.project.stick.StickDevice;

public class AuthenticationDialog extends DialogFragment implements View.OnClickListener{
	
	/**
	 * Fully qualified class name, usable as the fragment tag when the dialog is shown.
	 */
	public static final String TAG = AuthenticationDialog.class.getName();
	
	private EditText passwordField;
	/**
	 * Stays null when the dialog has no arguments, as when it is built with the plain constructor
	 * instead of newInstance.
	 */
	private StickDevice remoteSession;
	
	
	/**
	 * Passes the session in the argument bundle under "key", so StickDevice must be Parcelable. onViewCreated
	 * reads it back from the same key.
	 */
	public static AuthenticationDialog newInstance(StickDevice remoteSession){
		Bundle args = new Bundle();
		
		AuthenticationDialog authDialog = new AuthenticationDialog();
		args.putParcelable("key", remoteSession);
		authDialog.setArguments(args);
		return authDialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_authentification, container, false);
	}

	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// A window feature has to be requested before content is set, which is why it is done here
		// on the freshly created dialog.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);	
		
		if(getArguments() != null)
			remoteSession = (StickDevice) getArguments().get("key");
		
		passwordField = (EditText) view.findViewById(R.id.dialog_authentification_et_password);
		
		Button cancelButton = (Button) view.findViewById(R.id.dialog_authentification_btn_cancel);		
		Button okButton = (Button) view.findViewById(R.id.dialog_authentification_btn_validate);
		
		cancelButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
		
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.dialog_authentification_btn_validate:
			// The session holds the new password by the time requestTime is called, so these two
			// calls must keep this order.
			remoteSession.setPassword(passwordField.getText().toString());
			remoteSession.requestTime();
			dismiss();
			break;

		case R.id.dialog_authentification_btn_cancel:
			dismiss();
			break;
		}
		
	}
}
