package com.bravetro.xiialive.playstate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.vending.licensing.Policy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrialPolicyTest {

    private static final int LICENSED = 0x100;

    private static final int RETRY = 0x123;

    /** Each answer is stored (encrypted) and decides access for the next policy of this app. */
    @Test
    public void onlyALicenceOrAServerToRetryLaterAllowsAccess() {
        Context context = RuntimeEnvironment.getApplication();
        TrialPolicy policy = new TrialPolicy(context);
        assertFalse(policy.allowAccess());

        policy.processServerResponse(Policy.NOT_LICENSED);
        assertFalse(new TrialPolicy(context).allowAccess());

        // the five days of grace count from the first answer that was no licence
        policy.processServerResponse(RETRY);
        assertTrue(new TrialPolicy(context).allowAccess());

        policy.processServerResponse(LICENSED);
        assertTrue(new TrialPolicy(context).allowAccess());
        policy.processServerResponse(Policy.NOT_LICENSED);
        assertFalse(new TrialPolicy(context).allowAccess());
    }
}
