/*
 * Builds the app's page list once, in the constructor, and serves it to a ViewPager as fragments.
 * The constructor registers one MenuItemConfig per page in a MenuRegistry, which fixes each page's
 * position by registration order. It also builds matching MenuItem lists for the menu bar:
 * allItems mirrors the pages, while homeItems leaves out home and adds a directories entry that
 * has no page. getItem maps a position back to its config and creates the fragment by id, with
 * listMode and skinTheme choosing the fragment class. instantiateItem and destroyItem keep a
 * position-keyed cache of live fragments and hand saved state to rebuilt pages.
 */
package com.bravetro.xiialive;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.directory.DirectoryManager;
import com.bravetro.xiialive.fragment.HomeFragment;
import com.bravetro.xiialive.fragment.PageFragment;
import com.bravetro.xiialive.fragment.UserDataFragment;
import com.bravetro.xiialive.fragment.dir.BrowseDirFragment;
import com.bravetro.xiialive.fragment.dir.DirSearchFragment;
import com.bravetro.xiialive.fragment.dir.legacy.FragBrowse;
import com.bravetro.xiialive.fragment.dir.legacy.SearchDirFragment;
import com.bravetro.xiialive.fragment.dir.legacy.StationsFragment;
import com.bravetro.xiialive.fragment.player.PlayerFragment;
import com.bravetro.xiialive.fragment.player.PlayerFragment2;
import com.bravetro.xiialive.fragment.player.PlayerFragment3;
import com.bravetro.xiialive.fragment.settings.UserSettingsFragment;
import com.bravetro.xiialive.widget.menubar.MenuItem;

import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Provides the navigation pages, represented by a list of MenuItem.
 * 
 */
public final class MainPagerAdapter extends FragmentStatePagerAdapter {
	
	/*
	 * Saved page states by position, restored into the pages when they are instantiated.
	 */
	SparseArray<Bundle> savedStates;
	
	/*
	 * Instantiated pages by position.
	 */
	private WeakHashMap<Integer, Object> fragmentCache;
	
	private Context context;

	/**
	 * Directory id read from DirectoryManager in the constructor. The value 101 switches the
	 * search, genre, talk and local pages to the newer directory fragments and titles genre as
	 * music. Any other value keeps the legacy fragments and is passed to them through setDirIds.
	 */
	private int listMode;
	
	/**
	 * Skin setting app_skin_theme, which is 1 when unset. Theme 1 disables the player menu item
	 * and selects PlayerFragment3; any other value selects PlayerFragment2.
	 */
	private int skinTheme;
	
	/**
	 * Page registry built in the constructor. getCount, getItem and the index lookups all read it,
	 * so its order is the pager order.
	 */
	public MenuRegistry registry;

	/*
	 * Menu items of all registered pages.
	 */
    public ArrayList<MenuItem> allItems;
    
	/*
	 * Menu items of the registered pages except home, plus the directories item.
	 */
    public ArrayList<MenuItem> homeItems;

        
	/**
	 * Keeps page configs in registration order and also lets them be found by id. Items are only
	 * appended, so a position assigned on add never changes.
	 */
	public final static class MenuRegistry {
		
		ArrayList<MenuItemConfig> items;
		
		/**
		 * If two configs share an id, the later one replaces the earlier here, so indexOf returns
		 * the later position while both stay in items.
		 */
		public SparseArray<MenuItemConfig> itemsById;
		
		public MenuRegistry() {
			items = new ArrayList<MenuItemConfig>();
			itemsById = new SparseArray<MenuItemConfig>();
		}

		public final void addItem(MenuItemConfig item) {
			// The position is the list size before the add, so the first item gets 0 and positions
			// always equal list indexes.
			item.position = items.size();
			
			items.add(item);
			itemsById.put(item.id, item);
		}
		
		public final int indexOf(final int itemId) {
			MenuItemConfig item = itemsById.get(itemId);
			
			// Returns -1 for an id that was never registered, such as the directories item.
			return (null == item) ? (-1) : (item.position);
		}
		
		public final MenuItemConfig getItemAt(final int position) {
			// Throws IndexOutOfBoundsException for a position outside 0 to getCount() - 1.
			return items.get(position);
		}
		
	}
	
	
	/**
	 * Metadata related to a single menu item.
	 * 
	 * A menu item is represented by a page of this adapter.
	 * 
	 * Each item is identified by a unique ID
	 * 
	 *
	 */
	public final static class MenuItemConfig {
		
