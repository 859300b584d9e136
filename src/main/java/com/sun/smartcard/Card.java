package com.sun.smartcard;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Vector;

/**
 *
 * This class encapsulates all the things that you
 * can do on a particular smartcard, including card
 * locking.
 *
 * In practice, you do not want to directly instantiate
 * objects from this class, but rather let the Smartcard
 * class create them for you like so:
 *
 * <pre>
 *     Smartcard sc = new Smartcard();
 *     Card c = sc.waitForCardInserted(new CardSpec(), new ReaderSpec(), new AIDSpec(), new TimeoutSpec());
 * </pre>
 *
 * @see Smartcard#waitForCardInserted
 *
 */

public class Card {
    
    private Card() { }
    
    protected Card(Smartcard sc, long cardHandle) throws SmartcardException {
	this.sc = sc;
	this.cardHandle = cardHandle;
	// Every Card opens its own OCFClientSocket, which resolves the local host and may throw
	// SmartcardServerException.
	server = new OCFClientSocket();
    }
    
    
    /* 
     * returns the card service object for the particular service by name requested 
     */
    public Object getCardService(String s) throws Exception{
	Class c = Class.forName(s);
	Class[] typeArray = new Class[1];
	// The target service class must declare a public constructor taking exactly a Card; otherwise
	// getConstructor throws NoSuchMethodException.
	typeArray[0] = Class.forName("com.sun.smartcard.Card");
	Constructor cons = c.getConstructor(typeArray);
	Object[] arguments = new Object[1];
	arguments[0] = this;
	// Each call builds a new service instance, so services are not shared between calls.
	return cons.newInstance(arguments);
    }
    
    /**
     * blocks the caller until the card that this object
     * represents has been removed from the reader.
     */
    public void waitForCardRemoved() throws SmartcardException {
	sc.waitForCardRemoved(this);
    }
    
    /**
     * returns an enumeration of all properties associated with the card
     */
    public Enumeration properties() throws SmartcardException {
	Vector vParam = new Vector();
        vParam.add(new Long(sc.getClientHandle()));
	vParam.add(new Long(cardHandle));
	String encodedString = OCFEncoder.encode(vParam);
	String response = server.serverResponse("OCF", "OCFService", 
		"listCardProperties", encodedString);
	Vector v = OCFDecoder.decode(response);
        if (v == null)
            return null;
        
	// The server's reply wraps the property list as the first element; an empty decoded vector
	// would make elementAt(0) throw.
	Vector v1 = (Vector) v.elementAt(0);
	if (v1 == null) {
	    return null;
	}
	else {
	    return v1.elements();
	}
    }

    /**
     * sets the card property key to the value given.
     * key and value must both be strings
     */
    public void setProperty(String key, String value) throws SmartcardException {
	Vector vParam = new Vector();
        vParam.add(new Long(sc.getClientHandle()));
	vParam.add(new Long(cardHandle));
	vParam.add(key);
	vParam.add(value);
	String encodedString = OCFEncoder.encode(vParam);
	String response = server.serverResponse("OCF", "OCFService", 
		"setCardProperty", encodedString);
	// The decoded result is discarded; the call is kept so decoding can raise any server error as
	// an exception.
	OCFDecoder.decode(response);
    }

    /**
     * gets the card property associated with the key given.
     * returns null if not found
     */
    public String getProperty(String key) throws SmartcardException {
	Vector vParam = new Vector();
        vParam.add(new Long(sc.getClientHandle()));
	vParam.add(new Long(cardHandle));
	vParam.add(key);
	String encodedString = OCFEncoder.encode(vParam);
	String response = server.serverResponse("OCF", "OCFService", 
		"getCardProperty", encodedString);
	Vector v = OCFDecoder.decode(response);
        // A missing key and an empty reply both come back as null rather than an exception.
        if ((v != null) && (v.size() != 0)) {
            return (String) v.elementAt(0);
	}
	else {
	    return null;
	}
    }

    /**
     * deletes the card property associated with the key given
     */
    public void deleteProperty(String key) throws SmartcardException {
	Vector vParam = new Vector();
        vParam.add(new Long(sc.getClientHandle()));
	vParam.add(new Long(cardHandle));
	vParam.add(key);
	String encodedString = OCFEncoder.encode(vParam);
	String response = server.serverResponse("OCF", "OCFService", 
		"deleteCardProperty", encodedString);
	OCFDecoder.decode(response);
    }

    /**
     * returns the card name/type
     */
    public String getCardName() throws SmartcardException {
	return getCardType();
    }

    /**
     * returns the card name/type
     */
    public String getCardType() throws SmartcardException {
	return (String) getCardData("getCardType");
    }

