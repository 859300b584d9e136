package com.sun.smartcard.scf;

/**
 * <code>SCFException</code> is the base class for all exceptions thrown by classes from the <i>Smartcard Core Framework API</i>.
 * 
 * A checked exception is thrown when something out of the ordinary happens in a program but not necessarily a
 * fatal error. Checked exceptions are thought of as being recoverable.
 *
 */
public abstract class SCFException extends Exception {

    /**
     * The message is stored here rather than in Exception, so getMessage and toString are
     * overridden to read it.
     */
    private String message = null;
    
    /**
     * Creates a default exception.
     */
    
    SCFException() {
    }
    
    /**
     * Creates an exception with a detail message.
     *
     * <P>The <code>getMessage</code> method returns this detail message.
     *
     * @param message The detail message.
     */

    SCFException (String message) {
	this.message = message;
    }
    
    /**
     * Returns a short description of the exception. If the exception was
     * constructed with a detail message, the result is the detail message,
     * the string ";" and the default description; otherwise it is
     * only the default description.
     *
     * @return a string representation of the exception.
     */
    
    public String toString() {
	if (message == null) {
	    // With no message, the result is just the class name, for example
	    // "com.sun.smartcard.scf.CommException".
	    return super.toString();
	}
	
	// The inherited toString calls the overridden getMessage, so the message appears twice. For
	// example, "bad APDU" on a CommException gives "bad APDU;com.sun.smartcard.scf.CommException:
	// bad APDU".
	StringBuffer buff = new StringBuffer (message);
	buff.append(";");
	return buff.append(super.toString()).toString();
    }
    

    /** 
     * Returns a short description of the exception.
     *
     * <P>If the SCFException was constructed with a <code>detail message</code>, then this method returns this detail message; 
     * otherwise it returns null.
     *
     * @return the detail message of SCFException. Can be null.
     */
    
    public String getMessage() {
	return message;
    }
}
