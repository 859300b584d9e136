/*
 * SmartcardException subtype; a passed message is copied and kept by the superclass.
 */
package com.sun.smartcard;

public class SmartcardVersionMismatchException extends SmartcardException {
    public SmartcardVersionMismatchException() {
    }
    public SmartcardVersionMismatchException(String s) {
	super(s);
    }
}
