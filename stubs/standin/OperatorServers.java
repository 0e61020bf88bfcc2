/*
 * Runs a set of loopback UDP servers, each read by its own daemon thread, over the shared
 * accounts: a provisioning server that answers any packet with a type-length-value list of the
 * other servers' ports and settings; a SIP switch; and binary SMS, balance and signup servers,
 * plus a rate server that reads SIP-shaped requests. The switch checks REGISTER with an MD5 digest
 * and records the sender's address in contacts, and that map then decides where calls, instant
 * messages and presence NOTIFYs go. A call to a number with a rate is answered after ringMillis
 * with a socket that echoes its media, and its rounded-up seconds are debited when it ends.
 * Requests the switch sends reliably are resent once a second by a timer, at most eight times,
 * until a response with the same Call-ID and method arrives. start must run before anything else,
 * since it binds every socket; stop ends open calls and closes the sockets and the timer.
 */
package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the operator's UDP servers the dialer talks to, on loopback only: the provisioning servers (on
 * 127.0.0.2, answering every request with the addresses below), the SIP switch (registrar with digest check,
 * presence, calls answered by the stand-in with echoed media and charged by a prefix rate table, IM delivery),
 * and the SMS, rate, balance and auto-signup servers (each on its own 127.0.0.1 port). Plain UDP, no obfuscation.
 * Accounts come from the shared {@link Accounts}. The app is pointed at it by the setting provisioning.servers
 * (127.0.0.2 and the provisioning port).
 */
public class OperatorServers {

    public static final String HOST = "127.0.0.1";
    public static final String PROVISIONING_HOST = "127.0.0.2";
    static final String REALM = "standin";

    public final Accounts accounts;
    /** Provisioned as 0x9042 when set, e.g. "http://127.0.0.1:8080/". */
    public volatile String billingUrl;
    /** Provisioned as 0x7001 (TOPUP) when set. */
    public volatile InetSocketAddress topupAddress;
    public volatile String operatorName = "Stand-in Operator";
    public volatile String website = "http://127.0.0.1/";
    /** Call-through access number provisioned as 0x9013 with CALLTHROUGH (0x9005); null provisions neither. */
    public volatile String accessNumber = "15550100";
    /** How long a called number rings before it answers. */
    public volatile long ringMillis = 1500;
    /** Country-code prefix to rate per minute; a number matching no prefix has no rate and cannot be called. */
    public final Map<String, Double> rates = new ConcurrentHashMap<>();
    /** Every SMS the SMS server accepted. */
    public final List<Accounts.Sms> smsLog = new CopyOnWriteArrayList<>();
    /** Every DTMF digit (RFC 4733 event, its first packet) that came in on a call's media. */
    public final List<Character> dtmf = new CopyOnWriteArrayList<>();
    /** Every instant message the switch accepted (to = user or group id). */
    public final List<Accounts.Sms> messages = new CopyOnWriteArrayList<>();

