package com.sun.smartcard.scf;

/**
 * A <code>NoSuchTerminalException</code> is thrown when there is no smart
 * card reader corresponding to a reader name supplied by the client application.
 *
 */

public class NoSuchTerminalException extends SCFException {
    /**
     * Creates an exception with no detail message. getMessage returns null, and toString gives
     * only the default description.
     */
    public NoSuchTerminalException() {
	super();
    }
/**
 * Creates an exception with a detail message.
 *
 * <P>The <code>getMessage</code> method returns this detail message.
 *
 * @param message The detail message.
 */   
  
    public NoSuchTerminalException(String message) {
	super(message);
    }
}
