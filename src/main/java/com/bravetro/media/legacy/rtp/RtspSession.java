/*
 * Serves one RTSP control connection per instance on its own thread: the constructor counts the
 * session, gives it an id, builds an RtpSender over the shared cache and starts run(). run() takes
 * one request at a time from readRequest, which maps the method line to a code and pulls CSeq,
 * client ports and the play range out of the headers read by parseHeaders, then writes the
 * matching response. SETUP passes the client address and port to the RTP sender, PLAY starts or
 * resumes it, and PAUSE sets its paused flag. The loop ends on TEARDOWN, a read error, an I/O
 * failure or a server error, after which the RTP thread is interrupted, the streams and socket are
 * closed and the active count is lowered.
 */
package com.bravetro.media.legacy.rtp;

import android.util.Log;

import com.bravetro.media.legacy.aac.AacConfig;
import com.bravetro.media.legacy.io.StreamCache;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TimeZone;

public final class RtspSession implements Runnable {
	/**
	 * Returned by readRequest when the stream ends or a request has no header lines; run() then
	 * leaves its loop.
	 */
	protected static final int RTSP_ERROR = -2;

	/**
	 * Returned for a blank request line and kept for an unrecognised method; run() only logs it,
	 * but an unrecognised method still has its headers and CSeq read.
	 */
	protected static final int RTSP_NONE = -1;

	/*
	 * request type codes
	 */
	protected static final int RTSP_OPTIONS = 1;
	protected static final int RTSP_DESCRIBE = 2;
	protected static final int RTSP_SETUP = 3;
	protected static final int RTSP_PLAY = 4;
	protected static final int RTSP_PAUSE = 5;
	protected static final int RTSP_TEARDOWN = 6;

	/*
	 * session states
	 */
	private static final int STATE_READY = 1;
	private static final int STATE_PLAYING = 2;
	private static final int STATE_PAUSED = 3;

	/**
	 * Shared counter from which each new session takes the next id, so the first session gets
	 * 123457.
	 */
	private static int sessionCount = 123456;
	/**
	 * Counts sessions whose run() has not finished: raised in the constructor and lowered at the
	 * end of run(), both under the class lock.
	 */
	protected static volatile int activeSessions = 0;

	/*
	 * rtsp session
	 */

	private int state;

	/*
	 * server
	 */
	private String baseUrl;

