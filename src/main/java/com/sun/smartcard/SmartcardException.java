/*
 * Keeps its own copy of the message; Throwable.toString reads the overridden getMessage, so
 * message "x" renders as "x;com.sun.smartcard.SmartcardException: x".
 */
package com.sun.smartcard;

public class SmartcardException extends Exception {

    String message;
    
    public SmartcardException() {
        super();
        message = null;
    }

    public SmartcardException(String s) {
	super();
	message = new String(s);
    }


    public String toString() {
        if (message == null)
            return super.toString();
        else
            return (message + ";" + super.toString());
    }

    /**
     * Null when the no-argument constructor was used.
     */
    public String getMessage() {
        return message;
    }
}
