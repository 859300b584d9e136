/*
 * Answers terminal attribute queries: the name comes from the stored value, and any other key goes
 * to the terminal provider.
 */
package com.sun.smartcard.scf;

import com.sun.smartcard.scf.spi.TerminalProvider;

class TerminalInfo
{
    static final String INFO_NAME = "name";
    static final String INFO_TYPE = "type";
    static final String INFO_DEVICE = "address";

    private String terminalName;
    private TerminalProvider terminalProvider;

    void init(String tname, TerminalProvider ti)
    {
        terminalName = tname;
        terminalProvider = ti;
    }

    String getName()
    {
        return terminalName;
    }

    Object get(String key)
    throws CommException, InvalidStateException, InternalException
    {
        // key must not be null; Terminal.getInfo checks this before calling.
        if(key.equals(INFO_NAME))
            return terminalName;
        return terminalProvider.getTerminalProperty(key);
    }
}
