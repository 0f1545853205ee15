/*
 * Stand-in for the bank's BEIS library exception: a checked exception carrying an error code.
 */
package com.bob.esb.beis.exception;

public class BEISException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String errCode;

    public BEISException(String errCode, String message) {
        super(message);
        this.errCode = errCode;
    }

    public BEISException(String errCode, String message, Throwable cause) {
        super(message, cause);
        this.errCode = errCode;
    }

    public String errCode() {
        return errCode;
    }
}
