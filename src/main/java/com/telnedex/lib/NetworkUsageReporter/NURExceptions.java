package com.telnedex.lib.NetworkUsageReporter;

/**
 * Holder for the usage reporter's exception types; the private constructor keeps it from being
 * instantiated.
 */
public final class NURExceptions {

	/**
	 * Shared base type, so callers can catch every usage reporter error with one handler.
	 */
	public static class NURException extends Exception {
		/**
		 * Exception is Serializable; a fixed UID keeps the serialized form stable when the class
		 * changes.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Package-private, so only code in this package can create a base exception directly;
		 * elsewhere only the public subclasses can be constructed.
		 */
		NURException() {
		}

		NURException(String msg) {
			super(msg);
		}

		/**
		 * With the no-argument constructor the message is null, so this gives "NUR Exception:
		 * null".
		 */
		@Override
		public String toString() {
			return "NUR Exception: " + this.getMessage();
		}
	}

	/** Thrown when no username is supplied. */
	public static final class UserException extends NURException {
		/**
		 * Each subclass is final and carries a fixed message, so the type alone tells which input
		 * was missing.
		 */
		public UserException() {
			super("username has to be supplied");
		}
	}

	/** Thrown when no SSID is supplied. */
	public static final class SSIDException extends NURException {
		public SSIDException() {
			super("SSID has to be supplied");
		}
	}

	/** Thrown when no SCC is supplied. */
	public static final class SCCException extends NURException {
		public SCCException() {
			super("SCC has to be supplied");
		}
	}

	/** Thrown when no brand is supplied. */
	public static final class BrandException extends NURException {
		public BrandException() {
			super("Brand has to be supplied");
		}
	}

	/** Thrown when no language is supplied. */
	public static final class LangException extends NURException {
		public LangException() {
			super("Language has to be supplied");
		}
	}

	/** Thrown when no IP address is supplied. */
	public static final class IPAddrException extends NURException {
		public IPAddrException() {
			super("IP Address has to be supplied");
		}
	}

	/** Thrown when no IP mask is supplied. */
	public static final class IPMaskException extends NURException {
		public IPMaskException() {
			super("IP Mask has to be supplied");
		}
	}

	/** Thrown when no gateway address is supplied. */
	public static final class IPGatewayException extends NURException {
		public IPGatewayException() {
			super("Gateway IP Address has to be supplied");
		}
	}

	/** Thrown when no DNS address is supplied. */
	public static final class IPDNSException extends NURException {
		public IPDNSException() {
			super("IP DNS has to be supplied");
		}
	}

	/** Thrown when no DHCP address is supplied. */
	public static final class IPDHCPException extends NURException {
		public IPDHCPException() {
			super("IP DHCP has to be supplied");
		}
	}

	/** Thrown when no card MAC address is supplied. */
	public static final class CardMACException extends NURException {
		public CardMACException() {
			super("Card MAC Address has to be supplied");
		}
	}

	/** Thrown when no OS is supplied. */
	public static final class OSException extends NURException {
		public OSException() {
			super("OS has to be supplied");
		}
	}

	/** Thrown when no login URL is supplied. */
	public static final class LoginURLException extends NURException {
		public LoginURLException() {
			super("Login URL has to be supplied");
		}
	}

	/** Thrown when no login script name is supplied. */
	public static final class LoginScriptException extends NURException {
		public LoginScriptException() {
			super("Login Script name has to be supplied");
		}
	}

	/** Thrown when no configuration URL is supplied. */
	public static final class CFUException extends NURException {
		public CFUException() {
			super("Configuration URL has to be supplied");
		}
	}

	/** Thrown when no client software version is supplied. */
	public static final class SwvException extends NURException {
		public SwvException() {
			super("Client software version has to be supplied");
		}
	}

	private NURExceptions() {

	}

}
