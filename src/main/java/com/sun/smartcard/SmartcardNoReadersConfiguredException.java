/*
 * Plain SmartcardException subclass; neither constructor does more than pass the message.
 */
package com.sun.smartcard;

public class SmartcardNoReadersConfiguredException extends SmartcardException {
    public SmartcardNoReadersConfiguredException() {
    }
    public SmartcardNoReadersConfiguredException(String s) {
	super(s);
    }
}
