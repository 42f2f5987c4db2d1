/*
 * Turns integer status codes into user-facing text. isErrorCode treats every value other than 0
 * and 8 as an error. getErrorMessage looks each code up in a switch and reads most messages from
 * string resources whose ids come from ResourceIds.Strings; three of those strings also take the
 * code itself as a format argument. Codes with no case fall through to a generic internal-error
 * message that includes the number, so callers get a string for any int.
 */
package com.bravetro.xiialive.player;

import android.content.Context;

public class ErrorMessages {

	/**
	 * Returns false only for 0 and 8; any other value, positive or negative, counts as an error.
	 * getErrorMessage has no case for 8, so passing 8 there yields the generic internal-error
	 * text.
	 */
	public static boolean isErrorCode(int errorCode) {
		return (errorCode != 0 && 8 != errorCode);
	}


	
	/**
	 * Codes 0 and -59 return fixed English literals without touching resources. Every other branch
	 * calls Context.getString, which needs a non-null context and throws
	 * Resources.NotFoundException if the id matches no string resource.
	 */
	public static String getErrorMessage(Context context, int errorCode) {

        String errorMessage;

        switch (errorCode) {
		case 0:
			errorMessage = "no error";
			break;

		case -6:
			errorMessage = context.getString(ResourceIds.Strings.error_fail_to_connect);
			break;

		case -19:
			errorMessage = context.getString(ResourceIds.Strings.error_connection_dropped);
			break;

		case -10:
			errorMessage = context.getString(ResourceIds.Strings.error_invalid_url);
			break;

		case -9:
			errorMessage = context.getString(ResourceIds.Strings.error_no_network_access);
			break;

		case -40:
			errorMessage = context.getString(ResourceIds.Strings.error_waiting_for_network_access);
			break;

		case -35:
			errorMessage = context.getString(ResourceIds.Strings.error_network_unreachable);
			break;

		// These six codes share one message and pass the code as the format argument, so -12 gives
		// the unsupported-media text filled in with -12.
		case -7:
		case -12:
		case -16:
        case -20:
        case -31:
        case -219:
			errorMessage = context.getString(ResourceIds.Strings.error_unsupported_media, errorCode);
			break;

		case -29:
			errorMessage = context.getString(ResourceIds.Strings.error_max_retries_reached);
			break;

		case -18:
			errorMessage = context.getString(ResourceIds.Strings.error_read_timeout);
			break;

		case -21:
			errorMessage = context.getString(ResourceIds.Strings.error_connection_timeout);
			break;

		case -22:
			errorMessage = context.getString(ResourceIds.Strings.error_network_recover_timeout);
			break;

		case -218:
			errorMessage = context.getString(ResourceIds.Strings.error_open_playlist_failed);
			break;

		case -42:
			errorMessage = context.getString(ResourceIds.Strings.error_server_offline);
			break;

		case -43:
			errorMessage = context.getString(ResourceIds.Strings.error_http_500);
			break;

		case -44:
			errorMessage = context.getString(ResourceIds.Strings.error_http_502);
			break;

		case -45:
			errorMessage = context.getString(ResourceIds.Strings.error_unsupported_http_redirect);
			break;

		case -59:
			errorMessage = "http 4xx";
			break;

		case -48:
			errorMessage = context.getString(ResourceIds.Strings.error_max_redirect_reached);
			break;
			
		// Uses the same message and format argument as the -54, -55 and -207 group further down.
		case -53:
			errorMessage = context.getString(ResourceIds.Strings.error_request_not_found, errorCode);
			break;

		case -41:
			errorMessage = context.getString(ResourceIds.Strings.error_server_full);
			break;

		case -47:
			errorMessage = context.getString(ResourceIds.Strings.error_http_403);
			break;

		case -28:
			errorMessage = context.getString(ResourceIds.Strings.error_playlist_empty);
			break;

		case -30:
			errorMessage = context.getString(ResourceIds.Strings.error_playlist_parse_failed);
			break;

		case -54:
		case -55:
        case -207:
			errorMessage = context.getString(ResourceIds.Strings.error_request_not_found, errorCode);
			break;

		case -36:
			errorMessage = context.getString(ResourceIds.Strings.error_authentication_canceled);
			break;

		case -38:
			errorMessage = context.getString(ResourceIds.Strings.error_phone_in_use);
			break;

		case -46:
			errorMessage = context.getString(ResourceIds.Strings.error_http_401);
			break;

		case -204:
			errorMessage = context.getString(ResourceIds.Strings.error_no_stations_available);
			break;

		case -51:
			errorMessage = context.getString(ResourceIds.Strings.error_data_guard_active);
			break;

		case -203:
			errorMessage = context.getString(ResourceIds.Strings.error_no_favorite_stations_found);
			break;

		case -200:
			errorMessage = context.getString(ResourceIds.Strings.error_android_service_disconnected);
			break;

		case -202:
			errorMessage = context.getString(ResourceIds.Strings.error_database_exception);
			break;

		case -201:
			errorMessage = context.getString(ResourceIds.Strings.error_database_not_accessible);
			break;

		// Any unlisted code, such as 8 or -1000, lands here and is formatted into the
		// internal-error string.
		default:
			errorMessage = context.getString(ResourceIds.Strings.error_internal_error, errorCode);
			break;
		}

		return errorMessage;
	}

}
