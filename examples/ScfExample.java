import com.sun.smartcard.scf.Card;
import com.sun.smartcard.scf.Session;
import com.sun.smartcard.scf.Terminal;
import java.util.HexFormat;

/**
 * Uses a card through the SCF API: opens a session, takes the default terminal, waits for a card,
 * prints its type and ATR, exchanges one APDU under the card's lock and closes everything.
 *
 * With the smartcard server running, from the project's root after mvn -B verify:
 *     java -Djava.library.path=target -cp target/classes examples/ScfExample.java
 */
public class ScfExample {
    /**
     * Prints the terminal names, then waits with no end for a card in the default terminal, so it
     * blocks until a card is inserted.
     */
    public static void main(String[] args) throws Exception {
        HexFormat hex = HexFormat.of().withUpperCase();
        Session session = Session.getSession();
        System.out.println("Terminals: " + String.join(" ", (String[]) session.getInfo(Session.INFO_TERMINAL_NAMES)));
        // A null name asks for the default terminal; the test picks it with the
        // SCF_DEFAULT_TERMINAL environment variable.
        Terminal terminal = session.getTerminal(null);
        System.out.println("Terminal: " + terminal.getInfo(Terminal.INFO_NAME) + ", waiting for a card");
        terminal.waitForCardPresent(Terminal.TIMEOUT_MAX);
        Card card = terminal.getCard();
        System.out.println("Card type: " + card.getInfo(Card.INFO_TYPE));
        System.out.println("ATR: " + hex.formatHex((byte[]) card.getInfo(Card.INFO_ATR)));
        card.lock(0);
        // The server answers with 90 00 followed by the command it got, which prints as
        // 900000A40400.
        byte[] reply = card.exchangeAPDU(new byte[] { 0x00, (byte) 0xA4, 0x04, 0x00 });
        System.out.println("Reply: " + hex.formatHex(reply));
        // Unlocked before the card is closed, then everything is closed in the reverse order of
        // opening.
        card.unlock();
        card.close();
        terminal.close();
        session.close();
    }
}
