/*
 * Tests the SCF layer as applications reach it: Session.getSession on the server StandIn runs, its
 * terminals with their waits and event listeners, and cards with locks and APDU exchange. One test
 * runs examples/ScfExample.java in a child JVM with SCF_DEFAULT_TERMINAL set and compares its
 * whole output. Blocking calls run on StandIn.Waiter threads, and assertTimesOut checks both the
 * TimeoutException and how long it took. tearDown closes any session a test opened, even one the
 * test already closed, and clears both readers.
 */
package com.sun.smartcard.scf;

import static org.junit.Assert.*;

import com.sun.smartcard.StandIn;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The SCF jobs, through Session.getSession() as an application calls it, on the stand-in server. */
public class ScfTest {

    /**
     * Set only by tests that open a session, so tearDown closes it when present.
     */
    Session session;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        StandIn.clear();
    }

    @After
    public void tearDown() {
        if (session != null)
            session.close();
        StandIn.clear();
    }

    @Test
    public void exampleRunsWithTheDefaultTerminalAndExits() throws Exception {
        StandIn.insert("Reader1");
        // The child JVM needs the native library in target and the compiled classes;
        // SCF_DEFAULT_TERMINAL makes getTerminal(null) pick Reader1, where the card is.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-Djava.library.path=target", "-cp", "target/classes", "examples/ScfExample.java");
        pb.environment().put("SCF_DEFAULT_TERMINAL", "Reader1");
        Process example = pb.redirectErrorStream(true).start();
        // The bounded wait fails the test instead of hanging if the example never returns.
        assertTrue("the example did not end by itself", example.waitFor(60, TimeUnit.SECONDS));
        String text = new String(example.getInputStream().readAllBytes());
        assertEquals(text, 0, example.exitValue());
        // The reply is the server's echo: 90 00 followed by the four command bytes.
        assertEquals("Terminals: Reader0 Reader1\nTerminal: Reader1, waiting for a card\nCard type: CyberFlex\n"
                     + "ATR: 3B02145011\nReply: 900000A40400\n", text);
    }

    @Test
    public void sessionGivesTerminalsAndTheirInfo() throws Exception {
        session = Session.getSession();
        assertEquals(Arrays.asList("Reader0", "Reader1"),
                     Arrays.asList((String[]) session.getInfo(Session.INFO_TERMINAL_NAMES)));
        Terminal terminal = session.getTerminal(null);
        // With no name given, the first terminal, Reader0, comes back here.
        assertEquals("Reader0", terminal.getInfo(Terminal.INFO_NAME));
        assertEquals("ocf", terminal.getInfo(Terminal.INFO_TYPE));
        assertEquals("/dev/cua/a", terminal.getInfo(Terminal.INFO_DEVICE));
        // The same Terminal object comes back for the same name.
        assertSame(terminal, session.getTerminal("Reader0"));
        assertEquals("/dev/cua/b", session.getTerminal("Reader1").getInfo(Terminal.INFO_DEVICE));
        try {
            session.getTerminal("Reader9");
            fail();
        } catch (NoSuchTerminalException e) {
        }
        // After close, both the terminal and the session refuse use with InvalidStateException.
        session.close();
        try {
            terminal.getInfo(Terminal.INFO_NAME);
            fail();
        } catch (InvalidStateException e) {
        }
        try {
            session.getTerminal(null);
            fail();
        } catch (InvalidStateException e) {
        }
    }

    /**
     * Runs body on its own thread and requires a TimeoutException after at least atLeastMs and
     * less than 1500 ms beyond it; for 900 that is between 900 and 2399 ms.
     */
    static void assertTimesOut(StandIn.Waiter.Body body, long atLeastMs) throws Exception {
        long start = System.currentTimeMillis();
        try {
            new StandIn.Waiter(body).finish();
            fail();
        } catch (TimeoutException e) {
            long took = System.currentTimeMillis() - start;
            assertTrue(took + " ms", took >= atLeastMs && took < atLeastMs + 1500);
        }
    }

    @Test
    public void terminalWaitsForPresenceAndAbsence() throws Exception {
        session = Session.getSession();
        Terminal terminal = session.getTerminal("Reader0");
        // On an empty reader, timeout 0 fails at once, 1 takes about a second, and 10 stays
        // blocked until the insertion ends it.
        assertTimesOut(() -> { terminal.waitForCardPresent(0); return null; }, 0);
        assertTimesOut(() -> { terminal.waitForCardPresent(1); return null; }, 900);
        StandIn.Waiter present = new StandIn.Waiter(() -> { terminal.waitForCardPresent(10); return null; });
        assertTrue(present.blocked());
        StandIn.insert("Reader0");
        present.finish();

        // The same three cases for absence, with the card now in.
        assertTimesOut(() -> { terminal.waitForCardAbsent(0); return null; }, 0);
        assertTimesOut(() -> { terminal.waitForCardAbsent(1); return null; }, 900);
        StandIn.Waiter absent = new StandIn.Waiter(() -> { terminal.waitForCardAbsent(10); return null; });
        assertTrue(absent.blocked());
        StandIn.remove("Reader0");
        absent.finish();
    }

    /**
     * Records each callback by name in a synchronized Vector, since callbacks arrive on other
     * threads.
     */
    static class Recorder implements TerminalEventListener {
        final List<String> events = new Vector<>();

        public void cardInserted(Terminal t) { events.add("inserted"); }
        public void cardRemoved(Terminal t) { events.add("removed"); }
        public void cardReset(Terminal t) { events.add("reset"); }
        public void cardPresent(Terminal t) { events.add("present"); }
        public void cardAbsent(Terminal t) { events.add("absent"); }
        public void terminalClosed(Terminal t) { events.add("closed"); }
        public void communicationErrorOccured(Terminal t) { events.add("error"); }

        /**
         * Waits up to five seconds for the expected count, then 100 ms more so any extra event
         * would also show, and compares the whole list in order.
         */
        void await(String... expected) throws InterruptedException {
            for (int i = 0; i < 100 && events.size() < expected.length; i++)
                Thread.sleep(50);
            Thread.sleep(100);
            assertEquals(Arrays.asList(expected), events);
        }
    }

    @Test
    public void listenersGetTerminalEvents() throws Exception {
        session = Session.getSession();
        Terminal terminal = session.getTerminal("Reader0");
        // One listener for all events, one for insertions only, one removed after its first event,
        // and busy, which blocks in cardAbsent until released.
        Recorder all = new Recorder(), insertions = new Recorder(), removed = new Recorder();
        CountDownLatch release = new CountDownLatch(1);
        Recorder busy = new Recorder() {
            public void cardAbsent(Terminal t) {
                super.cardAbsent(t);
                try { release.await(); } catch (InterruptedException e) { }
            }
        };
        terminal.addEventListener(all, Terminal.EVENT_ALL);
        terminal.addEventListener(insertions, Terminal.EVENT_CARDINSERTED);
        terminal.addEventListener(removed, Terminal.EVENT_ALL);
        terminal.addEventListener(busy, Terminal.EVENT_ALL);
        // A listener's first event is the reader's state when it is added, absent here.
        all.await("absent");
        terminal.removeEventListener(removed);

        StandIn.insert("Reader0");
        all.await("absent", "inserted");
        // removed while its insertion event still waits in its queue: it hears nothing more
        terminal.removeEventListener(busy);
        // Release comes only after busy is removed, so its queued insertion is dropped and it
        // keeps only the first absent.
        release.countDown();
        busy.await("absent");
        terminal.waitForCardPresent(5);
        // A reset by this client reaches listeners as a reset event.
        terminal.getCard().reset();
        all.await("absent", "inserted", "reset");
        StandIn.remove("Reader0");
        all.await("absent", "inserted", "reset", "removed");
        // Closing the terminal sends a final closed event; insertions heard only the insertion and
        // removed only the first absent.
        terminal.close();
        all.await("absent", "inserted", "reset", "removed", "closed");
        insertions.await("inserted");
        removed.await("absent");

        Recorder late = new Recorder();
        StandIn.insert("Reader1");
        // Added while a card is in, late first gets present; EVENT_CARDABSENT is in its mask, but
        // no card is removed afterwards.
        session.getTerminal("Reader1").addEventListener(late, Terminal.EVENT_CARDPRESENT | Terminal.EVENT_CARDABSENT);
        late.await("present");
    }

    @Test
    public void cardLocksExchangesAndGoesAwayWithItsRemoval() throws Exception {
        StandIn.insert("Reader0");
        session = Session.getSession();
        Terminal terminal = session.getTerminal(null);
        Card card = terminal.getCard();
        // getCard returns the same Card object while the card stays in.
        assertSame(card, terminal.getCard());
        assertEquals("CyberFlex", card.getInfo(Card.INFO_TYPE));
        // INFO_ATR gives raw bytes, where com.sun.smartcard's Card.getATR gives a hex string.
        assertArrayEquals(new byte[] { 0x3B, 0x02, 0x14, 0x50, 0x11 }, (byte[]) card.getInfo(Card.INFO_ATR));
        card.lock(0);
        try {
            // A second lock by the same holder throws DoubleLockException.
            card.lock(0);
            fail();
        } catch (DoubleLockException e) {
        }
        // The server echoes the command after 0x90 0x00.
        assertArrayEquals(new byte[] { (byte) 0x90, 0, 1, 2 }, card.exchangeAPDU(new byte[] { 1, 2 }));
        card.unlock();
        try {
            // A null APDU is refused with IllegalArgumentException.
            card.exchangeAPDU(null);
            fail();
        } catch (IllegalArgumentException e) {
        }
        // With the card still in, a zero wait for removal times out at once.
        assertTimesOut(() -> { card.waitForCardRemoved(0); return null; }, 0);

        // Removal may end this wait normally or with InvalidStateException, since removal closes
        // the card; both outcomes pass.
        StandIn.Waiter removal = new StandIn.Waiter(() -> { card.waitForCardRemoved(30); return null; });
        assertTrue(removal.blocked());
        StandIn.remove("Reader0");
        try {
            removal.finish();
        } catch (InvalidStateException e) {
            // the card was closed by its removal
        }
        try {
            card.getInfo(Card.INFO_TYPE);
            fail();
        } catch (InvalidStateException e) {
        }
        // The terminal has to see the absence before getCard reports NoCardException.
        terminal.waitForCardAbsent(5);
        try {
            terminal.getCard();
            fail();
        } catch (NoCardException e) {
        }
    }

    @Test
    public void closingTheSessionEndsItsThreads() throws Exception {
        // Threads alive before the session opens are left out, so only those started by the
        // session, the listener, the second terminal and the lock are checked.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        StandIn.insert("Reader0");
        session = Session.getSession();
        Terminal terminal = session.getTerminal(null);
        terminal.addEventListener(new Recorder(), Terminal.EVENT_ALL);
        session.getTerminal("Reader1");
        terminal.getCard().lock(0);
        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        assertFalse(started.isEmpty());
        session.close();
        // Each new thread gets up to five seconds to end; daemon threads may stay alive.
        for (Thread t : started)
            t.join(5000);
        for (Thread t : started)
            assertFalse(t + " still runs", t.isAlive() && !t.isDaemon());
    }
}
