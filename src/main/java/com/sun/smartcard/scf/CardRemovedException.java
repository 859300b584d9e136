package com.sun.smartcard.scf;

/**
 * A <code>CardRemovedException</code> is thrown when a card has been removed
 * while carrying on an activity, and so the activity can not be carried on.
 *
 */

public class CardRemovedException extends SCFException {
    /**
     * Creates an exception with no detail message. getMessage then returns null, and toString
     * gives only the default description.
     */
    public CardRemovedException() {
	super();
    }

    /**
     * Creates an exception with a detail message.
     *
     * <P>The <code>getMessage</code> method returns this detail message.
     *
     * @param message The detail message.
     */

    public CardRemovedException (String message) {
	super(message);
    }
}
