/*
 * Smartcard.getSyncResponse catches this, prints the timeout and repeats the request.
 */
package com.sun.smartcard;

public class SmartcardTimeoutException extends SmartcardException {
    public SmartcardTimeoutException() {
    }
    public SmartcardTimeoutException(String s) {
	super(s);
    }
}
