/*
 * Holds the provider-side state of one inserted card and watches it for resets. init stores the
 * provider and dispatcher and creates an empty CardInfo, so it must run before activate, which
 * reads both. activate records the type and ATR, then starts a thread running run. That thread
 * waits for each reset, refreshes both attributes and sends EVENT_CARDRESET to listeners. close
 * stops the loop and signals the removal monitor that Card objects wait on.
 */
package com.sun.smartcard.scf;

import com.sun.smartcard.scf.spi.CardProvider;

class InternalCard implements Runnable {

    private boolean isActive;
    private CardProvider cardProvider;
    private CardInfo cardInfo;
    private TerminalEventDispatcher eventDispatcher;
    private CardRemovedMonitor cardRemovedMonitor;

    private final Logger logger = Logger.createLogger("InternalCard");

    InternalCard() {
	cardRemovedMonitor = new CardRemovedMonitor();
    }

    void init(CardProvider cp, TerminalEventDispatcher ed) {
	logger.log("init","");
	cardProvider = cp;
	eventDispatcher = ed;
	cardInfo = new CardInfo();
    }

    void activate() throws InvalidStateException, CommException, InternalException, CardRemovedException {
	logger.log("activate","");

	cardInfo.put(CardInfo.INFO_TYPE, cardProvider.getCardType());
	cardInfo.put(CardInfo.INFO_ATR, cardProvider.getATR());

	isActive = true;

	// thread that watches for card resets
	(new Thread(this)).start();
    }
    
    void close() {
	logger.log("close","");
	isActive = false;
	cardRemovedMonitor.cardRemoved();
    }

    CardRemovedMonitor getCardRemovedMonitor() {
	return cardRemovedMonitor;
    }

    CardInfo getCardInfo() {
	return cardInfo;
    }

    CardProvider getCardProvider() {
	return cardProvider;
    }

    public void run() {
	logger.log("run", "Thread started");

	try {
	    while(isActive) {
		cardProvider.waitForCardReset();
		// Checked again after the wait returns, because close may have run in the meantime; in
		// that case no refresh and no event follow.
		if (!isActive) {
		    break;
                }
		logger.log("monitorReset", "Card has been reset.");
		cardInfo.put(CardInfo.INFO_TYPE, cardProvider.getCardType());
		cardInfo.put(CardInfo.INFO_ATR, cardProvider.getATR());
		// card reset event
		eventDispatcher.notifyListeners(Terminal.EVENT_CARDRESET);
	    }
	} catch (CardRemovedException | InvalidStateException e) {
            // card removed or closed: nothing to do
	} catch (SCFException e) {
	    // Any other error is logged and ends the thread, so no further resets are tracked for this
	    // card.
	    logger.log("monitorReset", e + ": " + e.getMessage());
	}
    }
}
