package com.telnedex.lib.wifi;

/** Container for the WiFi exception classes.
 *      
 */
public final class WiFiExceptions {

	/** Prevents direct instantiation of the WiFiExceptions class. <br><br>
	 */
	protected WiFiExceptions() {
		// The class is final, so this protected constructor is reachable only from this package.
		super();
	}

	/** 
	 * WiFiAdapter association exception.
	 * Thrown when the adapter could not associate with a network.
	 */
	public final static class AdapterAssociateException extends WiFiException {

		/** Create a new exception with default error message
		 */
		public AdapterAssociateException() {
			// Fixed message. toString() yields "WiFiException: Could not associate to network".
			super("Could not associate to network");
		}
	}

	/** 
	 * WiFiAdapter authentication exception.
	 * Thrown when the adapter could not authenticate with a network.
	 */
	public final static class AdapterAuthenticateException extends WiFiException {

		/** Create a new exception with default error message
		 */
		public AdapterAuthenticateException() {
			// Fixed message. toString() yields "WiFiException: Could not Authenticate to network".
			super("Could not Authenticate to network");
		}
	}

	/**
	 * This exception is thrown if we try to associate to a
	 * network to which the WiFi card is already connected
	 */
	public final static class AdapterConnectedException extends WiFiException {

		/**
		 * Create a new exception with default error message
		 */
		public AdapterConnectedException() {
			// Fixed message. toString() yields "WiFiException: Already connected Exception".
			super("Already connected Exception");
		}
	}

	/**
	 * Thrown when the WiFi Adapter has not been initialized.
	 */
	public final static class AdapterException extends WiFiException {

		/**
		 * Create a new exception with default error message
		 */
		public AdapterException() {
			// Fixed message, shown by toString() after the "WiFiException: " prefix.
			super("WiFi Card Adapter not initialized");
		}
	}

	/** 
	 * Exception thrown when WiFi card fails to receive an IP address  
	 *      
	 */
	public final static class AdapterIPException extends WiFiException {

		/** Create a new exception with default error message
		 */
		public AdapterIPException() {
			// Fixed message. toString() yields "WiFiException: Could not get IP Address".
			super("Could not get IP Address");
		}
	}

	/** 
	 * WiFiAdapter NotConnectedException.
	 *
	 * This occurs if the wifi card is asked to perform an action
	 * on a network but is not connected  
	 *      
	 */
	public final static class AdapterNotConnectedException extends WiFiException {

		/** Create a new exception with default error message
		 */
		public AdapterNotConnectedException() {
			// Fixed message. toString() yields "WiFiException: WiFi Adapter not connected".
			super("WiFi Adapter not connected");
		}
	}

	/** 
	 * Default WiFi exception.
	 */
	public final static class DefaultWiFiException extends WiFiException {

		/** Create a new exception with default error message
		 */
		public DefaultWiFiException() {
			// Fixed message. toString() yields "WiFiException: Default WiFi Exception".
			super("Default WiFi Exception");
		}
	}

	/**
	 * This exception is thrown if scan list is null(never scanned) or
	 * scanning has just started or no networks available
	 */
	public final static class EmptyScanList extends WiFiException {

		/**
		 * Create a new exception with default error message
		 */
		public EmptyScanList() {
			// Fixed message covering both a scan never run and an empty result.
			super("Scan was either not started or no networks available");
		}
	}

	/** 
	 * Adapter Initialize Exception
	 * 
	 * This is thrown when the WiFi card was not initialized properly 
	 *      
	 */
	public final static class InitializeException extends WiFiException {

		/** Create a new exception with default error message
		 */
		public InitializeException() {
			// Fixed message. toString() yields "WiFiException: Could not initialize".
			super("Could not initialize");
		}
	}

	/**
	 * This exception is thrown if the requested network SSID
	 * is not connected
	 */
	public final static class NetworkNotConnected extends WiFiException {

		/**
		 * Create a new exception with default error message
		 */
		public NetworkNotConnected() {
			// Fixed message. toString() yields "WiFiException: Network SSID not connected".
			super("Network SSID not connected");
		}
	}

	/** 
	 * A connection was requested on a network or AP
	 * to which the WiFi adapter is not associated.
	 */
	public final static class NotAssociatedException extends WiFiException {

		/** Create a new exception with default error message
		 */
		public NotAssociatedException() {
			// Fixed message. toString() yields "WiFiException: Network not associated".
			super("Network not associated");
		}
	}

	/** Thrown when a mode or operation is not supported  
	 *      
	 */
	public final static class NotSupportedException extends WiFiException {

		/** Create a new exception with default error message
		 */
		public NotSupportedException() {
			// Fixed message. toString() yields "WiFiException: Mode not supported".
			super("Mode not supported");
		}
	}

	/** 
	 * This exception is thrown when a request is sent to the adapter 
	 * while its radio is turned off.  
	 * 
	 */
	public final static class RadioOffException extends WiFiException {
	
		/** Create a new exception with default error message
		 */
		public RadioOffException() {
			// Fixed message. toString() yields "WiFiException: WiFi Radio is turned Off".
			super("WiFi Radio is turned Off");
		}
	}

	/**
	 *  This exception is thrown if same asynchronous request is sent while the previous request
	 *  is still in progress
	 */
	public final static class RequestInProgressException extends WiFiException {

		/**
		 * Create a new exception with default error message
		 */
		public RequestInProgressException() {
			// Fixed message. toString() yields "WiFiException: WiFi Request In Progress".
			super("WiFi Request In Progress");
		}
	}

	/**
	 * This exception is thrown if the current request has timed out
	 */
	public final static class TimeoutException extends WiFiException {

		/**
		 * Create a new exception with default error message
		 */
		public TimeoutException() {
			// Fixed message. toString() yields "WiFiException: Operation timed out".
			super("Operation timed out");
		}
	}

	/** Base WiFi exception class.
	 *
	 * Defines base class for WiFi exceptions.
	 *      
	 */
	public static class WiFiException extends Exception {

		/**
		 * The constructors are package-private, so only classes in this package can create these
		 * exceptions.
		 */
		private static final long serialVersionUID = 1L;

		/** Default constructor.
		 */
		WiFiException() {
			// Initialize base exception class.
			super();
		}

		/** Constructor with an exception message.
		 */
		WiFiException(String s) {
			// Initialize base exception class.
			super(s);
		}

		/** Gets this object as a string.
		 * 
		 * @return This object formatted as a string WiFiException: ..
		 */
		@Override
		public String toString() {
			// The subclass name never appears. With the no-argument constructor this yields
			// "WiFiException: null".
			return "WiFiException: " + getMessage();
		}
	}

	/**
	 * This exception is thrown if WiFi Support is not enabled in the device
	 */

	public final static class WiFiNotSupported extends WiFiException {
	
		/**
		 * Create a new exception with default error message
		 */
		public WiFiNotSupported() {
			// Fixed message. toString() yields "WiFiException: WiFi support not enabled".
			super("WiFi support not enabled");
		}

	}
}
