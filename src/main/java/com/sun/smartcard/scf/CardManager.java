/*
 * Gives out at most one Card at a time for the terminal's current card. getCard builds and
 * activates that Card lazily, but only while the manager is active. Removal, passivation or the
 * Card's own close drop it, so the next getCard makes a new one. getCard returns null when the
 * manager is inactive, and throws NoCardException when no card is inserted.
 */
package com.sun.smartcard.scf;

class CardManager  {
	
    private InternalCard currentInternalCard = null;
    private Card currentCard = null;
    private boolean isActive = false;

    void init(InternalCard internalCard) {
	currentInternalCard = internalCard;
    }

    void close() {
	currentInternalCard = null;
    }

    void activate() {
	isActive = true;
    }

    synchronized void passivate() {
	isActive = false;
	if( currentCard!=null ) {
	    // Card.close calls back into cardClosed, which re-enters this lock and already clears
	    // currentCard.
	    currentCard.close();
	    currentCard = null;
	}
    }

    synchronized Card getCard() throws NoCardException {
        if (!isActive) {
            return null;
        }

	if( currentInternalCard==null )
	    throw new NoCardException();

	if( currentCard==null ) {
	    currentCard = new Card();
	    currentCard.init(currentInternalCard, this);
	    currentCard.activate();
	}

	return currentCard;
    }



    synchronized void cardClosed(Card card) {
	// Compared by identity, so a stale Card that closes late cannot clear a newer one.
	if( currentCard==card )
	    currentCard = null;
    }

    synchronized void cardInserted(InternalCard internalCard) {
	currentInternalCard = internalCard;
    }

    synchronized void cardRemoved() {
	currentInternalCard = null;
	if( currentCard!=null ) {
	    currentCard.close();
	    currentCard = null;
	}
    }
}
