/*
 * Translates the library's SmartcardException into the scf exceptions that the providers share.
 * The checks run in order and every branch throws, so the method never returns normally.
 */
package com.sun.smartcard.scfimpl;

import com.sun.smartcard.SmartcardException;
import com.sun.smartcard.SmartcardInvalidClientHandleException;
import com.sun.smartcard.SmartcardServerException;
import com.sun.smartcard.scf.CommException;
import com.sun.smartcard.scf.InternalException;
import com.sun.smartcard.scf.InvalidStateException;

class OCFExceptionHandler {
    static void convertCommonOCFException(SmartcardException e)
        throws InvalidStateException,
        CommException,
        InternalException {

        if (e instanceof SmartcardInvalidClientHandleException) {
            throw new InvalidStateException();
        } else if (e instanceof SmartcardServerException) {
            throw new CommException(e.getMessage());
        } else {
            // This is the fallback for any other subtype, and its text keeps both the exception's
            // toString and its message.
            throw new InternalException(e + ": " + e.getMessage());
        }
    }
}