		/**
		 * One of the MENU_ITEM_ID constants, or -1 for a directory index that the constructor does
		 * not map.
		 */
		public int id;
		
		/*
		 * Index of the page represented by this item.
		 */
		public int position;
		
		/**
		 * The constructor always sets -1. For the favorites item, a value of 1 would select the
		 * tags title instead of favorites.
		 */
		public int variant;
				
		/**
		 * Set per item by the constructor; createMenuItem does not copy these into the MenuItem.
		 */
		public boolean clickable, checkable, selected, visible, enabled, showTitle;
		
	}

		
	
    
    /**
     * Registration order fixes page positions: home first, then one page per entry of
     * getBannerSizes(), then favorites, player, history and settings. For example, banner sizes
     * {0, 2} give home 0, top hits 1, genre 2, favorites 3, player 4, history 5 and settings 6, so
     * getCount() returns 7. A null array adds no directory pages.
     */
    public MainPagerAdapter(Context ctx, FragmentManager fm) {
		super(fm);

		context = ctx;
				
		skinTheme = AppConfig.getSettings().getInt("app_skin_theme", 1);
		
		int width = DirectoryManager.getInstance().getActiveDirectoryId2();
		
		// Each entry is a directory page index from 0 to 5, which the switch below maps to a page
		// id.
		int[] px1 = DirectoryManager.getInstance().getBannerSizes();
		DirectoryManager.getInstance().getListSizes();
		
		// Must be set before the first createMenuItem call, because createMenuItem titles the
		// genre item from listMode.
		listMode = width;

		ArrayList<MenuItem> allItems = new ArrayList<MenuItem>();
    	
    	ArrayList<MenuItem> optionalItems = new ArrayList<MenuItem>();

    	MenuItem menuItem;
    	
    	Resources resources = context.getResources();
    	
    	MenuRegistry registry = new MenuRegistry();

    	// HOME PAGE
		
		MenuItemConfig menuItemConfig = new MenuItemConfig();
		menuItemConfig.id = MENU_ITEM_ID_HOME;
		menuItemConfig.variant = -1;
		// Home is registered as page 0 but is hidden and not clickable in the menu.
		menuItemConfig.visible  = false;
				
		menuItemConfig.clickable = false;
		menuItemConfig.checkable = false;
		menuItemConfig.selected = false;
		menuItemConfig.enabled = true;
		menuItemConfig.showTitle = false;
		
		registry.addItem(menuItemConfig);
    	
		menuItem = createMenuItem(resources, menuItemConfig);
		allItems.add(menuItem);
						
		
    	// DIRECTORY PAGES (custom list)

		if (null != px1) {
			for (int index : px1) {
				
				menuItemConfig = new MenuItemConfig();
				// An index outside 0 to 5 leaves the id at -1. That item then gets an empty title,
				// and getItem creates no fragment for its position.
				menuItemConfig.id = -1;
				menuItemConfig.variant = -1;
				menuItemConfig.visible  = true;
					
				menuItemConfig.clickable = true;
				menuItemConfig.checkable = true;
				menuItemConfig.selected = false;
				menuItemConfig.enabled = true;
				menuItemConfig.showTitle = true;
				
				switch (index) {
				case 0:
					menuItemConfig.id = MENU_ITEM_ID_TOP_HITS;
					break;
				
				case 1:
					menuItemConfig.id = MENU_ITEM_ID_SEARCH;
					break;
				
				case 2:
					menuItemConfig.id = MENU_ITEM_ID_GENRE;
					break;
				
				case 3:
					menuItemConfig.id = MENU_ITEM_ID_TALK;
					break;

				case 4:
					menuItemConfig.id = MENU_ITEM_ID_LOCAL;
					break;
					
				case 5:
					menuItemConfig.id = MENU_ITEM_ID_BROWSE;
					break;
				}
				
				// Registered even when unmapped, so every entry of the array takes a pager
				// position.
				registry.addItem(menuItemConfig);
				
				menuItem = createMenuItem(resources, menuItemConfig);
				
				optionalItems.add(menuItem);
				allItems.add(menuItem);
			}
		}

		
    	// TAGS / FAVORITES
		
		menuItemConfig = new MenuItemConfig();
		menuItemConfig.id = MENU_ITEM_ID_FAV;
		menuItemConfig.variant = -1;
		menuItemConfig.visible  = true;
				
		menuItemConfig.clickable = true;
		menuItemConfig.checkable = true;
		menuItemConfig.selected = false;
		menuItemConfig.enabled = true;
		menuItemConfig.showTitle = true;
		
		registry.addItem(menuItemConfig);
		
		menuItem = createMenuItem(resources, menuItemConfig);
		
		optionalItems.add(menuItem);
		allItems.add(menuItem);
		
					
    	// PLAYER
		
		menuItemConfig = new MenuItemConfig();
		menuItemConfig.id = MENU_ITEM_ID_PLAYER;
		menuItemConfig.variant = -1;
		menuItemConfig.visible  = true;
				
		menuItemConfig.clickable = false;
		menuItemConfig.checkable = false;
		menuItemConfig.selected = false;
		// The player item is disabled for skin theme 1.
		menuItemConfig.enabled = (skinTheme == 1 ? false : true);
		menuItemConfig.showTitle = false;
    	
		registry.addItem(menuItemConfig);
		
		menuItem = createMenuItem(resources, menuItemConfig);
		
		optionalItems.add(menuItem);
		allItems.add(menuItem);
		
    	
    	
    	// RECENT
		
		menuItemConfig = new MenuItemConfig();
		menuItemConfig.id = MENU_ITEM_ID_HISTORY;
		menuItemConfig.variant = -1;
		menuItemConfig.visible  = true;
				
		menuItemConfig.clickable = true;
		menuItemConfig.checkable = true;
		menuItemConfig.selected = false;
		menuItemConfig.enabled = true;
		menuItemConfig.showTitle = true;
		
		registry.addItem(menuItemConfig);
		
		menuItem = createMenuItem(resources, menuItemConfig);
		
		optionalItems.add(menuItem);
		allItems.add(menuItem);
		
    	
    	
    	// SETTINGS
		
		menuItemConfig = new MenuItemConfig();
		menuItemConfig.id = MENU_ITEM_ID_SETTINGS;
		menuItemConfig.variant = -1;
		menuItemConfig.visible  = true;
				
		menuItemConfig.clickable = true;
		menuItemConfig.checkable = false;
		menuItemConfig.selected = false;
		menuItemConfig.enabled = true;
		menuItemConfig.showTitle = true;
		
		registry.addItem(menuItemConfig);
		
		menuItem = createMenuItem(resources, menuItemConfig);
		
		optionalItems.add(menuItem);
		allItems.add(menuItem);
    	
		
    	// DIRECTORIES (menu item only, no page)
		
		menuItemConfig = new MenuItemConfig();
		// This config is never passed to registry.addItem. It therefore has no page, its position
		// stays 0, and indexOf returns -1 for its id.
		menuItemConfig.id = MENU_ITEM_ID_DIRECTORIES;
		menuItemConfig.variant = -1;
		
		menuItem = createMenuItem(resources, menuItemConfig);
		
		// Added to homeItems only, never to allItems.
		optionalItems.add(menuItem);

    	
		this.allItems = allItems;
		this.homeItems = optionalItems;
		
    	// Sized by the page count, which cannot change once the constructor returns.
    	savedStates = new SparseArray<Bundle>(registry.items.size());
    	fragmentCache = new WeakHashMap<Integer, Object>(registry.items.size());
    	
		this.registry = registry;
	}

