// Stand-in for the Play licensing library's com.google.android.vending.licensing.ValidationException.
package com.google.android.vending.licensing;

public class ValidationException extends Exception {
    public ValidationException() {
    }

    public ValidationException(String message) {
        super(message);
    }
}
