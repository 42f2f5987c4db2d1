package com.telnedex.bal.base.external;

/** Credentials based events handler.  */
public interface CredentialsEvents     
{
    /** callback:  get credentials 
     *  @return Credentials */
    public Credentials onGetCredentials();
}
