/*
 * Creates SessionProvider instances and may fail with communication or internal errors.
 */
package com.sun.smartcard.scf.spi;

import com.sun.smartcard.scf.CommException;
import com.sun.smartcard.scf.InternalException;

public interface SessionProviderFactory {
    public SessionProvider getSessionProvider() throws CommException,
        InternalException;
}
