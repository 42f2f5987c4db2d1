// Stand-in for Google mobile ads' AdRequest (the ads SDK is not served here): the targeting that
// the app attaches to a request; no request is ever sent, so none of it is kept.
package com.google.android.gms.ads;

import java.util.Date;

public final class AdRequest {

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder setBirthday(Date birthday) {
            return this;
        }

        public Builder setGender(int gender) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
