/*
 * Holds shared integer codes for player errors, player states and messages, media types,
 * statistics keys and network states, plus two checks on state values. The codes are plain ints
 * compared by value. MediaProbe's Java probe returns several of these error values as literals,
 * for example -46 for ERR_HTTP_401_UNAUTHORIZED and -219 for ERR_PLAYLIST_FORMAT_NOT_SUPPORTED.
 */
package com.bravetro.media;

public class PlayerConstants {
    /* List of player errors */
    public static final int ERR_NO_ERROR = 0;
    /**
     * Error codes are negative, and 0 means success. From -1 to -59 only -4 and -5 are unused, but
     * the values do not follow name order: ERR_HTTP_404_NOT_FOUND is -54 while
     * ERR_PLAYLIST_MAX_REDIRECTS is -48. A run of names therefore says nothing about a run of
     * values.
     */
    public static final int ERR_INIT_FAILED = -1;
    public static final int ERR_ALLOC_FAILED = -2;
    public static final int ERR_THREAD_INIT_FAILED = -3;
    public static final int ERR_FAIL_TO_CONNECT = -6;
    public static final int ERR_NO_AUDIO_STREAM_FOUND = -7;
    public static final int ERR_END_OF_FILE = -8;
    public static final int ERR_NO_NETWORK_ACCESS = -9;
    public static final int ERR_INVALID_URL = -10;
    public static final int ERR_INVALID_PLAYER_STATE = -11;
    public static final int ERR_UNSUPPORTED_PROTOCOL = -12;
    public static final int ERR_END_OF_CACHED_DATA = -13;
    public static final int ERR_SDL_AUDIO_INIT_FAILED = -14;
    public static final int ERR_OPEN_DECODER_FAILED = -15;
    public static final int ERR_DECODER_NOT_FOUND = -16;
    public static final int ERR_EXIT_REQUESTED = -17;
    public static final int ERR_READ_TIMEOUT = -18;
    public static final int ERR_CONNECTION_DROPPED = -19;
    public static final int ERR_INVALID_STREAM_INFO = -20;
    public static final int ERR_CONNECTION_TIMEOUT = -21;
    public static final int ERR_NETWORK_RECOVER_TIMEOUT = -22;
    public static final int ERR_INVALID_POINTER = -23;
    public static final int ERR_OUT_OF_MEMORY = -24;
    public static final int ERR_SEEK_NOT_SUPPORTED = -25;
    public static final int ERR_PLAYLIST_ITEM_INVALID = -26;
    public static final int ERR_INVALID_PLAYLIST_STATE = -27;
    /**
     * MediaProbe's Java probe also returns -28 for an empty playlist or for playlists nested more
     * than four deep.
     */
    public static final int ERR_PLAYLIST_EMPTY = -28;
    public static final int ERR_PLAYLIST_MAX_REPEAT_REACHED = -29;
    public static final int ERR_PLAYLIST_PARSE_FAILED = -30;
    public static final int ERR_UNSUPPORTED_FORMAT = -31;
    public static final int ERR_INVALID_PARAMETER = -32;
    public static final int ERR_CUE_NOT_AVAILABLE = -33;
    public static final int ERR_CUE_UPDATE_FAILED = -34;
    public static final int ERR_NETWORK_UNREACHABLE = -35;
    public static final int ERR_AUTHENTICATION_CANCELED = -36;
    public static final int ERR_UNABLE_TO_RESOLVE_MEDIA_INFO = -37;
    public static final int ERR_PHONE_IN_USE = -38;
    public static final int ERR_THREAD_WAIT_FAILED = -39;
    public static final int ERR_WAITING_FOR_NETWORK_ACCESS = -40;
    public static final int ERR_SERVER_FULL = -41;
    public static final int ERR_SERVER_OFFLINE = -42;
    public static final int ERR_HTTP_500 = -43;
    public static final int ERR_HTTP_502 = -44;
    public static final int ERR_UNSUPPORTED_HTTP_REDIRECT = -45;
    /**
     * MediaProbe's Java probe returns this value on an HTTP 401 response.
     */
    public static final int ERR_HTTP_401_UNAUTHORIZED = -46;
    public static final int ERR_HTTP_403_FORBIDDEN = -47;
    public static final int ERR_HTTP_404_NOT_FOUND = -54;
    public static final int ERR_HTTP_400_ERRORS = -53;
    public static final int ERR_HTTP_410_GONE = -55;
    public static final int ERR_HTTP_OTHER_4XX = -59;
    public static final int ERR_PLAYLIST_MAX_REDIRECTS = -48;
    public static final int ERR_DATA_GUARD_ACTIVE = -51;
    public static final int ERR_MUTEX_LOCK_FAILED = -49;
    public static final int ERR_INVALID_CACHE_STATE = -50;
    public static final int ERR_INVALID_CORE_PLAYER_INSTANCE = -52;
    public static final int ERR_MMSH_PROTOCOL_NEEDED = -58;
    public static final int ERR_MAX_INVALID_PACKETS_REACHED = -57;
    public static final int ERR_NO_PACKET_AVAILABLE = -56;

