/*
 * Checks that LoadMoreAdapter wraps a plain adapter, shows one loader row after its items while
 * loading, and calls onLoadMore once per page. The listener and the page-end position are set
 * directly on the adapter's fields. Then showLoading, getView, showMessage, a click on the loader
 * and reset run in that order on one adapter.
 */
package com.bravetro.xiialive.widget.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.widget.ListItemLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoadMoreAdapterTest {

    @Test
    public void loaderRowAsksForTheNextPageOnceAndRetries() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        activity.setTheme(R.style.Theme_Skin_Dark);
        final List<Integer> requests = new ArrayList<>();
        LoadMoreAdapter adapter = new LoadMoreAdapter(activity, new ArrayAdapter<>(activity,
                android.R.layout.simple_list_item_1, Arrays.asList("a", "b", "c"))) { };
        adapter.loadMoreListener = new LoadMoreAdapter.LoadMoreListener() {
            @Override
            public void onLoadMore(int position) {
                requests.add(position);
            }
        };
        // The requests recorded below must equal this position, the row just after the three
        // wrapped items.
        adapter.loadPosition = 3;
        FrameLayout parent = new FrameLayout(activity);

        assertEquals(3, adapter.getCount());
        adapter.showLoading();
        assertEquals(4, adapter.getCount());
        View loader = adapter.getView(3, null, parent);
        // A second getView for the same row, as a list redraw does, must not ask for the page
        // again.
        adapter.getView(3, null, parent);
        assertEquals(Arrays.asList(3), requests);      // one request per page

        adapter.showMessage("Failed", "network error");
        // The loader rewrites the detail text, capitalised and followed by a separator, into its
        // subtitle.
        assertEquals("Network error | ", ((ListItemLoader) loader).subtitleView.getText().toString());
        // A click on the loader after an error asks for the page again, and position 3 still
        // returns the same view.
        loader.performClick();                          // retry
        assertSame(loader, adapter.getView(3, null, parent));
        assertEquals(Arrays.asList(3, 3), requests);

        adapter.reset();
        assertEquals(3, adapter.getCount());
    }
}
