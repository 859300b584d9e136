package com.sun.smartcard;

/**
 * this class is used to specify the what cards
 * a WaitForCardInserted  will trigger on.
 * @see AIDSpec
 * @see WaitForCardSpec
 * @see ReaderSpec
 */


public class CardSpec {

    /**
     * construct a CardSpec to specifiy a any card
     */
    public CardSpec() {
	// The copy makes cardName a distinct String object, never the shared constant itself.
	cardName = new String(ANY_CARD);
    }

    /**
     * constuct a CardSpec to specify a card with the given name
     */
    public CardSpec(String cardName) {
	// A null cardName throws NullPointerException here, so a name must always be given.
	this.cardName = new String(cardName);
    }

    /**
     * Get the card name
     * @return the card name
     */
    public String getCardName() {
	// Returns a fresh copy each call; compare names with equals, not ==.
	return new String(cardName);
    }

    /**
     * print the cardspec in a string form
     */
    public String toString() {
	return new String(cardName);
    }

    private String cardName; 

    /* well known cards */
    public static final String ANY_CARD = "WaitForCardSpec_AnyCard";
    public static final String DEFAULT_CARD = "WaitForCardSpec_DefaultCard";
}
