/*
 * Shows a two-button message fragment whose title, message and button labels can be set through
 * setters at any time. Each setter stores its value in a field and, if the view already exists,
 * also writes it to the view, so onCreateView can apply values set before the view existed. Clicks
 * on both buttons go through one shared listener, which calls the optional DialogCallback and
 * decides whether to dismiss. When the fragment is recreated, onCreateView reads the shown texts
 * and each button's visibility from the saved bundle instead of the fields.
 */
package com.bravetro.xiialive.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.widget.DialogButton;

public class MessageDialog extends DialogFragment {
	private CharSequence messageText;
	private int messageRes;
	private CharSequence titleText;
	private int positiveRes;
	private int negativeRes;
	private int titleRes;
	/**
	 * Package-visible so subclasses can assign it; when it is null, a click on either button just
	 * dismisses.
	 */
	DialogCallback listener;
	private TextView titleView;
	private TextView messageView;
	DialogButton positiveButton;
	DialogButton negativeButton;

	// returning true from onSecondaryClick keeps the dialog open
	public static interface DialogCallback {
		boolean onPrimaryClick();

		boolean onSecondaryClick();
	}

	public MessageDialog() {
		// empty constructor required for fragment
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Style 0 is STYLE_NORMAL, and the theme comes from the app-wide config.
		setStyle( 0, AppConfig.getInstance().getDialogTheme());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_message, container, false);
		titleView = (TextView) view.findViewById(R.id.title);
		messageView = (TextView) view.findViewById(R.id.message);
		DialogButton button1 = (DialogButton) view.findViewById(R.id.button1);
		DialogButton button2 = (DialogButton) view.findViewById(R.id.button2);
		button1.setOnClickListener(clickListener);
		button2.setOnClickListener(clickListener);
		positiveButton = button1;
		negativeButton = button2;
		
		// A restored fragment takes its texts from the bundle, and a missing button key means that
		// button was hidden when the state was saved.
		if (savedInstanceState != null) {
			titleView.setText(savedInstanceState.getString("title"));
			messageView.setText(savedInstanceState.getString("message"));
			if (savedInstanceState.containsKey("button1")) {
				positiveButton.setText(savedInstanceState.getString("button1"));
			} else {
				positiveButton.setVisibility(View.GONE);
			}
			if (savedInstanceState.containsKey("button2")) {
				negativeButton.setText(savedInstanceState.getString("button2"));
			} else {
				negativeButton.setVisibility(View.GONE);
			}
		} else {
			// A resource id above 0 wins over the plain text; 0, the field default, falls back to
			// titleText.
			if (titleRes > 0) {
				titleView.setText(titleRes);
			} else {
				titleView.setText(titleText);
			}
			if (messageRes > 0) {
				messageView.setText(messageRes);
			} else {
				messageView.setText(messageText);
			}
			// Runs the setters so that their button rules (hide or clear on 0) also apply to the
			// freshly inflated buttons.
			setPositiveRes(positiveRes);
			setNegativeRes(negativeRes);
		}
		
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("title", titleView.getText().toString());
		outState.putString("message", messageView.getText().toString());
		// Only visible buttons are stored, so onCreateView can hide the others because their key
		// is absent.
		if (positiveButton.getVisibility() != View.GONE) {
			outState.putString("button1", positiveButton.getText().toString());
		}
		if (negativeButton.getVisibility() != View.GONE) {
			outState.putString("button2", negativeButton.getText().toString());
		}
	}

	public View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View view) {
			int id = view.getId();

			// With a listener, button1 always dismisses after onPrimaryClick, whatever it returns;
			// button2 dismisses only when onSecondaryClick returns false; any other id returns
			// without dismissing.
			if (listener != null) {
				if (R.id.button1 == id) {
					listener.onPrimaryClick();
				} else if (R.id.button2 != id || listener.onSecondaryClick()) {
					return;
				}
			}

			dismiss();
		}
	};

	public final void setTitleRes(int res) {
		titleRes = res;
		if (titleView != null) {
			titleView.setText(res);
		}
	}

	public final void setMessageRes(int res) {
		messageRes = res;
		if (messageView != null) {
			messageView.setText(res);
		}
	}

	public final void setMessage(CharSequence msg) {
		messageText = msg;
		if (messageView != null) {
			messageView.setText(msg);
		}
	}

	/**
	 * A value of 0 or less clears the label but leaves the button visible, unlike setNegativeRes.
	 */
	public final void setPositiveRes(int res) {
		positiveRes = res;
		if (positiveButton != null) {
			if (res > 0) {
				positiveButton.setText(res);
			} else {
				positiveButton.setText(null);
			}
		}
	}

	/**
	 * A res above 0 shows the button with that label; 0 or less clears and hides it, and
	 * onSaveInstanceState then leaves out the button2 key.
	 */
	public final void setNegativeRes(int res) {
		negativeRes = res;
		if (negativeButton != null) {
			if (res > 0) {
				negativeButton.setVisibility(View.VISIBLE);
				negativeButton.setText(res);
			} else {
				negativeButton.setText(null);
				negativeButton.setVisibility(View.GONE);
			}
		}
	}
}
