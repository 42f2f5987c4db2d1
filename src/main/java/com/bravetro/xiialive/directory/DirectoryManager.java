/*
 * Keeps the process-wide list of station directories read from an XML resource, tracks which are
 * installed and usable, and routes station queries, service intents and branding images to the one
 * active directory. The constructor runs the load, the state refresh and the activation in that
 * order, so an active directory is normally chosen and persisted by the time getInstance first
 * returns. Reads and changes of the list and of the active directory go through lock. Directories
 * 100 and 101 are served in-process, while other ids go through another package's content provider
 * or service.
 */
package com.bravetro.xiialive.directory;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.android.DroidLiveLite.R;
import com.bravetro.dir.DirProtocol;
import com.bravetro.dir.shoutcast.DownloadService;
import com.bravetro.dir.shoutcast.provider.DirectoryProvider;
import com.bravetro.dir.uberstations.provider.UberStationsDirectory;
import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.prefs.AppPrefs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public final class DirectoryManager
{
	private static DirectoryManager instance;
	
	/**
	 * The first call creates the instance, which runs the full XML load and the package checks;
	 * later calls return the same object.
	 */
	public static DirectoryManager getInstance()
	{
		if (null == instance)
		{
			instance = new DirectoryManager();
		}
		
		return instance;
	}
	
	/**
	 * Entry for one directory. Its state uses the codes below, and states 0, 3 and 4 mark a
	 * directory that setActiveDirectory2 will not activate.
	 */
	public final static class DirectoryInfo
	{
		/**
		 * Directory id.
		 * A unique directory identifier.
		 */
		public int dirId;
		
		/**
		 * Directory state.
		 * 0 - not installed
		 * 1 - active
		 * 2 - installed
		 * 3 - provider version too old
		 * 4 - provider version too new
		 */
		public int state;
		
		/**
		 * Directory description info.
		 */
		public String name;
		/**
		 * This package is checked against installed apps and, for ids other than 100 and 101,
		 * forms the content provider authority.
		 */
		public String pkg;
		/**
		 * getServiceIntent2 adds this as an intent category for every id other than 100.
		 */
		public String category;
		public String tinyDesc;
		public String desc;
		public String logo;
		
		/**
		 * Directory specific data.
		 * May be null.
		 */
		public DirProtocol source;
		
		@Override
		public String toString()
		{
			return "id=" + dirId + " state=" + state + " name=" + name + " pkg=" + pkg + " category=" + category;
		}
	}

	/**
	 * False when the stored ready state is 2 (not ready).
	 */
	public boolean ready;
	
	/**
	 * Guards directories and activeDirectory; each public method that reads or changes them takes
	 * this lock first.
	 */
	private final Object lock;	
	private final List<DirectoryInfo> directories;
	private DirectoryInfo activeDirectory;
	
	private DirectoryManager()
	{
		// setup
		lock = new Object();
		directories = new ArrayList<DirectoryInfo>();
		
		// load
		if (0 > loadDirectories(AppConfig.getContext(), directories))
		{
			// build dummy dir
			final DirectoryInfo dir = new DirectoryInfo();
			// Reached on a negative load result, -1 for a read error or -2 for an empty list, so
			// that an entry 101 exists for the default selection below.
			dir.dirId = 101;
			dir.name = "UberStations";
			dir.pkg = "com.bravetro.dir.darfm";
			dir.category = "uberstations";
			dir.tinyDesc = "UberStations is a new way to discover and listen to online radio stations.";
			dir.state = 2;
			dir.source = new DirProtocol(UberStationsDirectory.getQueryKey());
			directories.add(dir);
		}

		// update
		refreshDirectoryStates();
		
		// activate
		setActiveDirectory2(AppPrefs.getActiveDirectoryId(101), true);
				
		// ready ?
		ready = (2 != AppPrefs.getNewDirVersion());
	}

	public final int[] getBannerSizes()
	{
		int[] sizes = null;
		
		synchronized(lock)
		{
			// Hands back the source's own array, or null when there is no active directory or it
			// has no protocol data.
			if (null != activeDirectory && null != activeDirectory.source)
			{
				sizes = activeDirectory.source.listTwo;
			}
		}
		
		return sizes;
	}

	public final int[] getListSizes()
	{
		int[] sizes = null;
		
		synchronized(lock)
		{
			// Same as getBannerSizes but with the list sizes.
			if (null != activeDirectory && null != activeDirectory.source)
			{
				sizes = activeDirectory.source.listOne;
			}
		}
		
		return sizes;
	}
	
	/**
	 * Get all directories.
	 */
	public final List<DirectoryInfo> getDirectories()
	{
		synchronized(lock)
		{
			// The lock covers only reading the reference: callers get the shared list itself and
			// iterate it without holding lock.
			return directories;
		}
	}

	/**
	 * Checks all known directories and update there state depending on whether
	 * they have been installed or not.
	 */
	public final void refreshDirectoryStates()
	{
		synchronized(lock)
		{
            // check external directories for install state
			final PackageManager pm = AppConfig.getContext().getPackageManager();
            // Each pass rebuilds protocol data for the two built-in ids and re-checks every other
            // entry against the installed packages. State 1 survives a successful check, so the
            // active entry stays active.
            for (DirectoryInfo dir : directories)
            {
            	if (100 == dir.dirId)
            	{
            		dir.source = new DirProtocol(DirectoryProvider.getQueryKey());
            		continue;
            	}
            	
            	if (101 == dir.dirId)
            	{
            		dir.source = new DirProtocol(UberStationsDirectory.getQueryKey());
            		continue;
            	}
            	
            	try
                {
            		// A missing package throws NameNotFoundException, which sets state 0 below.
            		pm.getApplicationInfo(dir.pkg, PackageManager.GET_SERVICES); // throws NameNotFoundException
            		
            		if (1 != dir.state)
            		{
            			dir.state = 2;
            		}
            		
            		// The provider's MIME type for its dirInfo path carries the protocol data, and
            		// only version 2 is accepted. Example: version 3 gives state 4 and version 1
            		// gives state 3; in both cases source keeps its earlier value.
            		final String type = AppConfig.getContext().getContentResolver().getType(Uri.withAppendedPath(Uri.parse("content://" + dir.pkg + ".provider.DirectoryProvider"), "dirInfo"));
            		final DirProtocol src = new DirProtocol(type);
            		if (2 < src.version)
            		{
            			dir.state = 4;
            			continue;
            		}
            		else if (2 > src.version)
            		{
                		dir.state = 3;
                		continue;
            		}
                	
                	dir.source = src;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                	dir.state = 0;
                	continue;
                }
            }
		}
	}
	
	/**
	 * Get active directory id, or -1 if there is none.
	 */
	public final int getActiveDirectoryId2()
	{
		// -1 is also the result when no directory is active, which is logged.
		int id = -1;
		
		synchronized(lock)
		{
			if (null == activeDirectory)
			{
				Log.e("Directories", "getActiveDirectoryId() -> smActiveDirectory=null!");
			}
			else
			{
				id = activeDirectory.dirId;
			}
		}
		
		return id;
	}
	
	/**
	 * Get active directory.
	 */
	public final DirectoryInfo getActiveDirectory()
	{
		DirectoryInfo dir = null;
		synchronized(lock)
		{
			dir = activeDirectory;
		}
		
		return dir;
	}

	/**
	 * Set which directory is to be used when fetching, sorting or filtering stations.
	 * Returns true if new active directory differs from the previous one.
	 * @param dirId
	 * @param force not used
	 */
	public boolean setActiveDirectory2(int dirId, boolean force)
	{
		boolean changed = false;
		
		// Nothing happens when the active entry is still usable and already has this id, so
		// repeated calls with the same id neither change state nor write the preference.
		synchronized(lock)
		{
			// only update active dir if we have to
			if (null == activeDirectory ||
				0 == activeDirectory.state ||
				4 == activeDirectory.state ||
				3 == activeDirectory.state ||
				activeDirectory.dirId != dirId)
			{
				DirectoryInfo newDir = null;
				
				// find requested dir
				for (DirectoryInfo dir : directories)
				{
					if (dir.dirId == dirId)
					{
						newDir = dir;
						break;
					}
				}
				
				// found ?
				if (null == newDir ||
					0 == newDir.state ||
					4 == newDir.state ||
					3 == newDir.state)
				{
					// keep previous dir if still valid
					if (null != activeDirectory &&
						0 != activeDirectory.state &&
						4 != activeDirectory.state &&
						3 != activeDirectory.state)
					{
						// The fallback order is: the requested entry if usable, else the current
						// one if usable, else entry 101. Example: with 101 active in state 1, a
						// request for 200 in state 0 keeps 101, returns false and stores 101
						// again.
						Log.w("Directories", "setActiveDirectory() -> Requested dir not available! Leaving previous dir as active!");
						newDir = activeDirectory;
					}
					else
					{
						Log.w("Directories", "setActiveDirectory() -> Requested dir not available! Previous dir invalid finding default dir!");
						
						// revert to default
						for (DirectoryInfo dir : directories)
						{
							if (dir.dirId == 101)
							{
								newDir = dir;
								break;
							}
						}						
					}
				}
				
				// Only a real switch marks the new entry 1 and moves the old one from 1 back to 2,
				// which keeps a single entry in state 1. The chosen id is then stored in
				// preferences, and the constructor later reads it back with 101 as default.
				if (newDir != activeDirectory)
				{
					newDir.state = 1;
					
					if (null != activeDirectory &&
						1 == activeDirectory.state)
					{
						activeDirectory.state = 2;
					}
					
					changed = true;
				}
				
				// update
				AppPrefs.setActiveDirectoryId(newDir.dirId);
				activeDirectory = newDir;
			}
		}
		
		return changed;
	}

	public final Intent getServiceIntent2(Context context)
	{
		Intent si = null;
		
		synchronized(lock)
		{
			if (null == activeDirectory)
			{
				Log.e("Directories", "getServiceIntent() -> smActiveDirectory=null!");
			}
			else if (100 == activeDirectory.dirId)
			{
				// Only id 100 uses the in-app service. Every other id, 101 included, targets one
				// fixed service component in another package, with the directory's category added.
				si = new Intent(context, DownloadService.class);
			}
			else
			{
				si = new Intent();
				si.setComponent(new ComponentName("com.bravetro.dir.rr", "com.bravetro.dir.rr.DownloadService"));
				si.addCategory(activeDirectory.category);
			}
		}
		
		return si;
	}
	
	/**
	 * Get a cursor with the requested data from the active directory.
	 * @param context
	 * @param uri
	 * @param orderBy
	 */
	public final Cursor queryDirectory(Context context, Uri uri, String orderBy)
	{
		Cursor cursor = null;
		
		// The query runs while lock is held, so other calls on this manager wait until the cursor
		// is built; with no active directory the result is null.
		synchronized(lock)
		{
			if (null == activeDirectory)
			{
				Log.e("Directories", "query() -> smActiveDirectory=null!");
			}
			else if (100 == activeDirectory.dirId)
			{
				cursor = DirectoryProvider.buildCursor(context, uri, orderBy);
			}
			else if (101 == activeDirectory.dirId)
			{
				cursor = UberStationsDirectory.buildCursor(context, uri, orderBy);
			}
			else
			{
				// Other directories are queried through the content resolver, with the uri
				// unchanged and orderBy as the sort order.
				cursor = context.getContentResolver().query(uri, null, null, null, orderBy);
			}
		}
		
		return cursor;
	}
	
	public final Drawable getLogoDrawable(Context context)
	{
		final int res;
		// Skin themes 0 and 2 pick dark images and 1 and 3 light ones, with theme 2 using the home
		// image. Any other theme, or a directory other than 100 or 101, gives resource 0 and a
		// null result.
		final int theme = AppConfig.getInstance().getInt("app_skin_theme", 1);
		final DirectoryInfo active = getActiveDirectory();
		if (null != active)
		{
			if (100 == active.dirId)
			{
				switch(theme)
				{
				case 0:
					res = R.drawable.dir_logo_shoutcast_player_port_skin_dark;
					break;
				case 2:
					res = R.drawable.dir_logo_shoutcast_home_skin_dark;
					break;
				case 1:
					res = R.drawable.dir_logo_shoutcast_player_port_skin_light;
					break;
				case 3:
					res = R.drawable.dir_logo_shoutcast_player_port_skin_light;
					break;
				default:
					res = 0;
					break;
				}
			}
			else if (101 == active.dirId)
			{
				switch(theme)
				{
				case 0:
					res = R.drawable.dir_logo_uberstations_player_port_skin_dark;
					break;
				case 2:
					res = R.drawable.dir_logo_uberstations_home_skin_dark;
					break;
				case 1:
					res = R.drawable.dir_logo_uberstations_player_port_skin_light;
					break;
				case 3:
					res = R.drawable.dir_logo_uberstations_player_port_skin_light;
					break;
				default:
					res = 0;
					break;
				}
			}
			else
			{
				res = 0;
			}		
		}
		else
		{
			res = 0;
		}
		
		return (0 < res ? context.getResources().getDrawable(res) : null);
	}

	public final Drawable getListHeaderDrawable(Context context)
	{
		final boolean lightTheme;
		// Same theme split as getLogoDrawable, but every active directory gets a header image. Ids
		// other than 100 and 101 share one pair of images, and only a missing active directory
		// returns null.
		final int theme = AppConfig.getInstance().getInt("app_skin_theme", 1);
		switch(theme) {
		case 0:
			lightTheme = false;
			break;
		case 2:
			lightTheme = false;
			break;
		case 1:
			lightTheme = true;
			break;
		case 3:
			lightTheme = true;
			break;
		default:
			lightTheme = false;
			break;
		}
		
		final DirectoryInfo active = getActiveDirectory();
		final int res;
		if (null != active)
		{
			if (100 == active.dirId)
			{
				res = (lightTheme ? 
					R.drawable.dir_logo_shoutcast_list_header_skin_light :
					R.drawable.dir_logo_shoutcast_list_header_skin_dark);
			}
			else if (101 == active.dirId)
			{
				res = (lightTheme ?
					R.drawable.dir_logo_uberstations_list_header_skin_light :
					R.drawable.dir_logo_uberstations_list_header_skin_dark);
			}
			else
			{
				res = (lightTheme ?
					R.drawable.dir_logo_rr_list_header_skin_light :
					R.drawable.dir_logo_rr_list_header_skin_dark);
			}
		}
		else
		{
			res = 0;
		}
		
		return (0 < res ? context.getResources().getDrawable(res) : null);
	}

	public final Drawable getHomeDrawable(Context context)
	{
		final boolean lightTheme;
		// Theme 1 or 3 is light and anything else is dark; only ids 100 and 101 have home images.
		final int theme = AppConfig.getInstance().getInt("app_skin_theme", 1);
		switch(theme) {
		case 1:
		case 3:
			lightTheme = true;
			break;
		default:
			lightTheme = false;
			break;
		}
		
		final DirectoryInfo active = getActiveDirectory();
		final int res;
		if (null != active)
		{
			if (100 == active.dirId)
			{
				res = (lightTheme ?
					R.drawable.dir_logo_shoutcast_home_skin_light :
					R.drawable.dir_logo_shoutcast_home_skin_dark);
			}
			else if (101 == active.dirId)
			{
				res = (lightTheme ?
					R.drawable.dir_logo_uberstations_home_skin_light :
					R.drawable.dir_logo_uberstations_home_skin_dark);
			}
			else
			{
				res = 0;
			}
		}
		else
		{
			res = 0;
		}
		
		return (0 < res ? context.getResources().getDrawable(res) : null);
	}

	/**
	 * Load known directories data from xml resources.
	 * 
	 * @param context
	 * @param dirs
	 * @return
	 * 0 - on success
	 * -1 - on error
	 * -2 - no dirs
	 */
	private static int loadDirectories(Context context, List<DirectoryInfo> dirs)
	{
		DirectoryInfo dir = null;
		int result = 0;
		
		// Pull-parses the resource. Each dir element becomes an entry, with ids 100 and 101
		// starting in state 2 and all others in state 0 until refreshDirectoryStates checks them.
		// A missing id attribute reads as 0.
		XmlResourceParser xml = context.getResources().getXml(R.xml.supported_directories);
		// Starting at -1 skips the switch on the first pass, so the first next() call reads the
		// opening event before any tag is examined.
		int event = -1;
		// A malformed document ends parsing with result 0 and keeps the entries read so far; an
		// I/O error gives -1.
		try
		{
			while (XmlResourceParser.END_DOCUMENT != event)
			{
				switch (event)
				{
				case XmlResourceParser.START_TAG:
					final String tag = xml.getName();
					if (null != tag && tag.equals("dir"))
					{
						dir = new DirectoryInfo();
						dir.dirId = xml.getAttributeIntValue(null, "id", 0);
						dir.name = xml.getAttributeValue(null, "name");
						dir.pkg = xml.getAttributeValue(null, "pkg");
						dir.category = xml.getAttributeValue(null, "category");
						dir.tinyDesc = xml.getAttributeValue(null, "tinyDesc");
						dir.desc = xml.getAttributeValue(null, "desc");
						dir.logo = xml.getAttributeValue(null, "logo");
						
						// internal directories
						if (100 == dir.dirId)
						{
							dir.state = 2;
							dirs.add(dir);
						}
						else if (101 == dir.dirId)
						{
							dir.state = 2;
							dirs.add(dir);
						}
						else if (200 == dir.dirId)
						{
							dir.state = 0;
							dirs.add(dir);
						}
						// external directories 
						else
						{
							dir.state = 0;
							dirs.add(dir);
						}
					}
					else if (null != tag)
					{
						if (tag.equals("version"))
						{
							// version tag is not used
						}
					}
					
					break;
				}
				
				event = xml.next();
			}
		}
		catch (XmlPullParserException e)
		{
			// stop parsing, keep the directories read so far
		}
		catch (IOException e)
		{
			Log.e("Directories", "prepareXmlDirs()", e);
			result = -1;
		}
		finally
		{
			// The parser is closed in every case, including after an exception.
			xml.close();
		}
		
		// An empty list overrides the result with -2, which makes the constructor add its built-in
		// entry. Example: a resource with no dir elements returns -2 even though no exception
		// occurred.
		return (dirs.isEmpty() ? -2 : result);
	}
}
