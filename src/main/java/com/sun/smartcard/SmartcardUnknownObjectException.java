/*
 * Declared by Smartcard.register alongside SmartcardServerException; adds no behaviour.
 */
package com.sun.smartcard;

public class SmartcardUnknownObjectException extends SmartcardException {
    public SmartcardUnknownObjectException() {
    }
    public SmartcardUnknownObjectException(String s) {
	super(s);
    }
}
