/*
 * Collects a username and password in a dialog whose host activity must implement AuthListener,
 * because both buttons cast getActivity() to it. Callers may prefill the fields with
 * setCredentials before the view is built, and those values survive recreation through the saved
 * bundle. The submitted flag is reset in onStart and set by either button. onStop uses it to tell
 * a button close from any other close, and in the other case it clears the prefilled credentials.
 */
package com.bravetro.xiialive.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.widget.DialogButton;

public final class AuthDialog extends DialogFragment {
	private String username;
	private String password;
	private boolean submitted;
	
	private EditText usernameField;
	private EditText passwordField;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, AppConfig.getInstance().getDialogTheme());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_auth, container, false);
		
		usernameField = (EditText) v.findViewById(R.id.inputUsername);
		usernameField.setSingleLine();
		passwordField = (EditText) v.findViewById(R.id.inputPassword);
		passwordField.setSingleLine();
		
		usernameField.setHint(R.string.dialog_hint_username);
		passwordField.setHint(R.string.dialog_hint_password);
		passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		DialogButton button1 = (DialogButton) v.findViewById(R.id.button1);
		DialogButton button2 = (DialogButton) v.findViewById(R.id.button2);

		button1.setText(R.string.dialog_action_cancel);
		button2.setText(R.string.dialog_action_accept);
		
		button1.setOnClickListener(clickListener);
		button2.setOnClickListener(clickListener);
		
		// Restored values override whatever setCredentials stored, so after recreation the fields
		// show the saved pair.
		if (savedInstanceState != null) {
			username = savedInstanceState.getString("auth_username");
			password = savedInstanceState.getString("auth_password");
		}
		
		if (username != null)
			usernameField.setText(username);
		if (password != null)
			passwordField.setText(password);
		
		return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Reset on every start, so a dialog brought back after being stopped counts as unsubmitted
		// until a button is pressed.
		submitted = false;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// In case user closed dialog with back, android menu or touch outside.
		if (!submitted) {
			setCredentials(null, null);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the prefilled values, not the text currently typed into the fields.
		outState.putString("auth_username", username);
		outState.putString("auth_password", password);
	}

	public void setCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}
	
	public View.OnClickListener clickListener =
		new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel calls onCancel and accept passes the raw, untrimmed field text. Both mark
				// the dialog submitted before dismissing, so onStop keeps the credentials.
				int id = v.getId();
				if (R.id.button1 == id) {
					((AuthListener) getActivity()).onCancel();
					submitted = true;
					dismiss();
				} else if (R.id.button2 == id) {
					((AuthListener) getActivity()).onCredentials(
							usernameField.getText().toString()
							, passwordField.getText().toString());
					submitted = true;
					dismiss();
				}
			}
		};
	
	public interface AuthListener {
		void onCredentials(String username, String password);
		void onCancel();
	}
}
