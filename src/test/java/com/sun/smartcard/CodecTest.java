/*
 * Checks, with no server, the text format that requests and replies use. OCFDecoder turns a reply
 * of key=value lines into typed values or into the exception its status names, and OCFEncoder
 * joins typed parameters into one form-encoded string. The class also checks that the Smartcard
 * constructor refuses bad version strings, and how the two hex parsers treat odd input.
 */
package com.sun.smartcard;

import static org.junit.Assert.*;

import com.sun.smartcard.util.HexString;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;
import org.junit.Test;

/** The wire format and parsing rules that every request and reply rests on; no server needed. */
public class CodecTest {

    /**
     * Reply values travel as Base64 after their type key.
     */
    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes());
    }

    @Test
    public void decodeReturnsEachValueTypeInOrder() throws Exception {
        // The status comes first; each later key picks the Java type: slotid gives an Integer,
        // long, clienthandle and cardhandle give Longs, list splits on spaces into a Vector, and
        // signedData stays raw bytes.
        Vector v = OCFDecoder.decode("OCFstatus=OCF_Success\nint=" + b64("-7") + "\nslotid=" + b64("2")
            + "\nlong=" + b64("9000000000") + "\nclienthandle=" + b64("11") + "\ncardhandle=" + b64("12")
            + "\nString=" + b64("a b") + "\nlist=" + b64("r1 r2") + "\nsignedData=" + b64("0AFF"));
        assertEquals(8, v.size());
        assertEquals(Integer.valueOf(-7), v.get(0));
        assertEquals(Integer.valueOf(2), v.get(1));
        assertEquals(Long.valueOf(9000000000L), v.get(2));
        assertEquals(Long.valueOf(11), v.get(3));
        assertEquals(Long.valueOf(12), v.get(4));
        assertEquals("a b", v.get(5));
        Vector list = new Vector();
        list.add("r1");
        list.add("r2");
        assertEquals(list, v.get(6));
        assertArrayEquals("0AFF".getBytes(), (byte[]) v.get(7));
        // A success with no values decodes to null, not to an empty Vector.
        assertNull(OCFDecoder.decode("OCFstatus=OCF_Success\n"));
        // OCFAuth_Success counts as a success too.
        assertEquals(Integer.valueOf(1), OCFDecoder.decode("OCFstatus=OCFAuth_Success\nint=" + b64("1")).get(0));
    }

    @Test
    public void decodeTurnsStatusesIntoExceptions() throws Exception {
        assertDecodeThrows("OCFstatus=OCF_NoCard", SmartcardNoCardException.class);
        assertDecodeThrows("OCFstatus=OCF_VerifyError", SmartcardVerifyErrorException.class);
        // An OCF_ status the decoder does not know gives SmartcardUnknownException, while a reply
        // without an OCFstatus line gives SmartcardUnknownStatusException.
        assertDecodeThrows("OCFstatus=OCF_NoSuchThing", SmartcardUnknownException.class);
        assertDecodeThrows("HTTP/1.0 200 OK", SmartcardUnknownStatusException.class);
        // An unknown value key after a good status is an unknown-object error.
        assertDecodeThrows("OCFstatus=OCF_Success\nbogus=" + b64("1"), SmartcardUnknownObjectException.class);
        try {
            // OCF_Exception carries a plain, not Base64, msg value and gives the base
            // SmartcardException with that text.
            OCFDecoder.decode("OCFstatus=OCF_Exception\nmsg=reader jammed\n");
            fail();
        } catch (SmartcardException e) {
            assertEquals(SmartcardException.class, e.getClass());
            assertEquals("reader jammed", e.getMessage());
        }
    }

    static void assertDecodeThrows(String reply, Class expected) {
        try {
            OCFDecoder.decode(reply);
            fail("no exception for " + reply);
        } catch (SmartcardException e) {
            // The class must match exactly, so a subclass of the expected exception fails the
            // check.
            assertEquals(expected, e.getClass());
        }
    }

    @Test
    public void encodeJoinsTypedParametersInOrder() throws Exception {
        Vector v = new Vector();
        // Strings are form-encoded and é becomes %E9, a single Latin-1 byte; null goes as the text
        // null, and a byte array is keyed by its class name [B with each byte percent-encoded when
        // needed.
        v.add("a b&c=\u00e9");
        v.add(null);
        v.add(Integer.valueOf(-3));
        v.add(Long.valueOf(42));
        v.add(Float.valueOf(1.5f));
        v.add(new byte[] { 0, (byte) 0xFF, 'A' });
        assertEquals("String=a+b%26c%3D%E9&String=null&int=-3&long=42&float=1.5&[B=%00%FFA",
                     OCFEncoder.encode(v));

        Hashtable h = new Hashtable();
        h.put("aid", "A0");
        v.clear();
        v.add(h);
        // a Hashtable goes as its Java serialization, which starts with the stream magic AC ED
        assertTrue(OCFEncoder.encode(v).startsWith("[B=%AC%ED"));

        // One object of a type with no encoding rule fails the whole call.
        v.add(new Object());
        try {
            OCFEncoder.encode(v);
            fail();
        } catch (SmartcardUnknownObjectException e) {
        }
    }

    @Test
    public void invalidVersionsAreRefusedBeforeAnyServerCall() throws Exception {
        for (String version : new String[] { "0", "abc" }) {
            try {
                // Version checks run in the constructor before any server call; both 0 and a
                // non-number fail.
                new Smartcard("client", version);
                fail(version);
            } catch (SmartcardInvalidVersionException e) {
            }
        }
    }

    @Test
    public void hexParsing() {
        // hexToBytes accepts either case and rejects an odd length or a non-hex digit.
        assertArrayEquals(new byte[] { 0x69, 0x64, (byte) 0xFF }, HexString.hexToBytes("6964fF"));
        for (String bad : new String[] { "ABC", "0G" }) {
            try {
                HexString.hexToBytes(bad);
                fail(bad);
            } catch (IllegalArgumentException e) {
            }
        }
        assertArrayEquals(new byte[] { 0x69, (byte) 0xBC }, SignatureCardService.parseHexString("69bC"));
        // parseHexString pads an odd-length string with a leading zero digit, so ABC reads as
        // 0ABC.
        assertArrayEquals(new byte[] { 0x0A, (byte) 0xBC }, SignatureCardService.parseHexString("ABC"));
        // parseHexString does not check its digits: a non-hex character reads as -1
        assertArrayEquals(new byte[] { (byte) 0xFF }, SignatureCardService.parseHexString("ZZ"));
        assertNull(SignatureCardService.parseHexString(null));
    }
}
