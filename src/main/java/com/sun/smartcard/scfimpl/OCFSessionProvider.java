/*
 * Session backed by one Smartcard client that init creates under the name "scf". That single
 * instance is shared with every terminal provider this session hands out, and close calls cleanup
 * on it. init must succeed before any other method is used, because the field stays null until
 * then.
 */
package com.sun.smartcard.scfimpl;

import com.sun.smartcard.Smartcard;
import com.sun.smartcard.SmartcardException;
import com.sun.smartcard.scf.CommException;
import com.sun.smartcard.scf.InternalException;
import com.sun.smartcard.scf.InvalidStateException;
import com.sun.smartcard.scf.spi.SessionProvider;
import com.sun.smartcard.scf.spi.TerminalProvider;

import java.util.Enumeration;
import java.util.LinkedList;

class OCFSessionProvider implements SessionProvider {
    private Smartcard ocfSmartcard = null;

    void init() throws CommException,
        InternalException {
        try {
            ocfSmartcard = new Smartcard("scf");
        } catch (SmartcardException e) {
            try {
                // convertCommonOCFException always throws. init does not declare
                // InvalidStateException, so that case is thrown as InternalException.
                OCFExceptionHandler.convertCommonOCFException(e);
            } catch (InvalidStateException stale) {
                throw new InternalException(e + ": " + e.getMessage());
            }
        }
    }

    public void close() {
        ocfSmartcard.cleanup();
    }

    public String[] getTerminalNames() throws InvalidStateException,
        CommException,
        InternalException {
        LinkedList<String> terminalNames = new LinkedList<String>();
        Enumeration e = null;
        try {
            // convertCommonOCFException always throws, so e is non-null when the loop below runs.
            // An empty enumeration yields an empty array.
            e = ocfSmartcard.readersConfigured();
        } catch (SmartcardException ex) {
            OCFExceptionHandler.convertCommonOCFException(ex);
        }

        while (e.hasMoreElements()) {
            terminalNames.addLast((String) e.nextElement());
        }

        return terminalNames.toArray(new String[0]);
    }

    public TerminalProvider getTerminalProvider(String terminalName) {
        // A fresh provider is created on each call. The name is not checked here, so an unknown
        // terminal shows up only when the provider's methods are used.
        OCFTerminalProvider tp = new OCFTerminalProvider();
        tp.init(terminalName, ocfSmartcard);
        return tp;
    }
}
