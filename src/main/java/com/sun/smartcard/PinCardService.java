package com.sun.smartcard;

import java.util.Vector;

/**
 * The CardService class which implements the methods exported by the smart card
 * service named PinCardService. A client side version of this class must be
 * available to send commands to smart card services that implement the
 * given API.
 *
 * An object of this class can be obtained from the class Card by issuing
 * Card.getCardService.
 *
 * @see com.sun.smartcard.Card
 *
 */
public class PinCardService {

    /**
     * Each service instance opens its own socket client instead of taking the card's.
     */
    OCFClientSocket server = new OCFClientSocket();
    Card card;

    // Constructor for this service
    public PinCardService (Card c) throws SmartcardException{
	card = c;
    }

    /**
     * Returns false only for SmartcardVerifyErrorException; any other error status is thrown to
     * the caller.
     */
    public boolean validatePin (String pin) throws Exception {
        // Build the param vector.
        Vector paramVector = new Vector();
        paramVector.add (new Long (card.getClientHandle()));
        paramVector.add (new Long (card.getCardHandle()));
        paramVector.add (pin);

        // Send parameters to server and get the return code back
        String param = OCFEncoder.encode (paramVector);
        String resp = server.serverResponse ("CardService", "PinCardService", "validatePin", param);

        // Decode the response and just ignore the vector coming back. at
        // the client end.
	    try {
        	OCFDecoder.decode (resp);
        	// Successful response, return true;
        	return true;
	    } catch (SmartcardVerifyErrorException e) {
		    // Pin is invalid - return false
		    return false;
	    }
    }

    /**
     * Same contract as validatePin, sent under the validateAndUnlock method name.
     */
    public boolean validateAndUnlock (String pin) throws Exception {
        // Build the param vector.
        Vector paramVector = new Vector();
        paramVector.add (new Long (card.getClientHandle()));
        paramVector.add (new Long (card.getCardHandle()));
        paramVector.add (pin);

        // Send parameters to server and get the return code back
        String param = OCFEncoder.encode (paramVector);
        
	    String resp = server.serverResponse ("CardService", "PinCardService", "validateAndUnlock", param);

        // Decode the response and just ignore the vector coming back. at
        // the client end.
	    try {
        	OCFDecoder.decode (resp);
        	// Successful response, return true;
        	return true;
	    } catch (SmartcardVerifyErrorException e) {
		    // Pin is invalid - return false
		    return false;
	    }
    }

    /**
     * Returns normally on success; any error status, including a wrong old PIN, is thrown.
     */
    public void changePin (String oldPin, String newPin) throws Exception {
        // Build the param vector.
        Vector paramVector = new Vector();
        paramVector.add (new Long (card.getClientHandle()));
        paramVector.add (new Long (card.getCardHandle()));
        paramVector.add (oldPin);
        paramVector.add (newPin);

        // Send parameters to server and get the return code back
        String param = OCFEncoder.encode (paramVector);
        String resp = server.serverResponse ("CardService", "PinCardService", "changePin", param);

        // Decode the response and just ignore the vector coming back. at
        // the client end. If no error - we are OK.
        OCFDecoder.decode (resp);
    }

    public static void main (String[] args) {
	Smartcard smartcard = null;
	
	try {
		// Create the Smartcard Manager Object.
		smartcard = new Smartcard ("client1");

		// block wait for a card
		Card card = smartcard.waitForCardInserted (new CardSpec (), 
			new ReaderSpec(), new AIDSpec(), new TimeoutSpec());
		System.out.println ( "Card inserted: " + card );

		// Grab the corresponding PinCardService for our card
		PinCardService ccs = (PinCardService) card.getCardService(
			"com.sun.smartcard.PinCardService");

		// Test the methods in the PinCardService API
		// Valid pin
		if(ccs.validatePin ("$$$$java") == true) {
			System.out.println ("Valid Pin");
		}

		// Unlock card
		if(ccs.validateAndUnlock ("$$$$java") == true) {
			System.out.println ("Unlocked card");
		}

		// Change the Pin
		ccs.changePin ("$$$$java", "12345678");

		// Checks the old PIN after the change, so "Invalid Pin" is the expected output here.
		if(ccs.validatePin ("$$$$java") == true) {
			System.out.println ("Valid Pin");
		} else {
			System.out.println ("Invalid Pin");
		}
		// Restores the original PIN so the demo can be run again.
		ccs.changePin ("12345678", "$$$$java");
		if(ccs.validateAndUnlock ("$$$$java") == true) {
			System.out.println ("Unlocked card");
		}
	} catch (Exception e) {
		e.printStackTrace ();
	}
	if (smartcard != null) smartcard.cleanup ();
    }
}
