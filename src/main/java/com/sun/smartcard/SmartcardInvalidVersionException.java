/*
 * The Smartcard constructor throws this for version "0" or an unparsable one.
 */
package com.sun.smartcard;

public class SmartcardInvalidVersionException extends SmartcardException {
    public SmartcardInvalidVersionException() {
    }
    public SmartcardInvalidVersionException(String s) {
	super(s);
    }
}
