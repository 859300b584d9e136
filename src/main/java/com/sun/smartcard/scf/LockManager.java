package com.sun.smartcard.scf;

import com.sun.smartcard.scf.spi.CardProvider;

/**
 * Records whether this card's lock is held. close uses it to release the lock, and getLock uses it
 * to refuse a second acquisition.
 */
class LockManager {

    private CardProvider cardProvider;
    private boolean isLockOwner;
    
    private final Logger logger = Logger.createLogger("LockManager");

    void init(CardProvider cp) {
	cardProvider = cp;
	isLockOwner = false;
    }

    /**
     * Unlock failures are logged and the flag is cleared anyway.
     */
    synchronized void close() {
	if (isLockOwner) {
	    try {
		cardProvider.unlock();
	    } catch (SCFException e) {
		logger.log("close", e.toString());
	    }
	isLockOwner = false;
	}
    }



    void getLock(int timeoutMSec) throws InvalidStateException, CommException, InternalException, TimeoutException, CardRemovedException, DoubleLockException {
	// The flag is set only after the provider grants the lock. If provider.lock throws, the flag
	// stays false.
	if (isLockOwner) {
	    throw new DoubleLockException();
	}

	// the provider is always asked with the maximum timeout
	cardProvider.lock(Card.TIMEOUT_MAX);
	synchronized(this) {
	    isLockOwner = true;
	}
	logger.log("lock", "obtained");
    }

    void releaseLock() throws InvalidStateException, CommException, InternalException, CardLockedException, CardRemovedException {
	logger.log("unlock","");

	// do not assume a lock will have been granted at this stage
	if (!isLockOwner) {
	    return;
	}

	// not synchronized, so that a thread blocked in lock() cannot
	// keep this call from proceeding
	cardProvider.unlock();

	// The flag is cleared only after the provider unlock succeeds. If unlock throws, the lock
	// still counts as held and close will try again.
	synchronized(this) {
	    isLockOwner = false;
	}
    }
}
