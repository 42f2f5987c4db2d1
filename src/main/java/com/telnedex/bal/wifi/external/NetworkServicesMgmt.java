package com.telnedex.bal.wifi.external;

import com.telnedex.common.MappingExceptions;
import com.telnedex.common.Location;
import com.telnedex.common.MappingExceptions.GetClosestHotspotsException;
import com.telnedex.common.MappingExceptions.GetTileCountsException;
import com.telnedex.common.MappingExceptions.GetTileOverlayException;
import com.telnedex.common.MappingExceptions.LocationSearchException;
import com.telnedex.common.MappingExceptions.TileCountsNotFoundException;
import com.telnedex.common.MappingExceptions.TileOverlayNotFoundException;
import com.telnedex.common.TileCounts;

import java.util.Vector;

/**
 * Defines methods that retrieve data from the network services back end. These methods search for
 * networks within a radius, map tile counts, map tiles, and map clusters.
 *
 */

public interface NetworkServicesMgmt
{
	/**
	 * DEPRECATED - Use cancelOperation.
	 */
	@Deprecated	
	public void            cancelGetClosestHotspots();

	/**
	 * Cancels an operation that was started via a thread launch.
	 */
	public void cancelOperation(long id);

	/**
	 * DEPRECATED- Use cancelOperation.
	 */
	@Deprecated
	public void            cancelSearchForLocation();

	/**
	 * Gets a list of unique networks within a rectangular region and returns the distinct networks. 	 */
	public Vector          getClosestHotspots(double north, double west, double south, double east, int maxHotspots, int graphicRSSI, String proximityFilter, Integer controllers)
	    throws MappingExceptions.GetClosestHotspotsException;

	/**
	 * Gets a list of unique networks near the passed lon/lat and returns the
	 * distinct networks.
	 */
	public Vector          getClosestHotspots(double lon, double lat, Integer controllers) throws MappingExceptions.GetClosestHotspotsException;

	/**
	 * Gets a list of unique networks within a radius and returns the distinct networks.
	 */
	public Vector          getClosestHotspots(String streetAddress, int maxHotspots, int graphicRSSI, String proximityFilter, Integer controllers)
	    throws MappingExceptions.GetClosestHotspotsException;

	/**
	 * Gets the tile counts for a map.
	 */
	public TileCounts      getMapTileCounts(String mapId) throws MappingExceptions.GetTileCountsException, MappingExceptions.TileCountsNotFoundException;

	/**
	 * Gets a map image. tileX and tileY indicate a grid location on a map. Starting in the upper
	 * left, these values are 0 or greater.
	 */
	public byte[]          getMapTileOverlay(String mapId, int tileX, int tileY) throws MappingExceptions.GetTileOverlayException, MappingExceptions.TileOverlayNotFoundException;

	/**
	 * Gets a list of map clusters for the given region. The number of returned networks per cluster is dependent on
	 * the zoom value used to view the cluster. Clusters and their individual networks are graphically
	 * placed relative to the mapWidth and mapHeight. The filter determines which network controllers are
	 * included in the search.
	 */
	public Vector          getMapViewClusters(double north, double west, double south, double east, float zoom, int mapWidth, int mapHeight, String filter)
	    throws MappingExceptions.GetClosestHotspotsException;

	/**
	 * Searches for a location and returns an updated location object with the longitude and
	 * latitude.
	 */
	public Location        searchForLocation(Location location, String locationString) throws MappingExceptions.LocationSearchException;
}
