package com.telnedex.lib.ConfigUpdater;

/**
 * Profile class stores the Profile information.
 */
public class Profile extends AbstractProfile
{
    /**
     * Protected default constructor to enforce minimal constructor
     */
    protected Profile()
    {
    }
    
    /**
	 * Profile constructor to construct a Profile object
	 * 
	 * @param id
	 */
	public Profile(int id)
	{
		super(id);
	}
	
	/**
	 * Method to clear out all the profile information
	 */
	public synchronized void clear()
	{
		// Resets the id and every string field, then drops the credentials. A later credential
		// setter starts from a new Credentials object.
		mProfileId = 0;

		mDisplayName = null;
		mStaticIPAddr = null;
		mStaticIPSubnet = null;
		mStaticIPGateway = null;
		mStaticIPDNS = null;
		mSSID = null;
		mKeyValue = null;
		mServerCert = null;
		mServer = null;
		mServerCertCA = null;

		if(mCredentials != null)
		{
			// Cleared before the reference is dropped, so any other reference to this Credentials
			// object also sees it emptied.
			mCredentials.clear();
			mCredentials = null;
		}
	}
	
    /**
     * Gets the cert Blob associated with this profile
     * 
     * @return String value
     */
    public synchronized String getCertBlob()
    {
        // All credential getters return null while no Credentials object exists, e.g. before any
        // credential setter is called or after clear.
        if (mCredentials != null)
            return mCredentials.mCertBlob;
        else
            return null;
    }
    
    /**
     * Gets the Principal Name associated with this profile
     * 
     * @return String value
     */
    public synchronized String getCertPrincipalName()
    {
                if (mCredentials != null)
                        return mCredentials.mCertPrincipalName;
                else
                        return null;
    }

    /**
     * Gets the domain name associated with this profile
     * 
     * @return String value
     */
    public synchronized String getDomain()
    {
        if (mCredentials != null)
            return mCredentials.mDomain;
        else
            return null;
    }

    /**
     * Gets the ip address associated with this profile
     * 
     * @return String value
     */
    public synchronized String getIPAddr()
    {
        return mStaticIPAddr;
    }

    /**
     * Gets the dns address associated with this profile
     * 
     * @return String value
     */
    public synchronized String getIPDNS()
    {
        return mStaticIPDNS;
    }

    /**
     * Gets the gateway address associated with this profile
     * 
     * @return String value
     */
    public synchronized String getIPGateway()
    {
        return mStaticIPGateway;
    }

    /**
     * Gets the subnet mask associated with this profile
     * 
     * @return String value
     */
    public synchronized String getIPSubnet()
    {
        return mStaticIPSubnet;
    }
    
    /**
     * Gets the password associated with this profile
     * 
     * @return String value
     */
    public synchronized String getPassword()
    {
        if (mCredentials != null)
            return mCredentials.mPassword;
        else
            return null;
    }

    /**
     * Gets the SmartCard Pin associated with this profile
     * 
     * @return String value
     */
    public synchronized String getSmartCardPin()
    {
        if (mCredentials != null)
            return mCredentials.mSmartCardPin;
        else
            return null;
    }
    
    /**
     * Gets the username associated with this profile
     * 
     * @return String value
     */
    public synchronized String getUserName()
    {
        if (mCredentials != null)
            return mCredentials.mUserName;
        else
            return null;
    }

    /**
     * Sets the cert Blob for this profile
     * 
     * @param value - Cert Blob information
     */
    public synchronized void setCertBlob(String value)
    {
    	// Credentials are created on first use by any credential setter. The static IP setters
    	// never create them, since those fields live on the profile itself.
    	if(mCredentials == null)
    		mCredentials = new Credentials(this);

        mCredentials.mCertBlob = value;
    }

    /**
     * Sets the Principal Name Blob for this profile
     * 
     * @param value - Principal Name
     */
    public synchronized void setCertPrincipalName(String value)
    {
    	if(mCredentials == null)
    		mCredentials = new Credentials(this);

        mCredentials.mCertPrincipalName = value;
    }

    /**
     * Sets the domain for this profile
     * 
     * @param value - Domain name information.
     */
    public synchronized void setDomain(String value)
    {
    	if(mCredentials == null)
    		mCredentials = new Credentials(this);

        mCredentials.mDomain = value;
    }

    /**
     * Sets the IP Address for this profile
     * 
     * @param value - IP Address information.
     */
    public synchronized void setIPAddr(String value )
    {
        mStaticIPAddr = value;
    }

    /**
     * Sets the DNS Address for this profile
     * 
     * @param value - DNS Address information.
     */
    public synchronized void setIPDNS(String value)
    {
        mStaticIPDNS = value;
    }

    /**
     * Sets the Gateway Address for this profile
     * 
     * @param value - Gateway information.
     */
    public synchronized void setIPGateway(String value)
    {
        mStaticIPGateway = value;
    }

    /**
     * Sets the SubNet mask for this profile
     * 
     * @param value - SubNet mask information.
     */
    public synchronized void setIPSubnet(String value )
    {
        mStaticIPSubnet = value;
    }

    /**
     * Sets the password for this profile
     * 
     * @param value - password information.
     */
    public synchronized void setPassword(String value)
    {
    	if(mCredentials == null)
    		mCredentials = new Credentials(this);

        mCredentials.mPassword = value;
    }

    /**
     * Sets the SmartCard Pin for this profile
     * 
     * @param value - SmartCard Pin information.
     */
    public synchronized void setSmartCardPin(String value)
    {
    	if(mCredentials == null)
    		mCredentials = new Credentials(this);

        mCredentials.mSmartCardPin = value;
    }

    /**
     * Sets the user name for this profile
     * 
     * @param value - user name information.
     */
    public synchronized void setUserName(String value)
    {
    	if(mCredentials == null)
    		mCredentials = new Credentials(this);

        mCredentials.mUserName = value;
    }

}
