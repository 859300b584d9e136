package com.sun.smartcard;

import java.util.Vector;

/**
 * The CardService class which implements the methods in the smart card
 * service named PassThruCardService.
 * A client side version of this class must be available to send commands to
 * smart cards that use the PassThruCardService. An object of this class
 * can be obtained from the class Card by issuing Card.getCardService.
 *
 * @see com.sun.smartcard.Card
 *
 */

public class PassThruCardService {

    OCFClientSocket server;
    Card card;

    // Constructor for this service
    public PassThruCardService (Card c) {
	// Reuses the card's socket, whereas the other services open their own OCFClientSocket.
	card = c;
	server = c.getSocket();
    }

    /**
     * Sends a raw command to the card and returns the reply decoded from hex.
     */
    public byte[] sendCommandAPDU (byte[] command) throws SmartcardException {
	// Build the parameter vector.
	Vector paramVector = new Vector();
	paramVector.add (new Long (card.getClientHandle()));
	paramVector.add (new Long (card.getCardHandle()));
	paramVector.add (command);

	// Encode the command parameters
	String param = OCFEncoder.encode (paramVector);

	// Send request to server and get back the ascii hex string
	String hexString = null;
	Vector vec = OCFDecoder.decode (server.serverResponse("CardService", 
		"PassThruCardService", "sendCommandAPDU", param));
	// A null result from decode raises NullPointerException here instead of the unknown-results
	// exception.
	hexString = (String) vec.elementAt (0);
	if (hexString == null) throw new SmartcardUnknownResultsException ();

        // Convert ascii hex string into hex bytes
	int hexStringLen = hexString.length();
	// Each byte takes two hex digits, so "9000" decodes to {0x90, 0x00}.
	if ((hexStringLen % 2)!= 0) {
	    // length of hex string must be a multiple of 2
	    throw new SmartcardUnknownResultsException ();
	}
	byte[] retBytes = new byte [hexStringLen/2];
	for (int i=0, n=0; n<hexStringLen; i++) {
	    // High nibble first: "A5" gives (10 << 4) | 5 = 0xA5.
	    retBytes[i] = (byte) (((hexCharToByte(hexString.charAt(n))) << 4) 
		| hexCharToByte(hexString.charAt(n+1)));
	    n += 2;
	}	

	// return the bytes
	return retBytes;
	
    }

    private byte hexCharToByte (char hex) throws SmartcardUnknownResultsException {
	int a = Character.digit(hex, 16);
	if (a == -1) {
	    // unknown return type
	    throw new SmartcardUnknownResultsException ();
	}
	else {
	    return (byte) a;
	}    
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

		// Grab the corresponding PassThruCardService for our card
		PassThruCardService ccs = (PassThruCardService) card.getCardService(
			"com.sun.smartcard.PassThruCardService");

		// Test the single method in the PassThruCardService API
		byte[] resp = ccs.sendCommandAPDU("Hello".getBytes());	
		System.out.println ("Response :");
		if (resp != null) {
		    System.out.println ("\tStatusWord: ");			
		    // Assumes the reply holds at least two bytes; a shorter one throws
		    // ArrayIndexOutOfBoundsException.
		    for (int i = 0; i < 2; i++) {
		         System.out.print (resp[i]);
		    }
		    System.out.println ("\tOutputData: ");
		    for (int i = 2; i < resp.length; i++) {
		         System.out.print (resp[i]);
		    }
		}
		else {
		    System.out.println (" No Response");
		}
	
	} catch (Exception e) {
		e.printStackTrace ();
	}
	if (smartcard != null) smartcard.cleanup ();
    }
}
