/*
 * Serves one accepted connection on its own thread: the constructor registers the session and
 * starts the thread, and run parses the request, answers with 503 or with audio headers, then
 * streams bytes from the shared StreamCache until reading or writing fails. A request whose URI
 * does not contain the cache path, or a cache that is not initialized, gets 503 and no body, and
 * HEAD gets headers only. Static counters for live sessions and bytes written are shared by all
 * sessions, and every exit from run goes through one cleanup that closes the streams and socket
 * and decrements the live count.
 */
package com.bravetro.media.legacy.http;

import android.util.Log;

import com.bravetro.media.legacy.io.StreamCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class HttpSession implements Runnable {

    /**
     * Total bytes written by all sessions since the last resetBytesServed; as an int it holds at
     * most about 2 GiB.
     */
    private static int bytesServed = 0;
    /**
     * Ids start at 10000 and only label the session thread and its log lines.
     */
    private static int nextSessionId = 10000;
    private static int activeSessions = 0;
    /**
     * Guards updates to the three static counters.
     */
    private static final Object lock = new Object();

    private InputStream input;
    private OutputStream output;
    private Socket socket;
    private StreamCache cache;
    private int sessionId = 0;
    private HttpRequest request;
    private int contentLength = 0;
    
    /**
     * Formatter for date header<br>
     * eg: Thu, 6 Aug 2009 01:02:23 GMT<br>
     */
    protected SimpleDateFormat dateFormat= new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    
    /**
     * The thread starts before the constructor returns, so callers need not keep the instance;
     * each construction is matched by one decrement at the end of run.
     */
    public HttpSession(final Socket socket, StreamCache cache, int contentLength) {
        // Header dates are written in GMT, and each session has its own formatter because
        // SimpleDateFormat cannot be shared between threads.
        this.dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        synchronized (lock) {
            HttpSession.activeSessions++;
            this.sessionId = HttpSession.nextSessionId;
            HttpSession.nextSessionId++;
        }
        this.socket = socket;
        this.cache = cache;
        this.contentLength = contentLength;
        this.request = new HttpRequest();
        final Thread t = new Thread(this, "HTTP-SESSION-"+this.sessionId);
        t.start();
    }
    
    public static boolean hasActiveSessions() {
        return HttpSession.activeSessions > 0;
    }
    
    public static int getBytesServed() {
        return HttpSession.bytesServed;
    }
    
    public static void resetBytesServed() {
        synchronized (lock) {
            HttpSession.bytesServed = 0;
        }
    }
    
    @Override
    public final void run() {
        boolean error = false;
        
        Log.v("HttpSession", "SESSION "+this.sessionId+": STARTED");
        
        try {
            this.input = this.socket.getInputStream();
            this.output = this.socket.getOutputStream();
        } catch (IOException e) {
            Log.e("HttpSession", "S: "+this.sessionId+" ERROR");
            error = true;
        }
        
        // Labelled block: break session skips the rest of the response but still reaches the
        // cleanup below.
        session:
        if (!error) {
            // parse client request & headers
            final StreamCache cache = this.cache;
            final HttpRequest request = this.request;
            boolean failed = false;
            
            try {
                request.parse(this.input);
                
                request.toString();
                
                // stop the session if the request doesn't match cached data
                final String cacheFile = cache.cachePath;
                final String requestUri = request.uri;
                
                new StringBuilder("isRequestValid() -> cacheFile: ").append(cacheFile)
                    .append(", requestUri: ").append(requestUri);
                
                // Example: with cachePath "abc.mp3", a request for "/abc.mp3" passes and a request
                // for any other file gets 503; a null path or URI skips the check.
                if(cacheFile != null && requestUri != null && !requestUri.contains(cacheFile)) {
                    // stop this session! its data isn't available anymore!
                    Log.w("HttpSession", "The request is old! We don't have this file anymore!");
                    sendUnavailable(this.output);
                    break session;
                }
                
                if (!cache.initialized) {
                    Log.w("HttpSession", "CACHE NOT ACCESSIBLE!");
                    sendUnavailable(this.output);
                    break session;
                }
                
                // send static headers
                final OutputStream output = this.output;
                final StringBuilder sb = new StringBuilder();
                if (this.request.rangeStart >= 0)
                    sb.append("HTTP/1.1 206 OK \r\n");  // partial content
                else
                    sb.append("HTTP/1.1 200 OK \r\n");
                    
                sb.append("Date: " + this.dateFormat.format(new Date()) + "\r\n"); 
                sb.append("Server: XiiaLive HTTP Server\r\n");
                sb.append("Last-Modified: Mon, 06 Aug 2009 01:02:23 GMT\r\n");
                sb.append("Accept-Ranges: bytes\r\n");
                sb.append("Content-Type: audio/mpeg\r\n");
                
                // Worked example: contentLength 1000 and rangeStart 200 give Content-Length 800
                // and Content-Range bytes 200-999/1000; with rangeStart 0 only the full length is
                // sent, and a length of 0 or less sends neither header.
                if(contentLength > 0 && this.request.rangeStart > 0) {
                    sb.append("Content-Length: " + (this.contentLength - this.request.rangeStart) + "\r\n");
                    sb.append("Content-Range: bytes " + this.request.rangeStart + "-" + (this.contentLength - 1) + "/" + this.contentLength + "\r\n");
                } else if(contentLength > 0)
                	sb.append("Content-Length: " + this.contentLength + "\r\n");
                	
				sb.append("X-SocketTimeout: 30\r\n");
                sb.append("\r\n");
                
                // send the headers
                final PrintWriter pw = new PrintWriter(output);
                pw.print(sb);
                pw.flush();

                // HEAD ends once the headers are flushed, skipping serveData2 through the labelled
                // break.
                if (request.method.equalsIgnoreCase("HEAD"))
                    break session;
                
            } catch (NullPointerException e) {
                // A null field in the request or cache lands here; failed then skips streaming,
                // and cleanup still runs.
                Log.w("HttpSession", "SERVING", e);
                failed = true;
            }
            
            if (!failed) {
                // begin streaming data
                this.serveData2(cache, request.rangeStart);
            }
        }
        
        // Each stream and the socket are closed and nulled on every path, with close errors
        // ignored.
        if (this.input != null) {
            try {
                this.input.close();
            } catch (IOException e) {}
            this.input = null;
        }
        
        if (this.output != null) {
            try {
                this.output.flush();
            } catch (IOException e) {}
            try {
                this.output.close();
            } catch (IOException e) {}
            this.output = null;
        }
        
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException e) {}
            this.socket = null;
        }
        
        // Decremented last, so hasActiveSessions stays true until this session's socket is closed.
        synchronized (lock) {
            HttpSession.activeSessions--;
        }
        
        Log.v("HttpSession", "SESSION "+this.sessionId+": ENDED");
    }
    
    /**
     * Sends only a 503 status line and the blank line ending the headers, with no body; the
     * caller's cleanup closes the connection.
     */
    private static void sendUnavailable(final OutputStream output) {
        final StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 503 Service Unavailable \r\n");
        sb.append("\r\n");
        final PrintWriter pw = new PrintWriter(output);
        pw.print(sb);
        pw.flush();
    }
    
    /**
     * Streams from byte offset startRange, advancing it by each chunk written so the next
     * readBlocking call continues where the last one ended.
     */
    private void serveData2(final StreamCache cache, int startRange) {
        // begin streaming data
        final OutputStream output = this.output;
        
        final byte[] buffer = new byte[65536];
        int read = 0;
        
        new StringBuilder("SESSION ").append(this.sessionId).append(": serveData() -> startRange: ").append(startRange);
        if (cache != null) {
            long sleep = 0;
            while(true) {
                try {
                    read = cache.readBlocking(buffer, 0, buffer.length, startRange);
                    // A return of -1 ends the stream, and an exception while reading or writing
                    // ends it too, with no retry.
                    if (-1 == read) {
                        Log.w("HttpSession", "serveData() -> error:read=-1");
                        break;
                    }
                } catch (NullPointerException e) {
                    Log.w("HttpSession", "serveData() -> "+e.getMessage());
                    break;
                } catch (IOException e) {
                    Log.w("HttpSession", "serveData() -> "+e.getMessage());
                    break;
                }
                
                try {
                    output.write(buffer, 0, read);
                    synchronized (lock) {
                        bytesServed += read;
                    }
                    startRange += read;
                    // Pacing between chunks: 50 ms after a larger chunk, 500 ms when 1024 bytes or
                    // fewer arrived; e.g. 65536 bytes gives 50 ms, 800 bytes gives 500 ms.
                    sleep = 50;
                    if (1024 >= read)
                        sleep = 500;
                } catch (IOException e) {
                    Log.w("HttpSession", "serveData() -> "+e.getMessage());
                    break;
                }
                
                // give the system some delay
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    Log.w("HttpSession", "serveData() -> "+e.getMessage());
                    break;
                }
            }
        } else {
            Log.w("HttpSession", "serveData() -> ERROR: (cache==null)");
        }
    }
}
