// Stand-in for the Smaato SOMA ad SDK's user targeting settings (the SDK is not served here).
package com.smaato.soma.internal.requests.settings;

public final class UserSettings {
    private int age;
    private Gender userGender = Gender.UNSET;

    public void setAge(int age) {
        this.age = age;
    }

    public void setUserGender(Gender gender) {
        this.userGender = gender;
    }

    public enum Gender {
        MALE, FEMALE, UNSET
    }
}
