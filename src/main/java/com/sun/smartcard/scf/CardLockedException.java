package com.sun.smartcard.scf;

/**
 * A <code>CardLockedException</code> is thrown
 * when a card has been put in a locked state.
 *
 */

public class CardLockedException extends SCFException {
    /**
     * Creates an exception with no detail message, so getMessage returns null.
     */
    public CardLockedException() {
	super();
    }
    
    /**
     * Creates an exception with a detail message.
     *
     * <P>The <code>getMessage</code> method returns this detail message.
     *
     * @param message The detail message.
     */
    
    public CardLockedException(String message) {
	super(message);
    }
}
