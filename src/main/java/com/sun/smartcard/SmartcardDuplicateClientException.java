/*
 * Marker subtype of SmartcardException; any given message is stored by the superclass.
 */
package com.sun.smartcard;

public class SmartcardDuplicateClientException extends SmartcardException {
    public SmartcardDuplicateClientException() {
    }
    public SmartcardDuplicateClientException(String s) {
	super(s);
    }
}
