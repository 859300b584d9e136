package com.sun.smartcard;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds the request string for the socket server as type=value pairs joined with "&", in the
 * order of the Vector.
 */
public class OCFEncoder {
    /**
     * protected call by each smart card service to encode command paramaters
     * into the OCF string format. This encoding is done by codng each
     * parameter into its equivalent HTTP parameter format and the putting
     * them all together.
     */
    static protected String encode(Vector v)  throws SmartcardUnknownObjectException, SmartcardException{
        String result = null;
		String type;

		for (int i=0, sz=v.size(); i < sz; ++i) {
            Object obj = v.elementAt(i);
			// A null object is make to look like a String to
			// the code later on.
			if (obj == null) {
				// A null element goes through encodeString, which sends it as "String=null"; the
				// server cannot tell it from the literal text "null".
				type = "java.lang.String";
			}
			else {
            	type = (v.elementAt(i)).getClass().getName();
			}
			String newParam = null;

            try {
                if(type.equalsIgnoreCase("java.lang.String")){
                    newParam = encodeString ((String)obj);
                }
                else if(type.equalsIgnoreCase("java.lang.Integer")){
                    // Numbers are sent as decimal text without URL encoding, since their digits
                    // and sign need none.
                    newParam = "int" + "=" + obj;
                }
                else if(type.equalsIgnoreCase("java.lang.Long")){
                    newParam = "long" + "=" + obj;
                }
                else if(type.equalsIgnoreCase("java.lang.Float")){
                    newParam = "float" + "=" + obj;
                }
                else if(type.equalsIgnoreCase("[B")){
                    newParam = encodeByteArray(obj);
                }
                else if(type.equalsIgnoreCase("java.util.Hashtable")){
                    // Only Hashtable itself qualifies; the table is Java-serialized, so every key
                    // and value must be Serializable or an IOException is raised.
                    newParam = encodeHashtable((Hashtable)obj);
                }
                else throw new SmartcardUnknownObjectException(type);
            } catch (IOException e) {
                throw new SmartcardException(e.getMessage());
            }

            // Now build up the parameter result, separating parameters
			// with the & symbol so that they can be decoded at the
			// socket server. Strings and byte arrays are URL encoded.
			if (result == null) {
				result = new String(newParam);
			}
			else {
				result = result.concat ("&" + newParam);
			}

        }
        return result;
    }

	// Encode string data, null pointers are passed as "null".
	private static String encodeString (String s) throws IOException{
		String encStr = null;
		String result = null;

		// encode and return the string
		if (s == null) result = "String=null";
		else {
			encStr = URLEncoder.encode (s, "ISO-8859-1");
			result = "String=" + encStr;
		}
		return result;
	}

	// Encode byte arrays as URL encoded ISO-8859-1 text.
	private static String encodeByteArray (Object o) throws IOException{
		// ISO-8859-1 maps each byte 0-255 to one char, so every byte value survives the round trip
		// through a String; for example 0xFF becomes %FF.
		String encStr = new String ((byte[]) o, "ISO-8859-1") ;
	 	encStr = URLEncoder.encode (encStr, "ISO-8859-1");
		return "[B=" + encStr;
	}

	// Encode a hashtable
	private static String encodeHashtable (Hashtable h) throws IOException{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream (bos);
		oos.writeObject (h);
		return encodeByteArray (bos.toByteArray());
	}


}
