package ocfserv;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the smartcard server that drives the card readers, which is not part of this
 * project and cannot be had here. It answers the requests the client classes send, on loopback
 * at the port the client library uses, keeps clients, cards, locks and properties as those
 * classes expect, and takes the console lines "insert <reader> <cardType> <atrHex> <pin>" and
 * "remove <reader>" in place of a person at a card reader.
 *
 * Start: java -cp target/test-classes ocfserv.StandInServer [stubs/ocfserv.properties]
 */
public class StandInServer {

    public static final int PORT = 8080;

    /** A failure status: the reply is "OCFstatus=OCF_" + name. */
    public static class Status extends Exception {
        public Status(String name) {
            super(name);
        }
    }

    /** One request handler, found by the request's path ("OCF/OCFService/register"). */
    public interface Handler {
        void handle(Call call) throws Status, InterruptedException;
    }

    /** A registered client. */
    public static class Client {
        final long handle;
        final String name;
        final Map<String, String> props = new LinkedHashMap<>();
        final LinkedList<Long> inserted = new LinkedList<>();
        final LinkedList<Long> removed = new LinkedList<>();

        Client(long handle, String name) {
            this.handle = handle;
            this.name = name;
        }
    }

    /** A card, present from its insertion until its removal. */
    public static class CardState {
        public final long handle;
        public final String reader;
        public final String type;
        public final String atr;
        public String pin;
        public boolean present = true;
        public Client locker;
        int resets;
        final Map<String, String> props = new LinkedHashMap<>();
        // what the card services keep on the card
        final Map<String, String[]> users = new LinkedHashMap<>();
        final Map<String, PrivateKey> keys = new HashMap<>();
        final List<byte[]> certificates = new ArrayList<>();
        final List<String> applets = new ArrayList<>();
        int appletsLoaded;

        CardState(long handle, String reader, String type, String atr, String pin) {
            this.handle = handle;
            this.reader = reader;
            this.type = type;
            this.atr = atr;
            this.pin = pin;
        }
    }

    /** One request: its typed parameters and the reply lines being built. */
    public class Call {
        final List<Object> args;
        final StringBuilder reply = new StringBuilder();

        Call(List<Object> args) {
            this.args = args;
        }

        Object arg(int i, Class<?> type) throws Status {
            if (i >= args.size() || !type.isInstance(args.get(i)))
                throw new Status("ParameterError");
            return args.get(i);
        }

        public String str(int i) throws Status {
            return (String) arg(i, String.class);
        }

        public int integer(int i) throws Status {
            return (Integer) arg(i, Integer.class);
        }

        public long number(int i) throws Status {
            return (Long) arg(i, Long.class);
        }

        public byte[] bytes(int i) throws Status {
            return (byte[]) arg(i, byte[].class);
        }

        /** The client whose handle is parameter i. */
        public Client client(int i) throws Status {
            Client c = clients.get(number(i));
            if (c == null)
                throw new Status("InvalidClientHandle");
            return c;
        }

        /** The present card whose handle is parameter i. */
        public CardState card(int i) throws Status {
            CardState k = cards.get(number(i));
            if (k == null || !k.present)
                throw new Status("InvalidCardHandle");
            return k;
        }

        /** The card of parameter 1 for client 0, refused while another client holds its lock. */
        public CardState unlockedCard() throws Status {
            Client c = client(0);
            CardState k = card(1);
            if (k.locker != null && k.locker != c)
                throw new Status("CardLocked");
            return k;
        }

        public void put(String type, Object value) {
            reply.append(type).append('=')
                 .append(Base64.getEncoder().encodeToString(String.valueOf(value).getBytes()))
                 .append('\n');
        }

        public void putList(Iterable<String> items) {
            put("list", String.join(" ", items));
        }

        /** Waits for a change of state until the deadline (0: none); past it, Timeout. */
        public void await(long deadline) throws Status, InterruptedException {
            if (deadline == 0) {
                StandInServer.this.wait();
                return;
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0)
                throw new Status("Timeout");
            StandInServer.this.wait(left);
        }
    }

    final Map<String, Handler> handlers = new HashMap<>();
    final Map<String, Map<String, String>> readers = new LinkedHashMap<>();
    final Map<String, List<String>> cardTypes = new LinkedHashMap<>();
    final Map<String, String> serverProps = new LinkedHashMap<>();
    final Map<Long, Client> clients = new LinkedHashMap<>();
    final Map<Long, CardState> cards = new HashMap<>();
    final Map<String, CardState> inReader = new HashMap<>();
    private long lastHandle = 1000;
    private ServerSocket listener;
    private Thread acceptor;

