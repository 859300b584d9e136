/*
 * Terminal provider bound to a terminal name and the session's shared Smartcard. Both card-access
 * methods go through getCardProvider, which asks the Smartcard for a card inserted in the named
 * reader and wraps the result in a new OCFCardProvider. Library exceptions become
 * NoSuchTerminalException, a null return, or the common scf exceptions.
 */
package com.sun.smartcard.scfimpl;

import com.sun.smartcard.AIDSpec;
import com.sun.smartcard.Card;
import com.sun.smartcard.CardSpec;
import com.sun.smartcard.ReaderSpec;
import com.sun.smartcard.Smartcard;
import com.sun.smartcard.SmartcardException;
import com.sun.smartcard.SmartcardInvalidCardHandleException;
import com.sun.smartcard.SmartcardNoCardException;
import com.sun.smartcard.SmartcardNoSuchPropertyException;
import com.sun.smartcard.SmartcardReaderNotSupportedException;
import com.sun.smartcard.SmartcardUnauthorizedAccessException;
import com.sun.smartcard.TimeoutSpec;
import com.sun.smartcard.scf.CommException;
import com.sun.smartcard.scf.InternalException;
import com.sun.smartcard.scf.InvalidStateException;
import com.sun.smartcard.scf.NoSuchTerminalException;
import com.sun.smartcard.scf.spi.CardProvider;
import com.sun.smartcard.scf.spi.TerminalProvider;

class OCFTerminalProvider implements TerminalProvider {
    private Smartcard ocfSmartcard;
    private String terminalName;

    void init(String terminalName, Smartcard ocfSmartcard) {
        this.terminalName = terminalName;
        this.ocfSmartcard = ocfSmartcard;
    }

    public CardProvider waitForCard() throws InvalidStateException,
        CommException,
        InternalException,
        NoSuchTerminalException {
        // waitForCard and getCard differ only in the flags handed to the wait below.
        return getCardProvider(0);
    }

    public CardProvider getCard() throws InvalidStateException,
        CommException,
        InternalException,
        NoSuchTerminalException {
        return getCardProvider(TimeoutSpec.NO_BLOCK);
    }

    private CardProvider getCardProvider(int flags) throws InvalidStateException,
        CommException,
        InternalException,
        NoSuchTerminalException {
        try {
            // The reader is selected by terminalName. The flags come from the caller, and the
            // timeout value passed with them is always 0.
            Card ocfCard = ocfSmartcard.waitForCardInserted(new CardSpec(),
                new ReaderSpec(terminalName),
                new AIDSpec(),
                new TimeoutSpec(flags, 0));

            OCFCardProvider cp = new OCFCardProvider();
            cp.init(ocfCard);

            return cp;
        } catch (SmartcardNoCardException e) {
        } catch (SmartcardInvalidCardHandleException e) {
        } catch (SmartcardUnauthorizedAccessException e) {
            // No card present or an invalid card handle falls through the empty catches above and
            // ends in a null return. Unauthorized access and an unsupported reader both become
            // NoSuchTerminalException, the first with the exception text placed before the name.
            throw new NoSuchTerminalException(e + " " +
                terminalName);
        } catch (SmartcardReaderNotSupportedException e) {
            throw new NoSuchTerminalException(terminalName);
        } catch (SmartcardException e) {
            // This catch must stay last so the specific mappings above apply first, and this call
            // always throws.
            OCFExceptionHandler.convertCommonOCFException(e);
        }
        return null;
    }

    public String getTerminalProperty(String key)
        throws CommException,
        InvalidStateException,
        InternalException {
        try {
            // A missing property yields null through the empty catch, while other library errors
            // are converted and thrown.
            return ocfSmartcard.getTerminalInfo(terminalName, key);
        } catch (SmartcardNoSuchPropertyException e) {
        } catch (SmartcardException e) {
            OCFExceptionHandler.convertCommonOCFException(e);
        }
        return null;
    }
}
