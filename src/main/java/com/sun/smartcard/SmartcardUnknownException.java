/*
 * Generic SmartcardException subtype; both constructors simply delegate to the superclass.
 */
package com.sun.smartcard;

public class SmartcardUnknownException extends SmartcardException {
    public SmartcardUnknownException() {
    }
    public SmartcardUnknownException(String s) {
	super(s);
    }
}
