/*
 * Runs a loopback HTTP listener on a background thread and hands each accepted connection to a new
 * HttpSession. start binds a server socket on a port the system chooses and launches run; stop
 * closes that socket, which makes the blocking accept throw and ends the loop. The static methods
 * only forward to the counters HttpSession keeps across all sessions.
 */
package com.bravetro.media.legacy.http;

import android.util.Log;

import com.bravetro.media.legacy.io.StreamCache;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;

public final class HttpServer implements Runnable {

    public ServerSocket serverSocket;
    
    private boolean stopping = false;
    private boolean running  = false;
    
    private StreamCache cache;
    
    /**
     * Read at every accept, so a new value reaches only sessions opened afterwards; a value of 0
     * or less makes sessions omit Content-Length.
     */
    public int contentLength = -1;
    
    public String streamName;
    
    public HttpServer(StreamCache cache) {
        this.cache = cache;
        streamName = "stream_" + System.currentTimeMillis();
    }
    
    public static boolean isSessionActive() {
        return HttpSession.hasActiveSessions();
    }
    
    public static int getBytesServed() {
        return HttpSession.getBytesServed();
    }
    
    public static void resetBytesServed() {
        HttpSession.resetBytesServed();
    }
    
    public synchronized void start() throws SocketException, IOException {
        stopping = false;
        // Port 0 lets the system pick a free port, readable from serverSocket afterwards; up to 50
        // pending connections can queue.
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        serverSocket.setReceiveBufferSize(8192);
        Thread t = new Thread(this);
        t.setDaemon(true);
        t.setName("HTTP SERVER");
        t.start();
    }
    
    public synchronized void stop() {
        // Set before closing so run treats the resulting accept exception as a requested shutdown
        // and does not log it.
        stopping = true;
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } finally {
            serverSocket = null;
        }
    }
    
    @Override
    public final void run() {
        Log.v("SERVER", "SERVER: STARTED");
        running = true;
        // A local copy keeps this loop on the socket it started with even after stop clears the
        // field.
        final ServerSocket socket = this.serverSocket;
        try {
            while(true) {
                // The session starts its own thread in its constructor, so the loop returns to
                // accept at once.
                new HttpSession(socket.accept(), cache, contentLength);
            }
        } catch (IOException e) {
            if(!stopping)
                Log.w("SERVER", "SERVING", e);
        } catch (NullPointerException e) {
            if(!stopping)
                Log.w("SERVER", "SERVING", e);
        }
        
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
        } catch (NullPointerException e) {
        } finally {
            synchronized (this) {
                // Clear the field only if it still holds this loop's socket, so a socket from a
                // later start is kept.
                if (serverSocket == socket)
                    serverSocket = null;
            }
        }
        
        
        running = false;
        Log.v("SERVER", "SERVER: ENDED");
    }
}
