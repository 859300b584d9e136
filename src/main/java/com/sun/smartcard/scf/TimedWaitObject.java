/*
 * Waits on this object's monitor, which the caller must hold, and throws TimeoutException when the
 * full time has passed. For example, with 5 seconds, a notify after 2 seconds leaves 3000 ms and
 * the method returns normally.
 */
package com.sun.smartcard.scf;

class TimedWaitObject
{
    void timedWait(int timeoutInSeconds)
    throws TimeoutException
    {
        long timeout = timeoutInSeconds * 1000;
        // timeouts below one second mean waiting without limit
        if(timeout < 1000)
            timeout = Long.MAX_VALUE;
        long startTime = System.currentTimeMillis();
        try {
            wait(timeout);
        } catch(InterruptedException e) {
            e.printStackTrace();
        }
        long timeLeft = timeout + (startTime - System.currentTimeMillis());
        if(timeLeft <= 0)
            throw new TimeoutException();
    }
}