	/**
	 * Page ids. They must stay distinct because the registry looks pages up by id.
	 */
	static final int MENU_ITEM_ID_HOME = 100;
	static final int MENU_ITEM_ID_PLAYER = 101;
	static final int MENU_ITEM_ID_SETTINGS = 102;
	static final int MENU_ITEM_ID_FAV = 103;
	static final int MENU_ITEM_ID_HISTORY = 104;
	static final int MENU_ITEM_ID_DIRECTORIES = 105;
	static final int MENU_ITEM_ID_GENRE = 106;
	static final int MENU_ITEM_ID_TOP_HITS = 107;
	static final int MENU_ITEM_ID_BROWSE = 108;
	static final int MENU_ITEM_ID_LOCAL = 109;
	static final int MENU_ITEM_ID_SEARCH = 110;
	static final int MENU_ITEM_ID_TALK = 111;	


    /**
     * Create a menu item based on provided parameters.
     * 
     * @param res the resources
     * @param config the menu item configuration
     * @return generated MenuItem instance
     */
    private MenuItem createMenuItem(Resources res, MenuItemConfig config) {
    	
    	
    	MenuItem item = new MenuItem();
    	
    	item.id = config.id;
    	// The page position is stored in iconResId and the variant in badgeCount. For the
    	// directories item both come from an unregistered config, so the position is 0.
    	item.iconResId = config.position;
    	item.badgeCount = config.variant;
		
		final int id = config.id;
		final int variant = config.variant;
				
		// Stays empty for an id that has no case below, such as -1.
		String title = "";
		
		switch (id) {
		
    	// HOME PAGE
		case MENU_ITEM_ID_HOME:
			title = res.getString(R.string.menu_item_HOME);
			break;
	
			
		// TOP HITS
		case MENU_ITEM_ID_TOP_HITS:
			title = res.getString(R.string.menu_item_TOP_HITS);
			break;
	
			
		// BROWSE
		case MENU_ITEM_ID_BROWSE:
			title = res.getString(R.string.menu_item_BROWSE);
			break;
	
	
		// GENRE/MUSIC
		case MENU_ITEM_ID_GENRE:
			// Titled music when listMode is 101 and genre otherwise.
			title = (101 == listMode) ? res.getString(R.string.menu_item_MUSIC) : res.getString(R.string.menu_item_GENRE);
			break;
	
			
		// TALK
		case MENU_ITEM_ID_TALK:
			title = res.getString(R.string.menu_item_TALK);
			break;
	
			
		//LOCAL
		case MENU_ITEM_ID_LOCAL:
			title = res.getString(R.string.menu_item_LOCAL);
			break;
	
				
		//SEARCH
		case MENU_ITEM_ID_SEARCH:
			title = res.getString(R.string.menu_item_SEARCH);
			break;
		
			
    	// DIRECTORIES
		case MENU_ITEM_ID_DIRECTORIES:
			title = res.getString(R.string.menu_item_DIRECTORIES);
			break;
		
			
    	// PLAYER
		case MENU_ITEM_ID_PLAYER:
			title = res.getString(R.string.menu_item_PLAYER);
			break;
    	
			
    	// SETTINGS
		case MENU_ITEM_ID_SETTINGS:
			title = res.getString(R.string.menu_item_SETTINGS);
			break;
			
			
    	// TAGS / FAVORITES
		case MENU_ITEM_ID_FAV:
			title = (1 == variant) ? res.getString(R.string.menu_item_TAGS) : res.getString(R.string.menu_item_FAVORITES);
			break;

			
    	// HISTORY
		case MENU_ITEM_ID_HISTORY:
			title = res.getString(R.string.menu_item_HISTORY);
			break;
			
		}
		    
    	item.title = title;
		
    	return item;
    }

    
    /**
     * Returns the fragment currently instantiated at the position, or null if none is cached
     * there.
     */
    public final Fragment getCachedFragment(final int position) {
    	return (Fragment) fragmentCache.get(position);
    }

