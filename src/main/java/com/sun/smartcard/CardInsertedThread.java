/*
 * Loops on the Smartcard's insertion wait and passes each inserted card, as a CARD_INSERTED
 * CardEvent, to every registered CardListener.
 */
package com.sun.smartcard;

import java.util.Enumeration;

public class CardInsertedThread extends Thread {

    protected CardInsertedThread(Smartcard sc) {
	this.sc = sc;
    }

    public void run() {
	try {
	    Card card = null;
	    while ((card = sc.waitForAnyCardInserted()) != null) {
		CardEvent ce = new CardEvent(card, CardEvent.CARD_INSERTED);
		for (Enumeration e = sc.cardListeners.elements(); e.hasMoreElements();) {
		    CardListener cl = (CardListener) e.nextElement();
		    // Each listener call is caught on its own, so one failing listener does not stop the
		    // rest; a null card or an exception from the wait ends the thread.
		    try {
			cl.cardInserted(ce);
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
	System.out.println("CardInsertedThread exiting");
	
    }

    Smartcard sc;

}
