/*
 * Sends the cache's data as RTP packets over UDP to the address and port in its fields, on
 * whatever thread runs it. Each pass of run either waits while paused or takes the bytes the cache
 * has ready, wraps them in a 12-byte RTP header and a 4-byte AU block, and sends one datagram. The
 * loop ends on end of data, an I/O error, interruption or a null socket, after which the socket is
 * closed and finished is set.
 */
package com.bravetro.media.legacy.rtp;

import android.util.Log;

import com.bravetro.media.legacy.io.StreamCache;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public final class RtpSender implements Runnable {

    /**
     * Pairs with paused: run waits on this lock, and resume clears the flag and wakes the waiter
     * under it.
     */
    Object pauseLock = new Object();
    boolean finished = true;
    volatile boolean paused;
    Thread thread;

    int port;
    InetAddress address;

    private StreamCache cache;

    /**
     * rtcpPort is always basePort + 1 and is recomputed if the constructor falls back to another
     * port.
     */
    protected int basePort = 44524;
    protected int rtcpPort = this.basePort + 1;

    private DatagramSocket socket;

    public RtpSender(StreamCache cache) throws SocketException {
        super();

        // If 44524 is taken, one retry binds 44526; a second SocketException reaches the caller.
        try {
            socket = new DatagramSocket(basePort);
        } catch (SocketException e) {
            Log.w("RtpSession", "RtpSession()", e);
            basePort += 2;
            rtcpPort = basePort + 1;
            socket = new DatagramSocket(basePort);
        }

        this.cache = cache;
        finished = false;
    }

    public final void resume() throws IOException {
        // The check outside the lock makes resume a no-op when not paused; paused is volatile, so
        // this read sees the latest value.
        if (paused) {
            synchronized (pauseLock) {
                paused = false;
                pauseLock.notifyAll();
            }
        }
    }

    @Override
    public final void run() {

        Log.v("RtpSession", "SESSION STARTED");

        final byte[] buffer = new byte[8192];
        int read = 0;
        final RtpPacket rtpPacket = new RtpPacket();
        DatagramPacket datagram = null;
        final StreamCache _cache = this.cache;
        
        try {
            do {
                if (paused) {
                    Log.w("RtpSession", "PAUSED SESSION!");

                    synchronized (pauseLock) {
                        // Looping on the flag keeps waiting after a wakeup while paused is still
                        // true; an interrupt here ends run through the InterruptedException catch.
                        while (paused) {
                            pauseLock.wait();
                        }
                    }
                    
                    Log.w("RtpSession", "RESUMED SESSION!");
                } else {
                    if (_cache == null)
                        break;

                    read = _cache.readAvailable(buffer);
                    if (-1 == read) {
                        Log.w("RtpSession", "read=-1");
                        break;
                    }

                    // With nothing ready, a datagram of length 0 is sent instead of an RTP packet,
                    // and the sequence number does not advance.
                    if(read == 0) {
                        datagram = new DatagramPacket(buffer, 0, this.address, this.port);
                    } else {
                        if (null != buffer) {
                            rtpPacket.header[0] = -128;// = 0x80;
                            rtpPacket.header[1] = -32;// = 0xE0;
                            // The sequence goes big-endian into bytes 2-3 and the timestamp,
                            // sequence times 1024, into bytes 4-7; e.g. sequence 3 gives timestamp
                            // 3072, written as bytes 0, 0, 12, 0.
                            rtpPacket.header[2] = (byte)(rtpPacket.sequence >> 8 & 255);
                            rtpPacket.header[3] = (byte)(rtpPacket.sequence & 255);
                            long timestamp = rtpPacket.sequence * 1024;
                            rtpPacket.header[4] = (byte)(int)(timestamp >> 24 & 255L);
                            rtpPacket.header[5] = (byte)(int)(timestamp >> 16 & 255L);
                            rtpPacket.header[6] = (byte)(int)(timestamp >> 8 & 255L);
                            rtpPacket.header[7] = (byte)(int)(timestamp & 255L);
                            rtpPacket.sequence++;
                            // Bytes 8-11 fill the 4-byte source identifier field of the RTP
                            // header.
                            rtpPacket.header[8] = 18;
                            rtpPacket.header[9] = 52;
                            rtpPacket.header[10] = 86;
                            rtpPacket.header[11] = 120;
                            // The chunk length is stored shifted left by 3 across two bytes; e.g.
                            // read 1000 gives bytes 31 and 64, which together read 8000.
                            rtpPacket.auSize[0] = (byte)(read >> 5 & 255);
                            rtpPacket.auSize[1] = (byte)(read << 3 & 255);
                            // The length counts the 12 header bytes, 2 AU header bytes, 2 size
                            // bytes and the payload, matching the offsets used in the copies
                            // below.
                            rtpPacket.length = read + 16;
                            System.arraycopy(rtpPacket.header, 0, rtpPacket.buffer, 0, 12);
                            rtpPacket.offset = 12;
                            System.arraycopy(rtpPacket.auHeader, 0, rtpPacket.buffer, rtpPacket.offset, 2);
                            rtpPacket.offset += 2;
                            System.arraycopy(rtpPacket.auSize, 0, rtpPacket.buffer, rtpPacket.offset, 2);
                            rtpPacket.offset += 2;
                            System.arraycopy(buffer, 0, rtpPacket.buffer, rtpPacket.offset, read);
                        }
                        
                        datagram = new DatagramPacket(
                                rtpPacket.buffer,
                                null != rtpPacket.buffer ? rtpPacket.length : -1,
                                this.address,
                                this.port);
                    }
                    
                    final DatagramSocket socket = this.socket;
                    
                    if(socket == null)
                        break;

                    socket.send(datagram);
                    
                    // A closed or unbound socket is only logged here; the loop continues until
                    // send throws.
                    if(!socket.isBound() || this.socket.isClosed()){
                        Log.e("RtpSession", "mRtpUdpsocket.isClosed(): " + this.socket.isClosed());
                        Log.e("RtpSession", "mRtpUdpsocket.isBound(): " + this.socket.isBound());
                    }
                }
                
            } while (!Thread.interrupted());
        } catch (NullPointerException e) {
            Log.w("RtpSession", "RtpSession", e);
        } catch (InterruptedException e) {
            Log.w("RtpSession", "RtpSession", e);
        } catch (IOException e) {
            Log.w("RtpSession", "RtpSession", e);
        }

        // Runs after every exit from the loop, releasing the UDP port before finished reports that
        // run has ended.
        if (this.socket != null) {
            this.socket.close();
            this.socket = null;
        }

        Log.v("RtpSession", "SESSION ENDED");
        
        finished = true;
    }
}
