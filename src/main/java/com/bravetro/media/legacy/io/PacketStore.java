/*
 * Contract for a packet cache. Open it first, then write packets (or use writeRecover to resync),
 * read them back in order or as raw bytes, seek within the kept window, and close it.
 */
package com.bravetro.media.legacy.io;

public interface PacketStore
{
	int open
	(
		final String cachePath,
		int sizeLimit,
		boolean useFile
	);
	
	int write
	(
		byte [] buffer,
		int offset,
		int length
	);
	
	int writeRecover
	(
		byte [] buffer,
		int offset,
		int length,
		int framesLookBack
	);
	
	int readPacket
	(
		byte[] buffer,
		int offset,
		int length
	);
	
	int readRaw
	(
		byte[] buffer,
		int offset,
		int length
	);
	
	int seek
	(
		int index,
		boolean absolute
	);
	
	void close();
	int getState();
	int getPacketCount();
	int getBytesWritten();
}
