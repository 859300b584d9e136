package com.sun.smartcard.util;

public class HexString {

    /**
     * Converts a hexadecimal string into a sequential collection of bytes.
     * For example, "6964686F" will be converted to { 0x69, 0x64, 0x68, 0x6F }
     *
     * @param   str  The string object for the hexadecimal characters.
     *
     * @return  A byte array containing the converted bytes.
     *
     * @exception IllegalArgumentException Thrown if the length of the string is
     *   not even or if contains invalid hexadecimal characters.
     */
    public static byte[] hexToBytes(String str) {
        // A null string throws NullPointerException here; an empty string yields an empty array.
        int strLen = str.length();
        if ((strLen % 2) != 0) {
             throw new IllegalArgumentException();
        }            
    
        byte[] bytes = new byte[strLen / 2];
        // Each output byte takes two characters, high nibble first: "6F" gives (6 << 4) | 15 =
        // 0x6F.
        for (int i = 0, j = 0; i < strLen; i += 2, j++) {
             // The cast keeps the low eight bits, so values above 0x7F turn negative, e.g. "FF"
             // gives -1.
             bytes[j] = (byte)((hexCharToByte(str.charAt(i)) << 4) |
                               hexCharToByte(str.charAt(i+1)));
        }

        return bytes;
    }

    /**
     * Converts a hexadecimal character into its corresponding binary value,
     * as recognized by {@link Character#digit(char, int)} with radix 16.
     *
     * @param hexChar the hexadecimal character.
     *
     * @return  The hex value of the character.
     *
     * @exception IllegalArgumentException if hexChar is not a valid hex
     *            character.
     *
     */
    private static byte hexCharToByte(char hexChar) {
        // Accepts upper and lower case letters alike, and also any other character Unicode counts
        // as a radix-16 digit.
        int val = Character.digit(hexChar, 16);
        if (val == -1) {
            throw new IllegalArgumentException();
        }
        return (byte) val;
    }

}
