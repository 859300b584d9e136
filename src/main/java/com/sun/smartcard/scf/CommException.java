package com.sun.smartcard.scf;

/**
 * A <code>CommException</code> is thrown when a communication error has occured
 * with a card reader. Usually, this would imply that something is wrong
 * with the reader or with the session.
 *
 */

public class CommException extends SCFException {

 /**
  * Creates a default exception.
  */
    
    public CommException() {
	super();
    }

    /**
     * Creates an exception with a detail message.
     *
     * <P>The <code>getMessage</code> method returns this detail message.
     *
     * @param message The detail message.
     */

   public CommException(String message) {
       // SCFException keeps the message. Its toString joins the message, ";" and the default
       // description.
       super(message);
    }
}
