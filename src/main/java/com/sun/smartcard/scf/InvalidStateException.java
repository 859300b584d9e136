package com.sun.smartcard.scf;

/**
 * An <code>InvalidStateException</code> exception is thrown when a
 * method has been called on a Session, Terminal, or a Card object
 * who's state does not permit the method from being called. Most frequently,
 * this occurs when a method is called after its associated object has been closed; i.e;
 * after Session.close, Terminal.close or Card.close has been called.
 *
 */

public class InvalidStateException extends SCFException {
    
    /**
     * Thrown by Card.verifyState after close, and by CardRemovedMonitor when the card is still
     * present after waiting.
     */
    public InvalidStateException() {
	super();
    }
    
    /**
     * Creates an exception with a detail message.
     *
     * <P>The <code>getMessage</code> method returns this detail message.
     *
     * @param message The detail message.
     */
        
    public InvalidStateException(String message) {
	super(message);
    }
}
