/*
 * Asks the card's signature service to sign data over the client socket and turns the hex text it
 * sends back into signature bytes. sign encodes the client and card handles, key id, algorithm and
 * data with OCFEncoder, sends them, and decodes the reply with OCFDecoder. The main method is a
 * manual check: it unlocks the card through PinCardService, signs a test string, applies an RSA
 * public key read from a file to the signature, and compares the result with a SHA-1 DigestInfo
 * built and padded to 128 bytes on the host.
 */
package com.sun.smartcard;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Vector;

import sun.security.util.DerOutputStream;
import sun.security.x509.AlgorithmId;

public class SignatureCardService {

    /**
     * Each service instance opens its own client socket, and card supplies the handles sent with
     * every request.
     */
    OCFClientSocket server = new OCFClientSocket();
    Card card;

    // Constructor for this service
    public SignatureCardService (Card c)  throws SmartcardException {
	card = c;
    }

    /**
     * The handles come from the Card, so it must hold valid client and card handles before this
     * call; returns null when the decoded reply carries no values.
     */
    public byte[] sign (String keyID, String alg, byte[] data) 
		throws SmartcardException {

	Vector retVal = null;  

	// Build the parameter vector.
	Vector paramVector = new Vector();
	paramVector.add (new Long (card.getClientHandle()));
	paramVector.add (new Long (card.getCardHandle()));
	paramVector.add (keyID);
	paramVector.add (alg);
	paramVector.add (data);

	// Encode the sign request parameters
	String param = OCFEncoder.encode (paramVector);

	// Send the parameters to the socket server.
	String response = server.serverResponse ("CardService", 
		"SignatureCardService", "sign", param);

	// Decode the response.
	retVal = OCFDecoder.decode (response);

	if (retVal == null || retVal.size() == 0) return null;
	else {
		// Element 0 is the signedData value, Base64-decoded to bytes that are themselves ASCII hex
		// text, so each byte is widened to a char and the resulting text is parsed as hex.
		byte[] tmp = (byte[]) retVal.elementAt(0);
		char[] tmp_c = new char[tmp.length];

		for(int i=0; i < tmp.length ; i++)
			tmp_c[i] = (char) tmp[i];

		return parseHexString(new String(tmp_c));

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

		// Grab the corresponding PinCardService for our card
		PinCardService ccs = (PinCardService) card.getCardService(
				"com.sun.smartcard.PinCardService");

		// Unlock card
		if(ccs.validateAndUnlock ("$$$$java") == true) {
			System.out.println ("Unlocked card");
		} 

		// Grab the SignatureCardService for our card
		SignatureCardService sig = (SignatureCardService) card.getCardService(
				"com.sun.smartcard.SignatureCardService");

		String data_to_encrypt = "Test string for sign";

		// Gets the signature.
		byte[] data = sig.sign("default", "RSA", data_to_encrypt.getBytes());

		System.out.println ("Signature from the card: ");
		System.out.println("signature length:"+data.length);
		printhex(data);

		/***** start of RSA decrypt *******/
	
		KeyFactory keyFactory;
		X509EncodedKeySpec keySpec;

		FileInputStream f1 = new FileInputStream("/tmp/rsapublic");
		
		// The buffer is sized by available(), then filled by a single read of the X.509-encoded
		// public key.
		byte[] ek = new byte[f1.available()];
		f1.read(ek);
		f1.close();

		keySpec = new X509EncodedKeySpec(ek);
		keyFactory = KeyFactory.getInstance("RSA");
		RSAPublicKey puk = (RSAPublicKey) 
				keyFactory.generatePublic(keySpec);

		BigInteger exponent = puk.getPublicExponent();
		BigInteger modulus = puk.getModulus();
		
		// The signature is an unsigned big-endian integer, whatever its leading byte.
		BigInteger decData = new BigInteger(1, data);
		// Raising the signature to the public exponent mod the modulus recovers the padded block;
		// toByteArray drops its leading zero byte, so the result starts at the 01 byte.
		byte[] decBytes = decData.modPow(exponent, modulus).toByteArray();

		System.out.println ("decrypted  data on host: "+decBytes.length);
		printhex(decBytes);	

		/***** end of RSA decrypt *******/

		byte[] hashed = hashPadData(data_to_encrypt.getBytes());
		System.out.println ("padded on host: "+hashed.length);
		printhex(hashed);
		// The leading zero byte of the padded block is dropped so that it lines up with decBytes,
		// which lost that byte in toByteArray.
		byte[] hashed_only = new byte[hashed.length-1];
		System.arraycopy(hashed, 1, hashed_only, 0, hashed.length-1);
		System.out.println ("one short on host: "+hashed_only.length);
		printhex(hashed_only);

		if (java.util.Arrays.equals(decBytes, hashed_only))
			System.out.println ("Verified");
		else
			System.out.println ("dont match");

	} catch (Exception e) {
		e.printStackTrace ();
	}
	if (smartcard != null) smartcard.cleanup ();
    }

