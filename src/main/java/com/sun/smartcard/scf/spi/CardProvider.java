package com.sun.smartcard.scf.spi;

import com.sun.smartcard.scf.CardLockedException;
import com.sun.smartcard.scf.CardRemovedException;
import com.sun.smartcard.scf.CommException;
import com.sun.smartcard.scf.DoubleLockException;
import com.sun.smartcard.scf.InternalException;
import com.sun.smartcard.scf.InvalidStateException;
import com.sun.smartcard.scf.TimeoutException;

/**
 * The provider interface for a connection to a card within a terminal.
 *
 * A card can be in two states: unlocked or locked to this provider
 * object.  A lock for a resource denotes that it is logically exclusively
 * owned by this provider.
 */
public interface CardProvider {
    /**
     * Returns the card's answer-to-reset as raw bytes.
     */
    public byte[] getATR() throws InvalidStateException,
        CommException,
        InternalException,
        CardRemovedException;

    public String getCardType() throws InvalidStateException,
        CommException,
        InternalException,
        CardRemovedException;

    /**
     * Locks the card to this provider, waiting at most the given timeout.
     */
    public void lock(int timeout) throws InvalidStateException, 
        CommException,
        InternalException,
        TimeoutException,
        CardRemovedException,
		DoubleLockException;

    /**
     * Releases the lock taken by lock(int).
     */
    public void unlock() throws InvalidStateException,
        CommException,
        InternalException,
        CardLockedException,
        CardRemovedException;

    /**
     * Exchanges the command APDU cmdAPDU defined in ISO 7816-4 with the card.
     * For information on structure and context of the APDU, refer
     * to the ISO 7816-4 standard.
     *
     * @param cmdAPDU the command APDU as specified by ISO 7816-4
     * @return the response APDU as specified by ISO 7816-4
     */
    public byte[] exchangeAPDU(byte[] cmdAPDU) throws InvalidStateException,
        CommException,
        InternalException,
        CardLockedException,
        CardRemovedException;

    /**
     * CardRemovedException is not declared here, because a removed card is the outcome this call
     * waits for, so it returns normally instead.
     */
    public void waitForCardRemoved() throws InvalidStateException,
        CommException,
        InternalException;

    /**
     * CardRemovedException reports that the card is no longer present.
     */
    public void reset() throws InvalidStateException,
        CommException,
        InternalException,
        CardRemovedException;

    /**
     * Blocks until the card has been reset.
     */
    public void waitForCardReset() throws InvalidStateException, 
        CommException,
        InternalException,
        CardRemovedException;
}
