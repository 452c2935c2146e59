// Stand-in for the Digits sign-in SDK: the error AuthCallback.failure receives, with a code.
package com.digits.sdk.android;

public class DigitsException extends RuntimeException {

    /** The phone number given was not a number. */
    static final int INVALID_NUMBER = 32;
    /** The person closed the number dialog. */
    static final int CANCELLED = 1;

    private final int errorCode;

    DigitsException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
