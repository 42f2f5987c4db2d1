/*
 * Asks for one line of text and hands the trimmed result, together with a caller-chosen dialogId,
 * to a TextConfirmListener. Callers set the public fields before showing. onSaveInstanceState
 * writes those fields to the bundle and onCreateView reads them back, so the dialog is rebuilt the
 * same way after recreation. When allowEmptyInput is false, EmptyInputWatcher keeps the positive
 * button disabled while the trimmed text is empty. confirmListener is protected, so it is assigned
 * from a subclass or the same package.
 */
package com.bravetro.xiialive.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.widget.DialogButton;

public class EditTextDialog extends DialogFragment {
	public int dialogId;
	public boolean allowEmptyInput;
	public int positiveButtonTextRes;
	
	public String inputText;
	public String inputHintText;
	public String titleText;
	
	private EditText inputField;
	private Button positiveButton;
	protected TextConfirmListener confirmListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, AppConfig.getInstance().getDialogTheme());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_edit_text, container, false);

		if (savedInstanceState != null) {
			allowEmptyInput = savedInstanceState.getBoolean("mIsEmptyInputSaveEnabled");
			dialogId = savedInstanceState.getInt("mId");
			titleText = savedInstanceState.getString("mTitleText");
			inputText = savedInstanceState.getString("mInputText");
			inputHintText = savedInstanceState.getString("mInputHintText");
			positiveButtonTextRes = savedInstanceState.getInt("mPositiveButtonText");
		}
		
		TextView title = (TextView) v.findViewById(R.id.title);
		EditText inputField = (EditText) v.findViewById(R.id.editText);
		inputField.setSingleLine();
		
		DialogButton button1 = (DialogButton) v.findViewById(R.id.button1);
		DialogButton button2 = (DialogButton) v.findViewById(R.id.button2);

		button1.setText(R.string.dialog_action_cancel);
		// A zero or negative resource id falls back to the default save label, so leaving the
		// field unset gives the save text.
		if (positiveButtonTextRes <= 0) {
			button2.setText(R.string.dialog_action_save);
		} else {
			button2.setText(positiveButtonTextRes);
		}
		
		button1.setOnClickListener(clickListener);
		button2.setOnClickListener(clickListener);
		
		// Listeners.
		if (!allowEmptyInput) {
			// The watcher is attached before setText below, so setting the initial text already
			// runs it and disables the button when inputText is null or blank.
			inputField.addTextChangedListener(new EmptyInputWatcher());
		}
		
		this.inputField = inputField;
		// Must be assigned before setText, because the watcher fired by setText reads
		// positiveButton.
		this.positiveButton = button2;
		
		title.setText(titleText);
		inputField.setText(inputText);
		inputField.setHint(inputHintText);
		
		return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putBoolean("mIsEmptyInputSaveEnabled", allowEmptyInput);
		outState.putInt("mId", dialogId);
		outState.putString("mTitleText", titleText);
		// inputText holds the value the caller set, not what the user has typed since.
		outState.putString("mInputText", inputText);
		outState.putString("mInputHintText", inputHintText);
		outState.putInt("mPositiveButtonText", positiveButtonTextRes);
	}
	
	public interface TextConfirmListener {
		void onConfirm(int id, String text);
	}
	
	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (R.id.button1 == id) {
				dismiss();
			} else if (R.id.button2 == id) {
				// Without a listener the positive button does nothing and the dialog stays open.
				if (null != confirmListener) {
					confirmListener.onConfirm(dialogId, inputField.getText().toString().trim());
					dismiss();
				}
			}
		}
	};
	
	final class EmptyInputWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
			String text = s.toString().trim();
			positiveButton.setEnabled(text.length() > 0);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	}
}
