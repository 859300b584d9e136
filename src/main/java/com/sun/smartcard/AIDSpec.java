package com.sun.smartcard;

/**
  * this class or its
  * subclasses are used to specify in the policy file what applets
  * to activate when the card is inserted
  * @see WaitForCardSpec
  * @see CardSpec
  * @see ReaderSpec
  */

public class AIDSpec {
	
    /**
     * Constructs a ANY_AID AIDSpec
     */
    public AIDSpec() {
	// ANY_AID is null, so getAID() and toString() both return null for this spec; callers must not
	// dereference the result unchecked.
	aid = ANY_AID;
    }

    /**
     * Constructs a AIDSpec with a specified AID
     */
    public AIDSpec(String aid) {
	this.aid = aid;
    }

    /**
     * Get the AID
     * @return the AID
     */
    public String getAID() {
	return aid;
    }

    /**
     * Returns String representation of this AIDSpec.
     *
     * @return a string representation of the specified AIDSpec.
     */
    public String toString() {
	return aid;
    }

    private String aid;

    /* well known AID's */
    public static final String ANY_AID = null;
    /**
     * Unlike ANY_AID this is a real string, so a spec built with it is never null.
     */
    public static final String DEFAULT_AID = "WaitForCardSpec_DefaultAid";
}
