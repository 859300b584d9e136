/*
 * Adds no state and overrides nothing from SmartcardException.
 */
package com.sun.smartcard;

public class SmartcardVerifyErrorException extends SmartcardException {
    public SmartcardVerifyErrorException() {
    }
    public SmartcardVerifyErrorException(String s) {
	super(s);
    }
}
