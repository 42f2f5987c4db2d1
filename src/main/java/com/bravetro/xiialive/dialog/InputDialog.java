/*
 * A plain Dialog version of the single-line text prompt, built entirely in the constructor from
 * the same layout. show(listener) records where the trimmed result goes. If validateOnShow is set,
 * it also sets the save button's enabled state from the current text before showing. The setTitle
 * overrides write into the layout's own title view instead of the window title.
 */
package com.bravetro.xiialive.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.widget.DialogButton;

public final class InputDialog extends Dialog {
	public ButtonEnabledWatcher watcher;
	public boolean validateOnShow;
	
	private TextView titleView;
	public EditText inputField;
	private DialogButton positiveButton;
	private InputResultListener resultListener;
	
	public InputDialog(Context context) {
		super(context, AppConfig.getInstance().getDialogTheme());
		
		// Clears the window title through super, because this class's own setTitle would use
		// titleView before it has been looked up.
		super.setTitle(null);
		setContentView(R.layout.dialog_edit_text);
		
		validateOnShow = false;
		titleView = (TextView) findViewById(R.id.title);
		inputField = (EditText) findViewById(R.id.editText);
		inputField.setSingleLine();
		
		DialogButton button1 = (DialogButton) findViewById(R.id.button1);
		DialogButton button2 = (DialogButton) findViewById(R.id.button2);

		button1.setText(R.string.dialog_action_cancel);
		button2.setText(R.string.dialog_action_save);
		
		button1.setOnClickListener(clickListener);
		button2.setOnClickListener(clickListener);
		
		positiveButton = button2;
	}
	
	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}
	
	@Override
	public void setTitle(int titleId) {
		titleView.setText(titleId);
	}
	
	public void setInputText(String text) {
		inputField.setText(text);
	}
	
	public void show(InputResultListener resultListener) {
		this.resultListener = resultListener;
		
		if (validateOnShow) {
			// Unlike the watcher, this check does not trim, so text made only of spaces still
			// enables the button.
			boolean positiveEnabled = inputField.getText().length() > 0;
			positiveButton.setEnabled(positiveEnabled);
		}
		
		super.show();
	}
	
	public interface InputResultListener {
		public void onResult(String input);
	}
	
	public final class ButtonEnabledWatcher implements TextWatcher {
		/**
		 * Must be pointed at a dialog before it is attached, because afterTextChanged reads that
		 * dialog's positive button.
		 */
		InputDialog dialog;
		
		@Override
		public void afterTextChanged(Editable s) {
			String text = s.toString().trim();
			dialog.positiveButton.setEnabled(text.length() > 0);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	}
	
	public View.OnClickListener clickListener =
		new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				if (R.id.button1 == id) {
					dismiss();
				} else if (R.id.button2 == id) {
					// With no listener the save button does nothing and the dialog stays open.
					if (null != resultListener) {
						resultListener.onResult(inputField.getText().toString().trim());
						dismiss();
					}
				}
			}
		};

}
