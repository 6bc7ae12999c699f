/* Stand-in for the Facebook SDK's FacebookDialogException (stubs/): a share dialog's error with its error code. */
package com.facebook;

public class FacebookDialogException extends FacebookException {
    private final int errorCode;

    public FacebookDialogException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
