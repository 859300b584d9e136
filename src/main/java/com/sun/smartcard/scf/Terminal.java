package com.sun.smartcard.scf;

/**
* The <code>Terminal</code> class represents a single
* reader, corresponding to a smart card. Objects of this
* class are initialized by the application via the
* {@link Session#getTerminal(String)} method.
* Once a <code>Terminal</code> object is initialized,
* it is possible to get the {@link Card} object to
* access the card itself if a card is present. At any
* point in time, only one <code>Card</code> object may
* exist for a <code>Terminal</code>.
*/
public class Terminal
{
    /**
     * This property represents the terminal
     * device name, such as COM1, etc.
     */
    public static final String INFO_NAME = "name";

    /**
     * This property represents the terminal
     * type. The corresponding info is a string,
     * such as <code>pcsclite</code> or <code>ocf</code>.
     */
    public static final String INFO_TYPE = "type";

    /**
     * This property represents the terminal ``address'',
     * such as IP address, hostname, etc.
     */
    public static final String INFO_DEVICE = "address";

    /**
     * Event type that indicates that a
     * smart card has been inserted into the
     * reader.
     */
    public static final int EVENT_CARDINSERTED = 0x1;

    /**
     * Event type that indicates that a smart card
     * has been removed from the reader.
     */
    public static final int EVENT_CARDREMOVED = 0x2;

    /**
     * Event type that indicates that the terminal
     * has been closed.
     */
    public static final int EVENT_TERMINALCLOSED = 0x4;

    /**
     * Event type that indicates that an
     * unrecoverable communication error has occurred
     * on the terminal.
     */
    public static final int EVENT_COMMUNICATIONERROR = 0x8;

    /**
     * Event type that indicates that a card has
     * been reset.
     */
    public static final int EVENT_CARDRESET = 0x10;

    /**
     * Event type that indicates that a card has
     * been inserted. This is different from
     * <code>EVENT_CARDINSERTED</code> in being
     * a state event and not an action event.
     */
    public static final int EVENT_CARDPRESENT = 0x20;

    /**
     * Event type that indicates that a card has
     * been removed. This is different from
     * <code>EVENT_CARDREMOVED</code> in being
     * a state event and not an action event.
     */
    public static final int EVENT_CARDABSENT = 0x40;

    /**
     * All event types.
     */
    public static final int EVENT_ALL =
        (EVENT_CARDINSERTED | EVENT_CARDREMOVED |
        EVENT_TERMINALCLOSED |
        EVENT_COMMUNICATIONERROR | EVENT_CARDRESET |
        EVENT_CARDPRESENT | EVENT_CARDABSENT);

    /**
     * The maximum time, in seconds, that operations requiring
     * a timeout can be run for.
     */
    public static final int TIMEOUT_MAX = 2147483;

    private boolean isActive = false;
    private TerminalManager terminalManager;
    private TerminalInfo terminalInfo;
    private TerminalEventDispatcher eventDispatcher;
    private CardManager cardManager;
    private CardPresenceMonitor cardPresenceMonitor;
    private final Logger logger = Logger.createLogger("Terminal");

    /**
     * Built only by TerminalManager, which calls init and then activate.
     */
    Terminal() {}

    /**
     * Connects this terminal to the card, presence and event parts of the internal terminal, and
     * makes it the owner passed to listeners.
     */
    void init(InternalTerminal it, TerminalManager tm)
    {
        logger.log("init", "");
        terminalManager = tm;
        cardManager = it.getCardManager();
        cardPresenceMonitor = it.getCardPresenceMonitor();
        eventDispatcher = it.getTerminalEventDispatcher();
        eventDispatcher.setOwner(this);
        terminalInfo = it.getTerminalInfo();
    }

    /**
     * The card manager and presence monitor start before the dispatcher. isActive is set last, so
     * public calls are rejected until all three run.
     */
    void activate()
    {
        logger.log("activate", "");
        cardManager.activate();
        cardPresenceMonitor.activate();
        eventDispatcher.activate();
        isActive = true;
    }

    /**
     * Closes this terminal. The corresponding card object
     * is also invalidated. All event listeners registered
     * with this object are closed.
     */
    public void close()
    {
        logger.log("close", "");
        // Closing twice is harmless.
        if(isActive == false)
            return;
        isActive = false;
        cardManager.passivate();
        cardPresenceMonitor.passivate();
        // Removing the name from the manager lets a later getTerminal with the same name build a
        // new Terminal.
        terminalManager.terminalClosed(terminalInfo.getName());
        // The closed event must be queued before passivate, because the dispatcher ignores
        // notifications once it is inactive. Passivate then stops each registration, and each
        // listener gets at most one terminalClosed.
        eventDispatcher.notifyListeners(Terminal.EVENT_TERMINALCLOSED);
        eventDispatcher.passivate();
    }

