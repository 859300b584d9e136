/*
 * Adapts a Card from the com.sun.smartcard library to the CardProvider interface. Each method
 * forwards to the wrapped Card, or for APDUs to a PassThruCardService built on it, and converts
 * the library's exceptions. A few specific exceptions map to their scf counterparts, and the rest
 * go through processException, which throws CardRemovedException for an invalid card handle and
 * otherwise defers to OCFExceptionHandler. init must run before any other call, because both
 * fields stay null until then.
 */
package com.sun.smartcard.scfimpl;

import com.sun.smartcard.Card;
import com.sun.smartcard.PassThruCardService;
import com.sun.smartcard.SmartcardCardLockedException;
import com.sun.smartcard.SmartcardDoubleLockException;
import com.sun.smartcard.SmartcardException;
import com.sun.smartcard.SmartcardInvalidCardHandleException;
import com.sun.smartcard.SmartcardTimeoutException;
import com.sun.smartcard.scf.CardLockedException;
import com.sun.smartcard.scf.CardRemovedException;
import com.sun.smartcard.scf.CommException;
import com.sun.smartcard.scf.DoubleLockException;
import com.sun.smartcard.scf.InternalException;
import com.sun.smartcard.scf.InvalidStateException;
import com.sun.smartcard.scf.TimeoutException;
import com.sun.smartcard.scf.spi.CardProvider;
import com.sun.smartcard.util.HexString;

class OCFCardProvider implements CardProvider {
    private Card ocfCard;
    private PassThruCardService ocfPassThruService;

    /**
     * Called by the terminal provider right after construction. The pass-thru service is built on
     * the same Card that the other methods use.
     */
    void init(Card ocfCard) {
        this.ocfCard = ocfCard;
        this.ocfPassThruService = new PassThruCardService(ocfCard);
    }

    public byte[] getATR() throws InvalidStateException,
        CommException,
        InternalException,
        CardRemovedException {
        try {
            // The Card reports the ATR as a hex string, which is decoded here into raw bytes.
            return HexString.hexToBytes(ocfCard.getATR());
        } catch (SmartcardException e) {
            processException(e);
            // processException always throws, so this return is never reached and exists only to
            // satisfy the compiler.
            return null;
        }
    }

    public String getCardType() throws InvalidStateException,
        CommException,
        InternalException,
        CardRemovedException {
        try {
            return ocfCard.getCardType();
        } catch (SmartcardException e) {
            processException(e);
            return null;
        }
    }

    public void lock(int timeout) throws InvalidStateException, 
        CommException,
        InternalException,
        TimeoutException,
        CardRemovedException,
		DoubleLockException {
        try {
            // The timeout and double-lock catches must come before the general SmartcardException
            // catch for their mapping to apply. The converted exceptions carry no message from the
            // originals.
            ocfCard.lock(timeout);
        } catch (SmartcardTimeoutException e) {
            throw new TimeoutException();
        } catch (SmartcardDoubleLockException e) {
			throw new DoubleLockException();
		} catch (SmartcardException e) {
            processException(e);
        }
    }

    public void unlock() throws InvalidStateException,
        CommException,
        InternalException,
        CardLockedException,
        CardRemovedException {
        try {
            ocfCard.unlock();
        } catch (SmartcardCardLockedException e) {
            throw new CardLockedException();
        } catch (SmartcardException e) {
            processException(e);
        }
    }

    public byte[] exchangeAPDU(byte[] cmdAPDU) throws InvalidStateException,
        CommException,
        InternalException,
        CardLockedException,
        CardRemovedException {
        try {
            // Goes through the pass-thru service rather than the Card. A locked card surfaces as
            // CardLockedException, and all other failures go through processException.
            return ocfPassThruService.sendCommandAPDU(cmdAPDU);
        } catch (SmartcardCardLockedException e) {
            throw new CardLockedException();
        } catch (SmartcardException e) {
            processException(e);
            return null;
        }
    }

    public void waitForCardRemoved() throws InvalidStateException,
        CommException,
        InternalException {
        try {
            ocfCard.waitForCardRemoved();
        } catch (SmartcardException e) {
            try {
                processException(e);
            } catch (CardRemovedException ignored) {
                // the card being gone is what was waited for
            }
        }
    }

    public void reset() throws InvalidStateException,
        CommException,
        InternalException,
        CardRemovedException {
        try {
            ocfCard.reset();
        } catch (SmartcardException e) {
            processException(e);
        }
    }

    public void waitForCardReset() throws InvalidStateException, 
        CommException,
        InternalException,
        CardRemovedException {
        try {
            ocfCard.waitForCardReset();
        } catch (SmartcardException e) {
            processException(e);
        }
    }

	/**
	 * Every path throws. An invalid card handle becomes CardRemovedException, and anything else is
	 * handled by convertCommonOCFException, which throws in each of its branches. Callers rely on
	 * this method never returning normally.
	 */
	private void processException(SmartcardException e)
		throws InvalidStateException, CommException, InternalException, CardRemovedException {
		if (e instanceof SmartcardInvalidCardHandleException) {
			throw new CardRemovedException();
		} else {
			OCFExceptionHandler.convertCommonOCFException(e);
		}
	}
}
