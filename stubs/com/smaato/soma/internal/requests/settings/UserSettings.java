// Stand-in for the Smaato SOMA ad SDK's user targeting settings (the SDK is not served here); no
// ad is ever fetched, so none of it is kept.
package com.smaato.soma.internal.requests.settings;

public final class UserSettings {

    public void setAge(int age) {
    }

    public void setUserGender(Gender gender) {
    }

    public enum Gender {
        MALE, FEMALE, UNSET
    }
}
