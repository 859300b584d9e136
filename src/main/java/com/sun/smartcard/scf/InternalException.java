package com.sun.smartcard.scf;

/**
 * An <code>InternalException</code> is thrown when something unexpected has
 * happened in the SCF implementation.
 * This kind of exception should be handled as a bug, and cause the
 * application to exit.
 *
 */

public class InternalException extends SCFException {
 
    /**
     * Creates an exception with no detail message, so getMessage returns null.
     */
    public InternalException() {
	super();
    }
    
    /**
     * Creates an exception with a detail message.
     *
     * <P>The <code>getMessage</code> method returns this detail message.
     *
     * @param message The detail message.
     */

    public InternalException(String message) {
	super(message);
    }
}
