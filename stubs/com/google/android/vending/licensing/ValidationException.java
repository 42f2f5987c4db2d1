// Stand-in for the Play licensing library's ValidationException (the library is not served here):
// an obfuscated value could not be read back.
package com.google.android.vending.licensing;

public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
