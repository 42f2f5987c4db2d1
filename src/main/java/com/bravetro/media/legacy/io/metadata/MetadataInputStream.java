/*
 * Strips in-band metadata from an audio stream whose metadata interval is given as a string. Every
 * metaInt audio bytes, the stream carries one length byte followed by that value times 16 bytes of
 * text. Both read paths count down bytesUntilMeta, cut each block out and hand it to
 * parseMetadata. parseMetadata splits the block into name=value pairs and sends each pair as a
 * TextMetadata event through metadataDispatcher, so listeners must be added before reading. A
 * non-numeric or non-positive interval leaves the counter at -1, and reads then pass bytes through
 * unchanged.
 */
package com.bravetro.media.legacy.io.metadata;

import com.bravetro.media.text.CharsetDetector;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.StringTokenizer;

/**
 * This class intercepts metadata sent in-band
 * with the audio stream.
 */
public final class MetadataInputStream extends BufferedInputStream
{
    /**
     * Charset detector for the metadata blocks
     */
    private CharsetDetector charsetDetector = new CharsetDetector();

    /**
     * When true, the parsed interval and each block count are printed to standard output.
     */
    public static boolean debug = false;
    
    /**
     * All parsed metadata are sent to 
     * all listeners registered here
     */
    public MetadataDispatcher metadataDispatcher = 
    	new MetadataDispatcher();
    
    /**
     * byte offset between metadata packets
     */
    protected int metaInt = -1;

    /**
     * counter for metaInt
     */
    protected int bytesUntilMeta = -1;
    
    public MetadataInputStream(InputStream in, String meta) throws IOException
    {
    	super(in);
    	
        try
        {
            // Non-numeric text throws NumberFormatException, which is caught below, so metaInt and
            // bytesUntilMeta stay at -1.
            int parsedMetaInt = Integer.parseInt(meta.trim());
            if(debug) System.out.println("METAINT:" + parsedMetaInt);
            if(parsedMetaInt > 0)
            {
                metaInt = parsedMetaInt;
                bytesUntilMeta = metaInt;
            }
        }
        catch(NumberFormatException nfe)
        {
        	//TODO: re-throw exception
        }
    }
    
    public final int read() throws IOException
    {
		if (bytesUntilMeta > 0) // NO, get the next byte of audio
		{
		    bytesUntilMeta--;
		    return super.read();
		}
		/* yes, get the metadata block */
		else if (bytesUntilMeta == 0)
		{
			// At end of stream this is -1, so blockSize becomes -16 and the block step is skipped.
			int blockCount = super.read();

			if(debug) System.out.println("BLOCKCOUNT:" + blockCount);

			int blockSize = blockCount * 16;

			if (blockSize >= 0)
			{
			    byte data[] = new byte[blockSize];
			    getBlock(data, 0, blockSize);
			        
			    /* got metadata block, push it upstream to
			     * the listeners
			     */
			    if (blockCount > 0)
			        parseMetadata(data);
			}
		    
		    // Set one below metaInt because the byte returned below is already the first audio
		    // byte of the next interval.
		    bytesUntilMeta = metaInt - 1;
		    return super.read();
		}
		else
		{
		    return super.read();
		}
    }
    
