/*
 * Runs each card service's sample main and then calls the same service directly, on one card that
 * StandIn inserts into Reader0 before every test. setUp starts the server once per JVM, clears
 * cards left in either reader, inserts a fresh card and opens a client named test, and every test
 * shares that card handle. tearDown cleans up the client and clears the readers again, so one
 * test's card never reaches the next. Sample output is captured as text through StandIn.Capture,
 * and refusals are checked as the specific Smartcard exception each call must throw.
 */
package com.sun.smartcard;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The six card services, through Card.getCardService as their samples use them. */
public class CardServicesTest {

    /**
     * Client connection opened fresh for each test and released by cleanup in tearDown.
     */
    Smartcard sc;
    /**
     * Found without blocking in setUp; each test takes its services from this handle.
     */
    Card card;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // Clearing first means insert starts from empty readers, whatever an earlier test or class
        // left behind.
        StandIn.clear();
        StandIn.insert("Reader0");
        sc = new Smartcard("test");
        // cardIn does not wait, so the card must already be in at this point; with none it throws
        // SmartcardNoCardException.
        card = ClientApiTest.cardIn(sc);
    }

    @After
    public void tearDown() {
        sc.cleanup();
        StandIn.clear();
    }

    interface Sample {
        void run() throws Exception;
    }

    /**
     * Returns everything the sample printed; try-with-resources puts System.out back even when the
     * sample throws.
     */
    static String output(Sample sample) throws Exception {
        try (StandIn.Capture out = new StandIn.Capture()) {
            sample.run();
            return out.text();
        }
    }

    @Test
    public void pin() throws Exception {
        // The sample's first line names the inserted card and is stripped before comparing; the
        // rest shows one accepted and one rejected PIN, each followed by an unlock.
        assertEquals("Valid Pin\nUnlocked card\nInvalid Pin\nUnlocked card\n",
                     output(() -> PinCardService.main(new String[0])).replaceFirst("Card inserted: .*\n", ""));
        PinCardService pins = (PinCardService) card.getCardService(Card.PIN_CARD_SERVICE);
        assertTrue(pins.validatePin("$$$$java"));
        assertFalse(pins.validatePin("wrong"));
        assertFalse(pins.validateAndUnlock("wrong"));
        // A wrong old PIN must refuse the change as a verify error, and the check after it shows
        // the old PIN still works.
        try {
            pins.changePin("wrong", "12345678");
            fail();
        } catch (SmartcardVerifyErrorException e) {
        }
        assertTrue(pins.validatePin("$$$$java"));
    }

    @Test
    public void userInfo() throws Exception {
        UserInfoCardService users = (UserInfoCardService) card.getCardService(Card.USERINFO_CARD_SERVICE);
        // The entry and password set here are printed before the sample's own dtlogin entry; only
        // the end of the output is compared.
        users.setUserInfo(new UserInfo("AAA", "alice"));
        users.setUserPassword("AAA", "secret");
        String text = output(() -> UserInfoCardService.main(new String[0]));
        assertTrue(text, text.endsWith("User Info: \n\tType: AAA\n\tUser: alice\nUser password = secret\n"
            + "User Info: \n\tType: dtlogin\n\tUser: testuser\nUser dtlogin password = 123test\n"));
        // After the sample has run, this client reads no dtlogin entry, and reading its password
        // fails as a missing property.
        assertNull(users.getUserInfo("dtlogin"));
        try {
            users.getUserPassword("dtlogin");
            fail();
        } catch (SmartcardNoSuchPropertyException e) {
        }
    }

    @Test
    public void keyImport() throws Exception {
        // Only the temp file's unique name is wanted, so the file is deleted and keytool creates
        // the PKCS12 store itself; the store is deleted again once the certificate is exported.
        File store = File.createTempFile("keys", ".p12");
        store.delete();
        keytool("-genkeypair", "-alias", "t", "-keyalg", "RSA", "-dname", "CN=test", "-keystore", store.getPath());
        keytool("-exportcert", "-rfc", "-alias", "t", "-keystore", store.getPath(), "-file", "/tmp/certfile");
        store.delete();
        String pem = new String(Files.readAllBytes(new File("/tmp/certfile").toPath()));
        // Removing the BEGIN and END lines and MIME-decoding, which skips line breaks, gives the
        // DER bytes the card must hold after the sample imports the exported file.
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));

        output(() -> KeyImportCardService.main(new String[0]));
        KeyImportCardService keys = (KeyImportCardService) card.getCardService(Card.KEYIMPORT_CARD_SERVICE);
        // Exactly one certificate is on the card, and it is byte for byte the exported one.
        List certificates = Collections.list(keys.readCertificates());
        assertEquals(1, certificates.size());
        assertArrayEquals(der, (byte[]) certificates.get(0));

        // The PKCS#8 encoding of an EC private key must be refused as a parameter error.
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        try {
            keys.importPrivateKey("ec", ec.generateKeyPair().getPrivate().getEncoded());
            fail();
        } catch (SmartcardParameterErrorException e) {
        }
    }

    /**
     * Runs the JDK's own keytool with -storepass changeit appended, so no prompt appears; command
     * holds the tool path, the arguments and the two password words, so 10 arguments give 13
     * entries. Its exit code must be 0.
     */
    static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 3];
        command[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        command[args.length + 1] = "-storepass";
        command[args.length + 2] = "changeit";
        assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true).start().waitFor());
    }

    @Test
    public void cardletAdmin() throws Exception {
        String text = output(() -> CardletAdminCardService.main(new String[0]));
        // (?s) lets .* cross lines; the output must end with one listed applet whose AID starts
        // with A0, followed by the line for an empty card.
        assertTrue(text, text.matches("(?s).*Applet 0:A0\\w+\nNo applets on card\n"));
        CardletAdminCardService applets = (CardletAdminCardService) card.getCardService(Card.CARDLETADMIN_CARD_SERVICE);
        Hashtable properties = new Hashtable();
        properties.put("aid", "A0CAFE01");
        // Loading with an aid property puts that AID first in the list, and loading with no
        // properties still adds a second entry.
        applets.loadApplet(null, properties);
        applets.loadApplet(null, new Hashtable());
        assertEquals("A0CAFE01", applets.listApplets().get(0));
        assertEquals(2, applets.listApplets().size());
        try {
            // Unloading an AID that was never loaded fails as an unknown object.
            applets.unloadApplet("", "A0BEEF");
            fail();
        } catch (SmartcardUnknownObjectException e) {
        }
    }

    @Test
    public void signature() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        // a key whose signature of the sample's text starts with a byte of 0x80 or more
        KeyPair pair;
        Signature own = Signature.getInstance("SHA1withRSA");
        // Each pass makes a new key and signs the sample's text; sign() also resets the Signature,
        // so every pass starts clean.
        do {
            pair = gen.generateKeyPair();
            own.initSign(pair.getPrivate());
            own.update("Test string for sign".getBytes());
        } while (own.sign()[0] >= 0);
        ((KeyImportCardService) card.getCardService(Card.KEYIMPORT_CARD_SERVICE))
            .importPrivateKey("default", pair.getPrivate().getEncoded());
        // The public key is written as X.509 DER to a fixed path, for the sample to verify
        // against.
        Files.write(new File("/tmp/rsapublic").toPath(), pair.getPublic().getEncoded());
        String text = output(() -> SignatureCardService.main(new String[0]));
        // 128 bytes is the signature length of the 1024-bit key imported under the name default.
        assertTrue(text, text.contains("signature length:128") && text.endsWith("Verified\n"));

        SignatureCardService signer = (SignatureCardService) card.getCardService(Card.SIGNATURE_CARD_SERVICE);
        byte[] data = "to be signed".getBytes();
        Signature check = Signature.getInstance("SHA1withRSA");
        check.initVerify(pair.getPublic());
        check.update(data);
        // Direct use: the card's signature over new data must verify with the JDK's SHA1withRSA
        // and the public half.
        assertTrue(check.verify(signer.sign("default", "RSA", data)));
        try {
            // A key name that was never imported fails as an unknown object.
            signer.sign("nokey", "RSA", data);
            fail();
        } catch (SmartcardUnknownObjectException e) {
        }
    }

    @Test
    public void passThru() throws Exception {
        String text = output(() -> PassThruCardService.main(new String[0]));
        // The sample prints its status word and output data as decimal numbers with no separators,
        // and only the end of its output is compared.
        assertTrue(text, text.endsWith("StatusWord: \n-1120\tOutputData: \n72101108108111"));
        PassThruCardService passThru = (PassThruCardService) card.getCardService(Card.PASSTHRU_CARD_SERVICE);
        // The server answers a raw command with 0x90 0x00 followed by the command's own bytes.
        assertArrayEquals(new byte[] { (byte) 0x90, 0, 'H', 'i' }, passThru.sendCommandAPDU("Hi".getBytes()));
    }

    @Test
    public void anotherClientsLockRefusesServiceCalls() throws Exception {
        // A second client locks the same card for five seconds; while that lock holds, this
        // client's service call fails as card-locked.
        Smartcard other = new Smartcard("other");
        try {
            ClientApiTest.cardIn(other).lock(5);
            PinCardService pins = (PinCardService) card.getCardService(Card.PIN_CARD_SERVICE);
            try {
                pins.validatePin("$$$$java");
                fail();
            } catch (SmartcardCardLockedException e) {
            }
        } finally {
            // Cleaning up the other client ends its lock, after which the same service call
            // succeeds.
            other.cleanup();
        }
        assertTrue(((PinCardService) card.getCardService(Card.PIN_CARD_SERVICE)).validatePin("$$$$java"));
    }
}
