/*
 * Stand-in for the operator's mobile top-up server (TCP, address given by provisioning attribute
 * 0x7001). It speaks the framing and codes documented at the top of topup/TopUpEngine, on the
 * shared accounts of Accounts: login challenge, countries, operators with their service types,
 * amount list, cost of an amount, the top-up (recorded, cost taken from the balance) and its status.
 * Loopback only (127.0.0.1, a free port); one daemon thread per connection.
 * Use: topUp = new TopUpServer(servers.accounts); topUp.start();
 * servers.setTopupAddress(new InetSocketAddress("127.0.0.1", topUp.getPort())) (provisioned as 0x7001).
 *
 * A request that comes before the connection has logged in is kept, answered with 271 (challenge)
 * and served after a valid 272; a wrong 272 gets 514. The session password sent in 522 is kept per
 * user, and 267, 274, 268 and 269 must carry md5hex(sessionPassword + user + password), else 514.
 * Cost = amount x the operator's price per unit, in the account's currency; balance status "0" only
 * when the balance covers it. A top-up is completed at once (status 1) or failed (status 0).
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class TopUpServer {

    /** Countries: id, name. */
    static final Object[][] COUNTRIES = {{1, "Bangladesh"}, {2, "India"}};

    /** Operators: id, country id, name, currency, price of one unit in the account's currency,
     *  service types (id, name, ...), fixed amounts (none: any amount). */
    static final Object[][] OPERATORS = {
            {1, 1, "Grameenphone", "BDT", 0.0125, new Object[]{1, "Prepaid", 2, "Postpaid"}, new String[]{"50", "100", "200"}},
            {2, 1, "Robi", "BDT", 0.0125, new Object[]{1, "Prepaid"}, new String[]{}},
            {3, 2, "Airtel", "INR", 0.0135, new Object[]{1, "Prepaid"}, new String[]{"10", "20", "50"}},
    };

    private final Accounts accounts;
    private ServerSocket serverSocket;
    private final Random random = new Random();
    private final Map<String, String> sessions = new HashMap<>();   // user -> password sent in 522
    private final List<Object[]> topUps = new ArrayList<>();         // id, user, operator id, mobile, amount, cost, status
    private final List<Socket> connections = new ArrayList<>();

    public TopUpServer(Accounts accounts) {
        this.accounts = accounts;
    }

    public synchronized void start() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket s = serverSocket.accept();
                        synchronized (TopUpServer.this) {
                            connections.add(s);
                        }
                        Thread c = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(s);
                            }
                        }, "topup-stand-in-connection");
                        c.setDaemon(true);
                        c.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "topup-stand-in");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Closes the server and its connections, as a server that goes away. */
    public synchronized void stop() throws IOException {
        serverSocket.close();
        for (Socket s : connections)
            s.close();
    }

    /** The recorded top-ups: {id, user, operator id, mobile, amount, cost, status}. */
    public synchronized List<Object[]> getTopUps() {
        return new ArrayList<>(topUps);
    }

    /** Sets the status of a recorded top-up (0 failed, 1 completed, 2 or 3 pending). */
    public synchronized void setTopUpStatus(int id, int status) {
        for (Object[] t : topUps) {
            if ((Integer) t[0] == id)
                t[6] = status;
        }
    }

    // ---- one connection

    private void serve(Socket socket) {
        String user = null;
        String challenge = null;
        boolean loggedIn = false;
        int pendingType = 0;
        Map<Integer, List<byte[]>> pending = null;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                int type = in.readUnsignedShort();
                byte[] body = new byte[in.readUnsignedShort()];
                in.readFully(body);
                Map<Integer, List<byte[]>> a = attributes(body);
                if (type == 273)
                    break;
                if (type == 272) {
                    if (challenge != null && pendingType != 0 && accounts.get(user) != null
                            && BillingServer.md5hex(challenge + user + accounts.get(user).password).equals(string(a, 2))) {
                        loggedIn = true;
                        out.write(answer(pendingType, pending, user));
                    } else {
                        out.write(frame(514, new byte[0]));
                    }
                    pendingType = 0;
                    continue;
                }
                if (!loggedIn) {
                    user = string(a, 1);
                    challenge = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                    pendingType = type;
                    pending = a;
                    out.write(frame(271, attr(3, challenge)));
                    continue;
                }
                out.write(answer(type, a, user));
            }
        } catch (IOException e) {
            // the client closed the connection
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }

    private synchronized byte[] answer(int type, Map<Integer, List<byte[]>> a, String user) throws IOException {
        String password = accounts.get(user).password;
        if (type != 266 && type != 270
                && !BillingServer.md5hex(sessions.get(user) + user + password).equals(string(a, 2)))
            return frame(514, new byte[0]);
        ByteBuf b = new ByteBuf();
        switch (type) {
            case 266: {
                String session = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                sessions.put(user, session);
                b.add(attr(3, session));
                for (Object[] c : COUNTRIES)
                    b.add(attr(4, (Integer) c[0])).add(attr(5, (String) c[1]));
                return frame(522, b.bytes());
            }
            case 267: {
                int country = integer(a, 4);
                String currency = "";
                for (Object[] o : OPERATORS) {
                    if ((Integer) o[1] == country && currency.isEmpty())
                        currency = (String) o[3];
                }
                b.add(attr(10, currency));
                for (Object[] o : OPERATORS) {
                    if ((Integer) o[1] != country)
                        continue;
                    b.add(attr(6, (Integer) o[0])).add(attr(7, (String) o[2]));
                    Object[] types = (Object[]) o[5];
                    for (int i = 0; i < types.length; i += 2)
                        b.add(attr(8, (Integer) types[i])).add(attr(9, (String) types[i + 1]));
                }
                return frame(523, b.bytes());
            }
            case 274: {
                Object[] o = operator(integer(a, 6));
                if (o != null) {
                    for (String amount : (String[]) o[6])
                        b.add(attr(11, amount));
                }
                return frame(530, b.bytes());
            }
            case 268: {
                Object[] o = operator(integer(a, 6));
                String amount = string(a, 11);
                double cost = cost(o, amount);
                String status;
                String message;
                if (cost < 0) {
                    status = "2";
                    message = "Invalid amount";
                } else if (accounts.get(user).getBalance() < cost) {
                    status = "1";
                    message = "Insufficient balance";
                } else {
                    status = "0";
                    message = "OK";
                }
                b.add(attr(13, status)).add(attr(14, message)).add(attr(15, BillingServer.money(Math.max(cost, 0))))
                        .add(attr(16, accounts.get(user).currency)).add(attr(17, amount));
                return frame(524, b.bytes());
            }
            case 269: {
                Object[] o = operator(integer(a, 6));
                String amount = string(a, 11);
                double cost = cost(o, amount);
                int id = 1 + topUps.size();
                boolean paid = cost >= 0 && debit(user, cost);
                topUps.add(new Object[]{id, user, o == null ? 0 : (Integer) o[0], string(a, 12), amount, Math.max(cost, 0), paid ? 1 : 0});
                b.add(attr(18, String.valueOf(id))).add(attr(19, paid ? "1" : "0"))
                        .add(attr(14, paid ? "Top-up of " + amount + " to " + string(a, 12) + " completed"
                                : cost < 0 ? "Invalid amount" : "Insufficient balance"))
                        .add(attr(20, paid ? "Successful" : "Failed"));
                return frame(525, b.bytes());
            }
            case 270: {
                List<byte[]> ids = a.get(18);
                for (int i = 0; ids != null && i < ids.size(); i++) {
                    String id = new String(ids.get(i), "ISO-8859-1");
                    for (Object[] t : topUps) {
                        if (String.valueOf(t[0]).equals(id) && t[1].equals(user))
                            b.add(attr(18, id)).add(attr(19, String.valueOf(t[6])));
                    }
                }
                return frame(526, b.bytes());
            }
            default:
                return frame(514, new byte[0]);
        }
    }

    /** Takes cost off the balance if the balance covers it. */
    private boolean debit(String user, double cost) {
        Accounts.Account a = accounts.get(user);
        synchronized (a) {
            if (a.getBalance() < cost)
                return false;
            accounts.debit(user, cost);
            return true;
        }
    }

    private static Object[] operator(int id) {
        for (Object[] o : OPERATORS) {
            if ((Integer) o[0] == id)
                return o;
        }
        return null;
    }

    /** The cost of amount at operator o, or -1 when the operator or the amount is not valid. */
    private static double cost(Object[] o, String amount) {
        if (o == null)
            return -1;
        String[] fixed = (String[]) o[6];
        if (fixed.length > 0 && !java.util.Arrays.asList(fixed).contains(amount))
            return -1;
        try {
            double value = Double.parseDouble(amount);
            return value > 0 ? value * (Double) o[4] : -1;
        } catch (NumberFormatException | NullPointerException e) {
            return -1;
        }
    }

    // ---- framing: type(2) length(2) body; attribute = type(2) length(2) value

    private static Map<Integer, List<byte[]>> attributes(byte[] body) {
        Map<Integer, List<byte[]>> a = new HashMap<>();
        for (int pos = 0; pos + 4 <= body.length; ) {
            int type = ((body[pos] & 0xff) << 8) | (body[pos + 1] & 0xff);
            int len = ((body[pos + 2] & 0xff) << 8) | (body[pos + 3] & 0xff);
            byte[] v = java.util.Arrays.copyOfRange(body, pos + 4, Math.min(pos + 4 + len, body.length));
            List<byte[]> l = a.get(type);
            if (l == null)
                a.put(type, l = new ArrayList<>());
            l.add(v);
            pos += 4 + len;
        }
        return a;
    }

    private static String string(Map<Integer, List<byte[]>> a, int type) {
        List<byte[]> l = a.get(type);
        if (l == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : l.get(0))
            sb.append((char) (b & 0xff));
        return sb.toString();
    }

    private static int integer(Map<Integer, List<byte[]>> a, int type) {
        List<byte[]> l = a.get(type);
        return l == null || l.get(0).length < 2 ? -1 : ((l.get(0)[0] & 0xff) << 8) | (l.get(0)[1] & 0xff);
    }

    private static byte[] attr(int type, String value) {
        byte[] v = new byte[value.length()];
        for (int i = 0; i < v.length; i++)
            v[i] = (byte) value.charAt(i);
        return frame(type, v);
    }

    private static byte[] attr(int type, int value) {
        return frame(type, new byte[]{(byte) (value >> 8), (byte) value});
    }

    /** type(2) length(2) value: the same layout for a message (body length) and an attribute. */
    private static byte[] frame(int type, byte[] value) {
        byte[] f = new byte[4 + value.length];
        f[0] = (byte) (type >> 8);
        f[1] = (byte) type;
        f[2] = (byte) (value.length >> 8);
        f[3] = (byte) value.length;
        System.arraycopy(value, 0, f, 4, value.length);
        return f;
    }

    private static class ByteBuf {
        private final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();

        ByteBuf add(byte[] b) {
            out.write(b, 0, b.length);
            return this;
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }
}