    /**
     * A second block of codes, running from -200 to -219 with no gaps.
     */
    public static final int ERR_ANDROID_SERVICE_DISCONNECTED = -200;
    public static final int ERR_DATABASE_NOT_ACCESSIBLE = -201;
    public static final int ERR_DATABASE_EXCEPTION = -202;
    public static final int ERR_NO_FAVORITE_STATIONS_FOUND = -203;
    public static final int ERR_NO_STATIONS_AVAILABLE = -204;
    public static final int ERR_SAX_EXCEPTION = -205;
    public static final int ERR_UNEXPECTED_ERROR = -206;
    public static final int ERR_REQUEST_NOT_FOUND = -207;
    public static final int ERR_INVALID_STREAM_ENGINE = -208;
    public static final int ERR_ANDROID_MEDIA_FAILURE = -209;
    public static final int ERR_TOO_MANY_REDIRECTS = -210;
    public static final int ERR_INIT_CACHE_FAILED = -211;
    public static final int ERR_INIT_STREAM_SERVER_FAILED = -212;
    public static final int ERR_MEDIAPLAYER_PREPARE_FAILED = -213;
    public static final int ERR_MEDIAPLAYER_START_FAILED = -214;
    public static final int ERR_ANDROID_MEDIA_SERVER_DIED = -215;
    public static final int ERR_MEDIAPLAYER_PAUSE_FAILED = -216;
    public static final int ERR_CACHE_WRITE_FAILED = -217;
    public static final int ERR_PLAYLIST_OPEN_FAILED = -218;
    /**
     * MediaProbe's Java probe returns -219 for a playlist mime with no matching parser.
     */
    public static final int ERR_PLAYLIST_FORMAT_NOT_SUPPORTED = -219;

    /* List of notable player internal states */
    public static final int STATE_PLAYER_IDLE = 0;
    /**
     * States use 0 to 3, 6 to 8 and 10 to 12, leaving 4, 5 and 9 unused. isPlaybackState accepts
     * exactly these ten values.
     */
    public static final int STATE_PLAYER_CONNECTING = 1;
    public static final int STATE_PLAYER_PREBUFFERING = 2;
    public static final int STATE_PLAYER_REBUFFERING = 3;
    public static final int STATE_PLAYER_PAUSED = 6;
    public static final int STATE_PLAYER_STOPPING = 7;
    public static final int STATE_PLAYER_STOPPED = 8;
    public static final int STATE_PLAYER_PLAYING = 10;
    public static final int STATE_PLAYER_PREPARING = 11;
    public static final int STATE_PLAYER_WAITING = 12;

    /* Additional player messages */
    public static final int STATE_DOWNLOAD_DROPPED = 20;
    /**
     * Message values of 20 and up share the int space with the states, but isPlaybackState rejects
     * them.
     */
    public static final int STATE_DOWNLOAD_RECOVERED = 21;
    public static final int STATE_RECORD_STARTED = 30;
    public static final int STATE_RECORD_STOPPED = 31;
    public static final int STATE_CUE_POINTS_UPDATED = 40;
    public static final int STATE_CUE_POINT_TRIGGERED = 41;
    public static final int STATE_PLAYLIST_UPDATED = 42;
    public static final int STATE_AUTH_REQUEST = 43;

    /* Media Types */
    public static final int MEDIA_TYPE_UNKNOWN = 0;
    public static final int MEDIA_TYPE_REMOTE_FILE = 1;
    public static final int MEDIA_TYPE_LIVE_STREAM = 2;
    public static final int MEDIA_TYPE_LOCAL_FILE = 3;

    /* Statistic keys */
    public static final int STATS_TOTAL_DOWNLOAD_BYTES = 1;
    public static final int STATS_TOTAL_PLAYBACK_SEC = 2;
    public static final int STATS_DOWNLOAD_RATE = 3;

    /* Network state types */
    public static final int NET_STATE_UNKNOWN = 0;
    public static final int NET_STATE_MOBILE_AVAILABLE = 1;
    public static final int NET_STATE_UNLM_AVAILABLE = 2;
    public static final int NET_STATE_UNAVAILABLE = 3;
    public static final int NET_STATE_INDEFINETELY_UNAVAILABLE = 4;

    /**
     * True only for the ten STATE_PLAYER_* values. Message codes such as 42
     * (STATE_PLAYLIST_UPDATED), error codes and unused numbers such as 4 all return false.
     */
    public static boolean isPlaybackState(int playerState) {
        return ((PlayerConstants.STATE_PLAYER_IDLE == playerState) ||
                (PlayerConstants.STATE_PLAYER_CONNECTING == playerState) ||
                (PlayerConstants.STATE_PLAYER_PREBUFFERING == playerState) ||
                (PlayerConstants.STATE_PLAYER_REBUFFERING == playerState) ||
                (PlayerConstants.STATE_PLAYER_PAUSED == playerState) ||
                (PlayerConstants.STATE_PLAYER_STOPPING == playerState) ||
                (PlayerConstants.STATE_PLAYER_STOPPED == playerState) ||
                (PlayerConstants.STATE_PLAYER_PLAYING == playerState) ||
                (PlayerConstants.STATE_PLAYER_PREPARING == playerState) ||
                (PlayerConstants.STATE_PLAYER_WAITING == playerState));
    }

    /**
     * Checks only that the value is not idle (0) or stopped (8), so any other int passes,
     * including messages and errors: 42, -6 and paused (6) all return true. Pair it with
     * isPlaybackState when the value may not be a player state.
     */
    public static boolean isPlaybackActive(int playerState) {
        return (PlayerConstants.STATE_PLAYER_IDLE != playerState) &&
                (PlayerConstants.STATE_PLAYER_STOPPED != playerState);
    }
}