    /**
     * Unlike the property calls, this request carries only the card handle, not the client handle,
     * and goes through Smartcard.getResponse.
     */
    private Object getCardData(String cardRequest) throws SmartcardException {
	Vector vParam = new Vector();
        vParam.add(new Long(cardHandle));
	Vector response = sc.getResponse(cardRequest, vParam);
        if ((response != null) && (response.size() != 0)) {
            return response.elementAt(0);
	}
	else {
	    return null;
	}
    }

    /**
     * returns the reader name/type
     */
    public String getReaderName() throws SmartcardException {
	return (String) getCardData("getReaderName");
    }

    /**
     * returns the slot number
     */
    public int getSlotID() throws SmartcardException {
	// Unboxing assumes the server returns an Integer; a null reply throws NullPointerException.
	return ((Integer) getCardData("getSlotID")).intValue();
    }

    /**
     * returns the ATR (answer to reset)
     */
    public String getATR() throws SmartcardException {
	return (String) getCardData("getATR");
    }

    protected long getClientHandle() {
	return sc.getClientHandle();
    }

    protected long getCardHandle() {
	return cardHandle;
    }

    public String toString() {
	return new String("Client Handle: " + sc.getClientHandle() + 
			    " Card Handle: " + cardHandle);
    }

    /**
     * Equality compares only the card handle, so cards from different Smartcard clients with the
     * same handle are equal; hashCode is not overridden to match.
     */
    public boolean equals(Object o) {
	if (!(o instanceof Card)) {
	    return false;
	}

	if (((Card)o).cardHandle == cardHandle) {
	    return true;
	}
	else {
	    return false;
	}
    }
    
    /**
     * locks the card in the mode specified.  The mode value is passed
     * on to the server as given.
     */
    public void lock(int mode) throws SmartcardException {
	Vector params = new Vector();
	params.add(new Long(sc.getClientHandle()));
	params.add(new Long(cardHandle));
	// The int mode is widened to a Long to match the other handle parameters on the wire.
	params.add(new Long(mode));
	sc.getResponse("lock", params);
    }
    
    /**
     * unlocks the card
     */
    public void unlock() throws SmartcardException {
	Vector params = new Vector();
	params.add(new Long(sc.getClientHandle()));
	params.add(new Long(cardHandle));
	sc.getResponse("unlock", params);	
    }

    /**
     * resets the card.
     */
    public void reset() throws SmartcardException {
	Vector params = new Vector();
	params.add(new Long(sc.getClientHandle()));
	params.add(new Long(cardHandle));
	sc.getResponse("reset", params);
    }

    /**
     * blocks until card is reset
     */
    public void waitForCardReset() throws SmartcardException {
	Vector params = new Vector();
	params.add(new Long(sc.getClientHandle()));
	params.add(new Long(cardHandle));
	// Uses the synchronous call, so this blocks until the server reports the reset.
	sc.getSyncResponse("waitForCardReset", params);
    }

    OCFClientSocket getSocket() {
	return server;
    }
    
    
    private Smartcard sc;
    private long cardHandle;
    private OCFClientSocket server;
    
    public static final String PIN_CARD_SERVICE = "com.sun.smartcard.PinCardService";
    public static final String USERINFO_CARD_SERVICE = "com.sun.smartcard.UserInfoCardService";
    public static final String KEYIMPORT_CARD_SERVICE = "com.sun.smartcard.KeyImportCardService";
    public static final String CARDLETADMIN_CARD_SERVICE = "com.sun.smartcard.CardletAdminCardService";
    public static final String SIGNATURE_CARD_SERVICE = "com.sun.smartcard.SignatureCardService";
    public static final String PASSTHRU_CARD_SERVICE = "com.sun.smartcard.PassThruCardService";

   /*Sample main function for the Card class */
    public static void main(String[] args) {

	Smartcard sc = null;
	try {
	    sc = new Smartcard();
	    Card c = sc.waitForCardInserted(new CardSpec(), new ReaderSpec(), new AIDSpec(), new TimeoutSpec(TimeoutSpec.NO_BLOCK,0));
	    System.out.println("cardname=" + c.getCardType());
	    System.out.println("ATR=" + c.getATR());
	    System.out.println("ReaderName=" + c.getReaderName());
	    System.out.println("SlotID=" + c.getSlotID());
	    
	    c.lock(5);
	    System.out.println("Card locked");
	    try {
		// A second lock while one is held is expected to raise SmartcardDoubleLockException.
		c.lock(1);
	    }
	    catch (SmartcardDoubleLockException doubleLock) {
		System.out.println("Already holding a lock");
	    }
	    try {
		Thread.sleep(10000);
	    }
	    catch (java.lang.InterruptedException ie) {
		ie.printStackTrace();
	    }
	    c.unlock();
	    System.out.println("Card unlocked");
	    // A second unlock after the lock is released shows how the server treats an unlock with no
	    // lock held.
	    c.unlock();
	}
	catch (SmartcardException e) {
	    e.printStackTrace();
	}
	if (sc != null) {
	    sc.cleanup();
	}
    }
}
