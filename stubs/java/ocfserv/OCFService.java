package ocfserv;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ocfserv.StandInServer.CardState;
import ocfserv.StandInServer.Client;
import ocfserv.StandInServer.Status;

/**
 * Part of the stand-in smartcard server (see StandInServer): the /OCF/OCFService operations of
 * the client classes on clients, readers, cards, locks and properties. Every handler runs
 * holding the server's monitor; a blocking one waits on it and looks again at each change.
 */
class OCFService {

    static final String ANY_CARD = "WaitForCardSpec_AnyCard";
    static final String DEFAULT_CARD = "WaitForCardSpec_DefaultCard";
    static final String ANY_READER = "WaitForCardSpec_AnyReader";
    static final String DEFAULT_READER = "WaitForCardSpec_DefaultReader";

    static void register(StandInServer s) {
        String p = "OCF/OCFService/";
        s.addHandler(p + "register", call -> {
            call.arg(1, Float.class);
            Client c = new Client(s.newHandle(), call.str(0));
            s.clients.put(c.handle, c);
            call.put("clienthandle", c.handle);
        });
        s.addHandler(p + "deregister", call -> {
            Client c = call.client(0);
            s.clients.remove(c.handle);
            for (CardState k : s.cards.values())
                if (k.locker == c)
                    k.locker = null;
            s.notifyAll();
        });
        s.addHandler(p + "waitForCardInserted", call -> {
            String type = call.str(1), reader = call.str(2);
            int flags = call.integer(4), timeout = call.integer(5);
            long deadline = timeout > 0 ? System.currentTimeMillis() + timeout * 1000L : 0;
            while (true) {
                call.client(0);
                CardState k = match(s, type, reader);
                if (k != null) {
                    call.put("cardhandle", k.handle);
                    return;
                }
                if ((flags & 1) != 0)
                    throw new Status("NoCard");
                call.await(deadline);
            }
        });
        s.addHandler(p + "waitForAnyCardInserted", call -> nextEvent(call, true));
        s.addHandler(p + "waitForAnyCardRemoved", call -> nextEvent(call, false));
        s.addHandler(p + "waitForCardRemoved", call -> {
            call.client(0);
            CardState k = s.cards.get(call.number(1));
            if (k == null)
                throw new Status("InvalidCardHandle");
            while (k.present) {
                call.await(0);
                call.client(0);
            }
        });
        s.addHandler(p + "isCardPresent", call -> {
            call.client(0);
            if (match(s, call.str(1), call.str(2)) == null)
                throw new Status("NoCard");
        });
        s.addHandler(p + "listCardServices", call -> {
            List<String> services = new ArrayList<>();
            for (Map.Entry<String, List<String>> e : s.cardTypes.entrySet())
                if (e.getKey().startsWith(call.str(0)))
                    services.addAll(e.getValue());
            if (services.isEmpty())
                throw new Status("CardNotSupported");
            call.putList(services);
        });
        s.addHandler(p + "listCardsConfigured", call -> call.putList(s.cardTypes.keySet()));
        s.addHandler(p + "listReadersConfigured", call -> {
            call.client(0);
            call.putList(s.readers.keySet());
        });
        s.addHandler(p + "listClients", call -> {
            List<String> names = new ArrayList<>();
            for (Client c : s.clients.values())
                names.add(c.name);
            call.putList(names);
        });
        s.addHandler(p + "getTerminalInfo", call -> {
            call.client(0);
            String a = call.str(1), b = call.str(2);
            Map<String, String> info = s.readers.get(a);
            String value = info != null ? info.get(b)
                : s.readers.containsKey(b) ? s.readers.get(b).get(a) : null;
            if (value == null)
                throw new Status("NoSuchProperty");
            call.put("String", value);
        });

        properties(s, p, "", call -> s.serverProps, 0);
        properties(s, p, "Client", call -> call.client(0).props, 1);
        s.addHandler(p + "listCardProperties", call -> {
            call.client(0);
            call.putList(call.card(1).props.keySet());
        });
        s.addHandler(p + "setCardProperty", call -> call.unlockedCard().props.put(call.str(2), call.str(3)));
        s.addHandler(p + "deleteCardProperty", call -> call.unlockedCard().props.remove(call.str(2)));
        s.addHandler(p + "getCardProperty", call -> {
            call.client(0);
            String value = call.card(1).props.get(call.str(2));
            if (value != null)
                call.put("String", value);
        });

        s.addHandler(p + "getCardType", call -> call.put("String", call.card(0).type));
        s.addHandler(p + "getReaderName", call -> call.put("String", call.card(0).reader));
        s.addHandler(p + "getSlotID", call ->
            call.put("slotid", new ArrayList<>(s.readers.keySet()).indexOf(call.card(0).reader)));
        s.addHandler(p + "getATR", call -> call.put("String", call.card(0).atr));

        s.addHandler(p + "lock", call -> {
            Client c = call.client(0);
            CardState k = call.card(1);
            long deadline = System.currentTimeMillis() + call.number(2) * 1000;
            if (k.locker == c)
                throw new Status("DoubleLock");
            while (k.locker != null) {
                call.await(deadline);
                call.client(0);
                call.card(1);
            }
            k.locker = c;
        });
        s.addHandler(p + "unlock", call -> {
            call.unlockedCard().locker = null;
            s.notifyAll();
        });
        s.addHandler(p + "reset", call -> {
            call.unlockedCard().resets++;
            s.notifyAll();
        });
        s.addHandler(p + "waitForCardReset", call -> {
            call.client(0);
            CardState k = call.card(1);
            int resets = k.resets;
            while (k.resets == resets) {
                call.await(0);
                call.client(0);
                call.card(1);
            }
        });
    }

    interface Table {
        Map<String, String> of(StandInServer.Call call) throws Status;
    }

    /** list/set/get/delete<kind>Property, the key at parameter first. */
    static void properties(StandInServer s, String p, String kind, Table table, int first) {
        s.addHandler(p + "list" + kind + "Properties", call -> call.putList(table.of(call).keySet()));
        s.addHandler(p + "set" + kind + "Property", call -> {
            Map<String, String> t = table.of(call);
            t.put(call.str(first), call.str(first + 1));
        });
        s.addHandler(p + "get" + kind + "Property", call -> {
            String value = table.of(call).get(call.str(first));
            if (value == null)
                throw new Status("NoSuchProperty");
            call.put("String", value);
        });
        s.addHandler(p + "delete" + kind + "Property", call -> {
            if (table.of(call).remove(call.str(first)) == null)
                throw new Status("NoSuchProperty");
        });
    }

    /** A present card matching the card type and reader names; an unknown reader is refused. */
    static CardState match(StandInServer s, String type, String reader) throws Status {
        boolean anyReader = reader.equals(ANY_READER) || reader.equals(DEFAULT_READER);
        if (!anyReader && !s.readers.containsKey(reader))
            throw new Status("ReaderNotSupported");
        for (String r : s.readers.keySet()) {
            CardState k = s.inReader.get(r);
            if (k != null && (anyReader || r.equals(reader))
                && (type.equals(ANY_CARD) || type.equals(DEFAULT_CARD) || type.equals(k.type)))
                return k;
        }
        return null;
    }

    /** The oldest insertion or removal the client has not been told of; waits for one. */
    static void nextEvent(StandInServer.Call call, boolean insertions) throws Status, InterruptedException {
        while (true) {
            Client c = call.client(0);
            List<Long> queue = insertions ? c.inserted : c.removed;
            if (!queue.isEmpty()) {
                call.put("cardhandle", queue.remove(0));
                return;
            }
            call.await(0);
        }
    }
}