    public final PlayerFragment getPlayerFragment() {
    	// indexOf returns -1 when no player page exists. No fragment is cached at -1, so the
    	// result is then null.
    	Object f = fragmentCache.get(registry.indexOf(MENU_ITEM_ID_PLAYER));
        
    	// Null unless the cached player page is a PlayerFragment.
    	if (null != f && f instanceof PlayerFragment) {
        	return (PlayerFragment) f;
        } else {
        	return null;
        }
	}

    @Override
    public final int getCount() {
        return registry.items.size();
    }
    
    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
    	
    	// The superclass returns the existing fragment for this position or creates one through
    	// getItem.
    	Object fragment = super.instantiateItem(container, position);
    	
    	// Cached under its position so that getCachedFragment and getPlayerFragment can reach it.
    	fragmentCache.put(position, fragment);
    	
    	Bundle state = savedStates.get(position);
        if (null != state && !state.isEmpty()) { 
        	// The cast relies on every page being a PageFragment; getItem only builds PageFragment
        	// instances.
        	PageFragment frag = (PageFragment) fragment;
        	frag.setRestoredState(state);
        }
        
        return fragment;
    }


    /*
     * Creates the page for the given position.
     */
    @Override
    public final Fragment getItem(int position) {
    	
    	// The config at this position decides the fragment class, and positions follow the
    	// registration order set in the constructor.
    	MenuItemConfig menuItemConfig = registry.getItemAt(position);
    	
    	PageFragment fragment = null;
    	
    	switch (menuItemConfig.id) {
        
    	case MENU_ITEM_ID_HOME:
    		fragment = new HomeFragment();
			break;


		case MENU_ITEM_ID_TOP_HITS:
    		StationsFragment fragBrowse0 = new StationsFragment();
    		// The second argument matches the directory index that selected this page in the
    		// constructor: 0 top hits, 1 search, 2 genre, 3 talk, 4 local, 5 browse.
    		fragBrowse0.setDirIds(listMode, 0);
    		fragment = fragBrowse0;
			break;
        
        case MENU_ITEM_ID_SEARCH:
			// A listMode of 101 uses DirSearchFragment; other values use the legacy
			// SearchDirFragment.
			if (101 == listMode) {
				fragment = DirSearchFragment.newInstance(1);
			} else {
				SearchDirFragment fragSearch = new SearchDirFragment();
				fragSearch.setDirIds(listMode, 1);
				fragment = fragSearch;
			}
				
			break;
    		
			
		case MENU_ITEM_ID_GENRE:
			if (101 == listMode) {
				fragment = BrowseDirFragment.newInstance(2);
			} else {
				FragBrowse fragBrowse2 = new FragBrowse();
				fragBrowse2.setDirIds(listMode, 2);
				fragment = fragBrowse2;
			}
			
			break;
			
    	
		case MENU_ITEM_ID_TALK:
    		if (101 == listMode) {
    			fragment = BrowseDirFragment.newInstance(3);
    		} else {
    			FragBrowse fragBrowse4 = new FragBrowse();
    			fragBrowse4.setDirIds(listMode, 3);
				fragment = fragBrowse4;
    		}
			break;
        
    	
		case MENU_ITEM_ID_LOCAL:
			if (101 == listMode) {
				fragment = BrowseDirFragment.newInstance(4);
			} else {
				StationsFragment fragBrowse5 = new StationsFragment();
	        
				fragBrowse5.setDirIds(listMode, 4);
        
				fragment = fragBrowse5;
			}
			break;
        
    	
		case MENU_ITEM_ID_BROWSE:
			// Browse uses the legacy FragBrowse whatever listMode is.
			FragBrowse fragBrowse6 = new FragBrowse();
        
			fragBrowse6.setDirIds(listMode, 5);
        
			fragment = fragBrowse6;
			break;
		
    	
    	case MENU_ITEM_ID_SETTINGS:
    		fragment = new UserSettingsFragment();
			break;


    	case MENU_ITEM_ID_PLAYER:
    		
    		// This is the same skinTheme test that disables the player menu item: theme 1 gets
    		// PlayerFragment3.
    		if (1 == skinTheme) {
    			fragment = new PlayerFragment3();
    		} else {
    			fragment = new PlayerFragment2();
    		}
    		
			break;


        case MENU_ITEM_ID_FAV:
    		// Favorites and history share UserDataFragment and are told apart by the argument 0 or
    		// 1.
    		fragment = UserDataFragment.newInstance(0);
			break;
		
			
    	case MENU_ITEM_ID_HISTORY:
    		fragment = UserDataFragment.newInstance(1);
			break;

    	}
    	
    	// Fragment is null for an unmapped id, which has no case above.
    	if (fragment != null) {
    		fragment.setPage(menuItemConfig.id, position);
    	}
    	
        return fragment;
    }

    
    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);

        // Dropping the cache entry makes getCachedFragment return null until the page is
        // instantiated again.
        fragmentCache.remove(position);
    }

    public final int getSearchIndex() {
    	// Returns -1 if no search page was registered.
    	return registry.indexOf(MENU_ITEM_ID_SEARCH);
    }

    public final int getPlayerIndex() {
    	return registry.indexOf(MENU_ITEM_ID_PLAYER);
    }

    public final int getPlaybackPage() {
    	// Returns the same value as getPlayerIndex.
    	return getPlayerIndex();
    }

    public final MenuItemConfig getItemConfig(int position) {
    	return registry.getItemAt(position);
    }

}
