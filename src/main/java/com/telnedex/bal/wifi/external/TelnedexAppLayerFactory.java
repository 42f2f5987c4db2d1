package com.telnedex.bal.wifi.external;

import com.telnedex.bal.base.external.TelnedexAppLayerExceptions;
import android.content.Context;

import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.EngineInstantiationFailedException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.EngineShutdownFailedException;
import com.telnedex.bal.base.external.TelnedexAppLayerExceptions.RatingsInternalizeFailedException;
import com.telnedex.bal.base.external.TelnedexAppLayerInitData;
import com.telnedex.bal.wifi.internal.BAL;

import java.io.IOException;

public final class TelnedexAppLayerFactory
{
	/**
	 * This is synchronized on the class, so concurrent first calls create only one BAL.
	 */
	public synchronized static TelnedexAppLayer instance(TelnedexAppLayerInitData initData)
	    throws TelnedexAppLayerExceptions.EngineInstantiationFailedException,
	    TelnedexAppLayerExceptions.RatingsInternalizeFailedException, IOException
	{
		/**
		 * Check initData. If given, make sure it is valid: mDataDirectory should contain the path,
		 * and mCustomObj should be an instance of Context.
		 */
		if (initData != null)
		{
			// initData is checked before the instance state is looked at, so invalid data is
			// rejected even when it would only update a running instance.
			if (initData.mDataDirectory == null)
			{
				throw new IllegalArgumentException();
			}
			if (initData.mCustomObj == null)
			{
				throw new IllegalArgumentException();
			}
			if (!(initData.mCustomObj instanceof Context))
			{
				throw new IllegalArgumentException();
			}
		}

		if (mInstance == null)
		{
			/**
			 * If the mInstance is null, it means that this is a first time call, which requires
			 * initData.
			 */
			if (initData == null)
			{
				// The first call must supply initData. Later calls may pass null just to fetch the
				// instance.
				throw new IllegalArgumentException();
			}

			/**
			 * Create single instance of BAL
			 */
			mInstance = new BAL(initData);
			/**
			 * Start the BAL.
			 */
			mInstance.start();
		}
		else
		{
			if (initData != null)
			{
				// Update the new values.
				mInstance.updateInitData(initData);
			}
			/**
			 * It is fine if the BAL is up and the initData is null, in which case only
			 * corresponding instance is returned.
			 */
		}

		return mInstance;
	}

	public synchronized static void instanceDestroy() throws TelnedexAppLayerExceptions.EngineShutdownFailedException,
	    InterruptedException
	{
		// A destroy with nothing to destroy throws instead of doing nothing. Calling it twice in a
		// row fails.
		if (mInstance == null)
		{
			/**
			 * If instance is null, it means there is no instance to destroy.
			 */
			throw new IllegalStateException();
		}
		else
		{
			/**
			 * The instance to destroy found, stop it.
			 */
			mInstance.stop();

			/**
			 * Set the mInstance to null as the instances is destroyed.
			 */
			mInstance = null;
		}
	}

	/**
	 * This returns null before the first instance(initData) call and after instanceDestroy.
	 */
	public synchronized static TelnedexAppLayer instance()
	{
		return mInstance;
	}

	/**
	 * Read and written only under the class lock.
	 */
	private static BAL  mInstance     = null;
}
