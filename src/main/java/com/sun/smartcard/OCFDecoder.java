package com.sun.smartcard;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import java.util.Base64;

/**
 * Decodes a newline-separated server response: the first line is a status, each later line is
 * name=base64 value, decoded by name into a Vector.
 */
public class OCFDecoder {

    // OCF status and error constant definitions

     static private final String OCFStatusAttribute = "OCFstatus=";

    /*
     * Status messages.
     * If error return an Error Code - see error message strings below
     */
    static private final String OCF_Success = "OCFstatus=OCF_Success";
	static private final String OCFAuth_Success = "OCFstatus=OCFAuth_Success";
    static private final String OCF_Exception = "OCFstatus=OCF_Exception";

	/**
	 * These instance fields are unreachable from the static decode methods.
	 */
	private final String OCF_InvalidClientHandle = "OCF_InvalidClientHandle";
	private final String OCF_InvalidCardHandle = "OCF_InvalidCardHandle";
	private final String OCFAuth_Failed = "OCFAuth_Failed";
    private final String OCF_AuthOp = "OCF_AuthOp";
	private final String OCF_InvalidPin = "OCF_InvalidPin";
	private final String OCF_InvalidPassword = "OCF_InvalidPassword";
	private final String OCF_UnsupportedAuthMech = "OCF_UnsupportedAuthMech";


    /**
     * Returns null, not an empty Vector, when the response holds no parameter lines; an empty
     * input string also returns null without any status check.
     */
    static protected Vector decode(String s) throws SmartcardException{
        Vector returnVector = null;
		//Grab the first line of the response as it should contain
		//the status.
		StringTokenizer tok = new StringTokenizer(s, "\n");
		String status;
 	    if (tok.hasMoreTokens()) {
			status = tok.nextToken();

			// Make sure that we have an OCF status here or else error.
			if (!status.startsWith(OCFStatusAttribute)) {
				// Any first line without the exact, case-sensitive "OCFstatus=" prefix is rejected
				// before the parameters are looked at.
				throw new SmartcardUnknownStatusException(status);
			}

			// If exception, bail out now
			if (status.equalsIgnoreCase(OCF_Exception)) {
				// The second line of an exception response carries the message as name=value; only
				// the text after the first "=" is used as the exception message.
				String code="No message";
				if (tok.hasMoreElements()) {
					String msgParam = tok.nextToken();
					StringTokenizer paramTok = new StringTokenizer(msgParam, "=");
					if (paramTok.hasMoreTokens()) paramTok.nextToken();
					if (paramTok.hasMoreTokens()) code = msgParam.substring(msgParam.indexOf('=') + 1);				}
				throw new SmartcardException(code);
			}
			// If not success, then decode the error and return
			else if (!status.equals(OCF_Success) && !status.equals(OCFAuth_Success)) {
				// decodeError always throws, so this return never yields a value.
				return decodeError (status);
			}
		}


		// Now loop round decoding all the parmater types.
		Object obj = null;
		String name, value;

        while (tok.hasMoreTokens()){
            String param = tok.nextToken();
			// A line with no "=" gives i == -1, and substring(0, -1) throws
			// StringIndexOutOfBoundsException.
			int i = param.indexOf("=");
			name = param.substring(0, i);
			value = param.substring(i+1, param.length());

			try {
				// Names match case-insensitively, and several names share one decoder, for example
				// slotid reads like int and clienthandle like long.
				if(name.equalsIgnoreCase("int"))
					obj = decodeInt(value);
				else if (name.equalsIgnoreCase("slotid"))
					obj = decodeInt (value);
				else if(name.equalsIgnoreCase("long"))
					obj = decodeLong(value);
				else if(name.equalsIgnoreCase("clienthandle"))
					obj = decodeLong (value);
				else if(name.equalsIgnoreCase("cardhandle"))
					obj = decodeLong (value);
				else if(name.equalsIgnoreCase("String"))
					obj = decodeString(value);
				else if(name.equalsIgnoreCase("responseData"))
					obj = decodeString(value);
				else if(name.equalsIgnoreCase("value"))
					obj = decodeString(value);
				else if(name.equalsIgnoreCase("uitag"))
					obj = decodeString(value);
				else if(name.equalsIgnoreCase("password"))
					obj = decodeString(value);
				else if(name.equalsIgnoreCase("username"))
					obj = decodeString(value);
				else if (name.equalsIgnoreCase("list"))
					obj = decodeVector (value);
				else if (name.equalsIgnoreCase("uid"))
					obj = decodeLong (value);
    			else if (name.equalsIgnoreCase("signedData"))
					obj = decodeBytes(value);
				else
					throw new SmartcardUnknownObjectException(name);
			} catch (IOException e) {
				// Base64 failures surface as a plain SmartcardException holding only the message
				// text.
				throw new SmartcardException(e.getMessage());
			}
			// Add this object to the decoded vector for return.
			if (returnVector == null) returnVector = new Vector();
			// Values keep the order of the response lines, and callers read results by index.
			returnVector.add(obj);
		}
		return returnVector;
	}