	/**
	 * Each instance has its own formatter because SimpleDateFormat is not thread-safe; the
	 * constructor switches it to GMT so the literal 'GMT' suffix is correct.
	 */
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(
			"E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);

	/*
	 * cache/video information
	 */
	private StreamCache mediaCache;

	/*
	 * client information
	 */
	private InetAddress clientAddress;
	private int sessionId;
	/**
	 * Last CSeq read, echoed in every response including the 500 error; 0 when missing or not a
	 * number.
	 */
	private int cseq;
	/**
	 * Set only from a SETUP Transport header whose two ports both fall in 0..65535; otherwise the
	 * previous value (initially 0) stays.
	 */
	private int clientPort;
	private int clientRtcpPort;
	/**
	 * Start of the PLAY npt range in seconds, or -1 when the last PLAY had none or it did not
	 * parse.
	 */
	private float rangeStart;

	/* RTP session */
	private RtpSender rtpSession;

	/*
	 * socket information
	 */
	private Socket socket;

	private BufferedWriter responseWriter;
	private BufferedReader requestReader;

	public RtspSession(String baseUrl, Socket socket, StreamCache mCache) {
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		synchronized (RtspSession.class) {
			activeSessions++;
		}

		/*
		 * copy data
		 */
		this.baseUrl = baseUrl;
		this.socket = socket;
		this.mediaCache = mCache;

		/*
		 * get ready
		 */
		try {
			// Failure to enable keep-alive is ignored; the session works without it.
			this.socket.setKeepAlive(true);
		} catch (SocketException e) {
		}
		clientAddress = socket.getInetAddress();

		synchronized (this) {
			/*
			 * each time we get a new session we simply take count
			 */
			sessionId = ++sessionCount;
		}

		// If the sender cannot be created, the field stays null and run() answers the first
		// request with a 500 error and ends.
		try {
			rtpSession = new RtpSender(mCache);
		} catch (SocketException e) {
			Log.e("RtspSession", "RtspSession() -> Error creating rtp session!");
			rtpSession = null;
		}

		// Non-daemon, so the session keeps the process alive until run() returns; the object
		// starts reading as soon as it is constructed.
		Thread thread = new Thread(this);
		thread.setDaemon(false);
		thread.setName("RTSP Session");
		thread.start();
	}

	@Override
	public final void run() {
		Log.v("RtspSession", "SESSION: STARTED");
		// 0 means no SETUP has been handled yet, so a first PLAY takes the thread-start branch.
		state = 0;

		try {
			requestReader = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));
			responseWriter = new BufferedWriter(new OutputStreamWriter(
					socket.getOutputStream()));
			boolean exitLoop = false;

			while (!exitLoop) {
				int request = readRequest();

				// These checks run after the read, so a missing cache or sender yields a 500
				// response even when the read itself failed.
				if ((mediaCache == null) || (rtpSession == null)) {
					Log.e("RtspSession",
							"Seems like mCache or mRtpSession are null!");
					sendServerError();
					break;
				}
				if (rtpSession.finished) {
					Log.e("RtspSession", "Seems like mRtpSession is dead!");

					sendServerError();
					break;
				}

				switch (request) {
				/*
				 * finished request
				 */
				case RTSP_ERROR:
					Log.e("RtspSession", "RTSP_ERROR");
					exitLoop = true;
					break;

				/*
				 * respond to OPTIONS request
				 */
				case RTSP_OPTIONS:
					String optionsResponse = "RTSP/1.0 200 OK\r\n"
							+ "Server: XiiaLive RTSP Media Server\r\n" + "CSeq: "
							+ cseq + "\r\n" + "Session: " + sessionId + "\r\n"
							+ "Public: DESCRIBE, "
							+ "SETUP, TEARDOWN, PLAY, PAUSE, OPTIONS\r\n\r\n";

					responseWriter.write(optionsResponse);
					responseWriter.flush();
					break;

				/*
				 * respond to DESCRIBE request
				 */
				case RTSP_DESCRIBE:
					// The rtpmap line uses the cache's sample rate and channel count, e.g. 44100
					// and 2 give "mpeg4-generic/44100/2", and config is decoderConfig in lowercase
					// hex, e.g. 4624 gives "1210".
					AacConfig info = mediaCache.decoderInfo;

					/*
					 * configure session description
					 */
					String sdp = "v=0\r\n" + "o=- " + System.currentTimeMillis()
							+ " " + System.currentTimeMillis()
							+ " IN IP4 " + "192.168.1.101" + "\r\n"
							+ "s=XiiaLive Media Session\r\n"
							+ "t=0 0\r\n"
							+ "a=tool:XiiaLive SDP assembler\r\n"
							+ "a=type:broadcast\r\n"
							+ "a=control:*\r\n"
							+ "a=range:npt=0-432000\r\n"
							+ "a=x-qt-text-nam:XiiaLive RTSP Media Server\r\n"
							+ "a=x-qt-text-inf:stream.aac\r\n"
							+ "m=audio 0 RTP/AVP 96\r\n"
							+ "c=IN IP4 0.0.0.0\r\n" + "a=rtpmap:"
							+ "96 mpeg4-generic/"
							+ info.sampleRate + "/" + info.channels + "\r\n"
							+ "a=fmtp:96"
							+ " streamtype=5; " + "profile-level-id="
							+ info.profile
							+ "; mode=AAC-hbr; sizelength=13; "
							+ "indexlength=3; indexdeltalength=3; " + "config="
							+ Integer.toHexString(info.decoderConfig) + ";\r\n"
							+ "a=control:track1\r\n\r\n";

					// Content-length counts the characters of sdp, which equals its byte length as
					// long as the SDP text is ASCII.
					String describeResponse = "RTSP/1.0 200 OK\r\n"
							+ "Server: XiiaLive RTSP Media Server\r\n" + "CSeq: "
							+ cseq + "\r\n" + "Session: " + sessionId + "\r\n"
							+ "Content-Base: " + baseUrl + "\r\n"
							+ "Content-Type: application/sdp\r\n"
							+ "Content-length: " + sdp.length() + "\r\n\r\n";

					responseWriter.write(describeResponse + sdp);
					responseWriter.flush();

					new StringBuilder()
							.append(describeResponse)
							.append(sdp);
					break;

				/*
				 * respond to SETUP request
				 */

				case RTSP_SETUP:
					// The client address comes from the socket and the port from the last parsed
					// Transport header, so a SETUP without a usable header sends RTP to the
					// previous (or 0) port.
					rtpSession.address = clientAddress;
					rtpSession.port = clientPort;

					state = STATE_READY;

					String setupResponse = "RTSP/1.0 200 OK\r\n" + "CSeq: "
							+ cseq + "\r\n" + "Date: "
							+ dateFormat.format(new java.util.Date()) + "\r\n"
							+ "Session: " + sessionId + "\r\n"
							+ "Transport: RTP/AVP/UDP;unicast;client_port="
							+ clientPort + "-" + clientRtcpPort
							+ ";server_port=" + rtpSession.basePort + "-"
							+ rtpSession.rtcpPort + "\r\n\r\n";
					
					responseWriter.write(setupResponse);
					responseWriter.flush();
					break;

				/*
				 * respond to PLAY request
				 */
				case RTSP_PLAY:
					// Only a PLAY after PAUSE seeks: rangeStart is turned from seconds to
					// milliseconds, e.g. 12.5 becomes 12500, and a negative value (no range) skips
					// the seek.
					if (STATE_PAUSED == state) {
						if ((mediaCache != null) && (0.0f <= rangeStart)) {
							mediaCache.seekTo((int) (rangeStart * 1000.0f));
						}
						rtpSession.resume();
					} else {
						/* start the rtp thread only once */
						if (rtpSession.thread == null) {
							rtpSession.thread = new Thread(rtpSession);
							rtpSession.thread.setDaemon(false);
							rtpSession.thread.setName("RTP session");
							rtpSession.thread.start();
						}
					}

					state = STATE_PLAYING;

					String playResponse = "RTSP/1.0 200 OK\r\nCSeq: " + cseq
							+ "\r\n" + "Date: "
							+ dateFormat.format(new java.util.Date()) + "\r\n"
							+ "Session: " + sessionId + "\r\n"
							+ "RTP-Info: url=" + baseUrl
							+ (baseUrl.endsWith("/") ? "" : "/")
							+ "track1;seq=0;rtptime=0\r\n\r\n";

					responseWriter.write(playResponse);
					responseWriter.flush();
					break;

				/*
				 * respond to PAUSE request
				 */
				case RTSP_PAUSE:
					// PAUSE only sets the sender's flag; its thread keeps running and the next
					// PLAY resumes it.
					state = STATE_PAUSED;

					rtpSession.paused = true;

					String resp = "RTSP/1.0 200 OK\r\n" + "CSeq: " + cseq
							+ "\r\n" + "Date: "
							+ dateFormat.format(new java.util.Date()) + "\r\n"
							+ "Session: " + sessionId + "\r\n\r\n";

					responseWriter.write(resp);
					responseWriter.flush();
					break;

				/*
				 * respond to TEARDOWN request
				 */
				case RTSP_TEARDOWN:
					String tearDownResponse = "RTSP/1.0 200 OK\r\n"
							+ "Server: XiiaLive RTSP Media Server\r\n" + "CSeq: "
							+ cseq + "\r\n" + "Date: "
							+ dateFormat.format(new java.util.Date()) + "\r\n"
							+ "Session: " + sessionId + "\r\n"
							+ "Connection: Close\r\n\r\n";

					responseWriter.write(tearDownResponse);
					responseWriter.flush();
					// The response is flushed before the loop ends so the client receives it
					// before the socket is closed.
					exitLoop = true;
					break;

				default:
					Log.v("RtspSession", "unknown request type: " + request);
					break;
				}
			}
		} catch (IOException e) {
			// A read or write failure leaves the loop and still reaches the cleanup below.
			e.printStackTrace();
		}

