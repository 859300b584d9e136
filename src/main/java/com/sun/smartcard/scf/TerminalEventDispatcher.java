/*
 * Delivers a terminal's events to its registered listeners, each through its own queue and thread.
 * Card insertion and removal, and other events from notifyListeners, are filtered by each
 * listener's mask and queued, and each registration's thread calls the matching listener method
 * with the owning Terminal. The dispatcher also tracks whether a card is present, so a new
 * listener first gets a CardPresent or CardAbsent state event. setOwner and activate must come
 * before listeners are added. passivate closes every registration, and its thread then ends, after
 * one terminalClosed call if its mask includes that event.
 */
package com.sun.smartcard.scf;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

class TerminalEventDispatcher
{
    /**
     * Single-bit flags with the same values as the public Terminal constants, so masks can combine
     * them with OR and test them with AND.
     */
    static final int EVENT_CARDINSERTED = 0x01;
    static final int EVENT_CARDREMOVED  = 0x02;
    static final int EVENT_TERMINALCLOSED = 0x04;
    static final int EVENT_COMMUNICATIONERROR = 0x08;
    static final int EVENT_CARDRESET = 0x10;
    static final int EVENT_CARDPRESENT = 0x20;
    static final int EVENT_CARDABSENT = 0x40;
    static final int EVENT_ALL = (EVENT_CARDINSERTED | EVENT_CARDREMOVED |
        EVENT_TERMINALCLOSED | EVENT_COMMUNICATIONERROR | EVENT_CARDRESET |
        EVENT_CARDPRESENT | EVENT_CARDABSENT);

    /**
     * Used only to turn an event value into a name for logging.
     */
    private static Event[] events = {
        new Event(EVENT_CARDINSERTED, "CardInserted"),
        new Event(EVENT_CARDREMOVED, "CardRemoved"),
        new Event(EVENT_TERMINALCLOSED, "TerminalClosed"),
        new Event(EVENT_COMMUNICATIONERROR, "CommunicationError"),
        new Event(EVENT_CARDRESET, "CardReset"),
        new Event(EVENT_CARDPRESENT, "CardPresent"),
        new Event(EVENT_CARDABSENT, "CardAbsent")
    };

    /**
     * Maps each listener object to its one registration, so adding the same listener twice leaves
     * one entry.
     */
    private final HashMap listeners;
    private Terminal owner;
    /**
     * Last known card presence: set by init, then by cardInserted and cardRemoved, and read when a
     * listener is added.
     */
    private boolean isCardPresent;
    private boolean isActive;
    private final Logger logger = Logger.createLogger("TerminalEventDispatcher");

    TerminalEventDispatcher()
    {
        listeners = new HashMap();
        isActive = false;
    }

    void init(boolean initialCardPresenceState)
    {
        logger.log("init", "");
        isCardPresent = initialCardPresenceState;
    }

    void close()
    {
        logger.log("close", "");
    }

    void setOwner(Terminal terminal)
    {
        owner = terminal;
    }

    synchronized void activate()
    {
        logger.log("activate", "");
        isActive = true;
    }

    /**
     * After this, adding or removing a listener throws InvalidStateException and notifyListeners
     * drops events until activate is called again.
     */
    synchronized void passivate()
    {
        logger.log("passivate", "");
        isActive = false;
        Collection c = listeners.values();
        Iterator i = c.iterator();
        while(i.hasNext()) {
            TerminalEventRegistration t = (TerminalEventRegistration) i.next();
            t.close();
        }
        listeners.clear();
    }

    /**
     * The registration is built outside the lock, but its thread is started and its first event
     * queued inside it, so no notifyListeners call can slip an event ahead of the initial state
     * event.
     */
    void addEventListenerAndDispatchInitialStateEvent(TerminalEventListener listener, int eventMask)
    throws InvalidStateException
    {
        logger.log("addEventListener", "");
        TerminalEventRegistration te = this.new TerminalEventRegistration(listener, eventMask);
        synchronized(this) {
            if(isActive == false)
                throw new InvalidStateException();
            te.activate();
            // With a card present and a mask of EVENT_CARDINSERTED only, 0x01 & 0x20 is 0, so
            // enqueueEvent drops this event and nothing is sent.
            int initialStateEvent = (isCardPresent) ? EVENT_CARDPRESENT : EVENT_CARDABSENT;
            te.enqueueEvent(initialStateEvent);
            TerminalEventRegistration old = (TerminalEventRegistration) listeners.put(listener, te);
            // A listener added again replaces its earlier registration, whose thread is stopped.
            if(old != null)
                old.listenerRemoved();
        }
    }

    /**
     * An unknown or already removed listener is ignored. The removed registration is closed
     * outside the dispatcher lock.
     */
    void removeEventListener(TerminalEventListener listener)
    throws InvalidStateException
    {
        logger.log("removeEventListener", "");
        TerminalEventRegistration te;
        synchronized(this) {
            if(isActive == false)
                throw new InvalidStateException();
            te = (TerminalEventRegistration) listeners.remove(listener);
        }
        if(te != null)
            te.listenerRemoved();
    }

