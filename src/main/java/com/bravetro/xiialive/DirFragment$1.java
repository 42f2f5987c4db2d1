/*
 * Forwards each result received on the given handler to the fragment's handleResult, passing the
 * result code and bundle unchanged.
 */
package com.bravetro.xiialive;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

class DirFragment$1 extends ResultReceiver
{
    final DirectoryFragment fragment;
	
	DirFragment$1(DirectoryFragment fragment1, Handler handler)
    {
		super(handler);
		fragment = fragment1;
    }

    @Override
    protected void onReceiveResult(int i, Bundle bundle)
    {
        fragment.handleResult(i, bundle);
    }
}
