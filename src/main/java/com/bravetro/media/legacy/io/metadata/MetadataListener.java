/*
 * Callback that receives each metadata event the dispatcher pushes.
 */
package com.bravetro.media.legacy.io.metadata;

import java.util.EventListener;

public interface MetadataListener extends EventListener
{
	void onMetadata(MetadataEvent event);
}
