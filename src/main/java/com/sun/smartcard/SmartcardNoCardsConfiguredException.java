/*
 * SmartcardException subtype with an optional message and no further behaviour.
 */
package com.sun.smartcard;

public class SmartcardNoCardsConfiguredException extends SmartcardException {
    public SmartcardNoCardsConfiguredException() {
    }
    public SmartcardNoCardsConfiguredException(String s) {
	super(s);
    }
}
