package com.telnedex.bal.base.external;

/**
 * Default implementation for Config Update and Credentials event handlers. 
 */
public class DefaultBaseEventHandler implements ConfigUpdateEvents, CredentialsEvents
{
    /** 
     * Default implementation for ConfigUpdateEvent handling; does nothing.
     *  @param countdown progress of the configuration update
     */
    @Override
    public void onConfigUpdateProgress(int countdown)
    {
    }

    /** Credentials based events handler.
     * <p>Default implementation returns null. 
     *  @return Credentials */
    @Override
    public Credentials onGetCredentials()
    {
        // Returning null means no credentials are available, so callers of onGetCredentials must
        // handle a null result.
        return null;
    }

}
