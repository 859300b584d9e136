/*
 * Carries an optional message through SmartcardException; defines no fields or overrides.
 */
package com.sun.smartcard;

public class SmartcardReaderNotSupportedException extends SmartcardException {
    public SmartcardReaderNotSupportedException() {
    }
    public SmartcardReaderNotSupportedException(String s) {
	super(s);
    }
}
