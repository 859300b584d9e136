/*
 * Declared by Smartcard.register; adds nothing to SmartcardException itself.
 */
package com.sun.smartcard;

public class SmartcardServerException extends SmartcardException {
    public SmartcardServerException() {
    }
    public SmartcardServerException(String s) {
	super(s);
    }
}
