// Stand-in for the Digits sign-in SDK: the session DigitsAuthButton hands to AuthCallback.success,
// holding the phone number that was given.
package com.digits.sdk.android;

public class DigitsSession {

    private final String phoneNumber;

    DigitsSession(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String toString() {
        return "DigitsSession[" + phoneNumber + "]";
    }
}