    /** Reads the configuration: readers with type and address, card types, server properties. */
    public StandInServer(String configFile) throws IOException {
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(configFile)) {
            config.load(in);
        }
        for (String reader : words(config.getProperty("readers"))) {
            Map<String, String> info = new LinkedHashMap<>();
            info.put("type", config.getProperty("reader." + reader + ".type"));
            info.put("address", config.getProperty("reader." + reader + ".address"));
            readers.put(reader, info);
        }
        for (String type : words(config.getProperty("cards")))
            cardTypes.put(type, words(config.getProperty("card." + type + ".services")));
        for (String key : config.stringPropertyNames())
            if (key.startsWith("property."))
                serverProps.put(key.substring("property.".length()), config.getProperty(key));
        OCFService.register(this);
        CardServices.register(this);
    }

    static List<String> words(String s) {
        List<String> list = new ArrayList<>();
        for (String w : (s == null ? "" : s).trim().split("\\s+"))
            if (!w.isEmpty())
                list.add(w);
        return list;
    }

    public void addHandler(String path, Handler handler) {
        handlers.put(path, handler);
    }

    synchronized long newHandle() {
        return ++lastHandle;
    }

    /** Listens on loopback, one thread a connection. */
    public void start() throws IOException {
        listener = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket s = listener.accept();
                    if (listener.isClosed()) {
                        s.close();
                        break;
                    }
                    Thread conn = new Thread(() -> serve(s));
                    conn.setDaemon(true);
                    conn.start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Returns once the port is closed: the accept thread has ended. */
    public void stop() throws IOException, InterruptedException {
        listener.close();
        acceptor.join();
    }

    void serve(Socket s) {
        try (Socket socket = s) {
            BufferedReader in = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            String first = in.readLine();
            for (String line = first; line != null && !line.isEmpty(); line = in.readLine())
                ;
            String body = first == null ? "OCFstatus=OCF_ParameterError\n" : answer(first);
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.0 200 OK\nContent-Type: text/html\n\n<html><body>\n" + body
                       + "</body></html>\n").getBytes("ISO-8859-1"));
        } catch (IOException e) {
            // the client went away
        }
    }

    /** "GET /comp/op/func?params HTTP/1.0" -> the reply's body lines. */
    String answer(String requestLine) {
        String[] parts = requestLine.split(" ");
        String url = parts.length > 1 ? parts[1] : "";
        int q = url.indexOf('?');
        String path = (q < 0 ? url : url.substring(0, q)).replaceFirst("^/", "");
        Handler handler = handlers.get(path);
        try {
            if (handler == null)
                throw new Status("ParameterError");
            Call call = new Call(parse(q < 0 ? "" : url.substring(q + 1)));
            synchronized (this) {
                handler.handle(call);
            }
            return "OCFstatus=OCF_Success\n" + call.reply;
        } catch (Status e) {
            return "OCFstatus=OCF_" + e.getMessage() + "\n";
        } catch (Exception e) {
            return "OCFstatus=OCF_Exception\nmsg=" + e.toString().replace('\n', ' ') + "\n";
        }
    }

    static List<Object> parse(String params) throws Status, IOException {
        List<Object> args = new ArrayList<>();
        for (String param : params.split("&")) {
            if (param.isEmpty())
                continue;
            int eq = param.indexOf('=');
            if (eq < 0)
                throw new Status("ParameterError");
            String type = param.substring(0, eq);
            String value = URLDecoder.decode(param.substring(eq + 1), "ISO-8859-1");
            try {
                if (type.equals("String"))
                    args.add(value);
                else if (type.equals("int"))
                    args.add(Integer.valueOf(value));
                else if (type.equals("long"))
                    args.add(Long.valueOf(value));
                else if (type.equals("float"))
                    args.add(Float.valueOf(value));
                else if (type.equals("[B"))
                    args.add(value.getBytes("ISO-8859-1"));
                else
                    throw new Status("ParameterError");
            } catch (NumberFormatException e) {
                throw new Status("ParameterError");
            }
        }
        return args;
    }

    /** A console line: "insert <reader> <cardType> <atrHex> <pin>" or "remove <reader>". */
    public synchronized String command(String line) {
        List<String> w = words(line);
        if (w.size() == 5 && w.get(0).equals("insert")) {
            String reader = w.get(1);
            if (!readers.containsKey(reader))
                return "error: no reader " + reader;
            if (inReader.containsKey(reader))
                return "error: " + reader + " holds a card";
            CardState k = new CardState(newHandle(), reader, w.get(2), w.get(3), w.get(4));
            cards.put(k.handle, k);
            inReader.put(reader, k);
            for (Client c : clients.values())
                c.inserted.add(k.handle);
            notifyAll();
            return "inserted card " + k.handle + " in " + reader;
        }
        if (w.size() == 2 && w.get(0).equals("remove")) {
            CardState k = inReader.remove(w.get(1));
            if (k == null)
                return "error: no card in " + w.get(1);
            k.present = false;
            k.locker = null;
            for (Client c : clients.values())
                c.removed.add(k.handle);
            notifyAll();
            return "removed card " + k.handle + " from " + w.get(1);
        }
        return "error: insert <reader> <cardType> <atrHex> <pin> | remove <reader>";
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? args[0] : "stubs/ocfserv.properties");
        server.start();
        System.out.println("stand-in smartcard server on 127.0.0.1:" + PORT + ", readers "
                           + server.readers.keySet());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; )
            if (!line.trim().isEmpty())
                System.out.println(server.command(line));
    }
}
