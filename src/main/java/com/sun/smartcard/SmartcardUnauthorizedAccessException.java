/*
 * No-state subclass of SmartcardException, creatable with or without a message.
 */
package com.sun.smartcard;

public class SmartcardUnauthorizedAccessException extends SmartcardException {
    public SmartcardUnauthorizedAccessException() {
    }
    public SmartcardUnauthorizedAccessException(String s) {
	super(s);
    }
}
