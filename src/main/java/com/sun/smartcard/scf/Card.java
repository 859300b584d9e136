package com.sun.smartcard.scf;

import com.sun.smartcard.scf.spi.CardProvider;

/**
 * A class representing a card that is inserted in a smart card terminal.
 * This class provides methods to lock/unlock a card, to exchange APDUs
 * with the card and to query card attributes.
 */

public class Card {
    
    /**
     * Keys accepted by getInfo. Their values come from CardInfo, so both classes use the same
     * names.
     */
    public static final String INFO_TYPE = CardInfo.INFO_TYPE;
    public static final String INFO_ATR = CardInfo.INFO_ATR;

    /**
     * Upper bound in milliseconds for lock timeouts; larger values are clamped to it.
     */
    public static final int TIMEOUT_MAX = 2147483;


    private boolean isActive = false;

    private CardManager cardManager;
    private CardInfo cardInfo;
    private CardProvider cardProvider;
    private final LockManager lockManager;
    private CardRemovedMonitor cardRemovedMonitor;

    private final Logger logger = Logger.createLogger("Card");

    /**
     * The lock manager exists from construction. init must still run before any method touches the
     * provider, the info or the monitor.
     */
    Card() {
	lockManager = new LockManager();
    }

    /**
     * Called by CardManager before activate. Takes the shared info, provider and removal monitor
     * from the internal card.
     */
    void init(InternalCard internalCard, CardManager cm) {
	logger.log("init","");
	cardManager = cm;
	cardInfo = internalCard.getCardInfo();
	cardProvider = internalCard.getCardProvider();
	lockManager.init(cardProvider);
	cardRemovedMonitor = internalCard.getCardRemovedMonitor();
    }

    void activate() {
	logger.log("activate","");
	cardRemovedMonitor.activate();
	isActive = true;
    }

    /**
     * Closes the card.
     */
    public void close() {
	// Only the first call after activate has any effect. Clearing isActive first makes every other
	// public method throw InvalidStateException from then on.
	logger.log("close","");
	if (isActive) {
	    isActive = false;
	    cardManager.cardClosed(this);
	    cardRemovedMonitor.passivate();
	    lockManager.close();
	}
    }


    /**
     * Obtains a lock on the card.
     *
     * @param timeoutMSec Timeout value in milliseconds. Negative values are treated as 0. The maximum value is <code>Card.TIMEOUT_MAX</code>.
     * @exception InvalidStateException If the card has already been closed.
     * @exception CommException If the smartcard service cannot communicate with the card because of a system-level error.
     * @exception InternalException If any unexpected error occurs inside the SCF implementation.
     * @exception TimeoutException If the lock could not be obtained in time.
     * @exception CardRemovedException If the card has been removed and thus the lock cannot be obtained.
     * @exception DoubleLockException If the method is called twice before calling <code>unlock</code>.
     */

    public void lock(int timeoutMSec) throws InvalidStateException, CommException, InternalException, TimeoutException, CardRemovedException, DoubleLockException {
	logger.log("lock","");
	verifyState();
	// Clamping example: -5 becomes 0, and 3000000 becomes 2147483.
	if (timeoutMSec < 0) {
            timeoutMSec = 0;
        } else if (TIMEOUT_MAX < timeoutMSec) {
            timeoutMSec = TIMEOUT_MAX;
        }
	lockManager.getLock(timeoutMSec);
	// State is checked again because the card may have been closed while this thread was blocked
	// waiting for the lock.
	verifyState();
    }

    /**
     * Releases a lock on the card.
     *
     * @exception InvalidStateException If the card has already been closed.
     * @exception CommException If the smartcard service cannot communicate with the card because of a system-level error.
     * @exception InternalException If any unexpected error occurs inside the SCF implementation.
     * @exception CardLockedException If the card has previously been locked.
     * @exception CardRemovedException If the card has previously been removed.
     */

    public void unlock() throws InvalidStateException, CommException, InternalException, CardLockedException, CardRemovedException {
	logger.log("unlock","");
	verifyState();
	lockManager.releaseLock();
    }



    
    /**
     * Sends the <code>commandAPDU</code> to the card and returns
     * the card's response.
     * <p>
     * @param commandAPDU A command APDU, or an array containing a command APDU.
     *
     * @return A response APDU.
     *
     * @exception InvalidStateException If the card has already been closed.
     * @exception CommException If the smartcard service cannot communicate with the card because of a system-level error.
     * @exception InternalException If any unexpected error occurs inside the SCF implementation.
     * @exception CardLockedException If the card has previously been locked.
     * @exception CardRemovedException If the card has previously been removed.
     * @exception IllegalArgumentException If commandAPDU is null.
     */

    public byte [] exchangeAPDU(byte [] commandAPDU) throws InvalidStateException, CommException, InternalException, CardLockedException, CardRemovedException {
	verifyState();
	// Null is rejected here so the provider never receives it.
	if( commandAPDU==null )
	    throw new IllegalArgumentException("requestAPDU cannot be null.");
	return cardProvider.exchangeAPDU(commandAPDU);
    }

    /**
     * Resets the card.
     *
     * @exception InvalidStateException If the card has already been closed.
     * @exception CommException If the smartcard service cannot communicate with the card because of a system-level error.
     * @exception InternalException If any unexpected error occurs inside the SCF implementation.
     * @exception CardLockedException If the client does not have permission to access the card.
     * @exception CardRemovedException If the card has previously been removed.
     */

    public void reset() throws InvalidStateException, CommException, InternalException, CardLockedException, CardRemovedException {
	verifyState();
	cardProvider.reset();
    }



    /**
     * Block and wait until the card has been removed from the terminal,
     * or until a specified timeout period expires.
     *
     * <P>If the call returns without throwing an exception,
     * the card has been removed.
     *
     * @param timeoutMSec Timeout value in milliseconds. Negative values are treated as 0.
     *
     * @exception InvalidStateException If the card has already been closed, or is still present after waiting.
     * @exception TimeoutException If a timeout occurs.
     */

    public void waitForCardRemoved(int timeoutMSec) throws InvalidStateException, TimeoutException {
	verifyState();

	// Negative values become 0. Unlike lock, there is no upper clamp.
	if (timeoutMSec < 0) {
            timeoutMSec = 0;
        }

	cardRemovedMonitor.waitForCardRemoved(timeoutMSec);
    }




    /**
     * Returns the value of the card attribute whose name is specified by
     * <code>name</code>.
     *
     * <P>Card.INFO_TYPE : Card type reported by the card provider.
     *
     * <P>Card.INFO_ATR : Answer-to-reset string sent by the card.
     *
     * @param name The name of the attribute.
     *
     * @return An object representing the value of the attribute, or null if it is not set.
     *
     * @exception InvalidStateException If the card has already been closed.
     * @exception CommException If the smartcard service cannot communicate with the card because of a system-level error.
     * @exception InternalException If any unexpected error occurs inside the SCF implementation.
     *
     */

    public Object getInfo(String name) throws InvalidStateException, CommException, InternalException {
	verifyState();
	return cardInfo.get(name);
    }




    /**
     * Throws before activate and after close. Every public method calls this first.
     */
    private void verifyState() throws InvalidStateException {
	if (! isActive) {
	    throw new InvalidStateException();
	}
    }
    
}
