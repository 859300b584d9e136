/*
 * Tracks card insertion and removal in one terminal and passes each change to the card manager,
 * the listener dispatcher and the presence monitor. init asks the provider for a card that is
 * already inserted and tells all three whether one was found. activate starts a thread whose loop
 * waits for a card when internalCard is null and for its removal otherwise. A card removed before
 * its InternalCard could activate counts as absent. A CommException ends the loop and is reported
 * as EVENT_COMMUNICATIONERROR; any other SCFException ends it silently.
 */
package com.sun.smartcard.scf;

import com.sun.smartcard.scf.spi.CardProvider;
import com.sun.smartcard.scf.spi.TerminalProvider;

class InternalTerminal implements Runnable {

    private volatile boolean isActive = false;
    private TerminalInfo terminalInfo = null; 

    private InternalCard internalCard;
    private CardProvider cardProvider;
    private TerminalProvider terminalProvider;
    private CardManager cardManager;
    private CardPresenceMonitor cardPresenceMonitor;
    private TerminalEventDispatcher eventDispatcher;

    private final Logger logger = Logger.createLogger("InternalTerminal");

    InternalTerminal () {
	cardManager = new CardManager();
	cardPresenceMonitor = new CardPresenceMonitor();
	eventDispatcher = new TerminalEventDispatcher();
	terminalInfo = new TerminalInfo();
    }

    void init(String terminalName, TerminalProvider tp)
        throws InvalidStateException, CommException, InternalException,
	NoSuchTerminalException {
	logger.log("init", terminalName);

	terminalProvider = tp;

	boolean cardPresent = false;
	cardProvider = terminalProvider.getCard();
	if( cardProvider!=null ) {
	    internalCard = createInternalCard(cardProvider);

	    // A null result means the card left during activation, so the provider is dropped and the
	    // terminal starts out empty.
	    if( internalCard==null) {
		cardProvider = null;
	    } else {
		cardPresent = true;
	    }
	}

	cardManager.init(internalCard);
	cardPresenceMonitor.init(cardPresent);
	eventDispatcher.init(cardPresent);
	terminalInfo.init(terminalName, tp);
    }



    void activate() {
	logger.log("activate","");
	isActive = true;
	(new Thread(this)).start();
    }

    void close() {
	logger.log("close","");
	if (isActive) {
	    isActive = false;
	    if( internalCard!=null ) {
		internalCard.close();
		internalCard = null;
	    }
	    cardManager.close();
	    cardPresenceMonitor.close();
	    eventDispatcher.close();
	    terminalProvider = null;
	}
    }

    CardPresenceMonitor getCardPresenceMonitor() {
	return cardPresenceMonitor;
    }

    CardManager getCardManager() {
	return cardManager;
    }

    TerminalEventDispatcher getTerminalEventDispatcher() {
	return eventDispatcher;
    }

    TerminalInfo getTerminalInfo() {
	return terminalInfo;
    }
     
    public void run() {
	logger.log("run", "Thread started");
		
	try {
	    while (isActive) {
		// card state changes
		if (internalCard == null) {
		    // Repeats until a card stays in long enough to activate; the isActive check exits if
		    // close ran during the wait.
		    do {
			cardProvider = terminalProvider.waitForCard();
			if (!isActive) {
                            return;
                        }
			internalCard = createInternalCard(cardProvider);
		    } while( internalCard==null );

		    cardManager.cardInserted(internalCard);


		    eventDispatcher.cardInserted();
		    cardPresenceMonitor.cardPresenceChanged(true);

		} else {
		    // Blocks until the provider reports that this card has been removed.
		    cardProvider.waitForCardRemoved();
		    cardProvider = null;

		    if( !isActive ) {
                        break;
                    }

		    // removal
		    cardManager.cardRemoved();
		    internalCard.close();
		    internalCard = null;
		    eventDispatcher.cardRemoved();
		    cardPresenceMonitor.cardPresenceChanged(false);
		}
	    }
	} catch (CommException e) {
	    // communication error event
	    eventDispatcher.notifyListeners(Terminal.EVENT_COMMUNICATIONERROR);
	} catch (SCFException e) {
	}
    }

    private InternalCard createInternalCard(CardProvider cp)
        throws InvalidStateException, CommException, InternalException,
	NoSuchTerminalException {

	logger.log("getInternalCard", "");
	InternalCard c;
	c = new InternalCard();
	c.init(cp, eventDispatcher);
	try {
	    c.activate();
	} catch (CardRemovedException e) {
	    c =null;
	}
	return c;
    }
}
