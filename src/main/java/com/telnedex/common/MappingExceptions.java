package com.telnedex.common;

/**
 * MappingExceptions
 * 
 * Mapping exception types.
 */
public final class MappingExceptions {
    
    /** The mapping operation succeeded. */
    public static final int STATUS_SUCCESS = 0;
    
    /** The mapping operation failed. */
    public static final int STATUS_FAILED = -1;
    
    /** The get of closest hotspots failed. */
    public static final int STATUS_GET_CLOSEST_HOTSPOTS_FAILED = -2;
    
    /** The location search failed. */
    public static final int STATUS_LOCATION_SEARCH_FAILED = -3;
    
    /** The get of tile overlay failed. */
    public static final int STATUS_GET_TILE_OVERLAY_FAILED = -4;
    
    /** The tile overlay not found. */
    public static final int STATUS_TILE_OVERLAY_NOT_FOUND = -5;
    
    /** The get tile counts failed. */
    public static final int STATUS_GET_TILE_COUNTS_FAILED = -6;
    
    /** The tile counts not found. */
    public static final int STATUS_TILE_COUNTS_NOT_FOUND = -7;
    
    
    /**
     * Never instantiated. The class only groups the status codes and the exception types. Codes
     * are 0 for success and negative for failures, and each subclass stores exactly one of them.
     */
    private MappingExceptions() {
    	;
    }


    /**
     * MappingException
     * 
     * The base class for the mapping exception types.
     */
    public static class MappingException extends Exception {
        
        /** Support for the serialization/deserialization of the instances. */
        private static final long serialVersionUID = 1L;
        
        
        /**
         * Creates an instance of the <code>MappingException</code> with the specified detailed message.
         * 
         * @param String message
         */
        protected MappingException(String message) {
            // Only subclasses can create instances. mErrCode starts as STATUS_FAILED (-1) and
            // keeps that value unless a subclass constructor overwrites it.
            super(message);
        }
        
        
        /**
         * Returns the error code of the mapping exception.
         * 
         * @return int
         */
        public int getErrCode() {
            // Returns the category code set by the subclass, never the int passed to an (int
            // errCode) constructor. That int only ends up in the message text.
            return mErrCode;
        }
        
        /**
         * Returns a string representation of the mapping exception.
         * 
         * @return String
         */
        public String toString() {
        	// The prefix is always "MappingException: ", whatever the subclass, so the concrete
        	// type does not show in this string.
        	return "MappingException: " + getMessage();
        }
        
        
        /** The error code of the mapping exception. */
        protected int mErrCode = MappingExceptions.STATUS_FAILED;

    }


    /**
     * GetClosestHotspotsException
     * 
     * Get closest hotspots failed exception type
     */
    public static final class GetClosestHotspotsException extends MappingException {
        
        /** Support for the serialization/deserialization of the instances. */
        private static final long serialVersionUID = 1L;
        
        
        /**
         * Creates an instance of the <code>GetClosestHotspotsException</code> with default settings and message.
         */
        public GetClosestHotspotsException() {
            super("Get of closest hotspots failed");
            // Runs after super(), replacing the default -1 with -2.
            mErrCode = MappingExceptions.STATUS_GET_CLOSEST_HOTSPOTS_FAILED;
        }
        
        /**
         * Creates an instance of the <code>GetClosestHotspotsException</code> with a specific internal message
         * appended. 
         * 
         * @param int errCode
         */
        public GetClosestHotspotsException(int errCode) {
            // The argument is appended with no separator: 5 gives "Not allowed on cellular
            // connection5". The wording differs from the other int constructors, and getErrCode
            // still returns -2.
            super("Not allowed on cellular connection" + errCode);
            mErrCode = MappingExceptions.STATUS_GET_CLOSEST_HOTSPOTS_FAILED;
        }
        
        /**
         * Creates an instance of the <code>GetClosestHotspotsException</code> with the specified detail message.
         * 
         * @param String message
         */
        public GetClosestHotspotsException(String message) {
            // The caller's message is used as is, and the code is still -2.
            super(message);
            mErrCode = MappingExceptions.STATUS_GET_CLOSEST_HOTSPOTS_FAILED;
        }

    }


    /**
     * GetTileCountsException
     * 
     * Get tile counts failed exception type
     */
    public static final class GetTileCountsException extends MappingException {
        
