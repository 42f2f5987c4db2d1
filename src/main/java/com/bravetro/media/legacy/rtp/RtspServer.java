/*
 * Accepts RTSP connections on serverSocket, which must be assigned before run starts, and creates
 * an RtspSession for each with the current URL and the shared cache. When accept fails, or the
 * socket was never set, the loop ends, the socket is closed and cleared, and serving becomes
 * false.
 */
package com.bravetro.media.legacy.rtp;

import android.util.Log;

import com.bravetro.media.legacy.io.StreamCache;

import java.io.IOException;
import java.net.ServerSocket;

public final class RtspServer implements Runnable {
    public ServerSocket serverSocket;
    public boolean serving = false;
    private StreamCache cache;
    
    public RtspServer(final StreamCache cache) {
    	this.cache = cache;
    }
    
    /**
     * Builds a loopback URL from the socket's local port, and returns an empty string when no
     * socket is set.
     */
    public final String getUrl() {
        if (this.serverSocket != null)
            return "rtsp://127.0.0.1:"+this.serverSocket.getLocalPort()+"/stream.aac";
        else
            return "";
    }
    
    public static boolean hasActiveSessions() {
        return RtspSession.activeSessions > 0;
    }
    
    @Override
    public final void run() {
        try {
            while (true) {
                new RtspSession(this.getUrl(), this.serverSocket.accept(), this.cache);
            }
        } catch (IOException e) {
            Log.w("SERVER", "SERVING", e);
        } catch (NullPointerException e) {
            Log.w("SERVER", "SERVING", e);
        }
        
        try {
            if (this.serverSocket != null)
                this.serverSocket.close();
        } catch (IOException e) {
        } catch (NullPointerException e) {
        } finally {
            this.serverSocket = null;
        }
        this.serving = false;
        
    }
}
