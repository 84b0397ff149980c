package com.dx.mobile.risk;

/**
 * Raised by the SDK for bad arguments and engine failures. Unchecked, so getInstance can throw it
 * without declaring it.
 */
public class DXRiskErrorException extends RuntimeException {

    /**
     * For bad arguments, where there is no underlying cause.
     */
    public DXRiskErrorException(String message) {
        super(message);
    }

    public DXRiskErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
