// Stand-in for the Digits sign-in SDK: what DigitsAuthButton reports to when the phone number is
// given (success) or refused (failure).
package com.digits.sdk.android;

public interface AuthCallback {

    void success(DigitsSession session, String phoneNumber);

    void failure(DigitsException exception);
}
