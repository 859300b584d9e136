/*
 * Holds the reader name used when waiting for a card; the no-argument constructor picks
 * ANY_READER, and the getter and toString each return a new String copy.
 */
package com.sun.smartcard;

public class ReaderSpec {
	public final static String ANY_READER = "WaitForCardSpec_AnyReader";
	public final static String DEFAULT_READER = "WaitForCardSpec_DefaultReader";
	private String readerName;

	public ReaderSpec () {
		readerName = new String (ANY_READER);
	}

	public ReaderSpec (String name) {
		readerName = new String (name);
	}

	public String getReaderName () {
		return new String (readerName);
	}

	public String toString () {
		return new String (readerName);
	}
}
