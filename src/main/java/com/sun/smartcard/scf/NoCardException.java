package com.sun.smartcard.scf;

/**
 * A <code>NoCardException</code> exception is thrown when no card is
 * present in a slot.
 *
 */

public class NoCardException extends SCFException {
    /**
     * Package-private constructors, so only classes in this package create this exception.
     */
    NoCardException() {
        super();
    }

    /**
     * Creates an exception with a detail message.
     *
     * <P>The <code>getMessage</code> method returns this detail message.
     *
     * @param message The detail message.
     */

    NoCardException(String message) {
	super(message);
    }
}
