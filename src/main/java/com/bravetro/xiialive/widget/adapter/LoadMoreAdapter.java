package com.bravetro.xiialive.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.util.CsvUtil;
import com.bravetro.xiialive.widget.ListItemLoader;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Adapter that appends a load-more item and an optional footer
 * to the items of a delegated list adapter.
 */
public abstract class LoadMoreAdapter extends DelegatingListAdapter {
    /**
     * Interface definition for a callback to be invoked when loading next
     * page of data items is requested.
     */
    public interface LoadMoreListener {
        /**
         * Called when loading next page is requested.
         * @param position the load position set on the adapter.
         */
        void onLoadMore(int position);

    }

    private LayoutInflater inflater;
    private ListItemLoader loader;
    private Context context;
    /** Load more request listener */
    public LoadMoreListener loadMoreListener;
    /** Position passed to the load more listener */
    public int loadPosition = -1;
    private int pendingPosition = -1;
    /** Footer layout resource id */
    private int footerLayoutId = 0;
    /** Lazily inflated footer view */
    private View footerView;

    /** 0 reset, 1 loading requested, 2 message shown, 3 loading in progress */
    private AtomicInteger loadState = new AtomicInteger(0);
    /** Restarts loading when the loader item is clicked */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {

        // Clicking the loader row starts a new load request.
        @Override
        public final void onClick(View view) {
            showLoading();
            // Refreshing the list makes it ask for the loader row again, and getView then calls
            // onLoadMore.
            notifyDataSetChanged();
        }

    };

    /**
     * Constructor.
     * @param context context
     * @param adapter list adapter
     */
    public LoadMoreAdapter(Context context, ListAdapter adapter) {
        super(adapter);
        this.context = context;

        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // create loading item view
        ListItemLoader loader = new ListItemLoader(context);
        loader.setOnClickListener(retryClickListener);
        this.loader = loader;
    }

    @Override
    public Object getItem(int position) {
        // Extra rows past the delegate's items have no data object and return null.
        return position < super.getCount() ? super.getItem(position) : null;
    }

    @Override
    public boolean isEnabled(int position) {
        // The loader and footer rows are not items of the delegate.
        return position < super.getCount() && super.isEnabled(position);
    }

    @Override
    public int getCount() {
        int count = super.getCount();

        // any state other than reset requires extra progressItem view
        if (loadState.get() != 0) {
            ++count;
        }
        // The footer is added only when some row is already shown, so an empty list stays empty.
        // For example, 20 items plus the loader plus a footer gives a count of 22.
        if (count > 0 && footerLayoutId > 0) {
            ++count;
        }

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Loader and footer rows report -1, which ListView treats as a type it does not recycle.
        return (super.getCount() > position)
                ? super.getItemViewType(position) : -1;
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // A value of 0 or more means the position is past the delegate's rows. With 20 items and
        // the loader shown, position 20 gives 0 for the loader and 21 gives 1 for the footer.
        // Without the loader, position 20 is the footer.
        final int innerPosition = position - super.getCount();

        // Last view
        if (loadState.get() != 0 && innerPosition == 0) {
            // when actual loading is requested
            if (1 == loadState.get()) {
                // Without a listener nothing could finish the load, so the loader row is removed
                // on the next count.
                if (loadMoreListener == null) {
                    // in case loadMoreListener was not provided
                    loadState.set(0);
                } else {
                    // The state changes before the callback, so a later getView for the same row
                    // does not ask for the same page twice.
                    loadState.set(3);
                    loadMoreListener.onLoadMore(loadPosition);
                }
            }

            // A single loader view is shared and returned no matter what convertView holds.
            view = loader;
        } else {
            if (innerPosition >= 0) {
                if (footerView == null) {
                    // The footer is inflated once, without a parent. It needs a footerLayoutId
                    // above 0, which getCount also requires before it counts the footer.
                    footerView = inflater.inflate(footerLayoutId, null);
                }

                view = footerView;
            } else {
                view = super.getView(position, convertView, parent);
            }
        }

        return view;
    }

    /**
     * Display loading indicator.
     */
    public final void showLoading() {
        ListItemLoader progressItem = loader;
        // While loading, the loader row takes touches. In the message state it does not, so the
        // retry click can get through.
        progressItem.consumeTouches = true;
        progressItem.titleView.setText(R.string.action_LOADING);
        progressItem.subtitleView.setText("");
        progressItem.loadingView.setVisibility(View.VISIBLE);
        progressItem.retryIcon.setVisibility(View.GONE);
        loadState.set(1);
    }

    /**
     * Display retry button with custom message instead of loading indicator.
     * @param title title text
     * @param subtitle subtitle text
     */
    public final void showMessage(String title, String subtitle) {
        ListItemLoader progressItem = loader;
        progressItem.consumeTouches = false;
        progressItem.titleView.setText(title);
        // An empty or null subtitle leaves nothing. Otherwise the first letter is made uppercase
        // and a separator is added, so "network error" becomes "Network error | ".
        progressItem.subtitleView.setText(
                CsvUtil.isNullOrEmpty((CharSequence) subtitle)
                        ? "" : (!CsvUtil.isNullOrEmpty((CharSequence) subtitle)
                        ? Character.toUpperCase(subtitle.charAt(0)) + subtitle.substring(1) :
                        subtitle) + " | ");
        progressItem.loadingView.setVisibility(View.GONE);
        progressItem.retryIcon.setVisibility(View.VISIBLE);
        // The loader row stays in the list as a retry item until reset or showLoading is called.
        loadState.set(2);
    }

    /**
     * Reset loading state and hide any load more indicator.
     */
    public final void reset() {
        // This only changes the state. The caller must call notifyDataSetChanged before the list
        // drops the loader row.
        loadState.set(0);
    }

}
