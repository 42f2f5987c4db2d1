package com.telnedex.lib.util;

import com.telnedex.pal.util.BWFileImp;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Platform-neutral file handle named by a path string. The file need not exist to build one.
 * Creation, existence checks and directory creation are separate calls, and several methods report
 * a missing file with FileNotFoundException rather than a return value. listFiles returns the
 * platform class BWFileImp, not BWFile.
 */
public abstract class BWFile
{

    /**
     * Used to identify the file.
     * 
     * @see #getFileName()
     */
    protected final String mFileName;

    /**
     * The name is stored as given, and null or empty names are not rejected here. mFileName is
     * final, so renameTo cannot change this object's name field.
     */
    public BWFile( String fileName )
    {
        this.mFileName = fileName;
    }

    /**
     * Determines if the file is writable.
     * 
     * @return true if the file is writable, else false.
     * @throws FileNotFoundException if the file does not exist.
     */
    public abstract boolean canWrite() throws FileNotFoundException;

    /**
     * Clears the contents of the file.
     *
     * @throws IOException
     */
    public abstract void clearContents() throws IOException;

    /**
     * Creates the file.
     *
     * @return             true if the file was created, false if the file 
     *                     already exists.
     *
     * @throws IOException if the file cannot be created.
     */
    public abstract boolean create() throws IOException;

    /**
     * Deletes the file.
     * 
     * @return              true if the file was removed from storage, else false.
     */
    public abstract boolean delete();

    /**
     * Determines if the file exists.
     *
     * @return              true if the file exists, else false.
     */
    public abstract boolean fileExists();

    /**
     * Gets the name of the file.
     * 
     * @return The file name.
     */
    public abstract String getFileName();

    /**
     * Gets how much storage in bytes is allocated for this file.
     * 
     * @return The file size in bytes.
     * 
     * @throws FileNotFoundException if the file is not found.
     */
    public abstract long getFileSize() throws FileNotFoundException;

    /**
     * Gets an InputStream associated with the file.
     *
     * @return An InputStream for the file.
     */
    public abstract InputStream inputStream();

    /**
     * Get the date at which the file was last modified.
     * 
     * @return the date as a long millisecond/tick count number.
     *
     * @throws FileNotFoundException if the file is not found.
     */
    public abstract long lastModified() throws FileNotFoundException;

    /**
     * Creates an array of File objects representing the contents of the directory represented by this File object.
     * 
     * @return An array of File objects or an empty array.
     */
    public abstract BWFileImp[] listFiles();

    /**
     * Creates the directory named by this abstract pathname.
     *
     * @return true if the directory was created, false if not.
     */
    public abstract boolean mkdir();

    /**
     * Creates the directory named by this abstract pathname, including any
     * necessary but nonexistent parent directories. Note that if this
     * operation fails it may have succeeded in creating some of the necessary
     * parent directories.
     *
     * @return true if the directory was created, false if not.
     *
     * @see #mkdir()
     */
    public abstract boolean mkdirs();

    /**
     * Gets an OutputStream associated with the file.
     * @param atEnd  true if contents are to be appended, false if cleared.
     *
     * @exception FileNotFoundException  Thrown if the file and its directory structure does not exist
     * @return An OutputStream for the file.
     */
    public abstract OutputStream outputStream( boolean atEnd ) throws FileNotFoundException;

    /**
     * Renames the file to the new name, i.e. new full path file name spec.
     *
     * @param dest     The new file name.
     * @return              true if the file was renamed, else false.
     */
    public abstract boolean renameTo( String dest );
}
