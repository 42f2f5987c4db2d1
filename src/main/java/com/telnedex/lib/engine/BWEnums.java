package com.telnedex.lib.engine;

/**
 * Holder for the engine's enum-like types. Each value carries the int code (mValue) that the
 * configuration data, the data stores and the scripts use.
 */
public final class BWEnums {
	private BWEnums() { }

	/**
	 * Association (security) mode of a network. Codes as in the config's AssocMode element.
	 */
	public static final class AssocMode {
		public static final AssocMode MODE_UNKNOWN  = new AssocMode(0, "UNKNOWN");
		public static final AssocMode MODE_OPEN     = new AssocMode(1, "OPEN");
		public static final AssocMode MODE_WEP      = new AssocMode(2, "WEP");
		public static final AssocMode MODE_WPA      = new AssocMode(3, "WPA");
		public static final AssocMode MODE_WPA2     = new AssocMode(4, "WPA2");
		public static final AssocMode MODE_WPA_PSK  = new AssocMode(5, "WPA-PSK");
		public static final AssocMode MODE_WPA2_PSK = new AssocMode(6, "WPA2-PSK");
		public static final AssocMode MODE_WPA_EAP  = new AssocMode(7, "WPA-EAP");
		public static final AssocMode MODE_WPA2_EAP = new AssocMode(8, "WPA2-EAP");
		private static final AssocMode[] VALUES = { MODE_UNKNOWN, MODE_OPEN, MODE_WEP, MODE_WPA, MODE_WPA2,
			MODE_WPA_PSK, MODE_WPA2_PSK, MODE_WPA_EAP, MODE_WPA2_EAP };

		public final int mValue;
		private final String mName;

		private AssocMode(int value, String name) {
			mValue = value;
			mName = name;
		}

		/**
		 * Unlisted codes give MODE_UNKNOWN.
		 */
		public static AssocMode assocMode(int value) {
			return (value >= 0 && value < VALUES.length) ? VALUES[value] : MODE_UNKNOWN;
		}

		public static String toString(AssocMode mode) {
			return (mode == null) ? MODE_UNKNOWN.mName : mode.mName;
		}
	}

	/**
	 * Connection state of the Wi-Fi adapter as the engine tracks it.
	 */
	public static final class ConnectionState {
		public static final ConnectionState CONN_POWEREDOFF         = new ConnectionState(0);
		public static final ConnectionState CONN_DISCONNECTED       = new ConnectionState(1);
		public static final ConnectionState CONN_ASSOCIATING        = new ConnectionState(2);
		public static final ConnectionState CONN_ASSOCIATED         = new ConnectionState(3);
		public static final ConnectionState CONN_AUTHENTICATING     = new ConnectionState(4);
		public static final ConnectionState CONN_EAP_AUTHENTICATING = new ConnectionState(5);
		public static final ConnectionState CONN_EAP_USERINPUT      = new ConnectionState(6);
		public static final ConnectionState CONN_EAP_AUTHENTICATED  = new ConnectionState(7);
		public static final ConnectionState CONN_CONFIGURINGIP      = new ConnectionState(8);
		public static final ConnectionState CONN_CONNECTED          = new ConnectionState(9);
		public static final ConnectionState CONN_RELEASINGIP        = new ConnectionState(10);
		public static final ConnectionState CONN_RELEASEDIP         = new ConnectionState(11);
		public static final ConnectionState CONN_DISASSOCIATING     = new ConnectionState(12);

		public final int mValue;

		private ConnectionState(int value) {
			mValue = value;
		}
	}

	/**
	 * Encryption (cipher) type of a network. Codes as in the config's EncType element.
	 */
	public static final class EncryptionType {
		public static final EncryptionType TYPE_NONE = new EncryptionType(1);
		public static final EncryptionType TYPE_WEP  = new EncryptionType(2);
		public static final EncryptionType TYPE_TKIP = new EncryptionType(3);
		public static final EncryptionType TYPE_AES  = new EncryptionType(4);
		public static final EncryptionType TYPE_CCMP = new EncryptionType(5);

		public final int mValue;

		private EncryptionType(int value) {
			mValue = value;
		}

		/**
		 * Unlisted codes give TYPE_NONE.
		 */
		public static EncryptionType encryptionType(int value) {
			EncryptionType[] all = { TYPE_NONE, TYPE_WEP, TYPE_TKIP, TYPE_AES, TYPE_CCMP };
			for (EncryptionType t : all) {
				if (t.mValue == value)
					return t;
			}
			return TYPE_NONE;
		}
	}

	/**
	 * How the IP address is obtained. mValueString is the name scripts use.
	 */
	public static final class IPSetMode {
		public static final IPSetMode MODE_DHCP    = new IPSetMode(1, "dhcp");
		public static final IPSetMode MODE_STATIC  = new IPSetMode(2, "static");
		public static final IPSetMode MODE_PRIVATE = new IPSetMode(3, "private");

		public final int mValue;
		public final String mValueString;

		private IPSetMode(int value, String valueString) {
			mValue = value;
			mValueString = valueString;
		}

		/**
		 * Case-insensitive lookup by name; null when the name is none of the modes.
		 */
		public static IPSetMode ipSetMode(String name) {
			IPSetMode[] all = { MODE_DHCP, MODE_STATIC, MODE_PRIVATE };
			for (IPSetMode m : all) {
				if (m.mValueString.equalsIgnoreCase(name))
					return m;
			}
			return null;
		}
	}

	/**
	 * Trace log categories. mValue is a bit mask: a logger set to one category logs every
	 * category whose bits it shares.
	 */
	public static final class LogCategory {
		public static final LogCategory OFF           = new LogCategory(0);
		public static final LogCategory ERROR         = new LogCategory(1);
		public static final LogCategory WARNING       = new LogCategory(2);
		public static final LogCategory INFORMATIONAL = new LogCategory(4);
		public static final LogCategory NON_ERROR     = new LogCategory(2 | 4);
		public static final LogCategory ALL           = new LogCategory(1 | 2 | 4);

		public final int mValue;

		private LogCategory(int value) {
			mValue = value;
		}
	}

	/**
	 * Kind of captcha challenge a login script may ask for.
	 */
	public static final class CaptchaType {
		public static final CaptchaType CAPTCHATYPE_GRAPHIC = new CaptchaType(1);
		public static final CaptchaType CAPTCHATYPE_AUDIO   = new CaptchaType(2);
		public static final CaptchaType CAPTCHATYPE_TEXT    = new CaptchaType(3);

		public final int mValue;

		private CaptchaType(int value) {
			mValue = value;
		}
	}
}
