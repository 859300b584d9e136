package com.sun.smartcard;

import java.util.EventObject;

/**
 * This class represents the events that will be generated when
 * smartcards are inserted or removed.  Cards will generate these
 * events and a client listening to these cards will receive a 
 * CardEvent when these events arrive.
 */

public class CardEvent extends EventObject {
    
    /**
     * Constructs a CardEvent object
     * This constructor is only protected
     * since only the com.sun.smartcard.Smartcard class should
     * ever create the events
     */
    protected CardEvent(Card card, int event) {
	// The card is both the event source and kept in its own field, so getCard needs no cast from
	// getSource.
	super(card);
	this.card = card;
	this.event = event;
    }
    
    /**
     * Returns the event type.  Can be either CARD_INSERTED or
     * CARD_REMOVED
     */
    public int getEvent() {
	return event;
    }
    
    /**
     * Returns the Card which generated this CardEvent
     */
    public Card getCard() {
	return card;
    }


    private int event;
    private Card card;

    /**
     * These values are what getEvent returns; CARD_INSERTED is 1 and CARD_REMOVED is 2.
     */
    public static final int CARD_INSERTED = 1;
    public static final int CARD_REMOVED = 2;
    
}