		/* stop rtp session */
		if (null != rtpSession) {
			// Interrupting the sender thread is how the session stops RTP output; the reference is
			// cleared afterwards.
			if (rtpSession.thread != null) {
				rtpSession.thread.interrupt();
				rtpSession.thread = null;
			}
		}

		/*
		 * close flows
		 */
		if (null != responseWriter) {
			try {
				responseWriter.flush();
				responseWriter.close();
			} catch (IOException e) {
			}
		}
		if (null != requestReader) {
			try {
				requestReader.close();
			} catch (IOException e) {
			}
		}
		if (null != socket) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		Log.v("RtspSession", "SESSION: ENDED");

		// Lowered only after all streams and the socket have been closed.
		synchronized (RtspSession.class) {
			activeSessions--;
		}
	}

	/**
	 * Reads one request line, maps its first token case-insensitively to a request code, then
	 * consumes the whole header block so the next call starts at the next request.
	 */
	private int readRequest() throws IOException {
		int requestType = RTSP_NONE;

		String line = requestReader.readLine();

		if (null == line) {
			Log.e("RtspSession", "Line is NULL!");

			requestType = RTSP_ERROR;
		} else {
			StringTokenizer st = new StringTokenizer(line);
			// A blank line returns at once without reading headers, so an empty line between
			// requests is skipped.
			if (!st.hasMoreTokens()) {
				return RTSP_NONE;
			}
			String command = st.nextToken();

			/*
			 * determine what request type...
			 */
			if (command.equalsIgnoreCase("OPTIONS")) {
				requestType = RTSP_OPTIONS;
			} else if (command.equalsIgnoreCase("DESCRIBE")) {
				requestType = RTSP_DESCRIBE;
			} else if (command.equalsIgnoreCase("SETUP")) {
				requestType = RTSP_SETUP;
			} else if (command.equalsIgnoreCase("PLAY")) {
				requestType = RTSP_PLAY;
			} else if (command.equalsIgnoreCase("PAUSE")) {
				requestType = RTSP_PAUSE;
			} else if (command.equalsIgnoreCase("TEARDOWN")) {
				requestType = RTSP_TEARDOWN;
			}

			/*
			 * parse headers...
			 */
			HashMap<String, String> headers = parseHeaders(requestReader);

			// A request line followed directly by the blank line or end of stream is treated as an
			// error and ends the session.
			if (!headers.isEmpty()) {
				if (headers.containsKey("cseq")) {
					try {
						cseq = Integer.parseInt(headers.get("cseq"));
					} catch (NumberFormatException e) {
						cseq = 0;
					}
				} else {
					cseq = 0;
				}

				/*
				 * extract range from PLAY and ports from SETUP
				 */
				switch (requestType) {
				case RTSP_PLAY:
					// Reset on every PLAY; for "npt=12.5-" the text between '=' and '-' is "12.5",
					// giving 12.5, and without a '-' the substring runs to the end of the value.
					rangeStart = -1.0f;

					String range = headers.get("range");

					new StringBuilder()
							.append("PLAY -> ")
							.append(range);

					if (null != range) {
						int index = range.indexOf("npt");
						if (0 <= index) {
							index = range.indexOf("=", index) + 1;
							int endIndex = range.indexOf("-", index);
							if (-1 == endIndex) {
								endIndex = range.length();
							}

							String rng = range.substring(index, endIndex);

							new StringBuilder()
								.append("PLAY -> stripped ")
								.append(rng);

							try {
								rangeStart = Float.parseFloat(rng);
							} catch (NumberFormatException e) {
								Log.e("RtspSession",
										"parse_RTSP_request()", e);
							}
						}
					}

					new StringBuilder()
						.append("PLAY -> mRangeNptStart: ")
						.append(rangeStart);
					break;

				// For "rtp/avp;unicast;client_port=5000-5001" the RTP port is the text between '='
				// and '-' (5000) and the RTCP port the text after '-' up to the next ';' or the
				// end (5001).
				case RTSP_SETUP:
					if (headers.containsKey("transport")) {
						String transport = headers.get("transport");

						int index = transport.indexOf("client_port");
						if (0 < index) {
							index = transport.indexOf("=", index) + 1;
							int endIndex = transport.indexOf("-", index);

							if (0 <= endIndex) {
								try {
									String port = transport.substring(index, endIndex);
									int rtpPort = Integer.parseInt(port);

									index = endIndex + 1;
									endIndex = transport.indexOf(";", index);

									if (-1 == endIndex) {
										endIndex = transport.length();
									}

									port = transport.substring(index, endIndex);
									int rtcpPort = Integer.parseInt(port);

									if ((0 <= rtpPort) && (rtpPort <= 65535)
											&& (0 <= rtcpPort) && (rtcpPort <= 65535)) {
										clientPort = rtpPort;
										clientRtcpPort = rtcpPort;
									}
								} catch (NumberFormatException e) {
									Log.e("RtspSession",
											"parse_RTSP_request()", e);
								}
							}
						}

					}
					break;

				default:
					break;
				}

				headers.toString();
			} else {
				Log.e("RtspSession", "Request has no data!");
				requestType = RTSP_ERROR;
			}
		}

		return requestType;
	}

	/**
	 * Reads lines until an empty line or end of stream; keys and values are lowercased and values
	 * trimmed, a later duplicate key replaces an earlier one, and a line with no ':' or nothing
	 * after it is logged and skipped.
	 */
	private static HashMap<String, String> parseHeaders(BufferedReader reader) {
		HashMap<String, String> headers = new HashMap<String, String>();

		try {
			String str = reader.readLine();
			while ((str != null) && (str.length() > 0)) {

				try {
					// Splitting on ':' keeps only the text up to the next colon, so a value that
					// itself contains ':' is cut short.
					StringTokenizer st = new StringTokenizer(str, ":");
					String key = st.nextToken().toLowerCase();
					String value = st.nextToken().trim().toLowerCase();
					headers.put(key, value);
				} catch (NoSuchElementException nsee) {
					Log.e("RtspSession", "parseRequest()", nsee);
				}

				str = reader.readLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return headers;
	}

	/*
	 * send internal server error
	 */
	private void sendServerError() throws IOException {
		// Uses the CSeq of the last parsed request, so it matches the request that triggered the
		// error.
		String serverError = "RTSP/1.0 500 Internal Server Error\r\n" + "CSeq: "
				+ cseq + "\r\n" + "Date: "
				+ dateFormat.format(new java.util.Date()) + "\r\n" + "Session: "
				+ sessionId + "\r\n\r\n";

		responseWriter.write(serverError);
		responseWriter.flush();
	}
}
