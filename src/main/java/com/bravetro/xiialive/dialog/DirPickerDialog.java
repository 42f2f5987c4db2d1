/*
 * Shows the directory list from DirectoryManager and acts on a tapped entry according to its
 * state. On each resume the manager refreshes its states and its list is handed to DirAdapter,
 * which styles each row by state. A tap opens the store page for the entry's package, shows an
 * upgrade toast, or selects the entry. Selecting logs an analytics event, makes the entry the
 * active directory and rebuilds the main activity's pager and menu, trying to keep the open
 * category.
 */
package com.bravetro.xiialive.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.DroidLiveLite.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bravetro.xiialive.ActivityMain;
import com.bravetro.xiialive.MainPagerAdapter;
import com.bravetro.xiialive.MainPagerAdapter.MenuItemConfig;
import com.bravetro.xiialive.directory.DirectoryManager;
import com.bravetro.xiialive.directory.DirectoryManager.DirectoryInfo;
import com.bravetro.xiialive.drawables.ArrowBadgeDrawable;
import com.bravetro.xiialive.market.MarketLinks;
import com.bravetro.xiialive.prefs.AppPrefs;

import java.util.List;

@SuppressLint("NewApi")
public final class DirPickerDialog extends DialogFragment {
	
	private DirAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, R.style.DialogTheme);
		
		// Reset the flag once and store the new directory version.
		DirectoryManager manager = DirectoryManager.getInstance();
		if (manager.ready) {
			manager.ready = false;
			AppPrefs.setNewDirVersion(2);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_dir_picker, container, false);
		ListView list = (ListView) v.findViewById(R.id.list);
		list.setOnItemClickListener(itemClickListener);
		// The header is added before setAdapter, so list positions are shifted by one and position
		// 0 is the header, whose item lookup yields null.
		list.addHeaderView(inflater.inflate(R.layout.list_item_dir_empty_top, container, false));
				
		DirAdapter listAdapter = new DirAdapter(getActivity());
		list.setAdapter(listAdapter);
		adapter = listAdapter;
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshing first means a row tapped to open the store is redrawn on return with the
		// state the manager recomputes.
		DirectoryManager.getInstance().refreshDirectoryStates();
		// Entries are replaced only here, so a list changed while the dialog is visible shows up
		// on the next resume.
		adapter.entries = DirectoryManager.getInstance().getDirectories();
		adapter.notifyDataSetChanged();
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// getItemAtPosition goes through the header-aware adapter, so the header row returns
			// null and the tap is ignored.
			DirectoryInfo info = (DirectoryInfo) parent.getItemAtPosition(position);
			if (null == info)
				return;
			// States 0 and 3 open the store and 4 only shows a toast; every other value is treated
			// as selectable.
			int state = info.state;
			if (0 == state || 3 == state) {
				// Locked or outdated: send the user to the store.
				MarketLinks.openAppStore(getActivity(), info.pkg);
			} else if (4 == state){
				Toast.makeText(getActivity(), "Please upgrade app to use directories!", Toast.LENGTH_LONG).show();
			} else {
				// Counting only active directories.
				Context anContext = getContext();
				String anDirName = info.name;
				Bundle anParams = new Bundle();
				anParams.putString("dir_name", anDirName);
				FirebaseAnalytics anAnalytics = FirebaseAnalytics.getInstance(anContext);
				anAnalytics.logEvent("dir_selected", anParams);
			
				// Get a hold of MainActivity.
				ActivityMain activity = (ActivityMain) getActivity();
				
				// Update active directory.
				DirectoryManager manager = DirectoryManager.getInstance();
				// id is the DirectoryInfo dirId supplied by DirAdapter.getItemId. When the call
				// returns false the pager is left alone and the dialog is just dismissed.
				if (manager.setActiveDirectory2((int) id, true)) {
					
					// Get category id of current open tab.
					int catId = activity.pagerAdapter.getItemConfig(activity.activePage).id;
					
					// Create new pager adapter.
					MainPagerAdapter adapter = new MainPagerAdapter(activity, activity.getSupportFragmentManager());
					activity.pagerAdapter = adapter;
					
					// Update view pager Adapter.
					activity.viewPager.setAdapter(adapter);
	
					// Update menu items.
					activity.menuBar.setMenuItems(adapter.allItems);
					
					// Ugly way of restoring tab.
					activity.activePage = -1;
					// Looks the saved category up in the new adapter's registry; when the new
					// directory lacks it, the first page is shown instead.
					MenuItemConfig config = adapter.registry.itemsById.get(catId);
					if (null == config)
						activity.showPageWithExtras(0, -1, false);
					else
						activity.showPageWithExtras(config.position, -1, false);
				}
				
				dismiss();
			}
		}
	};
	
	/**
	 * Backs the picker list. entries stays null until onResume assigns it, and until then the
	 * adapter reports zero rows, null items and unstable ids.
	 */
	final static class DirAdapter extends BaseAdapter {
		List<DirectoryInfo> entries;
		private Context context;
		private LayoutInflater inflater;
		
		private int normalTextColor;
		private int lockedTextColor;
		private int lockedShadowColor;
		
		private int updateMessageColor;
		private int buyMessageColor;
		
		static final class ViewHolder {
			View rowView;
			ImageView stateIcon;
			TextView titleView;
			TextView subtitleView;
			TextView messageView;
		}
		
		/**
		 * Colors are read once here from the dark-skin palette, so getView only applies stored
		 * ints.
		 */
		public DirAdapter(Context context) {
			this.context = context;
			
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			Resources res = context.getResources();
			normalTextColor = res.getColor(R.color.list_item_dir_text_normal_skin_dark);
			lockedTextColor = res.getColor(R.color.list_item_dir_text_locked_skin_dark);
			lockedShadowColor = res.getColor(R.color.list_item_dir_text_shadow_locked_skin_dark);
			
			updateMessageColor = res.getColor(R.color.list_item_dir_msg_text_update_skin_dark);
			buyMessageColor = res.getColor(R.color.list_item_dir_msg_text_buy_skin_dark);
		}
		
		@Override
		public boolean hasStableIds() {
			return (entries != null);
		}	
		
		@Override
		public int getCount() {
			return entries == null ? 0 : entries.size();
		}

		@Override
		public Object getItem(int position) {
			return entries == null ? null : entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns dirId rather than the position, and the click handler passes that on to
			// setActiveDirectory2.
			return entries == null ? 0 : entries.get(position).dirId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View v;
			// Rows are recycled through a ViewHolder kept in the view tag, so each state branch
			// below must reset every property another branch may have changed.
			if (null == convertView) {
				v = inflater.inflate(R.layout.list_item_dir, parent, false);
				
				holder = new ViewHolder();
				holder.rowView = v.findViewById(R.id.item);
				holder.stateIcon = (ImageView) v.findViewById(R.id.dirState);
				holder.titleView = (TextView) v.findViewById(R.id.title);
				holder.subtitleView = (TextView) v.findViewById(R.id.title2);
				holder.messageView = (TextView) v.findViewById(R.id.msg);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				v = convertView;
			}
			
			DirectoryInfo info = entries.get(position);
			holder.subtitleView.setText(info.tinyDesc);
			
			switch (info.state) {
			// State 0 rows get the locked background, a subtitle shadow, and a visible download
			// badge in the buy color.
			case 0: {
				holder.rowView.setBackgroundResource(R.drawable.list_item_dir_locked_skin_dark);
				holder.stateIcon.setBackgroundResource(R.color.list_item_dir_state_locked_skin_dark);
				holder.stateIcon.setImageResource(R.drawable.ic_list_item_dir_locked);
				holder.subtitleView.setTextColor(lockedTextColor);
				holder.subtitleView.setShadowLayer(0.0001f, 0, -1, lockedShadowColor);
				
				holder.messageView.setText(R.string.dir_item_msg_download);
				holder.messageView.setBackgroundDrawable(new ArrowBadgeDrawable(context, 1));
				holder.messageView.setTextColor(buyMessageColor);
				holder.messageView.setVisibility(View.VISIBLE);
			}
			break;
			
			// States 1 and 2 clear the shadow and hide the message, so nothing is left over from a
			// recycled locked or update row. State 1 adds the active icon, while state 2 clears
			// the icon image.
			case 1: {
				holder.rowView.setBackgroundResource(R.drawable.list_item_skin_dark);
				holder.stateIcon.setBackgroundResource(R.color.list_item_dir_state_active_skin_dark);
				holder.stateIcon.setImageResource(R.drawable.ic_list_item_dir_active);
				holder.subtitleView.setTextColor(normalTextColor);
				holder.subtitleView.setShadowLayer(0, 0, 0, 0);
				
				holder.messageView.setVisibility(View.GONE);
			}
			break;
			
			case 2: {
				holder.rowView.setBackgroundResource(R.drawable.list_item_skin_dark);
				holder.stateIcon.setBackgroundResource(R.color.list_item_dir_state_normal_skin_dark);
				holder.stateIcon.setImageResource(0);
				holder.subtitleView.setTextColor(normalTextColor);
				holder.subtitleView.setShadowLayer(0, 0, 0, 0);
				
				holder.messageView.setVisibility(View.GONE);
			}
			break;
			
			// State 3 keeps the normal look but shows the update badge; ArrowBadgeDrawable gets 0
			// here and 1 for state 0.
			case 3: {
				holder.rowView.setBackgroundResource(R.drawable.list_item_skin_dark);
				holder.stateIcon.setBackgroundResource(R.color.list_item_dir_state_normal_skin_dark);
				holder.stateIcon.setImageResource(0);
				holder.subtitleView.setTextColor(normalTextColor);
				holder.subtitleView.setShadowLayer(0, 0, 0, 0);
				
				holder.messageView.setText(R.string.dir_item_msg_update);
				holder.messageView.setBackgroundDrawable(new ArrowBadgeDrawable(context, 0));
				holder.messageView.setVisibility(View.VISIBLE);
				holder.messageView.setTextColor(updateMessageColor);
			}
			}

			// The title is set for every state, including values not covered by the switch.
			holder.titleView.setText(info.name);
			
			return v;
		}
	}
}
