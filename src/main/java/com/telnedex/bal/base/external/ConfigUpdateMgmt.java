package com.telnedex.bal.base.external;

import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.DefaultXmlNotFoundException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.DownloadFailedException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.EventRegistrationFailureException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.InvalidConfigurationException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.InvalidCredentialsException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.ProbeCacheExternalizeFailedException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.ProbeCacheInternalizeFailedException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.RequestInProgressException;
import java.io.IOException;

/**
 * Config Update Library wrapper class
 */
public interface ConfigUpdateMgmt {
    /** 
     * Requests a configuration update from the server.
     *  @param listener the call back to get the event from the library
     *  @return boolean true if update was successfully started
     *  @throws DownloadFailedException
     *  @throws ProbeCacheExternalizeFailedException
     *  @throws ProbeCacheInternalizeFailedException
     *  @throws InvalidConfigurationException
     *  @throws InvalidCredentialsException
     *  @throws EventRegistrationFailureException  
     *  @throws RequestInProgressException
     *  @throws IOException
     *  @throws InterruptedException
     */
    public abstract boolean updateConfiguration(ConfigUpdateEvents listener) 
        throws DownloadFailedException, ProbeCacheExternalizeFailedException, 
        ProbeCacheInternalizeFailedException, InvalidConfigurationException, InvalidCredentialsException,
        EventRegistrationFailureException, RequestInProgressException,
        IOException, InterruptedException;
    
    /** 
     * cancelUpdate
     */
    public abstract void cancelUpdate();

    /** 
     * Called to control aspects of the config update mechanism
     * 
     *  @param control string command
     *  @return string result
     */
    public abstract String functionControl(String control);

    /**
     * Restores the default config
     *
     * @throws DefaultXmlNotFoundException  
     * @throws EventRegistrationFailureException  
     * @throws InvalidConfigurationException
     * @throws RequestInProgressException  
     */
    public abstract void restoreDefaultConfiguration(ConfigUpdateEvents listener)
         throws DefaultXmlNotFoundException, EventRegistrationFailureException,
         InvalidConfigurationException, RequestInProgressException;
}
