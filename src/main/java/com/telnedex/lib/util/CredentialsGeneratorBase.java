package com.telnedex.lib.util;

/**
 * Abstract base class that holds functionality for generating
 * dynamic credentials if the subclass supports it.
 */
public abstract class CredentialsGeneratorBase
{
    /**
     * The base returns null for every credential, and callers must treat null as unable to
     * compute. Subclasses override only what they support.
     */
    public String getPassword()
    {
        return null;
    }

    /**
     * Factory function to get a password for the supplied arguments.
     * @param uname
     * @param ssid
     * @return The computed password or null if unable to compute.
     */
    public String getPassword( String uname, String ssid )
    {
        return null;
    }

    public String getUsername()
    {
        return null;
    }

    /**
     * Factory function to get a username for the supplied SSID or null if unable to compute.
     */
    public String getUsername( String ssid )
    {
        return null;
    }
}
