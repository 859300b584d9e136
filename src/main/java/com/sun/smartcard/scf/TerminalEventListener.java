package com.sun.smartcard.scf;

/**
* The interface that needs to be implemented by an application
* for terminal event notifications. The listener object then
* needs to be attached to a {@link Terminal} instance via
* the {@link Terminal#addEventListener} call.
*/
public interface TerminalEventListener
{
    /**
     * A callback method to notify the application
     * that the smart card has been inserted.
     * @param t the {@link Terminal} instance associated
     * with the event
     */
    public void cardInserted(Terminal t);

    /**
     * A callback method to notify the application
     * that the smart card has been removed.
     * @param t the {@link Terminal} instance associated
     * with the event
     */
    public void cardRemoved(Terminal t);

    /**
     * A callback method to notify the application
     * that a card has been reset.
     * @param t the {@link Terminal} instance associated
     * with the event
     */
     public void cardReset(Terminal t);

    /**
     * A callback method to notify the application
     * that a card is present in the terminal
     * corresponding to this event.
     * @param t the {@link Terminal} instance associated
     * with the event
     */
    public void cardPresent(Terminal t);

    /**
     * A callback method to notify the application
     * that a card is absent in the terminal
     * corresponding to this event.
     * @param t the {@link Terminal} instance associated
     * with the event
     */
    public void cardAbsent(Terminal t);

    /**
     * A callback method to notify the application
     * that the {@link Terminal} is being closed. After
     * the notification is sent to this listener, no
     * more events will be sent.
     * @param t the {@link Terminal} instance associated
     * with the event
     */
    public void terminalClosed(Terminal t);

    /**
     * A callback method to notify the application
     * that the communication with the reader
     * encountered an unrecoverable error.
     * @param t the {@link Terminal} instance associated
     * with the event
     */
    public void communicationErrorOccured(Terminal t);
}
