/*
 * Base screen for edit forms. It shows a list under a header title, with a Cancel and a Save
 * button below. Subclasses fill the list with section dividers and clickable rows, each added as a
 * list header view, so rows appear in the order they are added. Cancel always closes the screen.
 * Save calls the overridable onSave and closes the screen unless that returns true. The helpers
 * use fields that are set in onCreate, so subclasses must call super.onCreate before using them.
 */
package com.bravetro.xiialive;

import com.android.DroidLiveLite.R;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Silences the lint warning for toUpperCase() with no explicit Locale, which both title helpers
 * use, so the uppercase form follows the device's default locale.
 */
@SuppressLint("DefaultLocale")
public class EditBaseActivity extends BaseActivity implements View.OnClickListener {

	protected ListView listView;
	protected View contentView;

	private TextView headerTitle;
	private Button cancelButton;
	private Button saveButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);

		listView = (ListView) findViewById(R.id.lvItems);
		// contentView starts out as the list, and setContentEnabled toggles whatever it points to,
		// so a subclass can point it at a different view after super.onCreate.
		contentView = listView;
		headerTitle = (TextView) findViewById(R.id.tvHeaderTitle);

		Button button = (Button) findViewById(R.id.button1);
		button.setText(R.string.dialog_action_cancel);
		button.setOnClickListener(this);
		cancelButton = button;

		button = (Button) findViewById(R.id.button2);
		button.setText(R.string.dialog_action_save);
		button.setOnClickListener(this);
		saveButton = button;
	}

	public final void setHeaderTitle(int titleResId) {
		headerTitle.setText(getString(titleResId).toUpperCase());
	}

	// Save hook for subclasses; the screen is closed unless this returns true.
	protected boolean onSave() {
		return false;
	}

	protected final TextView addSectionHeader(LayoutInflater inflater, ListView listView, int titleResId) {
		View header = inflater.inflate(R.layout.setting_list_divider_item, listView, false);
		TextView title = (TextView) header.findViewById(R.id.title);
		// A titleResId of 0 or less leaves the layout's own text in place; the returned TextView
		// lets the caller set or change the title later.
		if(titleResId > 0) {
			title.setText(getString(titleResId).toUpperCase());
		}
		listView.addHeaderView(header);
		return title;
	}

	protected static TextView addItem(LayoutInflater inflater, ListView listView,
			int id, int titleResId, int hintResId, CharSequence text, View.OnClickListener onClickListener) {
		View view = inflater.inflate(R.layout.setting_list_title_selector_item,
				listView, false);
		// The id lets one shared click listener tell the rows apart; it should differ from button1
		// and button2 if the listener is this activity, since onClick treats those ids as Cancel
		// and Save.
		view.setId(id);
		view.setOnClickListener(onClickListener);

		TextView title = (TextView) view.findViewById(R.id.title);
		TextView subTitle = (TextView) view.findViewById(R.id.subTitle);
		subTitle.setSingleLine();

		title.setText(titleResId);
		subTitle.setHint(hintResId);
		// A null text makes the hint show until the caller fills in the returned subtitle.
		subTitle.setText(text);
		listView.addHeaderView(view);
		return subTitle;
	}
	
	// Enables or disables the content and both action buttons.
	protected final void setContentEnabled(boolean enabled) {
		contentView.setEnabled(enabled);
		cancelButton.setEnabled(enabled);
		saveButton.setEnabled(enabled);
	}

	/**
	 * Re-enables only Cancel, for example after setContentEnabled(false), so the user can leave
	 * while Save stays disabled.
	 */
	protected final void enableCancelButton() {
		cancelButton.setEnabled(true);
	}

	protected final void setSaveEnabled(boolean enabled) {
		saveButton.setEnabled(enabled);
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if(R.id.button1 == id) {
			finish();
		} else if(R.id.button2 == id) {
			// Only button2 reaches onSave; returning true keeps the screen open, for instance to
			// show a validation error.
			if(!onSave()) finish();
		}
	}
}
