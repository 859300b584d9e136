package ocfserv;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Hashtable;
import java.util.List;

import ocfserv.StandInServer.CardState;
import ocfserv.StandInServer.Status;

/**
 * Part of the stand-in smartcard server (see StandInServer): the /CardService operations of the
 * six card services, answering what the client service classes send, kept on the card that
 * stands in the reader. Each takes the client and card handles first and is refused while another
 * client holds the lock.
 */
class CardServices {

    static final HexFormat HEX = HexFormat.of().withUpperCase();

    static void register(StandInServer s) {
        String p = "CardService/PinCardService/";
        s.addHandler(p + "validatePin", call -> checkPin(call.unlockedCard(), call.str(2)));
        s.addHandler(p + "validateAndUnlock", call -> checkPin(call.unlockedCard(), call.str(2)));
        s.addHandler(p + "changePin", call -> {
            CardState k = call.unlockedCard();
            checkPin(k, call.str(2));
            k.pin = call.str(3);
        });

        p = "CardService/UserInfoCardService/";
        s.addHandler(p + "setUserInfo", call -> user(call)[1] = call.str(3));
        s.addHandler(p + "setUserPassword", call -> user(call)[2] = call.str(3));
        s.addHandler(p + "getUserInfo", call -> {
            String[] user = call.unlockedCard().users.get(call.str(2));
            if (user != null) {
                call.put("String", user[0]);
                call.put("String", user[1]);
            }
        });
        s.addHandler(p + "getUserPassword", call -> {
            String[] user = call.unlockedCard().users.get(call.str(2));
            if (user == null || user[2] == null)
                throw new Status("NoSuchProperty");
            call.put("String", user[1]);
            call.put("String", user[2]);
        });
        s.addHandler(p + "deleteUserInfo", call -> call.unlockedCard().users.remove(call.str(2)));

        p = "CardService/KeyImportCardService/";
        s.addHandler(p + "importPrivateKey", call -> {
            CardState k = call.unlockedCard();
            try {
                PrivateKey key = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(call.bytes(3)));
                k.keys.put(call.str(2), key);
            } catch (GeneralSecurityException e) {
                throw new Status("ParameterError");
            }
        });
        s.addHandler(p + "importCertificate", call -> {
            CardState k = call.unlockedCard();
            call.str(2);
            k.certificates.add(call.bytes(3));
        });
        s.addHandler(p + "readCertificates", call -> {
            List<String> hex = new ArrayList<>();
            for (byte[] certificate : call.unlockedCard().certificates)
                hex.add(HEX.formatHex(certificate));
            call.putList(hex);
        });

        p = "CardService/CardletAdminCardService/";
        s.addHandler(p + "loadApplet", call -> {
            CardState k = call.unlockedCard();
            call.str(2);
            Object aid;
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(call.bytes(3)))) {
                aid = ((Hashtable) in.readObject()).get("aid");
            } catch (Exception e) {
                throw new Status("ParameterError");
            }
            k.appletsLoaded++;
            k.applets.add(aid != null ? aid.toString() : String.format("A000000001%04X", k.appletsLoaded));
        });
        s.addHandler(p + "listApplets", call -> {
            for (String aid : call.unlockedCard().applets)
                call.put("String", aid);
        });
        s.addHandler(p + "unloadApplet", call -> {
            CardState k = call.unlockedCard();
            call.str(2);
            if (!k.applets.remove(call.str(3)))
                throw new Status("UnknownObject");
        });
        s.addHandler(p + "unloadAllApplets", call -> {
            CardState k = call.unlockedCard();
            call.str(2);
            k.applets.clear();
        });

        s.addHandler("CardService/SignatureCardService/sign", call -> {
            CardState k = call.unlockedCard();
            PrivateKey key = k.keys.get(call.str(2));
            if (key == null)
                throw new Status("UnknownObject");
            String alg = call.str(3);
            try {
                Signature signature = Signature.getInstance(alg.equals("RSA") ? "SHA1withRSA" : alg);
                signature.initSign(key);
                signature.update(call.bytes(4));
                call.put("signedData", HEX.formatHex(signature.sign()));
            } catch (GeneralSecurityException e) {
                throw new Status("ParameterError");
            }
        });

        s.addHandler("CardService/PassThruCardService/sendCommandAPDU", call -> {
            call.unlockedCard();
            // the stand-in card answers every command with status 9000 and the command's bytes
            call.put("String", "9000" + HEX.formatHex(call.bytes(2)));
        });
    }

    /** The record {type, name, password} tagged by parameter 2, made when new. */
    static String[] user(StandInServer.Call call) throws Status {
        return call.unlockedCard().users.computeIfAbsent(call.str(2), tag -> new String[] { tag, "", null });
    }

    static void checkPin(CardState k, String pin) throws Status {
        if (!k.pin.equals(pin))
            throw new Status("VerifyError");
    }
}
