// Stand-in for Google mobile ads' AdRequest (the ads SDK is not served here): the targeting that
// the app attaches to a request; no request is ever sent.
package com.google.android.gms.ads;

import java.util.Date;

public final class AdRequest {
    private final Date birthday;
    private final int gender;

    private AdRequest(Builder builder) {
        birthday = builder.birthday;
        gender = builder.gender;
    }

    public Date getBirthday() {
        return birthday;
    }

    public int getGender() {
        return gender;
    }

    public static final class Builder {
        private Date birthday;
        private int gender;

        public Builder addTestDevice(String deviceId) {
            // No ad is ever served, so test devices change nothing.
            return this;
        }

        public Builder setBirthday(Date birthday) {
            this.birthday = birthday;
            return this;
        }

        public Builder setGender(int gender) {
            this.gender = gender;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
