package com.sun.smartcard;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import ocfserv.StandInServer;

/** Runs the stand-in smartcard server in the test JVM and types to its console. */
public class StandIn {

    /**
     * One server for the whole JVM, shared by all test classes.
     */
    static StandInServer server;

    public static synchronized void start() throws Exception {
        // Later calls reuse the running server.
        if (server == null) {
            server = new StandInServer("stubs/ocfserv.properties");
            server.start();
        }
    }

    public static synchronized void stop() throws Exception {
        // Needs a started server; null afterwards lets start create a new one.
        server.stop();
        server = null;
    }

    public static void insert(String reader) {
        // The card gets type CyberFlex, the ATR the tests check and the PIN "$$$$java".
        assertTrue(server.command("insert " + reader + " CyberFlex 3B02145011 $$$$java").startsWith("inserted"));
    }

    public static void remove(String reader) {
        assertTrue(server.command("remove " + reader).startsWith("removed"));
    }

    /** Takes out whatever cards the last test left in. */
    public static void clear() {
        // Replies are not checked, because a reader may already be empty.
        server.command("remove Reader0");
        server.command("remove Reader1");
    }

    /** Collects what System.out gets until closed. */
    public static class Capture implements AutoCloseable {
        /**
         * Kept so close can restore the original stream.
         */
        final PrintStream saved = System.out;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        public Capture() {
            // Autoflush lets await see text as soon as it is printed.
            System.setOut(new PrintStream(bytes, true));
        }

        public synchronized String text() {
            return bytes.toString();
        }

        /** Waits up to ten seconds for the text to show. */
        public void await(String text) throws InterruptedException {
            // 200 tries of 50 ms make the ten seconds.
            for (int i = 0; i < 200 && !text().contains(text); i++)
                Thread.sleep(50);
            assertTrue("no \"" + text + "\" in:\n" + text(), text().contains(text));
        }

        public void close() {
            System.setOut(saved);
        }
    }

    /** Runs a call that blocks in a thread of its own; join() gives what it threw. */
    public static class Waiter extends Thread {
        public interface Body {
            Object run() throws Exception;
        }

        final Body body;
        public volatile Object result;
        public volatile Exception failure;

        public Waiter(Body body) {
            this.body = body;
            // The thread starts in the constructor, so the call begins as soon as the Waiter is
            // built.
            start();
        }

        public void run() {
            try {
                result = body.run();
            } catch (Exception e) {
                // Only Exceptions are kept; an Error ends the thread without being recorded.
                failure = e;
            }
        }

        /** Waits for the call to end (ten seconds at most) and rethrows its failure. */
        public Object finish() throws Exception {
            join(10000);
            // Fails if the call is still running after ten seconds, instead of hanging the test.
            assertTrue("still blocked", !isAlive());
            if (failure != null)
                throw failure;
            return result;
        }

        /** True while the call is still blocked after a short wait. */
        public boolean blocked() throws InterruptedException {
            // True means the call had not returned within 300 ms.
            join(300);
            return isAlive();
        }
    }
}
