/*
 * Supplies a search box's drop-down with recent search history followed by downloaded suggestions.
 * Typing runs SearchFilter: performFiltering collects matching history rows and, for non-empty
 * input, suggestions into a fresh HistoryData. publishResults then copies these into the adapter's
 * single history holder and notifies the list. Positions below the history count map to history
 * rows and the rest to suggestions. getView gives history rows their database id and a history
 * icon, and suggestions get -1 and a search icon. Row clicks, long presses and the fill button are
 * reported to the SearchActionListener.
 */
package com.bravetro.xiialive.widget.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.DroidLiveLite.R;
import com.bravetro.dir.uberstations.net.SearchSuggestDownloader;
import com.bravetro.xiialive.provider.UserDataContract;

import java.util.ArrayList;

/**
 * Auto-complete adapter combining search history and search suggestions.
 */
public final class SearchAutoCompleteAdapter extends BaseAdapter
        implements Filterable {
    /**
     * Callbacks for actions on the auto-complete items.
     */
    public interface SearchActionListener {
        /**
         * Perform a search query.
         * @param query query string
         */
        void onSearchSelected(String query);

        /**
         * Handle long press item.
         * @param itemId position item id
         * @return true if consumed, false otherwise.
         */
        boolean onItemLongPressed(long itemId);

        /**
         * Set query text.
         * @param query query to set
         */
        void onFillQuery(String query);
    }

    /**
     * Utility ViewHolder.
     */
    static final class ViewHolder {
        public ImageView icon;
        public TextView text;
        public ImageButton loadButton;
        public int position;
        /**
         * Database id of a history row, or -1 for a suggestion; a long press is forwarded only
         * when this is positive.
         */
        public long itemId;
    }

    final LayoutInflater inflater;
    private SearchActionListener listener;
    private SearchFilter filter;
    /**
     * Single holder that publishResults refills in place; getCount, getItem and getView all read
     * it.
     */
    private final SearchAutoCompleteAdapter.HistoryData history;

    public SearchAutoCompleteAdapter(
            Context context,
            SearchActionListener listener) {
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        history = new HistoryData();
        filter = new SearchFilter(context, this);
    }

    @Override
    public final Filter getFilter() {
        return filter;
    }

    @Override
    public final int getCount() {
        return history.size();
    }

    @Override
    public final Object getItem(int i) {
        return history.getText(i);
    }

    @Override
    public final long getItemId(int i) {
        // The position itself serves as the id; the database id of history rows is kept in
        // ViewHolder.itemId instead.
        return i;
    }

    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        SearchAutoCompleteAdapter.ViewHolder holder;
        // A new row builds its ViewHolder and listeners once. The listeners read the holder back
        // from the view's tag, so after recycling they act on whichever row the view currently
        // shows.
        if (view == null) {
            view = inflater.inflate(
                    R.layout.list_item_search_history,
                    viewGroup,
                    false);
            holder = new SearchAutoCompleteAdapter.ViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.leftIcon);
            holder.text = (TextView) view.findViewById(R.id.text);
            holder.loadButton = (ImageButton) view.findViewById(R.id.loadText);
            view.setTag(holder);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View view) {
                    SearchAutoCompleteAdapter.ViewHolder holder = (SearchAutoCompleteAdapter.ViewHolder) view.getTag();
                    listener.onSearchSelected(holder.text.getText().toString());
                }

            });
            view.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public final boolean onLongClick(View view) {
                    SearchAutoCompleteAdapter.ViewHolder holder = (SearchAutoCompleteAdapter.ViewHolder) view.getTag();
                    return 0 < holder.itemId ? listener.onItemLongPressed(holder.itemId) : false;
                }

            });
            // The button carries the same holder as its tag so its click handler can read the row
            // text.
            holder.loadButton.setTag(holder);
            holder.loadButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View view) {
                    SearchAutoCompleteAdapter.ViewHolder holder = (SearchAutoCompleteAdapter.ViewHolder) view.getTag();
                    // Puts the row text into the query instead of running the search.
                    listener.onFillQuery(holder.text.getText().toString());
                }

            });
        } else {
            holder = (SearchAutoCompleteAdapter.ViewHolder) view.getTag();
        }

        holder.position = position;
        // history items carry their id, suggestions get -1
        HistoryData data = history;
        // For example, with 3 history rows, position 2 gets the third row's id, while position 3
        // is the first suggestion and gets -1.
        holder.itemId = data.items.size() > position ? data.items.get(position).id : -1L;
        holder.text.setText(history.getText(position));
        if (0 < holder.itemId) {
            holder.icon.setImageResource(R.drawable.ic_history_black_24dp);
        } else {
            holder.icon.setImageResource(R.drawable.ic_search_black_24dp);
        }

        return view;
    }

    /**
     * Filter loading search history and suggestions for the typed text.
     */
    private final class SearchFilter extends Filter {
        private Context context;
        private SearchAutoCompleteAdapter owner;

        SearchFilter(Context context, SearchAutoCompleteAdapter owner) {
            this.context = context;
            this.owner = owner;
        }

        @Override
        protected final FilterResults performFiltering(CharSequence input) {
            HistoryData data = new HistoryData();
            FilterResults results = new FilterResults();

            try {
                Cursor cursor = UserDataContract.SearchHistory.getRecentSearches(context, input, 10);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        HistoryItem item = new HistoryItem();
                        // Column 0 of each history row is read as its id and column 1 as its text.
                        item.id = cursor.getLong(0);
                        item.text = cursor.getString(1);
                        data.items.add(item);
                    }

                    cursor.close();
                }
            } catch (RemoteException e) {
                // A failed history query is only logged, so suggestions are still fetched.
                Log.w("SearchAutoCompleteAdapter", "Failed to obtain search history!");
            }

            // Null or empty input shows history only, and no suggestions are requested.
            if (!TextUtils.isEmpty(input)) {
                new SearchSuggestDownloader().querySuggestions(input.toString(), data.suggestions);
            }

            results.values = data;
            results.count = data.size();

            return results;
        }

        @Override
        protected final void publishResults(
                CharSequence prefix,
                FilterResults filterResults) {
            // Runs on the UI thread. Clearing and refilling the existing lists keeps the adapter's
            // final history reference valid, and a null result leaves the list empty.
            HistoryData data = owner.history;
            HistoryData newData = (HistoryData) filterResults.values;

            // copy the results into the adapter's existing data holder
            data.items.clear();
            data.suggestions.clear();

            if (newData != null) {
                data.items.addAll(newData.items);
                data.suggestions.addAll(newData.suggestions);
            }

            owner.notifyDataSetChanged();
        }

    }

    /**
     * History items followed by search suggestions.
     */
    static final class HistoryData {
        ArrayList<HistoryItem> items = new ArrayList<SearchAutoCompleteAdapter.HistoryItem>();
        ArrayList<String> suggestions = new ArrayList<String>();

        /**
         * @return number of items, history and suggestions combined.
         */
        public final int size() {
            // The adapter's row count: history rows plus suggestions.
            return items.size() + suggestions.size();
        }

        /**
         * Get history or suggestion text.
         * @param position position
         * @return text, history or suggestion.
         */
        public final String getText(int position) {
            // Example: with 2 history items and 3 suggestions, position 1 returns
            // items.get(1).text and position 4 returns suggestions.get(2). Positions at or past
            // size() throw from the suggestion list.
            return items.size() > position
                    ? items.get(position).text
                    : suggestions.get(position - items.size());
        }
    }

    /**
     * Search history entry: row id and text.
     */
    static final class HistoryItem {
        public long id;
        public String text;
    }

}
