/*
 * Interface for a session that lists terminal names, hands out a TerminalProvider for a named
 * terminal, and is released through close.
 */
package com.sun.smartcard.scf.spi;

import com.sun.smartcard.scf.CommException;
import com.sun.smartcard.scf.InternalException;
import com.sun.smartcard.scf.InvalidStateException;

public interface SessionProvider {
    public void close();

    public String[] getTerminalNames() throws InvalidStateException,
        CommException,
        InternalException;

    public TerminalProvider getTerminalProvider(String terminalName);
}
