/*
 * Smartcard throws this when a server reply it must read from is empty.
 */
package com.sun.smartcard;

public class SmartcardUnknownResultsException extends SmartcardException {
    public SmartcardUnknownResultsException() {
    }
    public SmartcardUnknownResultsException(String s) {
	super(s);
    }
}