    synchronized void cardInserted()
    {
        isCardPresent = true;
        notifyListeners(EVENT_CARDINSERTED);
    }

    synchronized void cardRemoved()
    {
        isCardPresent = false;
        notifyListeners(EVENT_CARDREMOVED);
    }

    /**
     * Only queues events; listener methods run later on each registration's own thread, so this
     * holds the lock only briefly.
     */
    synchronized void notifyListeners(int event)
    {
        logger.log("notifyListeners", "event=" + getEventName(event));
        if(isActive == false)
            return;
        Collection c = listeners.values();
        Iterator i = c.iterator();
        while(i.hasNext()) {
            TerminalEventRegistration te = (TerminalEventRegistration) i.next();
            te.enqueueEvent(event);
        }
    }

    /**
     * Returns null for any value not in the table, such as a combined mask like 0x03.
     */
    private String getEventName(int event)
    {
        int i;
        for(i=0; i<events.length; i++)
            if(events[i].eventType == event)
                return events[i].eventName;
        return null;
    }

    private static class Event
    {
        int eventType;
        String eventName;
        Event(int type, String name)
        {
            eventType = type;
            eventName = name;
        }
    }

    private class TerminalEventRegistration
    {
        private TerminalEventListener listener;
        private int eventMask;
        private LinkedList receivedEvents;
        /**
         * isListenerRemoved tells a removal, which ends the thread with no callback, apart from a
         * terminal close, which may send terminalClosed.
         */
        private boolean isActive;
        private boolean isListenerRemoved;

        TerminalEventRegistration(TerminalEventListener te, int mask)
        {
            listener = te;
            eventMask = mask;
            receivedEvents = new LinkedList();
            isActive = true;
            isListenerRemoved = false;
        }

        /**
         * Starts a new thread on each call; the dispatcher calls it once per registration.
         */
        void activate()
        {
            new Thread(new Runnable() {
                public void run()
                {
                    dispatchEvents();
                }
            }).start();
        }

        /**
         * Wakes the waiting thread so that it sees the inactive state and finishes.
         */
        void close()
        {
            logger.log("TerminalEventRegistration.close", "");
            synchronized(this) {
                isActive = false;
                notify();
            }
        }

        synchronized void listenerRemoved()
        {
            isListenerRemoved = true;
            close();
        }

        /**
         * Example: with mask 0x06, event 0x02 is queued and event 0x01 is dropped. eventMask is
         * set once in the constructor.
         */
        void enqueueEvent(int event)
        {
            if((eventMask & event) == 0)
                return;
            synchronized(this) {
                receivedEvents.addLast(new Integer(event));
                notify();
            }
        }

        private void dispatchEvents()
        {
            int event;
            while(true) {
                synchronized(this) {
                    // The thread leaves this loop only when the queue is non-empty or it returns.
                    while(receivedEvents.size() == 0) {
                        if(isActive == false)
                            return;
                        try {
                            wait();
                        } catch(InterruptedException e) {
                            e.printStackTrace();
                            // After an interrupt the loop checks the queue and the active flag
                            // again before waiting.
                            continue;
                        }
                        // A removed listener gets no further calls, even if events are still
                        // queued.
                        if(isListenerRemoved)
                            return;
                    }
                    // Once inactive, queued events are dropped. A single terminalClosed is sent
                    // instead if the mask asks for it and the listener was not removed; otherwise
                    // the thread ends.
                    if(isActive)
                        event = ((Integer) receivedEvents.removeFirst()).intValue();
                    else if(!isListenerRemoved && (eventMask & EVENT_TERMINALCLOSED) != 0)
                        event = EVENT_TERMINALCLOSED;
                    else
                        return;
                }
                // The callback runs outside the registration lock, so a slow listener does not
                // block enqueueEvent or close.
                logger.log("TerminalEventRegistration.dispatchEvents", "event=" + getEventName(event));
                try {
                    switch(event) {
                    case EVENT_CARDINSERTED:
                        listener.cardInserted(owner);
                        break;
                    case EVENT_CARDREMOVED:
                        listener.cardRemoved(owner);
                        break;
                    case EVENT_TERMINALCLOSED:
                        listener.terminalClosed(owner);
                        // terminalClosed is the last call a listener gets; the thread ends here.
                        return;
                    case EVENT_COMMUNICATIONERROR:
                        listener.communicationErrorOccured(owner);
                        break;
                    case EVENT_CARDRESET:
                        listener.cardReset(owner);
                        break;
                    case EVENT_CARDPRESENT:
                        listener.cardPresent(owner);
                        break;
                    case EVENT_CARDABSENT:
                        listener.cardAbsent(owner);
                        break;
                    }
                } catch(Exception e) {
                    // An exception from a listener is printed and dispatching goes on with the
                    // next event.
                    e.printStackTrace();
                }
            }
        }
    }
}
