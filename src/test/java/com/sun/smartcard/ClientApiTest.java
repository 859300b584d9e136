/*
 * Drives the Smartcard client API end to end against the server StandIn runs in this JVM: finding
 * cards, card info and locks, server, client and card properties, blocking waits, listeners,
 * suspend and resume, and a missing server. Each test opens a client named test, and cards go in
 * and out through StandIn. Calls that block run on a StandIn.Waiter thread, so the test can change
 * the readers while they wait. Some tests close the client themselves and null the field, so
 * tearDown cleans up only a client that is still open, then clears both readers.
 */
package com.sun.smartcard;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.List;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The client API jobs, end to end against the stand-in server started in this JVM. */
public class ClientApiTest {

    /**
     * Timeout mode under which waits never block; with no matching card a wait fails at once with
     * SmartcardNoCardException.
     */
    static final TimeoutSpec NO_BLOCK = new TimeoutSpec(TimeoutSpec.NO_BLOCK, 0);

    Smartcard sc;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        StandIn.clear();
        sc = new Smartcard("test");
    }

    @After
    public void tearDown() {
        if (sc != null)
            sc.cleanup();
        StandIn.clear();
    }

    /**
     * Gets the card in any reader, of any type and AID, without waiting; CardServicesTest uses it
     * as well.
     */
    static Card cardIn(Smartcard client) throws SmartcardException {
        return client.waitForCardInserted(new CardSpec(), new ReaderSpec(), new AIDSpec(), NO_BLOCK);
    }

    /**
     * Turns an Enumeration into a List so its contents can be compared or searched.
     */
    static List list(java.util.Enumeration e) {
        return Collections.list(e);
    }

    @Test
    public void smartcardSampleListsTheCardAndSeesItRemoved() throws Exception {
        // The owner property makes the sample print a Card Property line; once that line shows,
        // removing the card lets the sample end, and finish allows it ten seconds for that.
        StandIn.insert("Reader0");
        cardIn(sc).setProperty("owner", "test");
        try (StandIn.Capture out = new StandIn.Capture()) {
            StandIn.Waiter sample = new StandIn.Waiter(() -> { Smartcard.main(new String[0]); return null; });
            out.await("Card Property: owner");
            StandIn.remove("Reader0");
            sample.finish();
            String text = out.text();
            // Each line is checked with contains, so order and any other output do not matter;
            // Reader1 is listed although it is empty.
            for (String line : new String[] { "Card: CyberFlex", "Reader: Reader0", "Reader: Reader1",
                    "Server Property: ocf.version Value: 1.0", "Name of Card inserted: CyberFlex",
                    "Name of Reader : Reader0", "SlotID : 0", "CardService: com.sun.smartcard.PinCardService",
                    "CardService: com.sun.smartcard.PassThruCardService", "Card removed: " })
                assertTrue(line + " missing in\n" + text, text.contains(line));
        }
    }

    @Test
    public void cardInfoAndLocking() throws Exception {
        StandIn.insert("Reader1");
        Card card = cardIn(sc);
        // Type and ATR are the values StandIn.insert gives every card; the slot ID follows the
        // reader, 1 for Reader1 here and 0 for Reader0 in the sample test.
        assertEquals("CyberFlex", card.getCardType());
        assertEquals("3B02145011", card.getATR());
        assertEquals("Reader1", card.getReaderName());
        assertEquals(1, card.getSlotID());
        // A second lock by the same holder throws SmartcardDoubleLockException instead of nesting.
        card.lock(5);
        try {
            card.lock(1);
            fail();
        } catch (SmartcardDoubleLockException e) {
        }
        // A second unlock is accepted, and lock(0) then succeeds again.
        card.unlock();
        card.unlock();
        card.lock(0);
        card.unlock();
    }

    @Test
    public void serverClientAndCardProperties() throws Exception {
        // Server properties: set, read, listed, deleted, and a read of the deleted name throws
        // SmartcardNoSuchPropertyException.
        sc.setProperty("site", "lab");
        assertEquals("lab", sc.getProperty("site"));
        assertTrue(list(sc.properties()).contains("site"));
        sc.deleteProperty("site");
        assertFalse(list(sc.properties()).contains("site"));
        try {
            sc.getProperty("site");
            fail();
        } catch (SmartcardNoSuchPropertyException e) {
        }

        // The client property is stored and listed under its [raw]. prefix but read back by the
        // bare name; an unset name returns the given default, and with a null default a plain
        // SmartcardException names the property.
        sc.setClientProperty("[raw].color", "blue");
        assertEquals(list(sc.clientProperties()), Collections.singletonList("[raw].color"));
        assertEquals("blue", sc.getClientProperty("color", "red"));
        assertEquals("S", sc.getClientProperty("size", "S"));
        try {
            sc.getClientProperty("size", null);
            fail();
        } catch (SmartcardException e) {
            assertEquals("Property : size not defined", e.getMessage());
        }
        sc.deleteClientProperty("[raw].color");
        assertEquals("red", sc.getClientProperty("color", "red"));

        StandIn.insert("Reader0");
        Card card = cardIn(sc);
        // Card properties differ from server ones: a deleted name reads as null instead of
        // throwing.
        card.setProperty("label", "mine");
        assertEquals("mine", card.getProperty("label"));
        assertEquals(Collections.singletonList("label"), list(card.properties()));
        card.deleteProperty("label");
        assertNull(card.getProperty("label"));
        assertFalse(card.properties().hasMoreElements());
    }

    @Test
    public void waitingForCards() throws Exception {
        try {
            // With both readers empty, the non-blocking wait fails at once.
            cardIn(sc);
            fail();
        } catch (SmartcardNoCardException e) {
        }
        long start = System.currentTimeMillis();
        try {
            // A wait given TimeoutSpec(0, 1) must last at least 900 ms before it times out.
            sc.waitForCardInserted(new CardSpec(), new ReaderSpec(), new AIDSpec(), new TimeoutSpec(0, 1));
            fail();
        } catch (SmartcardTimeoutException e) {
            assertTrue(System.currentTimeMillis() - start >= 900);
        }
        try {
            // A reader name the server does not have fails as unsupported, even without blocking.
            sc.waitForCardInserted(new CardSpec(), new ReaderSpec("Reader9"), new AIDSpec(), NO_BLOCK);
            fail();
        } catch (SmartcardReaderNotSupportedException e) {
        }
        assertFalse(sc.cardPresent(new CardSpec(), new ReaderSpec()));

        // An open-ended wait limited to a CyberFlex card in Reader1: the card in Reader0 leaves it
        // blocked, and the one in Reader1 ends it with that card.
        StandIn.Waiter inserted = new StandIn.Waiter(() -> sc.waitForCardInserted(new CardSpec("CyberFlex"),
            new ReaderSpec("Reader1"), new AIDSpec(), new TimeoutSpec()));
        assertTrue(inserted.blocked());
        StandIn.insert("Reader0");
        assertTrue("a card in another reader does not match", inserted.blocked());
        StandIn.insert("Reader1");
        Card card = (Card) inserted.finish();
        assertEquals("Reader1", card.getReaderName());
        assertTrue(sc.cardPresent(new CardSpec(), new ReaderSpec("Reader1")));

        // waitForCardReset stays blocked until this client resets the card.
        StandIn.Waiter reset = new StandIn.Waiter(() -> { card.waitForCardReset(); return null; });
        assertTrue(reset.blocked());
        card.reset();
        reset.finish();

        // Once the card is out, another wait for removal returns at once, but the handle is no
        // longer valid for getATR.
        StandIn.Waiter removed = new StandIn.Waiter(() -> { card.waitForCardRemoved(); return null; });
        assertTrue(removed.blocked());
        StandIn.remove("Reader1");
        removed.finish();
        card.waitForCardRemoved();
        try {
            card.getATR();
            fail();
        } catch (SmartcardInvalidCardHandleException e) {
        }
    }

    @Test
    public void listenersHearInsertionAndRemoval() throws Exception {
        // Vector is synchronized, so listener threads can add while the test thread reads its
        // size.
        final Vector events = new Vector();
        CardListener listener = new CardListener() {
            public void cardInserted(CardEvent ce) {
                events.add(ce);
            }
            public void cardRemoved(CardEvent ce) {
                events.add(ce);
            }
        };
        try (StandIn.Capture out = new StandIn.Capture()) {
            sc.addCardListener(listener);
            // each event has a thread of its own, so the removal waits until the insertion is heard
            StandIn.insert("Reader0");
            // Polls up to 100 times at 50 ms, five seconds in all.
            for (int i = 0; i < 100 && events.size() < 1; i++)
                Thread.sleep(50);
            StandIn.remove("Reader0");
            for (int i = 0; i < 100 && events.size() < 2; i++)
                Thread.sleep(50);
            assertEquals(2, events.size());
            CardEvent in = (CardEvent) events.get(0), out2 = (CardEvent) events.get(1);
            assertEquals(CardEvent.CARD_INSERTED, in.getEvent());
            assertEquals(CardEvent.CARD_REMOVED, out2.getEvent());
            // Both events carry the same card.
            assertEquals(in.getCard(), out2.getCard());

            // Once the listener is removed, a new insertion adds no event within 300 ms.
            sc.removeCardListener(listener);
            StandIn.insert("Reader0");
            Thread.sleep(300);
            assertEquals(2, events.size());

            // cleanup ends both listener threads, and each prints an exiting line that Capture
            // still collects; the field is nulled so tearDown skips a second cleanup.
            sc.cleanup();
            sc = null;
            out.await("CardInsertedThread exiting");
            out.await("CardRemovedThread exiting");
        }
    }

    @Test
    public void suspendedWaitResumesUnderANewHandle() throws Exception {
        try (StandIn.Capture out = new StandIn.Capture()) {
            // An open-ended wait begun before suspend; it must outlast suspend and resume and
            // still return the card.
            StandIn.Waiter waiter = new StandIn.Waiter(() -> sc.waitForCardInserted(new CardSpec(),
                new ReaderSpec(), new AIDSpec(), new TimeoutSpec()));
            assertTrue(waiter.blocked());
            long before = sc.getClientHandle();
            // Suspending makes the waiting thread print its suspended line; resume opens a new
            // client handle, and the card the wait returns belongs to that new handle.
            sc.suspend();
            out.await("Thread suspended...");
            sc.resume();
            assertNotEquals(before, sc.getClientHandle());
            StandIn.insert("Reader0");
            Card card = (Card) waiter.finish();
            assertEquals("CyberFlex", card.getCardType());
            assertEquals(sc.getClientHandle(), card.getClientHandle());
        }
    }

    @Test
    public void anotherClientsLockTimesOutAndRefusesUnlockAndReset() throws Exception {
        StandIn.insert("Reader0");
        // mine holds a five-second lock; the second client sees the same card but times out after
        // about a second when locking, and may neither unlock nor reset it.
        Card mine = cardIn(sc);
        mine.lock(5);
        Smartcard other = new Smartcard("other");
        try {
            Card theirs = cardIn(other);
            long start = System.currentTimeMillis();
            try {
                theirs.lock(1);
                fail();
            } catch (SmartcardTimeoutException e) {
                assertTrue(System.currentTimeMillis() - start >= 900);
            }
            try {
                theirs.unlock();
                fail();
            } catch (SmartcardCardLockedException e) {
            }
            try {
                theirs.reset();
                fail();
            } catch (SmartcardCardLockedException e) {
            }
            // a waiting lock is granted once the holder lets go
            StandIn.Waiter waiting = new StandIn.Waiter(() -> { theirs.lock(5); return null; });
            assertTrue(waiting.blocked());
            // The holder's unlock ends the other client's blocked lock call.
            mine.unlock();
            waiting.finish();
        } finally {
            // The other client is cleaned up even when an assertion fails.
            other.cleanup();
        }
    }

    @Test
    public void noServerGivesServerException() throws Exception {
        // The test's own client is closed and nulled first so tearDown skips it, then the server
        // stops.
        sc.cleanup();
        sc = null;
        StandIn.stop();
        try {
            new Smartcard("lonely");
            fail();
        } catch (SmartcardServerException e) {
            // The constructor connects at once, so a stopped server makes it fail with the
            // socket's connection-refused text in the message.
            assertTrue(e.getMessage(), e.getMessage().contains("Connection refused"));
        } finally {
            // Restarting in finally brings the server back even when the assertion fails.
            StandIn.start();
        }
    }
}
