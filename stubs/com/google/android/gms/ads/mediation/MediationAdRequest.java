// Stand-in for Google mobile ads' MediationAdRequest (the ads SDK is not served here): what the
// SDK tells a mediation adapter about a request.
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
    /** Whether the request is tagged for child-directed treatment (1 = yes). */
    int taggedForChildDirectedTreatment();
}
