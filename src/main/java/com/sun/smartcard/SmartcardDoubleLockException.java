/*
 * Both constructors are package-private, so only com.sun.smartcard code can create it.
 */
package com.sun.smartcard;

public class SmartcardDoubleLockException extends SmartcardException {
    SmartcardDoubleLockException() {
    }
    SmartcardDoubleLockException(String s) {
	super(s);
    }
}
