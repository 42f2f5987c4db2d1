/*
 * Holds hard-coded int ids for string resources, grouped under the nested Strings class.
 * ErrorMessages passes the error_* ids to Context.getString, so each value must equal the id of a
 * string in the app's packaged resources. A value with no matching resource is not caught when
 * building; getString throws Resources.NotFoundException when that message is first requested at
 * runtime.
 */
package com.bravetro.xiialive.player;

/**
 * Declares no members of its own besides the nested class, so it serves purely as a namespace for
 * the constants.
 */
public final class ResourceIds {
	/**
	 * Every field is a static final int initialised with a literal, which makes it a compile-time
	 * constant that Java inlines into the classes that use it. Changing a value therefore takes
	 * effect only once those classes are recompiled as well. ErrorMessages reads
	 * error_unsupported_media, error_request_not_found and error_internal_error with the error
	 * code as a format argument.
	 */
	public static final class Strings {
		public static final int state_connecting = 2131231077;
		public static final int state_paused = 2131231078;
		public static final int state_playing = 2131231080;
		public static final int state_preparing = 2131231081;
		public static final int state_stopped = 2131231082;
		public static final int state_stopping = 2131231083;
		public static final int state_streaming = 2131231084;
		public static final int state_phone_in_use = 2131231079;
		public static final int state_reconnecting = 2131231385;
		public static final int state_buffering_percent = 2131231384;

		/**
		 * Two similarly named pairs sit side by side with different ids:
		 * error_db_inaccessible/error_db_exception and
		 * error_database_not_accessible/error_database_exception. ErrorMessages reads the
		 * error_database_* pair, for codes -201 and -202.
		 */
		public static final int error_fail_to_connect = 2131230937;
		public static final int error_connection_dropped = 2131230933;
		public static final int error_data_guard_active = 2131230934;
		public static final int error_db_inaccessible = 2131230936;
		public static final int error_db_exception  = 2131230935;
		public static final int error_find_user_location_failed = 2131230938;
		public static final int error_location_disabled = 2131230940;
		public static final int error_invalid_url = 2131230939;
		public static final int error_max_retries_reached = 2131230941;
		public static final int error_network_unreachable = 2131230942;
		public static final int error_phone_in_use = 2131230943;
		public static final int error_playlist_empty = 2131230944;
		public static final int error_playlist_parse_failed = 2131230945;
		public static final int error_read_timeout = 2131230946;
		public static final int error_request_timeout = 2131230947;
		public static final int error_server_full = 2131230948;
		public static final int error_server_offline = 2131230949;
		public static final int error_unexpected_error = 2131230951;
		public static final int error_invalid_params = 2131231327;
		public static final int error_sax_exception = 2131231253;
		
		public static final int error_unsupported_media = 2131231336;
		public static final int error_open_playlist_failed = 2131231333;
		public static final int error_request_not_found = 2131231334;
		public static final int error_no_stations_available = 2131231332;
		public static final int error_no_favorite_stations_found = 2131231330;
		public static final int error_database_not_accessible = 2131231321;
		public static final int error_database_exception = 2131231320;
		public static final int error_android_service_disconnected = 2131231317;
		public static final int error_authentication_canceled = 2131231318;
		public static final int error_connection_timeout = 2131231319;
		public static final int error_max_redirect_reached = 2131231328;
		public static final int error_unsupported_http_redirect = 2131231335;
		public static final int error_no_network_access = 2131231331;
		public static final int error_waiting_for_network_access = 2131231337;
		public static final int error_network_recover_timeout = 2131231329;
		public static final int error_http_403 = 2131231323;
		public static final int error_http_401 = 2131231322;
		public static final int error_http_500 = 2131231324;
		public static final int error_http_502 = 2131231325;
		public static final int error_internal_error = 2131231326;

	}
}
