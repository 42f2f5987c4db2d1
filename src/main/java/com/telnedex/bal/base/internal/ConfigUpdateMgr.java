/*
 * Runs configuration updates and default-config restores through the engine's updater and relays
 * its progress callbacks to a handler supplied by the caller. doUpdate and
 * restoreDefaultConfiguration follow one pattern. Each takes a non-blocking lock so that only one
 * request per manager runs at a time, registers this object for updater events and maps engine
 * exceptions to app-layer ones. In finally, each unregisters, clears the handler and releases the
 * lock. A successful update clears the probe cache. start and stop manage a background
 * AutoConfigUpdate worker, and foreground requests signal it to reschedule.
 */
package com.telnedex.bal.base.internal;

import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.DefaultXmlNotFoundException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.DownloadFailedException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.EventRegistrationFailureException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.InvalidConfigurationException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.InvalidCredentialsException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.ProbeCacheExternalizeFailedException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.ProbeCacheInternalizeFailedException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.RequestInProgressException;
import com.telnedex.bal.base.external.ConfigUpdateEvents;
import com.telnedex.bal.base.external.ConfigUpdateMgmt;
import com.telnedex.bal.base.external.Credentials;
import com.telnedex.lib.engine.BWUpdaterEvents;
import com.telnedex.lib.engine.BWUpdaterInterface;
import com.telnedex.lib.engine.EngineExceptions.EventRegisterException;
import com.telnedex.pal.util.BWLockImp;

import java.io.IOException;

/**
 * Configuration update behavior.
 */
public class ConfigUpdateMgr implements ConfigUpdateMgmt, BWUpdaterEvents
{
	/*
	 ************************* PRIVATE Variables ************************* 
	 */

	private ThreadManager mThreadManager  ;
	/**
	 * Null until start creates the worker and again after stop; the restore and update paths check
	 * it before signalling a reschedule.
	 */
	private AutoConfigUpdate mAutoConfigUpdate ;

	/**
	 * Meaningful only while a locked request is running; onUpdateProgress drops events whenever it
	 * is null.
	 */
	private ConfigUpdateEvents mEventHandler;
	private final BALBase mBALBase ;

	/**
	 * tryLock makes a second request fail at once with RequestInProgressException instead of
	 * waiting.
	 */
	private BWLockImp mUpdateLock;
	

	/*
	 ************************* PRIVATE METHODS ************************* 
	 */
	
	/**
	 * Constructor.
	 * 
	 * @param bal the application layer base
	 */
	public ConfigUpdateMgr(final BALBase bal)
	{
		mBALBase = bal ;
		mThreadManager = ThreadManager.instance() ;
		mAutoConfigUpdate = null ;
		mEventHandler = null ;
		mUpdateLock = new BWLockImp() ;
	}

	/**
	 * Create and start the thread for updating the configuration.
	 */
	private void startAutoConfigUpdate()
	{
		// The null check makes repeated start calls create and run only one worker.
		if (mAutoConfigUpdate == null)
		{
			mAutoConfigUpdate = new AutoConfigUpdate(this) ;
			mThreadManager.run(mAutoConfigUpdate, "AutoConfigUpdate") ;					
		}
	}
	
	/**
	 * Application is stopping.  Trigger the shutdown process for
	 * any services we may have started.
	 *
	 * @throws InterruptedException Thrown if it is interrupted
	 *   while waiting for the updater thread to finish.
	 */
	private void stopAutoConfigUpdate()
	throws InterruptedException
	{
		// Wait for the updater thread to terminate
		if (mAutoConfigUpdate != null)
		{
			mThreadManager.stop(mAutoConfigUpdate) ;
			// The reference is cleared only after stop returns, so if the wait is interrupted the
			// worker is still referenced and a later stop can try again.
			mAutoConfigUpdate = null ;
		}
	}

	/**
	 * Cancel an ongoing update.
	 */
	public void cancelUpdate()
	{
		// This takes no lock, so it can be called while doUpdate holds the lock.
		mBALBase.getEngine().getBWUpdaterInterface().cancelUpdate();
	}
	
	/**
	 * Performs configuration update and local cache invalidation, if necessary.
	 *
	 * @param eventHandler callback to receive update-related events.
	 * @return true if the configuration is updated, false otherwise
	 */
	public boolean doUpdate(ConfigUpdateEvents eventHandler)
	throws DownloadFailedException, EventRegistrationFailureException,	InvalidConfigurationException,
		  InvalidCredentialsException, ProbeCacheExternalizeFailedException, ProbeCacheInternalizeFailedException,
	      RequestInProgressException, IOException, InterruptedException
	{
		boolean updatedConfig = false;
		mEventHandler = eventHandler;

		// The lock is taken before the try, so the finally's unlock runs only after a successful
		// tryLock.
		if (!mUpdateLock.tryLock())
		{
			throw new RequestInProgressException();
		}
		BWUpdaterInterface updaterInterface = mBALBase.getEngine().getBWUpdaterInterface();

		try 
		{
			Credentials creds = mBALBase.getCredentials();
			// Registration sits inside the try, so the finally unregisters even when registration
			// itself threw.
			updaterInterface.registerEventCallback(this);
			updatedConfig = updaterInterface.updateConfig(creds.getUsername(), creds.getPassword());
		}
		catch(EventRegisterException ret) 
		{
			throw new EventRegistrationFailureException();
		}
		catch(com.telnedex.lib.engine.EngineExceptions.InvalidCredentialsException ret) 
		{
			throw new InvalidCredentialsException();
		}
		catch(com.telnedex.lib.engine.EngineExceptions.HTTPDownloadException ret) 
		{
			throw new DownloadFailedException();
		}
		catch(com.telnedex.lib.engine.EngineExceptions.InvalidConfigurationException ret) 
		{
			// Only the invalid-configuration mapping keeps the engine's message.
			throw new InvalidConfigurationException(ret.getMessage());
		}
		catch(com.telnedex.lib.engine.EngineExceptions.RequestInProgressException ret)
		{
			// An engine-side busy state becomes the same exception as lock contention in this
			// manager.
			throw new RequestInProgressException();
		}
		finally 
		{
			updaterInterface.unRegisterEventCallback(this);
			mEventHandler = null;
			// The lock is released last, so a new request cannot register or install its handler
			// until this cleanup has finished.
			mUpdateLock.unlock();
		}

		if (updatedConfig) 
		{
			// Reached only when updateConfig returned normally and reported a change; any mapped
			// exception skips the cache clear.
			mBALBase.getProbeMgr().clearProbeCache();
		}

		return updatedConfig;
	}


