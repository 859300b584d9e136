/*
 * Loops on the Smartcard's removal wait and passes each removed card, as a CARD_REMOVED CardEvent,
 * to every registered CardListener.
 */
package com.sun.smartcard;

import java.util.Enumeration;

public class CardRemovedThread extends Thread {
    protected CardRemovedThread(Smartcard sc) {
	this.sc = sc;
    }

    public void run() {
	try {
	    Card card = null;
	    while ((card = sc.waitForAnyCardRemoved()) != null) {
		CardEvent ce = new CardEvent(card, CardEvent.CARD_REMOVED);
		for (Enumeration e = sc.cardListeners.elements(); e.hasMoreElements();) {
		    CardListener cl = (CardListener) e.nextElement();
		    // Each listener call is caught on its own, so one failing listener does not stop the
		    // rest; a null card or an exception from the wait ends the thread.
		    try {
			cl.cardRemoved(ce);
		    }
		    catch (Exception cle) {
			cle.printStackTrace();
		    }
		}
	    }
	}
	catch (RuntimeException re) {
	    re.printStackTrace();
	}
	catch (Exception re) {
	    re.printStackTrace();
	}
	System.out.println("CardRemovedThread exiting");
	
    }


    Smartcard sc;
}
