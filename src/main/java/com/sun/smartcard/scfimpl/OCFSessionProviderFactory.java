/*
 * Public entry point of this implementation. Each call builds a new OCFSessionProvider and runs
 * its init, so CommException or InternalException from init propagates to the caller.
 */
package com.sun.smartcard.scfimpl;

import com.sun.smartcard.scf.CommException;
import com.sun.smartcard.scf.InternalException;
import com.sun.smartcard.scf.spi.SessionProvider;
import com.sun.smartcard.scf.spi.SessionProviderFactory;

public class OCFSessionProviderFactory implements SessionProviderFactory {
    public SessionProvider getSessionProvider() throws CommException,
        InternalException {
        OCFSessionProvider sp = new OCFSessionProvider();
        sp.init();
        return sp;
    }
}
