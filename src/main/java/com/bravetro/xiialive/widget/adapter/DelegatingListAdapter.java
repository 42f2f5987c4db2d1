/*
 * Wraps another ListAdapter and forwards item, count, view-type, enabled-state, view and id
 * queries to it, so subclasses can override single methods to add rows or change behaviour. The
 * observer registered in the constructor repeats the delegate's change and invalidation events on
 * this adapter. As a result, lists bound to the wrapper refresh whenever the wrapped data changes.
 */
package com.bravetro.xiialive.widget.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Delegating list adapter.
 * Use it to extend list adapter functionality by delegating it to another adapter.
 */
public class DelegatingListAdapter extends BaseAdapter {
    private ListAdapter delegate = null;

    public DelegatingListAdapter(ListAdapter delegate) {
        this.delegate = delegate;
        // The delegate must be non-null. The observer is never unregistered here, so it stays
        // attached to the delegate.
        delegate.registerDataSetObserver(new DataSetObserver() {

            @Override
            public final void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public final void onInvalidated() {
                notifyDataSetInvalidated();
            }

        });
    }

    @Override
    public Object getItem(int position) {
        return delegate.getItem(position);
    }

    @Override
    public int getCount() {
        return delegate.getCount();
    }

    @Override
    public int getViewTypeCount() {
        return delegate.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return delegate.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return delegate.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return delegate.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return delegate.getView(position, convertView, parent);
    }

    @Override
    public long getItemId(int position) {
        return delegate.getItemId(position);
    }

}
