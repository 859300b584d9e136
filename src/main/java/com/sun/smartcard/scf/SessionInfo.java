/*
 * Answers session info queries: the terminal-names key is passed to the session provider, and any
 * other key yields null.
 */
package com.sun.smartcard.scf;

import com.sun.smartcard.scf.spi.SessionProvider;

class SessionInfo
{
    static final String INFO_TERMINAL_NAMES = "terminalnames";

    SessionProvider sessionProvider;

    void init(SessionProvider sp)
    {
        sessionProvider = sp;
    }

    Object get(String key)
    throws InvalidStateException, CommException, InternalException
    {
        if(key.equals(INFO_TERMINAL_NAMES))
            return sessionProvider.getTerminalNames();
        return null;
    }
}
