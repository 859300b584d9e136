/*
 * Lets threads wait until a card is present or absent. cardPresenceChanged records each change and
 * wakes the waiters. passivate also wakes them, and because it clears isActive their wait loop
 * then ends. If the state already matches, the wait returns at once; otherwise a timeout of zero
 * or less throws TimeoutException.
 */
package com.sun.smartcard.scf;

class CardPresenceMonitor extends TimedWaitObject {
    private boolean isCardPresent;
    private boolean isActive = false;

    void init(boolean isPresent) {
	isCardPresent = isPresent;
    }

    void close() {
    }

    void activate() {
	isActive = true;
    }

    synchronized void passivate() {
	isActive = false;
	notifyAll();
    }

    synchronized void waitForCardPresenceState(int timeout, 
                    boolean desiredCardPresenceState) throws TimeoutException {
	if (desiredCardPresenceState == isCardPresent) {
	    return;
	}

	if (timeout <= 0) {
            throw new TimeoutException();
	}

	while(isActive && (desiredCardPresenceState != isCardPresent)) {
	    timedWait(timeout);
	}
    }

    synchronized void cardPresenceChanged(boolean cardPresence) {
	isCardPresent = cardPresence;
	notifyAll();
    }
}
