/*
 * Static helpers that read and write a whole file as text and that save and load one long
 * timestamp through Java object streams, all on files opened via BWFileImp. Stream failures are
 * rethrown as the matching TelnedexAppLayerExceptions type, and streams are closed in finally
 * blocks; getTimeStamp reads back the format setTimeStamp writes.
 */
package com.telnedex.bal.base.internal;

import com.telnedex.bal.base.external.TelnedexAppLayerExceptions;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.ReadDataFromFileFailedException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.TimeStampReadFailedException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.TimeStampWriteFailedException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.WriteDataToFileFailedException;
import com.telnedex.pal.util.BWFileImp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public final class Utils
{

	/**
	 * Reads the file into a byte array sized by getFileSize and decodes it with the platform
	 * default charset; a missing file, a failed open or read, or a runtime error along the way all
	 * surface as ReadDataFromFileFailedException.
	 */
	public static String readDataFromFile(String dirName, String fileName) throws TelnedexAppLayerExceptions.ReadDataFromFileFailedException
	{
		BWFileImp bw;
		String dataInString = null;
		try
		{
			bw = new BWFileImp(dirName, fileName);

			if (!bw.fileExists())
			{
				throw new TelnedexAppLayerExceptions.ReadDataFromFileFailedException();
			}

			InputStream inputStream;
			try
			{
				inputStream = bw.inputStream();
			}
			catch (RuntimeException ex)
			{
				throw new TelnedexAppLayerExceptions.ReadDataFromFileFailedException();
			}

			try
			{
				int fileSize = (int) bw.getFileSize();
				byte[] biData = new byte[fileSize];
				inputStream.read(biData, 0, fileSize);
				dataInString = new String(biData);
			}
			catch (Exception ex)
			{
				throw new TelnedexAppLayerExceptions.ReadDataFromFileFailedException();
			}
			finally
			{
				try
				{
					inputStream.close();
				}
				catch (IOException ex)
				{
					throw new TelnedexAppLayerExceptions.ReadDataFromFileFailedException();
				}
			}
		}
		catch (RuntimeException ex)
		{
			throw new TelnedexAppLayerExceptions.ReadDataFromFileFailedException();
		}
		return dataInString;
	}

	/**
	 * Encodes data with the platform default charset, the same one readDataFromFile decodes with;
	 * a null data fails in getBytes and is reported as WriteDataToFileFailedException.
	 */
	public static void writeDataToFile(String data, String dirName, String fileName) throws TelnedexAppLayerExceptions.WriteDataToFileFailedException
	{
		// For example, dirName "data" and fileName "a.txt" give "data/a.txt" where the separator
		// is a slash.
		String extensionPathName = dirName + File.separator + fileName;
		BWFileImp bw = new BWFileImp(extensionPathName);

		OutputStream outputStream;
		try
		{
			outputStream = bw.outputStream(false);
		}
		catch (IOException ex)
		{
			throw new TelnedexAppLayerExceptions.WriteDataToFileFailedException();
		}

		try
		{
			outputStream.write(data.getBytes());
		}
		catch (Exception ex)
		{
			throw new TelnedexAppLayerExceptions.WriteDataToFileFailedException();
		}
		finally
		{
			try
			{
				outputStream.close();
			}
			catch (IOException ex)
			{
				throw new TelnedexAppLayerExceptions.WriteDataToFileFailedException();
			}
		}
	}

	/**
	 * Returns the single long stored by setTimeStamp; an empty file or one without an object
	 * stream header fails with TimeStampReadFailedException.
	 */
	public static long getTimeStamp(String dirName, String fileName) throws TelnedexAppLayerExceptions.TimeStampReadFailedException
	{
		long timestamp = 0;
		BWFileImp bw = new BWFileImp(dirName, fileName);

		ObjectInputStream ois;
		InputStream in = null;
		try
		{
			in = bw.inputStream();
			// The constructor reads the stream header here, so when it fails no ObjectInputStream
			// exists and the raw stream is closed directly.
			ois = new ObjectInputStream(in);
		}
		catch (IOException ex)
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException closeEx)
				{
					// Nothing more can be done; the read failure is reported below.
				}
			}
			throw new TelnedexAppLayerExceptions.TimeStampReadFailedException();
		}

		try
		{
			// readLong takes the eight bytes writeLong stored; fewer remaining bytes raise
			// EOFException.
			timestamp = ois.readLong();
		}
		catch (Exception ex)
		{
			throw new TelnedexAppLayerExceptions.TimeStampReadFailedException();
		}
		finally
		{
			try
			{
				ois.close();
			}
			catch (IOException ex)
			{
				throw new TelnedexAppLayerExceptions.TimeStampReadFailedException();
			}
		}
		return timestamp;
	}

	public static void setTimeStamp(long value, String dirName, String fileName) throws TelnedexAppLayerExceptions.TimeStampWriteFailedException
	{
		BWFileImp bw = new BWFileImp(dirName, fileName);

		ObjectOutputStream oos;
		try
		{
			// The constructor writes the object stream header that getTimeStamp's
			// ObjectInputStream expects before the long.
			oos = new ObjectOutputStream(bw.outputStream(false));
		}
		catch (IOException ex)
		{
			throw new TelnedexAppLayerExceptions.TimeStampWriteFailedException();
		}

		try
		{
			oos.writeLong(value);
		}
		catch (Exception ex)
		{
			throw new TelnedexAppLayerExceptions.TimeStampWriteFailedException();
		}
		finally
		{
			try
			{
				// close flushes the buffered header and long to the file before closing it.
				oos.close();
			}
			catch (IOException ex)
			{
				throw new TelnedexAppLayerExceptions.TimeStampWriteFailedException();
			}
		}
	}

	private static final String MODULE = "UTILS";

}
