/*
 * SmartcardException subtype adding no state; its message is optional.
 */
package com.sun.smartcard;

public class SmartcardCardLockedException extends SmartcardException {
    public SmartcardCardLockedException() {
    }
    public SmartcardCardLockedException(String s) {
	super(s);
    }
}
