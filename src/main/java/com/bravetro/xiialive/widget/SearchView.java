/*
 * Builds a row from an autocomplete text field and an icon button in code, and routes every way of
 * starting a search into refreshSearch: the keyboard's action key, the button and picking a
 * suggestion. refreshSearch reads the trimmed text, records it in the search history, closes the
 * drop-down and keyboard, then hands the text to the listener. The suggestions adapter reports
 * picks, long presses and fill requests back through a private listener that edits the field or
 * the history.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.os.Bundle;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.provider.UserDataContract;
import com.bravetro.xiialive.widget.adapter.SearchAutoCompleteAdapter;

/**
 * Search field with a search button. The drop-down offers recent searches and suggestions; each
 * search run is added to the search history, and a long press on a history entry removes it.
 */
public class SearchView extends LinearLayout {

    public interface OnSearchActionListener {
        void onSearch(String text);
    }

    /**
     * Public, so owners can work on the field directly.
     */
    public final ClearAutoTextView searchField;
    private OnSearchActionListener listener;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);

        searchField = new ClearAutoTextView(context, null, android.R.attr.autoCompleteTextViewStyle);
        searchField.setId(R.id.searchField);
        searchField.setSingleLine(true);
        searchField.setHint(R.string.search_hint);
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Suggestions appear from the first typed character.
        searchField.setThreshold(1);
        // actionListener is already set here, because field initializers run before the
        // constructor body.
        searchField.setAdapter(new SearchAutoCompleteAdapter(context, actionListener));
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action starts the search, not only the search key, and returning true
                // consumes it.
                refreshSearch();
                return true;
            }
        });
        // Zero width with weight 1 lets the field take all the width the button leaves.
        addView(searchField, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));

        ImageButton button = new ImageButton(context);
        button.setImageResource(R.drawable.ic_search_black_24dp);
        button.setContentDescription(getResources().getString(R.string.search_hint));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshSearch();
            }
        });
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    private final SearchAutoCompleteAdapter.SearchActionListener actionListener =
            new SearchAutoCompleteAdapter.SearchActionListener() {
        @Override
        public void onSearchSelected(String query) {
            setSearchText(query);
            refreshSearch();
        }

        @Override
        public boolean onItemLongPressed(long itemId) {
            // Removes the long-pressed history row by its id and closes the list; returning true
            // consumes the press.
            UserDataContract.SearchHistory.removeSearch(getContext(), itemId);
            searchField.dismissDropDown();
            return true;
        }

        @Override
        public void onFillQuery(String query) {
            searchField.setText(query);
            // Puts the cursor after the filled-in text so typing continues at the end.
            searchField.setSelection(searchField.length());
        }
    };

    public void setOnSearchActionListener(OnSearchActionListener listener) {
        this.listener = listener;
    }

    /** Shows the text without opening the drop-down. */
    public void setSearchText(String text) {
        searchField.setText(text, false);
    }

    public String getSearchText() {
        return searchField.getText().toString().trim();
    }

    /** Runs the search in the field, when it holds text. */
    public void refreshSearch() {
        final String text = getSearchText();
        // Whitespace-only text trims to empty and runs nothing, so it never reaches the history or
        // the listener.
        if (text.length() > 0) {
            // History is written before the listener runs, so the new query is already stored when
            // the listener is called.
            UserDataContract.SearchHistory.addSearch(getContext(), text);
            collapse();
            if (listener != null) {
                listener.onSearch(text);
            }
        }
    }

    public void clearSearch() {
        searchField.setText("", false);
        collapse();
    }

    /** Closes the drop-down and the keyboard. */
    public void collapse() {
        searchField.dismissDropDown();
        searchField.clearFocus();
        hideKeyboard();
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
    }

    public void saveState(Bundle outState) {
        // Saves only the field's own state under a fixed key; restoring it is up to whoever reads
        // that key.
        outState.putParcelable("search_view_instance_state", searchField.onSaveInstanceState());
    }

    /** The list under the field started scrolling by touch. */
    public void onListScrollStarted() {
        collapse();
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // Focus requests go straight to the field, so focusing this view puts the cursor in the
        // text.
        return searchField.requestFocus(direction, previouslyFocusedRect);
    }
}
