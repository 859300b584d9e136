/*
 * Keeps one InternalTerminal per terminal name. The first request for a name creates the terminal,
 * initialises it and starts it, and later requests get the same object. Lookup and creation both
 * run under the map's lock, so two callers asking for the same name share one terminal. init must
 * come first because it creates the map. close shuts every open terminal and discards the map, but
 * only if activate was called.
 */
package com.sun.smartcard.scf;

import com.sun.smartcard.scf.spi.SessionProvider;
import com.sun.smartcard.scf.spi.TerminalProvider;

import java.util.Collection;
import java.util.HashMap;

class InternalTerminalManager {

    private final Logger logger;
    private boolean isActive = false;
    private SessionProvider sessionProvider;
    private HashMap openTerminals;

    InternalTerminalManager() {
	logger = Logger.createLogger("InternalTerminalManager");
    }

    void init(SessionProvider sp) {
	logger.log("init","");
	isActive = false;
	sessionProvider = sp;
	openTerminals = new HashMap();
    }

    void activate() {
	isActive = true;
    }

    void close() {
	logger.log("close","");
	if (!isActive) {
            return;
        }
	isActive = false;
	for (InternalTerminal terminal : (Collection<InternalTerminal>) openTerminals.values()) {
	    terminal.close();
	}
	openTerminals = null;
    }

    InternalTerminal getInternalTerminal(String terminalName)
	throws InvalidStateException, CommException, InternalException,
	NoSuchTerminalException {

	logger.log("getInternalTerminal", "");

	
	InternalTerminal terminal = null;
	synchronized(openTerminals) {
	    // check if reader exists already
	    terminal = (InternalTerminal) openTerminals.get(terminalName);
	    if (terminal != null) {
		return terminal;
            }

	    terminal = new InternalTerminal();
	    TerminalProvider terminalProvider = 
		sessionProvider.getTerminalProvider(terminalName);
	    terminal.init(terminalName, terminalProvider);
	    terminal.activate();
	    // Stored only after init and activate succeed, so a failed start leaves no entry and the
	    // next request tries again.
	    openTerminals.put(terminalName, terminal);
	}
	return terminal;
    }
}
