/*
 * Gives each page of ActivityMain an identity, pageId and page, which survives recreation through
 * the saved bundle. The page hands its MenuOptions to the activity with setMenuOptions2 when it
 * becomes user-visible, or when it receives a new menu while visible. Restored state that arrives
 * before the view exists, or that handleRestoredState declines, is held as pending until
 * takePendingState collects it. Subclasses override the hooks that by default return false or do
 * nothing.
 */
package com.bravetro.xiialive.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import com.bravetro.xiialive.ActivityMain;
import com.bravetro.xiialive.widget.menubar.MenuOptions;

/**
 * Base class for the pages shown by ActivityMain.
 */
public abstract class PageFragment extends Fragment
{
    /**
     * Mirrors the last value passed to setUserVisibleHint.
     */
    public boolean userVisible = false;

    protected int pageId;
    protected int page;
    private boolean viewCreated;
    private Bundle pendingState;
    private MenuOptions menuBar;

    public final void setPage(int pageId, int page)
    {
        this.pageId = pageId;
        this.page = page;
    }

    public boolean hasPendingMenu()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without a saved bundle, the values given by setPage are kept.
        if (savedInstanceState != null)
        {
            this.pageId = savedInstanceState.getInt("page_id");
            this.page = savedInstanceState.getInt("page");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        this.viewCreated = true;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        this.viewCreated = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt("page_id", this.pageId);
        outState.putInt("page", this.page);
    }

    public final void setRestoredState(Bundle savedState)
    {
        // A null bundle is also stored, which clears any pending state. A bundle that the page
        // handles leaves the earlier pending value unchanged.
        if (savedState == null || viewCreated == false || !handleRestoredState(savedState))
        {
            this.pendingState = savedState;
        }
    }

    public final Bundle takePendingState(boolean changePage)
    {
        // The pending state is handed out once; a second call returns null until new state is
        // stored.
        Bundle result = pendingState;
        this.pendingState = null;
        return result;
    }

    public boolean handleRestoredState(Bundle savedState)
    {
        return false;
    }

    public boolean onBackPressed()
    {
        return false;
    }

    public boolean isBackHandled()
    {
        return false;
    }

    public void onRefresh()
    {
    }

    public final void setMenuBar(MenuOptions menuBar)
    {
        this.menuBar = menuBar;
        // The menu is pushed only while this page is visible, so a hidden page never replaces the
        // visible page's menu.
        if (userVisible)
        {
            ActivityMain activity = (ActivityMain) getActivity();
            if (activity != null)
            {
                activity.setMenuOptions2(page, this.menuBar);
            }
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return false;
    }

    @Override
    public void setUserVisibleHint(boolean visible)
            {
                    super.setUserVisibleHint(visible);
                    userVisible = visible;
                    // Becoming visible pushes this page's menu, which may be null; becoming hidden
                    // leaves the activity's menu as it is.
                    if (visible) {
                        ActivityMain activity = (ActivityMain) getActivity();
                        if (activity != null) {
                            activity.setMenuOptions2(page, this.menuBar);
                        }
                    }
                }
}
