/*
 * Subtype of SmartcardException adding nothing beyond its two constructors.
 */
package com.sun.smartcard;

public class SmartcardNoSuchPropertyException extends SmartcardException {
    public SmartcardNoSuchPropertyException() {
    }
    public SmartcardNoSuchPropertyException(String s) {
	super(s);
    }
}