	/**
 	 * Turn a string hex byte array representation into a byte
 	 * array object representation.
 	 */
    public static byte[] parseHexString(String s) {

		byte[] b;
		int l;
		if (s == null) {
	    	return null;
		}

		l = s.length();

		// An odd-length string gets a leading 0, so "ABC" becomes "0ABC" and yields {0x0A, 0xBC};
		// each pair is read as high nibble then low nibble.
		if ((l & 0x1) != 0) {
			s = new String("0" + s);
			l++;
		}

		b = new byte[l / 2];

		for (int i = 0, j = 0; i < l; ) {
			int h, lo;

			h = Character.digit (s.charAt(i++), 16);

	    	lo = Character.digit (s.charAt(i++), 16);
	    	b[j++] = (byte) (h << 4 | lo);
		}
	   return b;
    }


	public static void printhex(byte[] data) {
        if (data == null) {
            System.out.println("array is null");
            return;
        }
        // Each byte prints as two uppercase hex digits, high nibble first, so 0x3F prints as 3F;
        // the mask and unsigned shift keep c1 in 0..15 even for negative bytes.
        for (int i = 0; i < data.length; i++) {
            char hex;
            byte c1 = (byte) ((data[i] & 0xf0) >>> 4);
            byte c2 = (byte) (data[i] & 0x0f);

            if (c1 < 10) {
                hex = (char) ('0' + c1);
            } else {
                hex = (char) ('A' + c1 - 10);
            }
            System.out.print(hex);
            if (c2 < 10) {
                hex = (char) ('0' + c2);
            } else {
                hex = (char) ('A' + c2 - 10);
            }
            System.out.print(hex);
        }
        System.out.println("\n\n");
    } 
	 
	private static byte[] hashPadData(byte[] data)
                                          throws Exception {

        byte[] hash = null;

        java.security.MessageDigest hashFunction = null;

        hashFunction = java.security.MessageDigest.getInstance("SHA1");
        hashFunction.reset();
        hashFunction.update(data);
        hash = hashFunction.digest();
        System.out.println("length of hash "+hash.length);

		// Builds a DER SEQUENCE of the SHA-1 algorithm identifier followed by the hash as an OCTET
		// STRING, the DigestInfo that PKCS#1 v1.5 signing pads.
		DerOutputStream myder = new DerOutputStream();

		DerOutputStream tmp = new DerOutputStream();

        AlgorithmId algid = AlgorithmId.get("SHA1");
        algid.encode(tmp);

        tmp.putOctetString(hash);
		// 0x30 is the DER SEQUENCE tag
		myder.write((byte) 0x30, tmp);

		// Block length for a 1024-bit RSA key, so the check only matches signatures made with a
		// key of that size.
		int keyLenByte = 1024/8;

        return padHash(myder.toByteArray(), keyLenByte);
        
    }

    /**
     * Produces 00 01, then 0xFF bytes, then a zero byte, then the data at the end: with 128 bytes
     * and d bytes of data, indices 2 to 126-d are 0xFF, index 127-d keeps its default zero, and
     * the data fills indices 128-d to 127.
     */
    private static byte[] padHash(byte[] data, int keyLenByte) {
        byte[] newdata = new byte[keyLenByte];
		int i;
		newdata[0] = 0;
		newdata[1] = 1;
		for(i = 2; i<(newdata.length-1) - data.length; i++)
				newdata[i] = (byte) 0xff;

		newdata[newdata.length - data.length] = 0;

        System.arraycopy(data, 0, newdata, newdata.length - data.length,
						data.length);
        return newdata;
    }

}
