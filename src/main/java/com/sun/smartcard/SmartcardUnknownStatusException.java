/*
 * SmartcardException subclass carrying only an optional message.
 */
package com.sun.smartcard;

public class SmartcardUnknownStatusException extends SmartcardException {
    public SmartcardUnknownStatusException() {
    }
    public SmartcardUnknownStatusException(String s) {
	super(s);
    }
}