	/**
	 *
	 * @see com.telnedex.bal.base.external.ConfigUpdateMgmt#functionControl(java.lang.String)
	 */
	public String functionControl(String command)
	{
		return mBALBase.getEngine().getBWUpdaterInterface().functionControl(command);
	}


	/**
	 *
	 * @see com.telnedex.lib.engine.BWUpdaterEvents#onUpdateProgress(int)
	 */
	@Override
	public void onUpdateProgress(int percentage)
	{
		if(mEventHandler != null)
		{
			// The null check covers both a null handler, as passed by the background
			// updateConfiguration, and callbacks that arrive after cleanup.
			mEventHandler.onConfigUpdateProgress(percentage);
		}
	}

	
	/**
	 * 
	 * @see com.telnedex.bal.base.external.ConfigUpdateMgmt#restoreDefaultConfiguration(com.telnedex.bal.base.external.ConfigUpdateEvents)
	 */
	public void restoreDefaultConfiguration (ConfigUpdateEvents eventHandler)
	throws DefaultXmlNotFoundException, EventRegistrationFailureException, 
		InvalidConfigurationException, RequestInProgressException
	{
		mEventHandler = eventHandler;
		BWUpdaterInterface updaterInterface = mBALBase.getEngine().getBWUpdaterInterface();

		if (!mUpdateLock.tryLock())
		{
			throw new RequestInProgressException();
		}

		try 
		{
			updaterInterface.registerEventCallback(this);
			// The restore runs under the same lock as doUpdate, so a restore and an update cannot
			// overlap in this manager.
			updaterInterface.restoreDefaultConfig();
		}
		catch(com.telnedex.lib.engine.EngineExceptions.DefaultXmlNotFoundException ret)
		{
			throw new DefaultXmlNotFoundException();
		}
		catch(com.telnedex.lib.engine.EngineExceptions.InvalidConfigurationException ret)
		{
			throw new InvalidConfigurationException();
		}
		catch(com.telnedex.lib.engine.EngineExceptions.RequestInProgressException ret)
		{
			throw new RequestInProgressException();
		}
		catch(com.telnedex.lib.engine.EngineExceptions.EventRegisterException ret)
		{
			throw new EventRegistrationFailureException();
		}
		finally
		{
			updaterInterface.unRegisterEventCallback(this);
			mEventHandler = null;
			// The worker is signalled whether the restore succeeded or threw.
			if (mAutoConfigUpdate != null)
			{
				// Reschedule the automatic config update
				mAutoConfigUpdate.signalReschedule();
			}
			mUpdateLock.unlock();
		}
	}
	
	/**
	 * Initialize the config update manager.
	 */
	public void start()
	{
 		// Start the auto configuration update thread
		if (mBALBase.getAutoConfigUpdateEnabled())
		{
			// When auto update is disabled, no worker is created and stop does nothing.
			startAutoConfigUpdate() ;
		}
	}

	/**
	 * Stop the config update manager.
	 * 
	 * @throws InterruptedException interrupted during stop
	 */
	public void stop() throws InterruptedException
	{
		stopAutoConfigUpdate() ;
	}

	/**
	 * Starts a configuration update in the background.
	 */
	public void updateConfiguration()
	{
		// Start a separate thread to do the update
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try
				{
					// Passing a null handler drops progress events, and every exception is
					// swallowed, including RequestInProgressException when another update holds
					// the lock.
					ConfigUpdateMgr.this.doUpdate(null);
				}
				catch (Exception e)
				{
					// ignore
				}
			}
		}).start();
	}

	/**
	 * 
	 * @see com.telnedex.bal.base.external.ConfigUpdateMgmt#updateConfiguration(com.telnedex.bal.base.external.ConfigUpdateEvents)
	 */
	public boolean updateConfiguration(ConfigUpdateEvents eventHandler)
	throws DownloadFailedException, EventRegistrationFailureException,
		 InvalidConfigurationException, InvalidCredentialsException,
		 ProbeCacheExternalizeFailedException, ProbeCacheInternalizeFailedException, RequestInProgressException,
		 IOException, InterruptedException
	{
		// Turn on cellular to update
		boolean useCellular = mBALBase.getEngine().useCellularDataForConfigUpdates();
		// The previous cellular setting is saved first and restored in finally, so forcing
		// cellular on lasts only for this update, even if it throws.
		mBALBase.getEngine().setUseCellularForConfigUpdate(true);

		boolean retval ;
			
		try
		{
			retval = doUpdate(eventHandler);
		}
		finally
		{
			mBALBase.getEngine().setUseCellularForConfigUpdate(useCellular);
			// The worker is signalled even when doUpdate failed.
			if (mAutoConfigUpdate != null)
			{
				// Reschedule the automatic config update
				mAutoConfigUpdate.signalReschedule();
			}			
		}

		return retval ;
	}
}