	/*
     * Error status was received from the server. We grab the status string
	 * and turn it into an exception.
     */
    static protected Vector decodeError(String errString) throws SmartcardException {
		/*
 		 * Discard the status attribute prefix. An "OCF_" status is mapped
		 * to the matching Smartcard...Exception class by name.
		 */
		int idx = OCFStatusAttribute.length();
		// Drops the "OCFstatus=" prefix, 10 characters, before mapping the status to an exception.
		String ocfErr = errString.substring(idx);
		SmartcardException e = null;
		// Maps by class name, for example "OCF_VerifyError" becomes
		// com.sun.smartcard.SmartcardVerifyErrorException; the class needs a public no-arg
		// constructor and must extend SmartcardException.
		if (ocfErr.startsWith("OCF_")) {
			String exceptionName = new String("com.sun.smartcard.Smartcard" +
						ocfErr.substring(4)+"Exception");
			try {
				e = (SmartcardException) Class.forName(exceptionName).newInstance();
			} catch (Exception ee) {
				ee.printStackTrace ();
				// A status with no matching exception class, or one that cannot be instantiated,
				// is reported as SmartcardUnknownException carrying the status text.
				throw new SmartcardUnknownException(ocfErr);
			}
			throw e;
		}
		else {
			throw new SmartcardException(ocfErr);
		}
    }

    /**
     * Returns the raw decoded bytes with no charset conversion, unlike the other decoders, which
     * go through a String.
     */
    static protected byte[] decodeBytes(String s) throws IOException{
         Base64.Decoder decoder = Base64.getMimeDecoder();
        return decoder.decode(s);
    }

    static protected Integer decodeInt(String s) throws IOException{
        // A non-numeric decoded value throws NumberFormatException, which decode does not catch.
        return new Integer(base64DecodeParam(s));
    }

    static protected Long decodeLong(String s) throws IOException{
        return Long.valueOf(base64DecodeParam(s));
    }

    static protected String decodeString(String s) throws IOException{
        return new String(base64DecodeParam(s));
    }

    /**
     * Splits the decoded text on single spaces; runs of spaces produce no empty entries, and every
     * entry stays a String.
     */
    static protected Vector decodeVector(String s) throws IOException{
		Vector v = new Vector();
		String b64Vec, token ;
		b64Vec = base64DecodeParam (s);
		StringTokenizer tok = new StringTokenizer (b64Vec, " ");
    	while (tok.hasMoreTokens()) {
			token = tok.nextToken();
			v.add (token);
		}
        return v;
    }
//    Support function
	public static String base64DecodeParam(String s) throws IOException{
    		Base64.Decoder decoder = Base64.getMimeDecoder();
	    	// Decodes the bytes with the platform default charset.
	    	return new String (decoder.decode(s));
	}
}