    public final int read(byte[] bytes, int offset, int length) throws IOException
    {
    	int result = super.read(bytes, offset, length);
    	
    	if(-1 == result)
		{
			return -1;
		}
    	
    	/* Shoutcast meta data initialized? */
    	if(-1 != this.bytesUntilMeta)
    	{
	    	// Example with metaInt 8, counter 8 and 20 bytes read. Bytes 0-7 are audio and byte 8
	    	// is the length byte, say 1, so 16 metadata bytes follow but only 11 are in the
	    	// buffer. Those 11 are copied, getBlock reads the other 5, bytesLeft ends at 12 - 17 =
	    	// -5 and the call returns 8.
	    	int bytesLeft = result;
	    	int totalRead = 0;
	    	
	    	/* There is metadata coming? */
	    	while (bytesUntilMeta <= bytesLeft)
	    	{
	    		bytesLeft -= bytesUntilMeta;
	    		
	    		/* Skip bytes that belong to regular stream data */
	    		totalRead += bytesUntilMeta;
	    		
	    		int position = offset + totalRead;
	    		int metaBlockLen;
	    		/* metadata bytes already in the buffer */
	    		int available;
	    		
	    		// A bytesLeft of 0 means the length byte lies just past the data read. It is then
	    		// taken from the stream, and no metadata bytes are in the buffer yet.
	    		if(bytesLeft > 0)
	    		{
	    			metaBlockLen = bytes[position] & 0xff;
	    			position++;
	    			available = bytesLeft - 1;
	    		}
	    		else
	    		{
	    			metaBlockLen = super.read();
	    			available = bytesLeft;
	    		}
	    		
	    		int metaLength = metaBlockLen << 4;
	    		/* length byte plus metadata block */
	    		int metaBlockSize;
	    		
	    		// Negative only when super.read() returned -1 at end of stream; then only the
	    		// length byte is counted as consumed.
	    		if(metaLength >= 0)
	    		{
	    			byte [] metadata = new byte[metaLength];

	    			metaBlockSize = metaLength + 1;

	    			int chunkSize = Math.min(available, metaLength);

	    			System.arraycopy
	    			(
	    					bytes,
	    					position,
	    					metadata,
	    					0,
	    					chunkSize
	    			);
	    			
	    			// Reads from the stream whatever part of the block did not arrive in the
	    			// caller's buffer.
	    			getBlock
	    			(
	    					metadata,
	    					chunkSize,
	    					metaLength - chunkSize
	    			);
	    			
	    			if (metaBlockLen > 0)
	    			{
	    				parseMetadata(metadata);
	    			}
	    		}
	    		else
	    		{
	    			//TODO: throw error/exception: Invalid block length!
	    			metaBlockSize = 1;
	    		}
	    		
	    		// Reset to the full interval, since the audio bytes after the block are counted
	    		// down by the loop or after it.
	    		bytesUntilMeta = metaInt;
	    		/* Raw data left in the buffer after the metadata */
	    		bytesLeft -= metaBlockSize;

	    		if (bytesLeft <= 0)
	    		{
	    			return totalRead;
	    		}

	    		// Moves the audio that followed the block left over it, so the caller sees only
	    		// audio from offset on; the loop then looks for the next block.
	    		System.arraycopy
	    		(
	    				bytes,
	    				metaBlockSize + totalRead + offset,
	    				bytes,
	    				offset + totalRead,
	    				bytesLeft
	    		);
	    	}

	    	// The bytes still left are audio of the current interval, so they are counted in the
	    	// result and taken off the countdown.
	    	totalRead += bytesLeft;
	    	bytesUntilMeta -= bytesLeft;
	
	    	return totalRead;
    	}

    	return result;
    }
    
    public final int read(byte[] bytes) throws IOException
    {
    	return read(bytes, 0, bytes.length);
    }
    
    /**
     * Fills length bytes of the buffer, starting at offset,
     * from the underlying stream.
     */
    private void getBlock(byte[] buffer, int offset, int length) throws IOException
    {
    	// A single read may return fewer bytes than asked, so this loops until the block is full
    	// and throws at end of stream.
    	while (length > 0)
    	{
    		int count = super.read(buffer, offset, length);
    		if (count < 0)
    		{
    			throw new EOFException("Unexpected end of stream in metadata block");
    		}
    		offset += count;
    		length -= count;
    	}
    }
    
    private void parseMetadata(byte [] bytes)
    {
        String meta;

        // The charset is detected per block, so each block can decode differently.
        Charset charSet = charsetDetector.detectCharset2(bytes, false);
        
        try
        {
			meta = new String(bytes, charSet.name());
		}
        catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			// Falls back to the platform default charset when the detected name is not supported.
			meta = new String(bytes);
		}
        
        // Semicolon and NUL both end a pair, and empty tokens are skipped, so zero padding after
        // the text yields nothing.
        StringTokenizer st = new StringTokenizer(meta, ";" + (char) 0);
        
        while(st.hasMoreTokens())
	    {
		    try
		    {
				String token = st.nextToken();
			    
			    int equal = token.indexOf('=');
			    
			    if(equal != -1)
			    {
			        // For StreamTitle='A - B' both quotes are dropped, and the value becomes A -
			        // B.
			        int from = (equal+1 < token.length() && token.charAt(equal+1) == '\'')?
			        		equal+2:equal+1;
			        
			        int to = (token.charAt(token.length()-1) == '\'') ?
			        		token.length()-1:token.length();
			        
			        String name = token.substring(0, equal);
			        String value = token.substring(from, to);
			        
			        TextMetadata metadata = new TextMetadata(name, value);
			        metadataDispatcher.notifyListeners(new MetadataEvent(this, metadata));
			    }
			}
		    catch (StringIndexOutOfBoundsException e)
			{
		    	// A token such as x=' makes from exceed to, so substring throws; this stops
		    	// parsing the rest of the block.
		    	break;
			}
	    }
    }
}
