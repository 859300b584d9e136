/*
 * Holds a card's named attributes, such as type and ATR; get and put both lock the map so that
 * several threads can share it.
 */
package com.sun.smartcard.scf;

import java.util.HashMap;

class CardInfo {

    static final String INFO_TYPE = "model";
    static final String INFO_ATR = "atr";

    private HashMap values;

    CardInfo () {
        values = new HashMap();
    }  
    
    Object get(String name) {
	synchronized(values) {
	    return values.get(name);
	}
    }

    void put(String name, Object value) {
	synchronized(values) {
	    values.put(name, value);
	}
    }

}
