package com.telnedex.bal.base.external;

/**
 * Holds a username and password. 
 */
public final class Credentials 
{
    /** Credentials username */
    private final String mUsername;
    
    /** Credentials password */
    private final String mPassword;

    /** Constructor initializes credentials fields.
     * @param username username
     * @param password password */
    public Credentials(String username, String password)
    {
        // Neither value is checked, so either may be null or empty. The password is held as a
        // plain String for the object's whole life.
        this.mUsername = username;
        this.mPassword = password;
    }

    /**
     * Get the Password
     * @return String password
     */
    public final String getPassword() 
    {
        return this.mPassword;
    }

    /** 
     * Get the Username
     * @return String username
     */
    public final String getUsername() 
    {
        return this.mUsername;
    }
    
}
