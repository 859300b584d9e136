package com.sun.smartcard;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.util.Enumeration;
import java.util.Vector;

import java.util.Base64;

/**
 * this class is used to perform keyimport operations on a smartcard.
 * typical users of this class will want to import private keys
 * on a smartcard and create a corresponding X509 certificate
 * read those certificates from a smartcard
 */


public class KeyImportCardService  {

    /**
     * Constructs a KeyImportCardService and is used
     * import key pairs and certificates in a smartcard
     * and is also used to read certificates from the
     * smartcard
     */
    public KeyImportCardService(Card c) throws SmartcardException {
	this.card = c;

    }

    /**
     * importPrivateKey generates a X509 certificate for the key
     * and encrypts and stores the private key on a smartcard
     * @param aliasName the aliasName used as the common name for the certificate
     * @param privateKey a byte array containing the unencrypted private key
     */
    public void importPrivateKey(String aliasName, byte[] privateKey) throws SmartcardException {
	Vector vParam = new Vector();
	vParam.add(new Long(card.getClientHandle()));
	vParam.add(new Long(card.getCardHandle()));
	vParam.add(aliasName);
	// The raw private key bytes go into the parameter vector unencrypted; the server side encrypts
	// and stores them.
	vParam.add(privateKey);
	String encodedString = OCFEncoder.encode(vParam);

	String response = server.serverResponse("CardService", "KeyImportCardService", 
				       "importPrivateKey", encodedString);
	// The decoded result is discarded; the call only turns a server error reply into an exception.
	OCFDecoder.decode(response);
	return;
    }

    /**
     * importCertificate associates a externally generated
     * X509 certificate with a encrypted private key on a smartcard
     * @param aliasName the aliasName used as the common name for the certificate
     * @param certificate a byte array containing the certificate
     */
    public void importCertificate(String aliasName, byte[] certificate) throws SmartcardException {
	Vector vParam = new Vector();
	vParam.add(new Long(card.getClientHandle()));
	vParam.add(new Long(card.getCardHandle()));
	vParam.add(aliasName);
	vParam.add(certificate);
	String encodedString = OCFEncoder.encode(vParam);

	String response = server.serverResponse("CardService", "KeyImportCardService", 
				       "importCertificate", encodedString);
	OCFDecoder.decode(response);
	return;
    }
    
    /**
     * readCertificate returns an Enumeration containing all of the
     * X509 certificates on key import card.  Returned in a DER format
     */
    public Enumeration readCertificates() throws SmartcardException {

	Vector params = new Vector();
	params.add(new Long(card.getClientHandle()));
	params.add(new Long(card.getCardHandle()));
	String encodedString = OCFEncoder.encode(params);
	String response = server.serverResponse("CardService", "KeyImportCardService", 
					      "readCertificates", encodedString);
	Vector v = OCFDecoder.decode(response);
	// A null or empty reply is treated as an error, not as "no certificates".
	if ((v != null) && (v.size() != 0)) {
	    // v.elementAt(0) is vector of hex certificates
	    Enumeration e = ((Vector)v.elementAt(0)).elements();
	    Vector tmpRes = new Vector();
	    while (e.hasMoreElements()) {
		// Each certificate arrives as a hex string and is turned into bytes with
		// SignatureCardService.parseHexString.
		tmpRes.add(SignatureCardService.parseHexString((String) e.nextElement()));
	    }
	    return tmpRes.elements();
	}
	else {
	    throw new SmartcardException("Unknown results");
	}

    }

    /** has no details on what the blob should be, or the encoding of the blob.
    *   this method should only be used for debugging
    */    
    private static byte[] readCertFromFile(String certfile)
	throws IOException {
	StringBuffer sb = new StringBuffer();
	String tmp;

	FileInputStream fileinputstream = null;
	try {
	    // A missing file is reported and null is returned instead of throwing, so callers pass
	    // null on.
	    fileinputstream = new FileInputStream(certfile);
	} catch (FileNotFoundException  e) {
	    System.out.println( e.getMessage());
	    return null;
	}	
        BufferedReader DataIn = new BufferedReader(new InputStreamReader(fileinputstream));

	// read header
	tmp = DataIn.readLine();
	// see if we have standard encoded cert
	if (tmp.compareTo("-----BEGIN CERTIFICATE-----") == 0) {
	    // In PEM form the header and footer lines are dropped and only the body is kept; a missing
	    // footer gives a null line and NullPointerException.
	    while ((tmp = DataIn.readLine()).compareTo("-----END CERTIFICATE-----") 
		   != 0) 
		sb.append(tmp);
	}
	else {
	    // Without a PEM header the first line is kept as data and reading stops at end of file or
	    // at a footer line.
	    do {
		sb.append(tmp);
		tmp = DataIn.readLine();	    
	    } while ((tmp != null) && (tmp.compareTo("-----END CERTIFICATE-----") != 0));
	}

	Base64.Decoder b64d = Base64.getMimeDecoder();
	byte[] b = b64d.decode(sb.toString());
	fileinputstream.close();
	DataIn.close();	
	return b;
    }


    OCFClientSocket server = new OCFClientSocket();
    Card card;
    
    /* sample main program that uses the KeyImportCardService */
    public static void main(String[] args) {
	Smartcard sc = null;
	try {
	    sc = new Smartcard("client1", "1");
	    Card card = sc.waitForCardInserted(new CardSpec(), new ReaderSpec(), new AIDSpec(), new TimeoutSpec());
	    System.out.println("Card inserted: " + card);
	    KeyImportCardService kic = (KeyImportCardService) card.getCardService(Card.KEYIMPORT_CARD_SERVICE);
	    // create key
	    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
	    // A 512-bit RSA key keeps key generation quick in this sample.
	    gen.initialize(512);
	    KeyPair keyPair = gen.generateKeyPair();
	    RSAPrivateKey pk = (RSAPrivateKey) keyPair.getPrivate();
	    kic.importPrivateKey("testalias", pk.getEncoded());
	    kic.importCertificate("testcert", readCertFromFile("/tmp/certfile"));
	    kic.readCertificates();
	}
	catch (Exception exception) {
	    exception.printStackTrace();
	}
	if (sc != null) {
	    sc.cleanup();
	}
    }
}