    private DatagramSocket provisioning, sw, sms, rate, balance, signup;
    private final List<DatagramSocket> extraProvisioning = new ArrayList<>();
    private volatile boolean running;
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger counter = new AtomicInteger(1);
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "standin-timer");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, InetSocketAddress> contacts = new ConcurrentHashMap<>();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    private final Map<String, String> presence = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> watchers = new ConcurrentHashMap<>();
    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    private final Set<String> seenMessages = ConcurrentHashMap.newKeySet();
    private final Map<String, String> signupNonces = new ConcurrentHashMap<>();

    static class Call {
        String callId, user, number, tag, from, to;
        boolean outgoing;
        Msg invite;
        double rate;
        volatile long answeredAt;
        volatile boolean ended;
        DatagramSocket media;
        InetSocketAddress app;
    }

    static class Pending {
        byte[] data;
        InetSocketAddress to;
        int left = 8;
    }

    static class Group {
        String id, name, creator;
        final Set<String> members = java.util.Collections.synchronizedSet(new LinkedHashSet<>());
    }

    public OperatorServers(Accounts accounts) {
        this.accounts = accounts;
        rates.put("1", 0.01);
        rates.put("44", 0.02);
        rates.put("880", 0.03);
    }

    /** Starts provisioning on the given port (0 = a free one), the other servers on free ports. */
    public static OperatorServers start(Accounts accounts, int provisioningPort) throws Exception {
        OperatorServers s = new OperatorServers(accounts);
        s.running = true;
        s.provisioning = s.bind(PROVISIONING_HOST, provisioningPort, "provisioning", s::onProvisioning);
        // provisioning passes in the app's mode 2 go to port+1..port+10: answered too where those ports are free
        for (int i = 1; i <= 10; i++) {
            try {
                s.extraProvisioning.add(s.bind(PROVISIONING_HOST, s.provisioning.getLocalPort() + i, "provisioning", s::onProvisioning));
            } catch (Exception e) {
                // in use
            }
        }
        s.sw = s.bind(HOST, 0, "switch", s::onSwitch);
        s.sms = s.bind(HOST, 0, "sms", s::onSms);
        s.rate = s.bind(HOST, 0, "rate", s::onRate);
        s.balance = s.bind(HOST, 0, "balance", s::onBalance);
        s.signup = s.bind(HOST, 0, "signup", s::onSignup);
        s.timer.scheduleAtFixedRate(s::retransmit, 1, 1, TimeUnit.SECONDS);
        return s;
    }

    public void stop() {
        running = false;
        for (Call c : calls.values())
            end(c);
        extraProvisioning.add(provisioning);
        for (DatagramSocket d : extraProvisioning)
            d.close();
        for (DatagramSocket d : new DatagramSocket[]{sw, sms, rate, balance, signup}) {
            if (d != null)
                d.close();
        }
        timer.shutdownNow();
    }

    public void setBillingUrl(String billingUrl) { this.billingUrl = billingUrl; }
    public void setTopupAddress(InetSocketAddress topupAddress) { this.topupAddress = topupAddress; }

    /** Whether user is registered (the address it registered from is known). */
    public boolean isRegistered(String user) {
        return contacts.containsKey(user);
    }

    // ---------------------------------------------------------------- sockets

    interface Handler {
        void handle(byte[] data, int len, InetSocketAddress from) throws Exception;
    }

    private DatagramSocket bind(String host, int port, String name, Handler h) throws Exception {
        DatagramSocket d = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(host), port));
        Thread t = new Thread(() -> {
            byte[] buf = new byte[4000];
            while (running) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    d.receive(p);
                    h.handle(java.util.Arrays.copyOf(p.getData(), p.getLength()), p.getLength(), (InetSocketAddress) p.getSocketAddress());
                } catch (Exception e) {
                    if (running && !d.isClosed())
                        e.printStackTrace();
                }
            }
        }, "standin-" + name);
        t.setDaemon(true);
        t.start();
        return d;
    }

    private static void send(DatagramSocket d, byte[] data, InetSocketAddress to) {
        try {
            d.send(new DatagramPacket(data, data.length, to));
        } catch (Exception e) {
            // the peer may be gone
        }
    }

    private void sendSip(String text, InetSocketAddress to) {
        send(sw, text.getBytes(StandardCharsets.UTF_8), to);
    }

    /** Sends a request and resends it every second until a response with its Call-ID and method comes. */
    private void sendReliably(String callId, String method, String text, InetSocketAddress to) {
        Pending p = new Pending();
        p.data = text.getBytes(StandardCharsets.UTF_8);
        p.to = to;
        pending.put(callId + " " + method, p);
        send(sw, p.data, to);
    }

    private void retransmit() {
        for (Map.Entry<String, Pending> e : pending.entrySet()) {
            Pending p = e.getValue();
            if (--p.left < 0)
                pending.remove(e.getKey());
            else
                send(sw, p.data, p.to);
        }
    }

    // ---------------------------------------------------------------- provisioning

    private void onProvisioning(byte[] data, int len, InetSocketAddress from) {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        b.write(new byte[20], 0, 20);
        address(b, 0x8001, true, HOST, sw.getLocalPort());
        tlv(b, 0x8003, operatorName.getBytes(StandardCharsets.UTF_8));
        tlv(b, 0x8004, website.getBytes(StandardCharsets.UTF_8));
        tlv(b, 0x9006, new byte[0]);
        if (accessNumber != null) {
            tlv(b, 0x9005, new byte[0]);
            tlv(b, 0x9013, (accessNumber + ";Stand-in;1").getBytes(StandardCharsets.UTF_8));
        }
        address(b, 0x8005, true, HOST, sms.getLocalPort());
        address(b, 0x9009, false, HOST, rate.getLocalPort());
        address(b, 0x8013, true, HOST, balance.getLocalPort());
        address(b, 0x9008, false, HOST, signup.getLocalPort());
        if (billingUrl != null)
            tlv(b, 0x9042, billingUrl.getBytes(StandardCharsets.UTF_8));
        InetSocketAddress topup = topupAddress;
        if (topup != null)
            address(b, 0x7001, false, topup.getAddress().getHostAddress(), topup.getPort());
        b.write(new byte[4], 0, 4);
        send(provisioning, b.toByteArray(), from);
    }

    private static void tlv(java.io.ByteArrayOutputStream b, int type, byte[] value) {
        b.write(type >> 8);
        b.write(type);
        b.write(value.length >> 8);
        b.write(value.length);
        b.write(value, 0, value.length);
    }

    /** [2 zero bytes when padded][port u16][IPv4]. */
    private static void address(java.io.ByteArrayOutputStream b, int type, boolean padded, String ip, int port) {
        byte[] v = new byte[padded ? 8 : 6];
        int i = padded ? 2 : 0;
        v[i++] = (byte) (port >> 8);
        v[i++] = (byte) port;
        String[] o = ip.split("\\.");
        for (int k = 0; k < 4; k++)
            v[i++] = (byte) Integer.parseInt(o[k]);
        tlv(b, type, v);
    }

    // ---------------------------------------------------------------- SIP messages

    static class Msg {
        String first, body = "";
        final List<String[]> headers = new ArrayList<>();
        InetSocketAddress src;

        String h(String name) {
            for (String[] h : headers) {
                if (h[0].equalsIgnoreCase(name))
                    return h[1];
            }
            return null;
        }

        List<String> all(String name) {
            List<String> l = new ArrayList<>();
            for (String[] h : headers) {
                if (h[0].equalsIgnoreCase(name))
                    l.add(h[1]);
            }
            return l;
        }

        boolean isResponse() { return first.startsWith("SIP/2.0 "); }

        int status() { return Integer.parseInt(first.substring(8, 11)); }

        String method() {
            if (isResponse()) {
                String c = h("CSeq");
                return c == null ? "" : c.substring(c.lastIndexOf(' ') + 1);
            }
            return first.substring(0, first.indexOf(' '));
        }

        String callId() { return h("Call-ID"); }
    }

    static Msg parse(byte[] data, int len, InetSocketAddress src) {
        int end = -1;
        for (int i = 0; i + 3 < len; i++) {
            if (data[i] == '\r' && data[i + 1] == '\n' && data[i + 2] == '\r' && data[i + 3] == '\n') {
                end = i;
                break;
            }
        }
        String head = new String(data, 0, end < 0 ? len : end, StandardCharsets.UTF_8);
        Msg m = new Msg();
        m.src = src;
        String[] lines = head.split("\r\n");
        m.first = lines[0];
        for (int i = 1; i < lines.length; i++) {
            int c = lines[i].indexOf(':');
            if (c > 0)
                m.headers.add(new String[]{lines[i].substring(0, c).trim(), lines[i].substring(c + 1).trim()});
        }
        if (end >= 0) {
            int bodyLen = len - end - 4;
            String cl = m.h("Content-Length");
            if (cl != null && Integer.parseInt(cl.trim()) < bodyLen)
                bodyLen = Integer.parseInt(cl.trim());
            m.body = new String(data, end + 4, bodyLen, StandardCharsets.UTF_8);
        }
        return m;
    }

    /** The user part of the first sip: URI in s. */
    static String userOf(String s) {
        if (s == null)
            return null;
        int i = s.indexOf("sip:");
        if (i < 0)
            return null;
        int j = i + 4;
        while (j < s.length() && "@;>: ".indexOf(s.charAt(j)) < 0)
            j++;
        return s.substring(i + 4, j);
    }

    static String param(String header, String name) {
        Matcher m = Pattern.compile("[\\s,;]" + name + "=(\"([^\"]*)\"|([^,\\s]*))").matcher(" " + header);
        if (!m.find())
            return null;
        return m.group(2) != null ? m.group(2) : m.group(3);
    }

    private String tag() {
        return Integer.toString(100000 + random.nextInt(900000));
    }

    private String host() {
        return HOST + ":" + sw.getLocalPort();
    }

    private String via() {
        return "Via: SIP/2.0/UDP " + host() + ";branch=z9hG4bK" + tag() + tag() + "\r\n";
    }

    /** A response echoing Via, From, To (with toTag added when it has none), Call-ID and CSeq. */
    static String reply(Msg m, int code, String reason, String toTag, String extra, String body) {
        StringBuilder b = new StringBuilder("SIP/2.0 ").append(code).append(' ').append(reason).append("\r\n");
        for (String v : m.all("Via"))
            b.append("Via: ").append(v).append("\r\n");
        b.append("From: ").append(m.h("From")).append("\r\n");
        String to = m.h("To");
        if (toTag != null && !to.contains(";tag="))
            to += ";tag=" + toTag;
        b.append("To: ").append(to).append("\r\n");
        b.append("Call-ID: ").append(m.callId()).append("\r\n");
        b.append("CSeq: ").append(m.h("CSeq")).append("\r\n");
        if (extra != null)
            b.append(extra);
        b.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n").append(body);
        return b.toString();
    }

    private void answer(Msg m, int code, String reason, String extra, String body) {
        sendSip(reply(m, code, reason, tag(), extra, body), m.src);
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String money(double v) {
        return String.format(Locale.US, "%.4f", v);
    }

    /** Digits of a dialable number (a leading + or 00 dropped, at least 7 digits), or null. */
    static String dialable(String number) {
        if (number == null)
            return null;
        String n = number.startsWith("+") ? number.substring(1) : number.startsWith("00") ? number.substring(2)
                : number.startsWith("011") ? number.substring(3) : number;
        return n.matches("[0-9]{7,}") ? n : null;
    }

    /** The rate per minute of the longest matching prefix, or null. */
    public Double rateFor(String number) {
        String n = dialable(number);
        if (n == null)
            return null;
        for (int i = n.length(); i > 0; i--) {
            Double r = rates.get(n.substring(0, i));
            if (r != null)
                return r;
        }
        return null;
    }

    private String sdp(int port) {
        return "v=0\r\no=- 1 1 IN IP4 " + HOST + "\r\ns=standin\r\nc=IN IP4 " + HOST + "\r\nt=0 0\r\nm=audio " + port
                + " RTP/AVP 18 101\r\na=rtpmap:18 G729/8000\r\na=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\n"
                + "a=ptime:40\r\na=sendrecv\r\n";
    }

    // ---------------------------------------------------------------- switch

    private void onSwitch(byte[] data, int len, InetSocketAddress from) {
        Msg m = parse(data, len, from);
        if (m.callId() == null || m.h("CSeq") == null)
            return;
        if (m.isResponse()) {
            onResponse(m);
            return;
        }
        switch (m.method()) {
            case "REGISTER": register(m); break;
            case "INVITE": invite(m); break;
            case "ACK": break;
            case "CANCEL": cancel(m); break;
            case "BYE": bye(m); break;
            case "MESSAGE": message(m); break;
            case "PUBLISH": publish(m); break;
            case "SUBSCRIBE": subscribe(m); break;
            case "UPDATE": update(m); break;
            case "INFO": info(m); break;
            default: answer(m, 200, "OK", null, ""); break;
        }
    }

    private void register(Msg m) {
        String user = userOf(m.h("To"));
        String auth = m.h("Authorization") != null ? m.h("Authorization") : m.h("Proxy-Authorization");
        if (auth == null || !nonces.contains(String.valueOf(param(auth, "nonce")))) {
            String nonce = md5(random.nextLong() + "" + System.nanoTime());
            nonces.add(nonce);
            answer(m, 401, "Unauthorized", "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce
                    + "\", qop=\"auth\", algorithm=MD5\r\n", "");
            return;
        }
        Accounts.Account a = accounts.get(param(auth, "username"));
        if (a == null || !a.user.equals(user) || !digestOk(auth, "REGISTER", a.password)) {
            answer(m, 403, "Forbidden", null, "");
            return;
        }
        String contact = m.h("Contact");
        String exp = contact == null ? null : param(contact, "expires");
        if (exp == null)
            exp = m.h("Expires");
        if ("0".equals(exp)) {
            contacts.remove(user);
            answer(m, 200, "OK", "Expires: 60\r\n" + balanceHeader(a), "");
            return;
        }
        contacts.put(user, m.src);
        answer(m, 200, "OK", "Contact: " + contact + "\r\nExpires: 60\r\n" + balanceHeader(a), "");
    }

    private static String balanceHeader(Accounts.Account a) {
        return "iTelSwitchPlus: Total-Limit=" + money(a.getBalance()) + " Currency=" + a.currency + "\r\n";
    }

    static boolean digestOk(String auth, String method, String password) {
        String ha1 = md5(param(auth, "username") + ":" + param(auth, "realm") + ":" + password);
        String ha2 = md5(method + ":" + param(auth, "uri"));
        String qop = param(auth, "qop");
        String expected = qop == null ? md5(ha1 + ":" + param(auth, "nonce") + ":" + ha2)
                : md5(ha1 + ":" + param(auth, "nonce") + ":" + param(auth, "nc") + ":" + param(auth, "cnonce") + ":" + qop + ":" + ha2);
        return REALM.equals(param(auth, "realm")) && expected.equalsIgnoreCase(param(auth, "response"));
    }

    private String rateHeader(Accounts.Account a, double rate) {
        return "iTelSwitchPlus: Rate=" + rate + " TalkTime=" + (long) Math.max(0, Math.floor(a.getBalance() / rate)) + " \r\n";
    }

    /** A socket on a free loopback port that sends every packet back to where it came from. */
    private DatagramSocket echo() throws Exception {
        DatagramSocket d = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(HOST), 0));
        Thread t = new Thread(() -> {
            byte[] buf = new byte[2000];
            while (!d.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    d.receive(p);
                    if (p.getLength() > 12 && (buf[1] & 0xff) == (0x80 | 101))
                        dtmf.add("0123456789*#".charAt(buf[12] % 12));
                    d.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
                } catch (Exception e) {
                    // closed
                }
            }
        }, "standin-media");
        t.setDaemon(true);
        t.start();
        return d;
    }

    private void invite(Msg m) {
        Call old = calls.get(m.callId());
        if (old != null) {
            if (old.invite != null && old.answeredAt == 0)
                answer(m, 100, "Trying", null, "");
            return;
        }
        answer(m, 100, "Trying", null, "");
        Accounts.Account a = accounts.get(userOf(m.h("From")));
        String number = dialable(userOf(m.first));
        Double rate = rateFor(number);
        if (a == null) {
            answer(m, 403, "Forbidden", null, "");
            return;
        }
        if (rate == null) {
            answer(m, 404, "Not Found", null, "");
            return;
        }
        if (a.getBalance() <= 0) {
            answer(m, 403, "Forbidden", "Reason: SIP ;cause=403;text=\"Insufficient balance\"\r\n", "");
            return;
        }
        Call c = new Call();
        c.callId = m.callId();
        c.user = a.user;
        c.number = number;
        c.outgoing = true;
        c.invite = m;
        c.rate = rate;
        c.tag = tag();
        c.app = m.src;
        try {
            c.media = echo();
        } catch (Exception e) {
            answer(m, 503, "Service Unavailable", null, "");
            return;
        }
        calls.put(c.callId, c);
        timer.schedule(() -> {
            if (!c.ended && c.answeredAt == 0)
                sendSip(reply(m, 180, "Ringing", c.tag, rateHeader(a, c.rate), ""), c.app);
        }, Math.min(300, ringMillis / 2), TimeUnit.MILLISECONDS);
        timer.schedule(() -> {
            if (c.ended)
                return;
            c.answeredAt = System.currentTimeMillis();
            sendSip(reply(m, 200, "OK", c.tag, "Contact: <sip:" + c.number + "@" + host() + ">\r\n" + rateHeader(a, c.rate)
                    + "Content-Type: application/sdp\r\n", sdp(c.media.getLocalPort())), c.app);
        }, ringMillis, TimeUnit.MILLISECONDS);
    }

    private void cancel(Msg m) {
        Call c = calls.get(m.callId());
        answer(m, 200, "OK", null, "");
        if (c != null && c.outgoing && c.answeredAt == 0) {
            end(c);
            sendSip(reply(c.invite, 487, "Request Terminated", c.tag, null, ""), c.app);
        }
    }

    private void bye(Msg m) {
        Call c = calls.get(m.callId());
        if (c != null)
            end(c);
        answer(m, 200, "OK", null, "");
    }

    /** Ends a call: media off and, for an answered call of the app, the cost off the balance. */
    private void end(Call c) {
        synchronized (c) {
            if (c.ended)
                return;
            c.ended = true;
        }
        calls.remove(c.callId);
        if (c.media != null)
            c.media.close();
        if (c.outgoing && c.answeredAt > 0) {
            long seconds = (System.currentTimeMillis() - c.answeredAt + 999) / 1000;
            accounts.debit(c.user, c.rate * seconds / 60);
        }
    }

    private void onResponse(Msg m) {
        String method = m.method();
        int status = m.status();
        if (status >= 200 || "INVITE".equals(method))
            pending.remove(m.callId() + " " + method);
        if ("MESSAGE".equals(method) && status == 200) {
            sendSip(ack(m), m.src);
            return;
        }
        if (!"INVITE".equals(method))
            return;
        Call c = calls.get(m.callId());
        if (status >= 200)
            sendSip(ack(m), m.src);
        if (c == null || c.outgoing)
            return;
        if (status < 300) {
            c.to = m.h("To");
            if (status == 200 && c.answeredAt == 0)
                c.answeredAt = System.currentTimeMillis();
        } else {
            end(c);
        }
    }

    /** ACK for a response to a request of the stand-in, from the response's own headers. */
    private String ack(Msg m) {
        String cseq = m.h("CSeq");
        return "ACK sip:" + userOf(m.h("To")) + "@" + host() + " SIP/2.0\r\n" + via() + "From: " + m.h("From") + "\r\nTo: "
                + m.h("To") + "\r\nCall-ID: " + m.callId() + "\r\nCSeq: " + cseq.substring(0, cseq.indexOf(' ')) + " ACK\r\n"
                + "Max-Forwards: 70\r\nContent-Length: 0\r\n\r\n";
    }

    /**
     * Calls the registered app of user from fromNumber (with SDP; the stand-in's side echoes the app's media).
     * Returns the Call-ID, or null when user is not registered.
     */
    public String callApp(String user, String fromNumber) throws Exception {
        InetSocketAddress to = contacts.get(user);
        if (to == null)
            return null;
        Call c = new Call();
        c.callId = tag() + tag() + "@" + HOST;
        c.user = user;
        c.number = fromNumber;
        c.app = to;
        c.media = echo();
        c.from = "\"" + fromNumber + "\" <sip:" + fromNumber + "@" + HOST + ">;tag=" + tag();
        c.to = "<sip:" + user + "@" + HOST + ">";
        String sdp = sdp(c.media.getLocalPort());
        calls.put(c.callId, c);
        sendReliably(c.callId, "INVITE", "INVITE sip:" + user + "@" + host() + " SIP/2.0\r\n" + via() + "From: " + c.from
                + "\r\nTo: " + c.to + "\r\nCall-ID: " + c.callId + "\r\nCSeq: 1 INVITE\r\nContact: <sip:" + fromNumber + "@" + host()
                + ">\r\nMax-Forwards: 70\r\nContent-Type: application/sdp\r\nContent-Length: "
                + sdp.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + sdp, to);
        return c.callId;
    }

    /**
     * Ends user's call from the far side: BYE when answered, CANCEL for an unanswered call to the app, 486 for an
     * unanswered call of the app. Returns false when user has no call.
     */
    public boolean hangUp(String user) {
        for (Call c : calls.values()) {
            if (!c.user.equals(user) || c.ended)
                continue;
            String cid = c.callId;
            if (c.outgoing && c.answeredAt == 0) {
                end(c);
                sendSip(reply(c.invite, 486, "Busy Here", c.tag, null, ""), c.app);
            } else if (c.outgoing) {
                end(c);
                sendReliably(cid, "BYE", "BYE sip:" + user + "@" + host() + " SIP/2.0\r\n" + via() + "From: " + c.invite.h("To")
                        + ";tag=" + c.tag + "\r\nTo: " + c.invite.h("From") + "\r\nCall-ID: " + cid + "\r\nCSeq: 1 BYE\r\n"
                        + "Max-Forwards: 70\r\nContent-Length: 0\r\n\r\n", c.app);
            } else {
                boolean answered = c.answeredAt > 0;
                end(c);
                pending.remove(cid + " INVITE");
                String method = answered ? "BYE" : "CANCEL";
                sendReliably(cid, method, method + " sip:" + user + "@" + host() + " SIP/2.0\r\n" + via() + "From: " + c.from
                        + "\r\nTo: " + c.to + "\r\nCall-ID: " + cid + "\r\nCSeq: " + (answered ? 2 : 1) + " " + method + "\r\n"
                        + "Max-Forwards: 70\r\nContent-Length: 0\r\n\r\n", c.app);
            }
            return true;
        }
        return false;
    }

    /** Whether user has a call that the other side has answered. */
    public boolean isInCall(String user) {
        for (Call c : calls.values()) {
            if (c.user.equals(user) && c.answeredAt > 0 && !c.ended)
                return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- IM and presence

    private void message(Msg m) {
        String from = userOf(m.h("From"));
        String gid = m.h("X-GroupID");
        List<String> to = new ArrayList<>();
        if (gid != null) {
            Group g = groups.get(gid);
            if (g != null)
                to.addAll(g.members);
        } else if (accounts.get(userOf(m.first)) != null) {
            to.add(userOf(m.first));
        }
        if (to.isEmpty()) {
            answer(m, 404, "Not Found", null, "");
            return;
        }
        answer(m, 200, "OK", null, "");
        if (!seenMessages.add(m.callId()))
            return;
        String text = m.body.endsWith("\r\n") ? m.body.substring(0, m.body.length() - 2) : m.body;
        messages.add(new Accounts.Sms(from, gid != null ? gid : to.get(0), text));
        for (String u : to) {
            if (gid == null || !u.equals(from)) // a group's message goes to its other members
                deliver(u, from, text, gid, m.h("Timestamp"), m.h("X-iTelMultiPartIM"));
        }
    }

    /** Sends an instant message to the registered app of user; false when user is not registered. */
    public boolean sendMessageToApp(String user, String from, String text) {
        messages.add(new Accounts.Sms(from, user, text));
        return deliver(user, from, text, null, null, null);
    }

    private boolean deliver(String user, String from, String text, String gid, String timestamp, String part) {
        InetSocketAddress to = contacts.get(user);
        if (to == null)
            return false;
        String cid = tag() + tag() + "@" + HOST;
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        sendReliably(cid, "MESSAGE", "MESSAGE sip:" + user + "@" + host() + " SIP/2.0\r\n" + via() + "From: <sip:" + from + "@"
                + HOST + ">;tag=" + tag() + "\r\nTo: <sip:" + user + "@" + HOST + ">\r\nCall-ID: " + cid + "\r\nCSeq: 1 MESSAGE\r\n"
                + "Timestamp: " + (timestamp != null ? timestamp : System.currentTimeMillis()) + "\r\n"
                + (gid != null ? "Event: Group Chat\r\nX-GroupID: " + gid + "\r\n" : "")
                + (part != null ? "X-iTelMultiPartIM: " + part + "\r\n" : "")
                + "Max-Forwards: 70\r\nContent-Type: text/plain\r\nContent-Length: " + body.length + "\r\n\r\n" + text, to);
        return true;
    }

    private void publish(Msg m) {
        String user = userOf(m.h("From"));
        if ("0".equals(m.h("Expires")))
            presence.remove(user);
        else if (!m.body.isEmpty())
            presence.put(user, m.body);
        answer(m, 200, "OK", "SIP-ETag: " + tag() + "\r\nExpires: 60\r\n", "");
        Set<String> w = watchers.get(user);
        if (w != null) {
            for (String s : w)
                notifyPresence(s, user, user);
        }
    }

    /** user signs in on another device (nothing answers there) and publishes im (available, busy, away) and note. */
    public void publishElsewhere(String user, String im, String note) {
        contacts.put(user, new InetSocketAddress(HOST, 9));
        presence.put(user, pidf(user, "<status>\r\n<basic>open</basic>\r\n<im:im>" + im + "</im:im>\r\n</status>\r\n<note>" + note
                + "</note>\r\n"));
        for (String s : watchers.getOrDefault(user, Set.of()))
            notifyPresence(s, user, user);
    }

    private void subscribe(Msg m) {
        String from = userOf(m.h("From"));
        boolean unsubscribe = "0".equals(m.h("Expires"));
        String event = m.h("Event");
        if (event != null && event.startsWith("Group Chat")) {
            String gid = m.h("X-GroupID");
            Group g;
            if (gid == null) {
                g = new Group();
                g.id = "group" + counter.getAndIncrement();
                g.name = m.h("Subject") == null ? "" : m.h("Subject");
                g.creator = from;
                g.members.add(from);
                addMembers(g, userOf(m.h("To"))); // the first invitee, the rest in X-Members
                addMembers(g, m.h("X-Members"));
                groups.put(g.id, g);
            } else {
                g = groups.get(gid);
                if (g == null) {
                    answer(m, 404, "Not Found", null, "");
                    return;
                }
                if (unsubscribe)
                    g.members.remove(from);
            }
            answer(m, 200, "OK", groupHeaders(g), "");
            return;
        }
        String target = userOf(m.h("To"));
        if ("LISTED_IN_iTelSwitchPlusAdditionalToList".equals(target)) {
            List<String> known = new ArrayList<>();
            Matcher k = Pattern.compile("<([^>]*)>").matcher(String.valueOf(m.h("X-iTelSwitchPlusAdditionalToList")));
            while (k.find()) {
                if (accounts.findByNumber(k.group(1)) != null)
                    known.add(k.group(1));
            }
            StringBuilder list = new StringBuilder();
            for (String n : known)
                list.append(list.length() > 0 ? "," : "").append('<').append(n).append('>');
            answer(m, 200, "OK", "X-iTelSwitchPlusAdditionalToList: " + list + "\r\n", "");
            for (String n : known)
                watch(from, n, unsubscribe);
            return;
        }
        if (accounts.findByNumber(target) == null) {
            answer(m, 404, "Not Found", null, "");
            return;
        }
        answer(m, 200, "OK", "Expires: " + (unsubscribe ? 0 : 60) + "\r\n", "");
        watch(from, target, unsubscribe);
    }

    private void watch(String subscriber, String number, boolean unsubscribe) {
        String user = accounts.findByNumber(number).user;
        Set<String> w = watchers.computeIfAbsent(user, k -> ConcurrentHashMap.newKeySet());
        if (unsubscribe) {
            w.remove(subscriber);
        } else {
            w.add(subscriber);
            notifyPresence(subscriber, user, number);
        }
    }

    /** NOTIFY to subscriber's app with the presence of user (open when registered), From: number. */
    private void notifyPresence(String subscriber, String user, String number) {
        InetSocketAddress to = contacts.get(subscriber);
        if (to == null)
            return;
        String body = presence.get(user);
        if (body == null || !contacts.containsKey(user)) {
            body = pidf(number, "<status>\r\n<basic>" + (contacts.containsKey(user) ? "open" : "closed") + "</basic>\r\n</status>\r\n");
        }
        sendSip("NOTIFY sip:" + subscriber + "@" + host() + " SIP/2.0\r\n" + via() + "From: <sip:" + number + "@" + HOST + ">;tag="
                + tag() + "\r\nTo: <sip:" + subscriber + "@" + HOST + ">\r\nCall-ID: " + tag() + tag() + "@" + HOST
                + "\r\nCSeq: 1 NOTIFY\r\nEvent: presence\r\nSubscription-State: active;expires=60\r\nMax-Forwards: 70\r\n"
                + "Content-Type: application/pidf+xml\r\nContent-Length: " + body.getBytes(StandardCharsets.UTF_8).length
                + "\r\n\r\n" + body, to);
    }

    /** A PIDF presence document of number with one tuple holding tuple (its status and note lines). */
    private static String pidf(String number, String tuple) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" "
                + "xmlns:im=\"urn:ietf:params:xml:ns:pidf:im\" entity=\"pres:" + number + "@" + HOST + "\">\r\n<tuple id=\"" + number
                + "\">\r\n" + tuple + "</tuple>\r\n</presence>\r\n";
    }

    private static void addMembers(Group g, String members) {
        if (members == null)
            return;
        for (String s : members.split("[;,]")) {
            if (!s.trim().isEmpty())
                g.members.add(s.trim());
        }
    }

    private static String groupHeaders(Group g) {
        return "Event: Group Chat\r\nX-GroupID: " + g.id + "\r\nSubject: " + g.name + "\r\nX-Members: "
                + String.join(";", new ArrayList<>(g.members)) + "\r\nX-GroupCreator: " + g.creator + "\r\n";
    }

    /** Group changes: X-Member-Status 1 adds, 0 removes the X-Members; otherwise a Subject renames. */
    private void update(Msg m) {
        Group g = m.h("X-GroupID") == null ? null : groups.get(m.h("X-GroupID"));
        if (g == null) {
            answer(m, 404, "Not Found", null, "");
            return;
        }
        String status = m.h("X-Member-Status");
        if ("1".equals(status)) {
            addMembers(g, m.h("X-Members"));
        } else if ("0".equals(status)) {
            Group r = new Group();
            addMembers(r, m.h("X-Members"));
            g.members.removeAll(r.members);
        } else if (m.h("Subject") != null) {
            g.name = m.h("Subject").replace("\"", "");
        }
        answer(m, 200, "OK", groupHeaders(g), "");
    }

    private void info(Msg m) {
        Group g = m.h("X-GroupID") == null ? null : groups.get(m.h("X-GroupID"));
        if (m.h("Event") != null && m.h("Event").startsWith("Group Chat") && g == null) {
            answer(m, 404, "Not Found", null, "");
            return;
        }
        answer(m, 200, "OK", g == null ? null : groupHeaders(g), "");
    }

    // ---------------------------------------------------------------- SMS, rate, balance, signup

    /** [01 type][len u16][value] fields after a 4-byte header. */
    private static Map<Integer, String> fields(byte[] data, int len) {
        Map<Integer, String> f = new java.util.HashMap<>();
        int i = 4;
        while (i + 4 <= len) {
            int type = (data[i] & 0xff) << 8 | data[i + 1] & 0xff;
            int l = (data[i + 2] & 0xff) << 8 | data[i + 3] & 0xff;
            i += 4;
            if (i + l > len)
                break;
            f.put(type, new String(data, i, l, StandardCharsets.UTF_8));
            i += l;
        }
        return f;
    }

    private void onSms(byte[] data, int len, InetSocketAddress from) {
        Map<Integer, String> f = fields(data, len);
        String user = f.get(0x0105), password = f.get(0x0107), to = f.get(0x0102), text = f.get(0x0103);
        Accounts.Account a = accounts.get(user);
        boolean ok = a != null && (password == null || a.password.equals(password)) && dialable(to) != null;
        if (ok) {
            Accounts.Sms s = new Accounts.Sms(f.get(0x0106) != null ? f.get(0x0106) : user, to, text);
            smsLog.add(s);
            Accounts.Account dest = accounts.findByNumber(dialable(to));
            if (dest != null)
                dest.sms.add(s);
        }
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        int status = ok ? 1025 : 1026;
        b.write(status >> 8);
        b.write(status);
        tlv(b, 258, String.valueOf(to).getBytes(StandardCharsets.UTF_8));
        // a serial number keeps two equal answers apart (the app drops an answer equal to the previous one)
        tlv(b, 259, Integer.toString(counter.getAndIncrement()).getBytes(StandardCharsets.UTF_8));
        send(sms, b.toByteArray(), from);
    }

    private void onRate(byte[] data, int len, InetSocketAddress from) {
        Msg m = parse(data, len, from);
        if (m.isResponse() || m.callId() == null)
            return;
        String number = m.body.contains("DialedNumber:") ? m.body.substring(m.body.indexOf("DialedNumber:") + 13).trim() : "";
        number = number.replaceAll("[^0-9+]", "");
        Accounts.Account a = accounts.get(userOf(m.h("From")));
        Double r = rateFor(number);
        String extra = r == null || a == null ? "iTelSwitchPlus: Rate=undefined \r\n" : rateHeader(a, r);
        send(rate, reply(m, 200, "OK", tag(), extra, "").getBytes(StandardCharsets.UTF_8), from);
    }

    private void onBalance(byte[] data, int len, InetSocketAddress from) {
        Map<Integer, String> f = fields(data, len);
        String user = f.get(0x0105);
        if (!accounts.check(user, String.valueOf(f.get(0x0106))))
            return;
        Accounts.Account a = accounts.get(user);
        send(balance, (String.format(Locale.US, "%.2f", a.getBalance()) + " " + a.currency).getBytes(StandardCharsets.UTF_8), from);
    }

    /**
     * Signup (type 1, phone): creates the account (user = phone, 6-digit password) and answers type 5 with the
     * nonce (5), the phone (1) and the encrypted password (8), which the app decrypts into its PIN, i.e. the
     * password. PIN by call (type 2): ack (type 6), then the same type 5 answer. Verification (type 3: phone, nonce,
     * MD5 of nonce + phone + PIN): status (type 4, field 3) 1 when right, 0 otherwise.
     */
    private void onSignup(byte[] data, int len, InetSocketAddress from) {
        int type = (data[0] & 0xff) << 8 | data[1] & 0xff;
        Map<Integer, String> f = new java.util.HashMap<>();
        int i = 4;
        while (i + 4 <= len) {
            int t = (data[i] & 0xff) << 8 | data[i + 1] & 0xff;
            int l = (data[i + 2] & 0xff) << 8 | data[i + 3] & 0xff;
            i += 4;
            if (i + l > len)
                break;
            f.put(t, new String(data, i, l, StandardCharsets.ISO_8859_1));
            i += l;
        }
        String phone = f.get(1);
        if (type == 1 || type == 2) {
            if (dialable(phone) == null) {
                sendStatus(from, 0);
                return;
            }
            Accounts.Account a = accounts.signup(phone);
            String nonce = signupNonces.computeIfAbsent(phone, k -> md5(random.nextLong() + k).substring(0, 16));
            if (type == 2) {
                byte[] ack = {0, 6, 0, 0};
                send(signup, ack, from);
            }
            // the app XORs byte i with nonce[i] and phone[i] (password length <= phone and nonce lengths)
            byte[] p = a.password.getBytes(StandardCharsets.ISO_8859_1);
            byte[] enc = new byte[p.length];
            for (int k = 0; k < p.length; k++)
                enc[k] = (byte) (p[k] ^ nonce.charAt(k) ^ phone.charAt(k));
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            b.write(0);
            b.write(5);
            b.write(0);
            b.write(0);
            tlv(b, 5, nonce.getBytes(StandardCharsets.ISO_8859_1));
            tlv(b, 1, phone.getBytes(StandardCharsets.ISO_8859_1));
            tlv(b, 8, enc);
            byte[] out = b.toByteArray();
            out[2] = (byte) (out.length >> 8);
            out[3] = (byte) out.length;
            send(signup, out, from);
        } else if (type == 3) {
            Accounts.Account a = accounts.get(phone);
            String nonce = phone == null ? null : signupNonces.get(phone);
            boolean ok = a != null && nonce != null && nonce.equals(f.get(5))
                    && md5(nonce + phone + a.password).equalsIgnoreCase(String.valueOf(f.get(6)));
            sendStatus(from, ok ? 1 : 0);
        }
    }

    private void sendStatus(InetSocketAddress to, int status) {
        byte[] b = {0, 4, 0, 6, 0, 3, 0, 2, (byte) (status >> 8), (byte) status};
        send(signup, b, to);
    }
}
