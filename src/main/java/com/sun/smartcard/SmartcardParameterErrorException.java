/*
 * Smartcard.deleteProperty throws this when it is called with a null key.
 */
package com.sun.smartcard;

public class SmartcardParameterErrorException extends SmartcardException {
    public SmartcardParameterErrorException() {
    }
    public SmartcardParameterErrorException(String s) {
	super(s);
    }
}
