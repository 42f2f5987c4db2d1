/*
 * Groups the config updater's checked exceptions as nested classes under one holder that cannot be
 * instantiated, so callers import each exception by name. Every nested exception extends
 * ConfigException, so one catch of that type handles them all, and its toString labels the
 * message. Nearly all of them fix their message in a no-argument constructor; the request and
 * timing variants take the caller's text instead.
 */
package com.telnedex.lib.ConfigUpdater;

public final class ConfigUpdaterExceptions {
	/**
	 * The constructor is private and empty, so the holder serves only as a namespace and cannot be
	 * instantiated.
	 */
	private ConfigUpdaterExceptions() {
	}

	/**
	 * Extends Exception rather than RuntimeException, so every subclass is a checked exception
	 * that must be declared or caught.
	 */
	public static class ConfigException extends Exception {
		private static final long serialVersionUID = 1L;

		/**
		 * Both constructors are package-private, so only code in this package can create a bare
		 * ConfigException or subclass it directly.
		 */
		ConfigException() {
		}

		ConfigException(String message) {
			super(message);
		}

		/**
		 * Prefixes the message with a fixed label. After the no-argument constructor getMessage is
		 * null, and string concatenation then yields "Config Exception: null".
		 */
		public String toString() {
			return "Config Exception: " + getMessage();
		}
	}

	public static final class BadInvalidRequestAttr extends ConfigException {
		public BadInvalidRequestAttr() {
			super("Invalid Attribute value for InvalidRequest tag");
		}
	}

	public static final class DataStorePersitanceException extends
			ConfigException {
		public DataStorePersitanceException() {
			super("Config data could not be persisted");
		}
	}

	public static final class DefXmlNotFoundException extends ConfigException {
		public DefXmlNotFoundException() {
			super("Could not find default xml file");
		}
	}

	public static final class ElementNotFoundException extends ConfigException {
		public ElementNotFoundException() {
			super("Element not found");
		}
	}

	public static final class FunctionAttrMissing extends ConfigException {
		public FunctionAttrMissing() {
			super("A Required Function Attribute is missing");
		}
	}

	public static final class InitializeException extends ConfigException {
		public InitializeException() {
			super("Could not initialize");
		}
	}

	public static final class InvalidAutoUpdateAttr extends ConfigException {
		public InvalidAutoUpdateAttr() {
			super("Invalid Attribute value for Autoupdate tag");
		}
	}

	public static final class InvalidCapabilitiesVer extends ConfigException {
		public InvalidCapabilitiesVer() {
			super("Invalid Version value for capabilities tag");
		}
	}

	public static final class InvalidCapabilityVer extends ConfigException {
		public InvalidCapabilityVer() {
			super("Invalid Version value for capability tag");
		}
	}

	public static final class InvalidDefConfigAttr extends ConfigException {
		public InvalidDefConfigAttr() {
			super("Invalid Attribute value for DefaultConfig tag");
		}
	}

	public static final class InvalidFunctionAttr extends ConfigException {
		public InvalidFunctionAttr() {
			super("Invalid Attribute value for Function tag");
		}
	}

	public static final class InvalidNetworkAttr extends ConfigException {
		public InvalidNetworkAttr() {
			super("Invalid Attribute value for Network tag");
		}
	}

	public static final class InvalidNetworkListAttr extends ConfigException {
		public InvalidNetworkListAttr() {
			super("Invalid Attribute value for NetworkList tag");
		}
	}

	public static final class InvalidProfileAttr extends ConfigException {
		public InvalidProfileAttr() {
			super("Invalid Attribute value for Profile tag");
		}
	}

	public static final class InvalidRequestException extends ConfigException {
		/**
		 * Unlike most of its siblings, this exception takes its message from the caller, so the
		 * message can describe the specific request. A null argument leaves getMessage null.
		 */
		public InvalidRequestException(String string) {
			super(string);
		}
	}

	public static final class InvalidSwConfigAttr extends ConfigException {
		public InvalidSwConfigAttr() {
			super("Invalid Attribute value for SwConfig tag");
		}
	}

	public static final class InvalidSwConfigTag extends ConfigException {
		public InvalidSwConfigTag() {
			super("Invalid Swconfig tag");
		}
	}

	public static final class InvalidValue extends ConfigException {
		public InvalidValue() {
			super("Invalid Value");
		}
	}

	public static final class ProtocolAttrMissing extends ConfigException {
		public ProtocolAttrMissing() {
			super("Protocol attr missing for SwConfig tag");
		}
	}

	public static final class TimeNotElapsedException extends ConfigException {
		/**
		 * The caller's text is passed through unchanged as the detail message.
		 */
		public TimeNotElapsedException(String from) {
			super(from);
		}
	}

	public static final class UpdateException extends ConfigException {
		public UpdateException() {
			super("Could not update config data");
		}
	}

	public static final class UpdateIgnoredException extends ConfigException {
		public UpdateIgnoredException() {
			super(
					"Update ignored due to smaller version number or invalid protocol");
		}
	}

}
