/*
 * Smartcard.cardPresent catches this from the server and reports false instead.
 */
package com.sun.smartcard;

public class SmartcardNoCardException extends SmartcardException {
    public SmartcardNoCardException() {
    }
    public SmartcardNoCardException(String s) {
	super(s);
    }
}
