/*
 * Wraps java.io.File for the shared BWFile API on Android, building one File from the name the
 * superclass keeps in mFileName and delegating each operation to it. Queries that need an existing
 * file, namely canWrite, getFileSize and lastModified, throw FileNotFoundException instead of
 * returning false or zero. create, delete, mkdir and renameTo report through boolean results.
 * Streams are opened fresh on each call and belong to the caller to close.
 */
package com.telnedex.pal.util;

import com.telnedex.lib.util.BWFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * BWFile implementation for Android
 */
public final class BWFileImp extends BWFile {

    public static final String PATH_SEPARATOR = File.pathSeparator;

    public static final String SEPARATOR = File.separator;

    private final File mFile;

    public BWFileImp(String name) {
        super(name);
        mFile = new File(mFileName);
    }

    public BWFileImp(String directoryName, String baseName) {
        // Joins the two parts with File.separator, so on Android "logs" and "a.txt" give
        // "logs/a.txt".
        super(directoryName + File.separator + baseName);
        mFile = new File(mFileName);
    }

    @Override
    public final boolean canWrite() throws FileNotFoundException {
        if (mFile.exists())
        {
            return mFile.canWrite();
        }
        else
        {
            throw new FileNotFoundException();
        }
    }

    @Override
    public final void clearContents() throws IOException {

        if (mFile.exists())
        {
            // Deleting and then recreating leaves an empty file at the same path, which is why the
            // file must already exist.
            mFile.delete();
            mFile.createNewFile();
        }
        else
        {
        	throw new FileNotFoundException();
        }
    }

    @Override
	public final boolean create() throws IOException {

        // An existing file is left as it is and reported as false rather than truncated.
        return mFile.exists() ? false : mFile.createNewFile();
    }

    @Override
	public final boolean delete() {
        return mFile.delete();
    }

    @Override
	public final boolean fileExists() {
        return mFile.exists();
    }

    @Override
	public final String getFileName() {
        return mFileName;
    }

    @Override
	public final long getFileSize() throws FileNotFoundException {
    	//check for file
        if (mFile.exists())
        {
        	return mFile.length();
        }
        else
        {
        	throw new FileNotFoundException();
        }        
    }

    @Override
	public final InputStream inputStream() {
		try
		{
			return new FileInputStream(mFile);
		}
		catch (FileNotFoundException e)
		{
			// This override declares no checked exception, so FileNotFoundException is rethrown
			// unchecked and reaches the caller as the same object.
			throw sneakyThrow(e);
		}
    }

    @Override
	public final long lastModified() throws FileNotFoundException {
        if (mFile.exists())
        {
            return mFile.lastModified();
        }
        else
        {
        	throw new FileNotFoundException();
        }
    }

    @Override
	public final BWFileImp[] listFiles() {
        File[] files = mFile.listFiles();
        BWFileImp[] BwFiles = new BWFileImp[files.length];
        for (int i = 0; i < files.length; i++) {
        	String path =files[i].getAbsolutePath();
            // Each child is wrapped by its absolute path, so the new objects do not depend on
            // whether this object's own name was relative.
            BwFiles[i] = new BWFileImp(path);
        }
        return BwFiles;
    }

    @Override
	public final boolean mkdir() {
        return mFile.mkdir();
    }

    @Override
	public final boolean mkdirs() {

        return mFile.mkdirs();
    }

    @Override
	public final OutputStream outputStream(boolean append) throws FileNotFoundException{
        // With append true, writes go to the end; with false, the file is truncated first.
        return new FileOutputStream(mFile, append);
    }

    @Override
	public final boolean renameTo(String fileName) {
        return mFile.renameTo(new File(fileName));
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred at the call site and the cast is erased, so the checked exception passes
        // through; the RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
