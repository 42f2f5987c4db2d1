/*
 * Home page that shows a HomeMenu whose items come from the activity's pager adapter. Each
 * selection is logged with the item id, the active directory's name and "home". Item 105 then
 * opens the directory picker, and any other item shows the page given by its icon resource and
 * badge count. Both methods cast getActivity() to ActivityMain, so this page works only inside
 * that activity.
 */
package com.bravetro.xiialive.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.ActivityMain;
import com.bravetro.xiialive.directory.DirectoryManager;
import com.bravetro.xiialive.prefs.AnalyticsEvents;
import com.bravetro.xiialive.widget.home.HomeMenu;
import com.bravetro.xiialive.widget.home.OnHomeMenuClickListener;
import com.bravetro.xiialive.widget.menubar.MenuItem;

public final class HomeFragment extends PageFragment {
    private OnHomeMenuClickListener homeMenuListener = new OnHomeMenuClickListener() {
        @Override
        public void onItemSelected(MenuItem item) {
            final ActivityMain activity = (ActivityMain) getActivity();
            // The activity is null if the fragment has been detached by the time of the tap, and
            // then the click is ignored.
            if (activity != null) {
                AnalyticsEvents.logScreenClick(activity, item.id, DirectoryManager.getInstance().getActiveDirectory().name, "home");
                if (105 == item.id) {
                    activity.showDirPicker();
                } else {
                    activity.showPageWithExtras(item.iconResId, item.badgeCount, true);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final ActivityMain activity = (ActivityMain) getActivity();
        View rootView = inflater.inflate(R.layout.frag_home, container, false);

        HomeMenu homeMenu = (HomeMenu) rootView.findViewById(R.id.homeMenu);
        // The menu copies the activity's animation setting and shows the new-directory indicator
        // only once DirectoryManager reports ready.
        homeMenu.setAnimationEnabled(activity.animationsEnabled);
        homeMenu.setOnHomeMenuClickListener(this.homeMenuListener);
        homeMenu.setNewDirAvailableEnabled(DirectoryManager.getInstance().ready);
        homeMenu.setHomeItems(activity.pagerAdapter.homeItems);

        return rootView;
    }
}
