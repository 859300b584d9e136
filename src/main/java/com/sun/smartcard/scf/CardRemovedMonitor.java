package com.sun.smartcard.scf;

class CardRemovedMonitor extends TimedWaitObject {
    private boolean isCardRemoved = false;

    synchronized void activate() {
	// nothing to do
    }

    synchronized void passivate() {
	// wakes up the waiting threads
	notifyAll();
    }
    
    synchronized void cardRemoved() {
	isCardRemoved = true;
	notifyAll();
    }

    /**
     * Returns at once if removal was already signalled. Otherwise a timeout of 0 throws
     * TimeoutException at once; any other waits once and throws InvalidStateException if the
     * card is still present afterwards.
     */
    synchronized void  waitForCardRemoved(int timeout) throws InvalidStateException, TimeoutException {

	if (isCardRemoved) {
	    return;
	}

        if (timeout == 0) {
            throw new TimeoutException();
        }

	timedWait(timeout);
	if (! isCardRemoved) {
	    throw new InvalidStateException();
	}
    }
}
