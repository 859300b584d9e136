/*
 * Adds no state to SmartcardException; the string constructor passes its message upward.
 */
package com.sun.smartcard;

public class SmartcardCardNotSupportedException extends SmartcardException {
    public SmartcardCardNotSupportedException() {
    }
    public SmartcardCardNotSupportedException(String s) {
	super(s);
    }
}
