package com.obberex.mhcsdk.utils;

/**
 * An API call that the server answered with an error rather than a JSON result.
 */
public class MHCException extends Exception {
    private final String errorCode;
    private final String errorMessage;

    public MHCException(String errorCode, String errorMessage) {
        super(errorCode + ": " + errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
