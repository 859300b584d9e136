package com.sun.smartcard.scf;

/**
 * A <code>DoubleLockException</code> is thrown
 * in case a thread has attempted to aquire a card lock
 * while already holding a lock on that card.
 * This situation is improper and needs to be corrected by
 * the client application thread.
 */

public class DoubleLockException extends SCFException {
    /**
     * Thrown by LockManager.getLock when this card's lock is already held. This constructor sets
     * no detail message.
     */
    public DoubleLockException() {
	super();
    }
   
    /**
     * Creates an exception with a detail message.
     *
     * <P>The <code>getMessage</code> method returns this detail message.
     *
     * @param message The detail message.
     */

    public DoubleLockException(String message) {
	super(message);
    }
}
