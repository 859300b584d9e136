/*
 * Smartcard.getSyncResponse throws this once cleanup() has set the terminated flag.
 */
package com.sun.smartcard;

public class SmartcardInvalidClientHandleException extends SmartcardException {
    public SmartcardInvalidClientHandleException() {
    }
    public SmartcardInvalidClientHandleException(String s) {
	super(s);
    }
}
