/*
 * Keeps one Terminal per name for a session. getTerminal returns the cached object, or builds,
 * initialises and activates a new one from the internal terminal manager. close closes every
 * cached terminal. A closing Terminal calls terminalClosed so its name is dropped and a later
 * getTerminal builds a fresh one.
 */
package com.sun.smartcard.scf;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

class TerminalManager
{
    private final Logger logger;

    private boolean isActive = false;
    private InternalTerminalManager internalTerminalManager;
    private HashMap terminals;

    TerminalManager()
    {
        logger = Logger.createLogger("TerminalManager");
    }

    void init(InternalTerminalManager itm)
    {
        logger.log("init", "");
        internalTerminalManager = itm;
        terminals = new HashMap();
    }

    void activate()
    {
        logger.log("activate", "");
        isActive = true;
    }

    synchronized void close()
    {
        logger.log("close", "");
        if(isActive == false)
            return;
        isActive = false;
        // Each terminal.close calls terminalClosed on this object from the same thread; isActive
        // is already false, so that call skips the remove and the map is not changed during
        // iteration.
        Collection c = terminals.values();
        Iterator i = c.iterator();
        while(i.hasNext()) {
            Terminal terminal = (Terminal) i.next();
            terminal.close();
        }
    }

    synchronized Terminal getTerminal(String terminalName)
    throws InvalidStateException, CommException, InternalException, NoSuchTerminalException
    {
        logger.log("getTerminal", "terminalName=" + terminalName);
        Terminal terminal = (Terminal) terminals.get(terminalName);
        if(terminal != null) {
            logger.log("getTerminal", "Terminal found: " + terminalName);
            return terminal;
        }
        // If this throws, nothing is cached and the exception reaches the caller.
        InternalTerminal iterminal = internalTerminalManager.getInternalTerminal(terminalName);
        terminal = new Terminal();
        terminal.init(iterminal, this);
        terminal.activate();
        terminals.put(terminalName, terminal);
        return terminal;
    }

    synchronized void terminalClosed(String terminalName)
    {
        logger.log("terminalClosed", "");
        if(isActive)
            terminals.remove(terminalName);
    }
}