        /** Support for the serialization/deserialization of the instances. */
        private static final long serialVersionUID = 1L;
        
        
        /**
         * Creates an instance of the <code>GetTileCountsException</code> with default settings and message.
         */
        public GetTileCountsException() {
            super("Get of a tile counts failed");
            mErrCode = MappingExceptions.STATUS_GET_TILE_COUNTS_FAILED;
        }
        
        /**
         * Creates an instance of the <code>GetTileCountsException</code> with a specific internal message
         * appended. 
         * 
         * @param int errCode
         */
        public GetTileCountsException(int errCode) {
            // For example, 404 gives "Get of a tile counts failed with 404", while getErrCode
            // returns -6.
            super("Get of a tile counts failed with " + errCode);
            mErrCode = MappingExceptions.STATUS_GET_TILE_COUNTS_FAILED;
        }

    }


    /**
     * GetTileOverlayException
     * 
     * Get tile overlay failed exception type
     */
    public static final class GetTileOverlayException extends MappingException {
        
        /** Support for the serialization/deserialization of the instances. */
        private static final long serialVersionUID = 1L;
        
        
        /**
         * Creates an instance of the <code>GetTileOverlayException</code> with default settings and message.
         */
        public GetTileOverlayException() {
            super("Get of a tile overlay failed");
            mErrCode = MappingExceptions.STATUS_GET_TILE_OVERLAY_FAILED;
        }
        
        /**
         * Creates an instance of the <code>GetTileOverlayException</code> with a specific internal message
         * appended. 
         * 
         * @param int errCode
         */
        public GetTileOverlayException(int errCode) {
            // For example, 500 gives "Get of a tile overlay failed with 500", while getErrCode
            // returns -4.
            super("Get of a tile overlay failed with " + errCode);
            mErrCode = MappingExceptions.STATUS_GET_TILE_OVERLAY_FAILED;
        }

    }


    /**
     * LocationSearchException
     * 
     * Location search failed exception type
     */
    public static final class LocationSearchException extends MappingException {
        
        /** Support for the serialization/deserialization of the instances. */
        private static final long serialVersionUID = 1L;
        
        
        /**
         * Creates an instance of the <code>LocationSearchException</code> with default settings and message.
         */
        public LocationSearchException() {
            super("Location search failed");
            mErrCode = MappingExceptions.STATUS_LOCATION_SEARCH_FAILED;
        }
        
        /**
         * Creates an instance of the <code>LocationSearchException</code> with a specific internal message
         * appended.
         * 
         * @param int errCode
         */
        public LocationSearchException(int errCode) {
            // The argument appears only in the text; getErrCode returns -3.
            super("Location search failed with " + errCode);
            mErrCode = MappingExceptions.STATUS_LOCATION_SEARCH_FAILED;
        }
        
        /**
         * Creates an instance of the <code>LocationSearchException</code> with the specified detail message.
         * 
         * @param String message
         */
        public LocationSearchException(String message) {
            super(message);
            mErrCode = MappingExceptions.STATUS_LOCATION_SEARCH_FAILED;
        }

    }


    /**
     * TileCountsNotFoundException
     * 
     * Tile counts not found failed exception type
     */
    public static final class TileCountsNotFoundException extends MappingException {
        
        /** Support for the serialization/deserialization of the instances. */
        private static final long serialVersionUID = 1L;
        
        
        /**
         * Creates an instance of the <code>TileCountsNotFoundException</code> with default settings and message.
         */
        public TileCountsNotFoundException() {
            // There is only this constructor, so the message is always the same and the code is
            // -7.
            super("Tile counts not found");
            mErrCode = MappingExceptions.STATUS_TILE_COUNTS_NOT_FOUND;
        }

    }


    /**
     * TileOverlayNotFoundException
     * 
     * Tile overlay not found failed exception type
     */
    public static final class TileOverlayNotFoundException extends MappingException {
    	
        /** Support for the serialization/deserialization of the instances. */
        private static final long serialVersionUID = 1L;
        
        /**
         * Creates an instance of the <code>TileOverlayNotFoundException</code> with default settings and message.
         */
        public TileOverlayNotFoundException() {
            // There is only this constructor, so the message is always the same and the code is
            // -5.
            super("Tile overlay not found");
            mErrCode = MappingExceptions.STATUS_TILE_OVERLAY_NOT_FOUND;
        }

    }
}
