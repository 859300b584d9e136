package com.sun.smartcard;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is used to load, unload and list applets
 * on a java card
 */


public class CardletAdminCardService  {

    /**
     * Constructs a CardletAdminCardService and is
     * used to load & manipulate byte code Card Applets
     */
    public CardletAdminCardService(Card c) throws SmartcardException {
	this.card = c;

    }

    /**
     * Load an applet onto a java card
     * @param aid the applet's Application Identifier
     * @param properties an Hashtable of properties associated with the applet
     */
    public void loadApplet(String aid, Hashtable properties) throws SmartcardException {
	Vector vParam = new Vector();
	vParam.add(new Long(card.getClientHandle()));
	vParam.add(new Long(card.getCardHandle()));
	// A null AID is sent as an empty string, because it is a positional entry in the encoded
	// parameter list.
	if (aid == null) {
	    aid = new String("");
	}
	vParam.add(aid);
	// The properties table goes in as one entry, so OCFEncoder must be able to encode a Hashtable.
	vParam.add(properties);
	String encodedString = OCFEncoder.encode(vParam);
	String response = server.serverResponse("CardService", "CardletAdminCardService", 
					      "loadApplet", encodedString);
	// The decoded result is discarded; the call only turns a server error reply into an exception.
	OCFDecoder.decode(response);
	return;
    }
    
    /**
     * unload an applet from a java card
     */
    public void unloadApplet(String emptyAid, String aid) throws SmartcardException {
	Vector vParam = new Vector();
	vParam.add(new Long(card.getClientHandle()));
	vParam.add(new Long(card.getCardHandle()));
	// Both AID arguments go through as given; unlike loadApplet, a null here is not replaced.
	vParam.add(emptyAid);
	vParam.add(aid);
	String encodedString = OCFEncoder.encode(vParam);
	String response = server.serverResponse("CardService", "CardletAdminCardService", 
				       "unloadApplet", encodedString);
	OCFDecoder.decode(response);
	return;
    }

    /**
     * unload all applets from a java card
     */
    public void unloadAllApplets(String aid) throws SmartcardException {
	Vector vParam = new Vector();
	vParam.add(new Long(card.getClientHandle()));
	vParam.add(new Long(card.getCardHandle()));
	vParam.add(aid);
	String encodedString = OCFEncoder.encode(vParam);
	String response = server.serverResponse("CardService", "CardletAdminCardService", 
				       "unloadAllApplets", encodedString);
	OCFDecoder.decode(response);
	return;
    }

    /**
     * Get a list of Applets on the card
     */
    public Vector listApplets() throws SmartcardException {
	Vector vParam = new Vector();
	vParam.add(new Long(card.getClientHandle()));
	vParam.add(new Long(card.getCardHandle()));
	String encodedString = OCFEncoder.encode(vParam);
	String response = server.serverResponse("CardService", "CardletAdminCardService", 
					"listApplets", encodedString);
	// May return null when the card holds no applets, as the sample below checks for.
	return OCFDecoder.decode(response);
    }
        
    Card card;
    /**
     * Each service instance opens its own connection object, separate from the Card's socket.
     */
    OCFClientSocket server = new OCFClientSocket();
    
    /* sample main program that uses the CardletAdminCardService */
    public static void main(String[] args) {
	String aid = null;
	Smartcard sc = null;
	try {
	    sc = new Smartcard("client1");
	    Card card = sc.waitForCardInserted(new CardSpec(), new ReaderSpec(), new AIDSpec(), new TimeoutSpec());
	    System.out.println("Card inserted: " + card);
	    CardletAdminCardService cl = (CardletAdminCardService) card.getCardService(Card.CARDLETADMIN_CARD_SERVICE);
	    Hashtable h = new Hashtable();
	    h.put("prop1", "val1");
	    h.put("pro21", "val2");
	    cl.loadApplet(aid, h);
	    Vector v = cl.listApplets();
	    for (int i = 0; i < v.size(); i++) {
		System.out.println("Applet " + i + ":" + v.elementAt(i));
	    }
	    // Assumes at least one applet was listed; an empty or null list would throw here.
	    cl.unloadApplet(aid, (String) v.elementAt(0));
	    v = cl.listApplets();
	    for (int i = 0; v != null && i < v.size(); i++) {
		System.out.println("Applet " + i + ":" + v.elementAt(i));
	    }
	    cl.unloadAllApplets(aid);
	    v = cl.listApplets();
	    if (v == null) {
		System.out.println("No applets on card");
	    }
	    else {
		for (int i = 0; i < v.size(); i++) {
		    System.out.println("Applet " + i + ":" + v.elementAt(i));
		}
	    }
	    
	}	
	catch (Exception exception) {
	    exception.printStackTrace();
	}
	if (sc != null) {
	    sc.cleanup();
	}
    }
}
