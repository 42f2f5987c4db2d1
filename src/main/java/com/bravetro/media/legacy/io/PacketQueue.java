package com.bravetro.media.legacy.io;

import android.util.Log;

import java.io.IOException;

/**
 * Packet store that keeps a window of the most recent packets
 * in a cache backend and can seek back within that window.
 */
public final class PacketQueue implements PacketStore
{
	final class PacketNode
	{
		PacketInfo info;
		/** Sequence number of the packet */
		int seq;
		
		/** Normal linked list behavior */
		PacketNode prev;
		PacketNode next;
	}
	
	final class PacketInfo
	{
		/** Position in the underlying cache stream */
		int offset;
		/** Size of packet */
		int size;
	}
	
	/** Backing stream for packets */
	private CacheBackend stream;
	
	/** Start of the list. Updated when old nodes
	 * are reclaimed from the cache to travel forward */
	PacketNode head;
	/** End of the list. This is where new packets
	 * are appended to */
	PacketNode tail;
	/** Reading pointer. Keep track of where we are
	 * when calling readPacket() */
	PacketNode readCursor;
	
	/** Value set by writeRecover() */
	private int pendingSkip;
	
	/** Bytes written to the backing stream */
	private int bytesWritten;
	
	/** Number of packets on the queue */
	private int queuedPackets;
	
	/** Number of packets that come through the queue */
	private int packetCount;
	
	/** How much data is kept in the cache before
	 * old packets are reclaimed from the queue */
	private int windowSize;

	/**
	 * 
	 * @param cachePath - Absolute path to temporary file storage.
	 * 
	 * @param sizeLimit - Maximum cache storage.
	 * 
	 * @param fileBased - If true, use the cachePath argument to create
	 * the necessary file to use as cache. If set to false, an in-memory
	 * cache of approximate sizeLimit size is built. The cachePath argument
	 * becomes irrelevant.
	 * 
	 * @return Actual, usable window size in bytes.
	 * 
	 * Note: must be called before any write or read.
	 */
	public final int open
	(
		final String cachePath,
		int sizeLimit,
		boolean fileBased
	)
	{
		reset();

		if(null != stream)
		{
			stream.close();
			stream = null;
		}
		int backingSize = 0;
		
		if(fileBased)
		{
			if(cachePath == null)
			{
				windowSize = 0;
				return 0;
			}

			try
			{
				stream = new FileCacheBackend(cachePath, sizeLimit);
				backingSize = sizeLimit;
			}
			catch (Exception e)
			{
				/* Could not open the cache file */
				backingSize = 0;
			}
		}
		else
		{
			stream = new MemoryCacheBackend(sizeLimit);
			backingSize = stream.getLength();
		}
		
		windowSize = backingSize;
		
		return windowSize;
	}
	
	public final int getState()
	{
		if(null == stream)
		{
			return 0;
		}
		
		return stream.getType() == 1 ? 3 : 4;
	}
	
	public final int getPacketCount()
	{
		return packetCount;
	}
	
	public final int getBytesWritten()
	{
		return bytesWritten;
	}
	
	public final int write(byte [] buffer, int offset, int length)
	{
		/* Packets already in the store after a
		 * successful writeRecover() are skipped */
		if(this.pendingSkip > 0)
		{
			pendingSkip--;
			return 0;
		}

		try
		{
			stream.write(buffer, offset, length);
		}
		catch (IOException e)
		{
			Log.e("PacketQueueJava", "writePacket() -> FAIL!", e);
			return -1;
		}
		
		PacketInfo packet = new PacketInfo();
		packet.offset = bytesWritten;
		packet.size = length;
		
		PacketNode node = new PacketNode();
		node.info = packet;
		node.seq = packetCount;
		
		/* next packet */
		packetCount++;
		this.bytesWritten += length;
		
		queuedPackets++;
		
		/* Initial condition: queue is empty */
		if(this.tail == null)
		{
			head = node;
			readCursor = node;
			tail = node;
		}
		else
		{
			tail.next = node;
			node.prev = tail;
			tail = node;
			
			/* oldest offset still inside the window */
			final int waterfallOffset = Math.max
			(
				0,
				this.bytesWritten - windowSize
			);

			PacketNode entry = head;
			final int readCursorOffset = readCursor.info.offset;
			final int readCursorSeq = readCursor.seq;
			
			/* Discard packets that are older than
			 * the waterfallOffset size. */
			while(entry != null
					&& entry.info.offset < waterfallOffset
					&& entry.next != null
				)
			{
				/* Advance in linked list */
				entry = entry.next;
				/* Disconnect from backward links */
				entry.prev = null;
			}
			
			/* Keep track of first packet in range */
			head = entry;
			
			/* Check if the read cursor fell out of the window */
			if(readCursorOffset < waterfallOffset)
			{
				final int discardedPackets = entry.seq - readCursorSeq;
				
				queuedPackets -= discardedPackets;
				readCursor = entry;
				stream.seek(entry.info.offset);
			}
		}

		return 0;
	}

