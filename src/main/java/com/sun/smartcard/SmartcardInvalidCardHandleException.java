/*
 * Smartcard.getSyncResponse rethrows this unchanged instead of printing a stack trace first.
 */
package com.sun.smartcard;

public class SmartcardInvalidCardHandleException extends SmartcardException {
    public SmartcardInvalidCardHandleException() {
    }
    public SmartcardInvalidCardHandleException(String s) {
	super(s);
    }
}
