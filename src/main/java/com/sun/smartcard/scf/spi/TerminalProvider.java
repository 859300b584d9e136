/*
 * Interface for one terminal that obtains a CardProvider for a card in it, either by waiting or
 * through a direct check, and reads terminal properties by key. Only the card-access methods
 * declare NoSuchTerminalException.
 */
package com.sun.smartcard.scf.spi;

import com.sun.smartcard.scf.CommException;
import com.sun.smartcard.scf.InternalException;
import com.sun.smartcard.scf.InvalidStateException;
import com.sun.smartcard.scf.NoSuchTerminalException;

/**
 * The provider interface for a connection to a terminal.
 *
 */
public interface TerminalProvider {
    public CardProvider waitForCard() throws InvalidStateException,
        CommException,
        InternalException,
        NoSuchTerminalException;

    public CardProvider getCard() throws InvalidStateException,
        CommException,
        InternalException,
        NoSuchTerminalException;

    public String getTerminalProperty(String key)
        throws CommException,
        InvalidStateException,
        InternalException;
}
