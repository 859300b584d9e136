package com.sun.smartcard.scf;

/**
* The <code>TimeoutException</code> class represents an
* exception that occurs when a timeout occurs while
* performing an operation, and the operation cannot
* be completed. All regular superclass methods are
* available.
*/
public class TimeoutException extends com.sun.smartcard.scf.SCFException
{
    /**
     * Constructs a <code>TimeoutException</code>
     * instance.
     */
    public TimeoutException()
    {
        // Thrown with no message by TimedWaitObject.timedWait once the whole timeout has elapsed.
        super();
    }

    /**
     * Constructs a <code>TimeoutException</code>
     * instance with the given detailed message.
     * @param message the detailed message
     */
    public TimeoutException(String message)
    {
        super(message);
    }
}
