/*
 * Fans each metadata event out to every registered listener. Listeners are called in list order on
 * the caller's thread.
 */
package com.bravetro.media.legacy.io.metadata;

import java.util.ArrayList;

/**
 * MetadataInputStream notifies MetadataListener
 * through this class.
 */
public final class MetadataDispatcher
{
	public ArrayList<MetadataListener> listeners = 
		new ArrayList<MetadataListener>();
	
	public final void notifyListeners(MetadataEvent event)
	{
		for(int i=0;i<listeners.size();i++)
			listeners.get(i).onMetadata(event);
	}
}
