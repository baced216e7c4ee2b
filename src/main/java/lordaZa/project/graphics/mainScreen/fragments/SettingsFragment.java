package lordaZa.project.graphics.mainScreen.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import lordaZa.project.R;

/**
 * Settings page. Each check box and text field of the layout is bound to the default preference
 * named by its tag (one of the pref_* keys); labels have no tag.
 */
public class SettingsFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ViewGroup settings = (ViewGroup) inflater.inflate(R.layout.main_screen__settings, container, false);
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		for (int i = 0; i < settings.getChildCount(); i++)
		{
			View child = settings.getChildAt(i);
			final String key = (String) child.getTag();

			if (child instanceof CheckBox)
			{
				((CheckBox) child).setChecked(preferences.getBoolean(key, false));
				((CheckBox) child).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton button, boolean checked)
					{
						preferences.edit().putBoolean(key, checked).apply();
					}
				});
			}
			else if (child instanceof EditText)
			{
				((EditText) child).setText(preferences.getString(key, ""));
				((EditText) child).addTextChangedListener(new TextWatcher() {
					@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

					@Override
					public void afterTextChanged(Editable text)
					{
						preferences.edit().putString(key, text.toString()).apply();
					}
				});
			}
		}
		return settings;
	}
}