    /**
     * Returns the {@link Card} object corresponding to
     * the smart card in this reader. The returned <code>Card</code>
     * object represents the card that was logically inserted until
     * it was removed.
     * @return the {@link Card} object corresponding to
     * the smart card in this reader.
     * @throws InvalidStateException if this terminal is
     * not in an active state
     */
    public Card getCard()
    throws InvalidStateException, NoCardException
    {
        logger.log("getCard", "");
        verifyState();
        return cardManager.getCard();
    }

    /**
     * Waits for a card to be present in the reader.
     * @param timeout the maximum time, in seconds, to wait
     * for a card to be present in the reader before throwing
     * a <code>TimeoutException</code>
     * @throws InvalidStateException if the terminal is not
     * in an active state
     * @throws TimeoutException if a card is not present in
     * the reader even after <code>timeout</code> seconds
     */
    public void waitForCardPresent(int timeout)
    throws InvalidStateException, TimeoutException
    {
        logger.log("waitForCardPresent", "timeout=" + timeout);
        verifyState();
        cardPresenceMonitor.waitForCardPresenceState(timeout, true);
        // Checked again because the terminal may be closed while waiting. The caller then gets
        // InvalidStateException rather than a normal return.
        verifyState();
    }

    /**
     * Waits for a card to be absent in the reader.
     * @param timeout the maximum time, in seconds, to wait
     * for a card to be absent in the reader before throwing
     * a <code>TimeoutException</code>
     * @throws InvalidStateException if the terminal is not
     * in an active state
     * @throws TimeoutException if a card is not absent in
     * the reader even after <code>timeout</code> seconds
     */
    public void waitForCardAbsent(int timeout)
    throws InvalidStateException, TimeoutException
    {
        logger.log("waitForCardAbsent", "timeout=" + timeout);
        verifyState();
        cardPresenceMonitor.waitForCardPresenceState(timeout, false);
        // As with waitForCardPresent, a close during the wait is reported as
        // InvalidStateException.
        verifyState();
    }

    /**
     * Adds an event listener.
     * @param listener the event listener being registered
     * @param eventMask an integer value, containing OR'd
     * values of {@link #EVENT_ALL} and individual
     * event type values. Only the events with the appropriate
     * event value in the <code>eventMask</code> are dispatched
     * by the receiving listener object. To attach a listener
     * to all except a small number of event types, the application
     * should use {@link #EVENT_ALL} and AND this with an
     * inverted <code>eventMask</code>
     * @throws InvalidStateException if the terminal is not
     * in an active state
     */
    public void addEventListener(TerminalEventListener listener, int eventMask)
    throws InvalidStateException
    {
        logger.log("addEventListener", "");
        verifyState();
        // Any bit outside EVENT_ALL (0x7F) is rejected, for example 0x80. A mask of 0 passes, and
        // that listener then receives no events.
        if((eventMask & (~Terminal.EVENT_ALL)) != 0)
            throw new IllegalArgumentException("Invalid event mask.");
        if(listener == null)
            throw new IllegalArgumentException("Listener cannot be null.");
        // The listener first receives CARDPRESENT or CARDABSENT for the current state, if its mask
        // includes that event.
        eventDispatcher.addEventListenerAndDispatchInitialStateEvent(listener, eventMask);
    }

    /**
     * Removes an event listener.
     * @param listener the event listener to be removed
     * @throws InvalidStateException if the terminal is not
     * in an active state
     */
    public void removeEventListener(TerminalEventListener listener)
    throws InvalidStateException
    {
        logger.log("removeEventListener", "");
        verifyState();
        // A null listener is ignored, and so is one that was never added.
        if(listener == null)
            return;
        eventDispatcher.removeEventListener(listener);
    }

    /**
     * Get a terminal attribute related to this terminal object.
     * Note that the terminal only has a small number of supported
     * attributes. See the individual property definitions for the
     * returned objects.
     * @param key the key for the requested attribute
     * @return the terminal attribute object
     * @throws CommException if unable to communicate with the reader
     * (card may have been physically removed)
     * @throws InvalidStateException if the terminal is not
     * in an active state
     * @throws InternalException in case of unknown internal errors
     */
    public Object getInfo(String key)
    throws InvalidStateException, CommException, InternalException
    {
        logger.log("getInfo", "");
        verifyState();
        if(key == null)
            throw new IllegalArgumentException("Key cannot be null.");
        // The "name" key is answered locally; other keys go to the terminal provider.
        return terminalInfo.get(key);
    }

    private void verifyState()
    throws InvalidStateException
    {
        if(isActive == false)
            throw new InvalidStateException();
    }
}
