package com.sun.smartcard;

import java.util.EventListener;

/**
 * Registers interest on card insertion/removal events and 
 * notifies client when events occur.
 * The com.sun.smartcard.Smartcard class implements the
 * registration for this interface.
 *
 */
public interface CardListener extends EventListener {
    
    /**
     * called by Smartcard when a card is inserted that is accessible to the client
     *
     * @exception com.sun.smartcard.SmartcardException problems from the server.
     */
    public void cardInserted(CardEvent ce)
	throws com.sun.smartcard.SmartcardException;
    
    /**
     * called by Smartcard when a card is removed that was accessible to the client
     *
     * @exception com.sun.smartcard.SmartcardException problems from the server.
     */
    public void cardRemoved(CardEvent ce)
	throws com.sun.smartcard.SmartcardException;
}
