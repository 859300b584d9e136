/*
 * SmartcardException subtype; the one-argument constructor hands the message to the superclass.
 */
package com.sun.smartcard;

public class SmartcardServiceNotSupportedException extends SmartcardException {
    public SmartcardServiceNotSupportedException() {
    }
    public SmartcardServiceNotSupportedException(String s) {
	super(s);
    }
}