	/**
	 * Writes a packet unless it matches one of the last stored
	 * packets, looking back at most syncLookBack packets.
	 * 
	 * When a match is found, the packets stored after it are
	 * skipped by the following calls to write().
	 * 
	 * @param buffer
	 * @param offset
	 * @param length
	 * @param syncLookBack
	 * 
	 * @return 1 upon finding the buffer.
	 * @return otherwise the result of write().
	 * @return < 0 upon failure to compare.
	 */
	public final int writeRecover
	(
		byte [] buffer,
		int offset,
		int length,
		int syncLookBack
	)
	{
		int result = -1;
		int framesLookBack = 0;

		PacketNode packetNode = tail;
		
		if(packetNode == null)
		{
			/* Nothing stored yet: store it as a new packet */
			return write(buffer, offset, length);
		}
		
		do
		{
			try
			{
				if(stream.matchAt(buffer, offset, length, packetNode.info.offset))
				{
					/* Synchronized! */
					result = 1;
					break;
				}
				
				packetNode = packetNode.prev;
			}
			catch (IOException e)
			{
				Log.e("PacketQueueJava", "writePacketRecover() -> fail!", e);
				return result;
			}
			
			framesLookBack++;
			syncLookBack--;
		}
		while(packetNode != null && syncLookBack >= 0);
		
		if(1 == result)
		{
			Log.w
			(
				"PacketQueueJava",
				"writePacketRecover() -> framesLookBack: " + framesLookBack
			);
			this.pendingSkip = framesLookBack;
		}
		else
		{
			/* Sync buffer not found: store it as a new packet */
			result = write(buffer, offset, length);
		}

		return result;
	}
	
	public final int readPacket(byte[] buffer, int offset, int length)
	{
		int result = 0;
		
		final PacketNode packetNode = readCursor;
		final CacheBackend stream = this.stream;
		
		/* Need more than 1 packet on the queue
		 * for reading to advance. */
		if
		(
			packetNode == null
			|| 1 >= queuedPackets)
		{
			return 0;
		}
		
		try
		{
			final PacketInfo record = packetNode.info;
			
			if(record.size > length)
			{
				return -1;
			}
			
			result = stream.read(buffer, offset, record.size);
			
			if(result > 0)
			{
				/* Update queued packet count */
				queuedPackets--;
				/* Advance index */
				readCursor = packetNode.next;
			}
		}
		catch (IOException e)
		{
			Log.e("PacketQueueJava", "readPacket() -> fail!", e);
			result = -1;
		}

		return result;
	}
	
	public final int readRaw(byte[] buffer,	int offset, int length)
	{
		int result = 0;
		
		final CacheBackend stream = this.stream;

		try
		{
			result = stream.read(buffer, offset, length);
		}
		catch (IOException e)
		{
			Log.e("PacketQueueJava", "readPacket() -> fail!", e);
			result = -1;
		}

		return result;
	}
	
	/**
	 * 
	 * @param index - packet sequence number to which
	 * to move the read cursor to.
	 * 
	 * @return The sequence number of the packet to whom the
	 * index was moved to.
	 */
	public final int seek(int index, boolean absolute)
	{
		int discardedPackets = 0;
		
		/* Check to see if the store is empty */
		if(bytesWritten > 0)
		{
			if(absolute)
			{
				/* absolute position seek */
				discardedPackets = stream.seek(index);
				
			}
			else
			{
				//TODO: test for negative indexes !
				
				PacketNode packet = tail;
				
				/* from back to front search: */
				while(packet.prev != null
						&& packet.seq > index
					)
				{
					packet = packet.prev;
					discardedPackets++;
				}
				
				/* Move packet queue components */
				
				if(stream.seek(packet.info.offset) == packet.info.offset)
				{
					/* the packets from the new read cursor to the tail */
					queuedPackets = discardedPackets + 1;
					readCursor = packet;
					discardedPackets = packet.seq;
				}
				else
				{
					discardedPackets = -1;

					Log.e("PacketQueueJava", "seek() -> Fail to seek!");
				}
			}
		}
		
		return discardedPackets;
	}

	private void reset()
	{
		head = tail = readCursor = null;
		
		bytesWritten =
			pendingSkip =
				queuedPackets =
					packetCount = 0;
		
		/* Reset the current backing stream,
		 * if exists */
		if(null != stream)
		{
			stream.reset();
		}
	}
	
	/**
	 * Closes the backing stream.
	 */
	public final void close()
	{
		reset();
		
		if(null != stream)
		{
			stream.close();
		}
	}
}
