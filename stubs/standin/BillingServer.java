/*
 * Stand-in for the operator's billing web API (the HTTP server behind the billing URL that
 * provisioning gives as attribute 0x9042). It is not the real billing: it answers the app's own
 * requests from what they send, on the accounts and prefix rates of the switch stand-in
 * (OperatorServers), so that a transfer, voucher, purchase, package or number shows in the next
 * balance. Loopback only (127.0.0.1, a free port), daemon threads.
 *
 * Use: servers = OperatorServers.start(accounts, port); billing = new BillingServer(servers);
 * billing.start(); servers.setBillingUrl(billing.getUrl()). getUrl() is
 * "http://127.0.0.1:<port>/billing/": DownloadBroadcastImage cuts a path segment out of the billing
 * URL and fails on a bare "http://host:port/". Paths are matched by their ending.
 *
 * Nonce step (most calls): the plain user gets a nonce; the next request sends
 * password = md5hex(nonce + user + plainPassword). A nonce is good for one request. Codes of a
 * failed check: 109 unknown user, 106 unknown nonce, 108 wrong password.
 *
 * Paths and answers (formats as the app's callers read them):
 *   api/checkRate.jsp ?username&dialedNumber      "<rate><br/><country>" or "Not Found"
 *                     ?username&country           "<prefix>,Voice,<rate></br>..." ("" if none)
 *   api/addFundAPI.jsp (form) user                "status=110,nonce=N" (or "status=109")
 *                     +nonce,password,type=balanceTransfer,pinNoToRecharge,transferAmount
 *                     +nonce,password,type=recharge,paymentType=1,cardNo
 *                                                 "status=118", else 109 unknown target, 114 bad
 *                                                 amount, 120 above the balance, 119 unknown or used card
 *   profilePictureHandler.do (form or multipart) requesttype=getNonce,username   "status=110,nonce=N"
 *                     requesttype=getProfileInfo   "status=0,\nname=..<br>emailID=..<br>..."
 *                     updateData=1,name,emailID    "status=0"
 *   api/rechargeByAPI.jsp (form) CustomerID,Transaction_Ref,Amount   "0<br/>..." (credited),
 *                                                 "138<br/>..." (token seen before), "status=109|114"
 *   api/v2/signupWithFirebase.jsp ?mobileNumber&requestID&uid   {"status":"1","password":P}, P =
 *                     password XOR uid XOR mobileNumber char-wise (uid arrives XOR mobileNumber);
 *                     {"status":"0",...} when requestID is no Firebase stand-in token of that number
 *   api/rechargeHistoryAPINew.jsp ?user&password  [{"statusCode":110,"nonce":N}]
 *                     +nonce,fromTime,toTime (ms)  [{"statusCode":0},{"time","description","amount",
 *                                                 "gatewayType","addedBy"},...]
 *   api/smsHistoryAPI.jsp ?user&password           {"status":110,"nonce":N}
 *                     +nonce,to_time,service_type  {"errorCode":"0","data":[{"requestTime","smsContent",
 *                                                 "sender"|"receiver" (service_type 1: sent),"referenceID"}]}
 *   api/didCallHistoryAPI.jsp ?user&pass           "status=110<br/>\nnonce=N"
 *                     +nonce,from_time,to_time,DIDNumber   "errorCode=0<br/>\ncount=K<br/>\n", then per
 *                                                 line "orig;term;connect;disconnect;secs;rate;cost<br/>"
 *   api/packageHandler.jsp ?user&password          {"status":"110","nonce":N}
 *                     +type=getAvailablePackages|getSubscribedPackages|subscribePackage&packageID
 *                                                 (subscribed ids are Account.packages; "2" = low balance)
 *   api/didHandler.jsp  as documented in did/DIDAsyncTask and did/DoNotDisturbAsynctask; a bought
 *                     number joins Account.numbers until given up
 *   api/downloadAttachment.jsp ?fileName&user&password&nonce   the file (image/* or octet-stream),
 *                                                 or text "status=<code>"
 * Recharges, transfers, packages and numbers add rows to the account's recharge history. Received
 * SMS are Account.sms, sent ones the switch stand-in's smsLog. Tests add files and number calls
 * with addFile and addDidCall.
 */
package standin;

import com.google.firebase.auth.GetTokenResult;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BillingServer {

    /** Call packages on sale: id, name, price, minutes, validity days, destination codes. */
    static final Object[][] PACKAGES = {
            {"1", "Bangladesh 100", 2.0, 100, 30, "880"},
            {"2", "India 200", 3.5, 200, 30, "91"},
            {"3", "USA Canada 500", 5.0, 500, 30, "1"},
    };

    private final OperatorServers servers;
    private final Accounts accounts;
    private HttpServer server;
    private final Random random = new Random();
    private final Map<String, String> nonces = new HashMap<>();            // nonce -> user
    private final Map<String, Double> vouchers = new HashMap<>();          // unused card -> amount
    private final Set<String> purchaseTokens = new HashSet<>();            // credited in-app tokens
    private final Map<String, String[]> profiles = new HashMap<>();        // user -> {name, emailID}
    private final Map<String, List<String>> recharges = new HashMap<>();   // user -> JSON rows
    private final Map<Accounts.Sms, Long> smsRefs = new HashMap<>();      // SMS -> referenceID
    private final List<String[]> didCalls = new ArrayList<>();             // {did, orig, term, connectMs, secs, rate}
    private final Map<String, Long> activations = new HashMap<>();         // user + "/" + packageID -> ms
    private final List<Did> dids = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();             // user + "/" + fileName -> bytes
    private long nextRef = 1000;

    /** A billing stand-in on the accounts and rates of the switch stand-in. */
    public BillingServer(OperatorServers servers) {
        this.servers = servers;
        this.accounts = servers.accounts;
        vouchers.put("1111222233334444", 5.0);
        vouchers.put("5555666677778888", 10.0);
        dids.add(new Did("1", "United States", "12025550101", 3.0));
        dids.add(new Did("2", "United States", "12025550102", 3.0));
        dids.add(new Did("3", "United Kingdom", "442071234567", 4.0));
        dids.add(new Did("4", "Bangladesh", "8809611000001", 2.0));
    }

    /** Starts on 127.0.0.1 at a free port (daemon threads). */
    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "billing-stand-in");
                t.setDaemon(true);
                return t;
            }
        }));
        // HttpServer's dispatcher thread takes its daemon flag from the thread that starts it
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                server.start();
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void stop() {
        if (server != null)
            server.stop(0);
    }

    /** The billing URL, ending in "/": "http://127.0.0.1:<port>/billing/". */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/billing/";
    }

    // ---- test hooks

    /** A file sent to user, served by api/downloadAttachment.jsp. */
    public synchronized void addFile(String user, String fileName, byte[] data) {
        files.put(user + "/" + fileName, data);
    }

    /** A call on a global number (DID): connect time, duration in seconds, rate per minute. */
    public synchronized void addDidCall(String didNumber, String originator, String terminator,
                                        long connectMillis, int seconds, double rate) {
        didCalls.add(new String[]{didNumber, originator, terminator, String.valueOf(connectMillis),
                String.valueOf(seconds), String.valueOf(rate)});
    }

    // ---- dispatch

    private synchronized void serve(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/api/checkRate.jsp")) {
            checkRate(ex, p);
        } else if (path.endsWith("/api/addFundAPI.jsp")) {
            addFund(ex, p);
        } else if (path.endsWith("/profilePictureHandler.do")) {
            profile(ex, p);
        } else if (path.endsWith("/api/rechargeByAPI.jsp")) {
            rechargeByApi(ex, p);
        } else if (path.endsWith("/api/v2/signupWithFirebase.jsp")) {
            signupWithFirebase(ex, p);
        } else if (path.endsWith("/api/rechargeHistoryAPINew.jsp")) {
            rechargeHistory(ex, p);
        } else if (path.endsWith("/api/smsHistoryAPI.jsp")) {
            smsHistory(ex, p);
        } else if (path.endsWith("/api/didCallHistoryAPI.jsp")) {
            didCallHistory(ex, p);
        } else if (path.endsWith("/api/packageHandler.jsp")) {
            packages(ex, p);
        } else if (path.endsWith("/api/didHandler.jsp")) {
            didHandler(ex, p);
        } else if (path.endsWith("/api/downloadAttachment.jsp")) {
            downloadAttachment(ex, p);
        } else {
            reply(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- api/checkRate.jsp (the switch stand-in's prefix rates)

    private void checkRate(HttpExchange ex, Map<String, String> p) throws IOException {
        if (p.containsKey("country")) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Double> r : new java.util.TreeMap<>(servers.rates).entrySet()) {
                if (countryOf(r.getKey()).equalsIgnoreCase(p.get("country")))
                    sb.append(sb.length() == 0 ? "" : "</br>").append(r.getKey()).append(",Voice,").append(money(r.getValue()));
            }
            text(ex, sb.toString());
            return;
        }
        String number = value(p.get("dialedNumber"));
        Double rate = servers.rateFor(number);
        String digits = number.replaceAll("\\D", "");
        text(ex, rate == null ? "Not Found" : money(rate) + "<br/>" + countryOf(digits.startsWith("00") ? digits.substring(2) : digits));
    }

    /** The English country name (as the app's CountryCodes has it) of the country code a number starts with. */
    private static String countryOf(String digits) {
        for (int i = 1; i <= 3 && i <= digits.length(); i++) {
            String region = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.parseInt(digits.substring(0, i)));
            if (!"ZZ".equals(region))
                return new Locale("", region).getDisplayCountry(Locale.ENGLISH);
        }
        return "";
    }

    // ---- api/addFundAPI.jsp

    private void addFund(HttpExchange ex, Map<String, String> p) throws IOException {
        String user = p.get("user");
        if (!p.containsKey("nonce")) {
            text(ex, exists(user) ? "status=110,nonce=" + newNonce(user) : "status=109");
            return;
        }
        int code = check(user, p.get("nonce"), p.get("password"));
        if (code == 0 && "balanceTransfer".equals(p.get("type")))
            code = transfer(user, p.get("pinNoToRecharge"), p.get("transferAmount"));
        else if (code == 0 && "recharge".equals(p.get("type")) && "1".equals(p.get("paymentType")))
            code = voucher(user, p.get("cardNo"));
        else if (code == 0)
            code = 114;
        text(ex, "status=" + code);
    }

    private int transfer(String user, String target, String amountText) {
        double amount;
        try {
            amount = Double.parseDouble(amountText);
        } catch (NumberFormatException | NullPointerException e) {
            return 114;
        }
        if (!exists(target) || target.equals(user))
            return 109;
        if (!(amount > 0))
            return 114;
        if (!debit(user, amount))
            return 120;
        credit(target, amount);
        addRecharge(user, -amount, "Balance transfer to " + target, "balanceTransfer", user);
        addRecharge(target, amount, "Balance transfer from " + user, "balanceTransfer", user);
        return 118;
    }

    private int voucher(String user, String cardNo) {
        Double amount = vouchers.remove(cardNo);
        if (amount == null)
            return 119;
        credit(user, amount);
        addRecharge(user, amount, "Recharge card " + cardNo, "rechargeCard", user);
        return 118;
    }

    // ---- profilePictureHandler.do

    private void profile(HttpExchange ex, Map<String, String> p) throws IOException {
        String user = p.get("username");
        if ("getNonce".equals(p.get("requesttype"))) {
            text(ex, exists(user) ? "status=110,nonce=" + newNonce(user) : "status=109");
            return;
        }
        int code = check(user, p.get("nonce"), p.get("password"));
        if (code != 0) {
            text(ex, "status=" + code);
        } else if ("getProfileInfo".equals(p.get("requesttype"))) {
            String[] pr = profiles.get(user);
            String name = pr == null || pr[0].isEmpty() ? "null" : pr[0];
            String email = pr == null || pr[1].isEmpty() ? "null" : pr[1];
            text(ex, "status=0,\nname=" + name + "<br>emailID=" + email
                    + "<br>nationality=null<br>state=null<br>billingAddress=null");
        } else if ("1".equals(p.get("updateData"))) {
            profiles.put(user, new String[]{value(p.get("name")), value(p.get("emailID"))});
            text(ex, "status=0");
        } else {
            text(ex, "status=114");
        }
    }

    // ---- api/rechargeByAPI.jsp

    private void rechargeByApi(HttpExchange ex, Map<String, String> p) throws IOException {
        String user = p.get("CustomerID");
        String token = p.get("Transaction_Ref");
        double amount;
        try {
            amount = Double.parseDouble(p.get("Amount"));
        } catch (NumberFormatException | NullPointerException e) {
            amount = -1;
        }
        if (!exists(user)) {
            text(ex, "status=109");
        } else if (token == null || token.isEmpty() || !(amount > 0)) {
            text(ex, "status=114");
        } else if (!purchaseTokens.add(token)) {
            text(ex, "138<br/>Payment already received");
        } else {
            credit(user, amount);
            addRecharge(user, amount, "In-app purchase " + value(p.get("prod_id")), value(p.get("paymentType")), user);
            text(ex, "0<br/>Recharge successful");
        }
    }

    // ---- api/v2/signupWithFirebase.jsp

    private void signupWithFirebase(HttpExchange ex, Map<String, String> p) throws IOException {
        String mobile = value(p.get("mobileNumber"));
        String phone = GetTokenResult.phoneOf(p.get("requestID"));
        if (phone == null || !phone.equals(mobile) || mobile.isEmpty()) {
            text(ex, "{\"status\":\"0\",\"description\":\"Invalid token\"}");
            return;
        }
        accounts.signup(mobile);
        String uid = xor(value(p.get("uid")), mobile);
        String answer = xor(xor(password(mobile), uid), mobile);
        text(ex, "{\"status\":\"1\",\"description\":\"Success\",\"password\":" + json(answer) + "}");
    }

    private static String xor(String message, String key) {
        if (key.isEmpty())
            return message;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < message.length(); i++)
            sb.append((char) (message.charAt(i) ^ key.charAt(i % key.length())));
        return sb.toString();
    }

    // ---- api/rechargeHistoryAPINew.jsp

    private void rechargeHistory(HttpExchange ex, Map<String, String> p) throws IOException {
        String user = p.get("user");
        if (!p.containsKey("nonce")) {
            text(ex, exists(user) ? "[{\"statusCode\":110,\"nonce\":\"" + newNonce(user) + "\"}]" : "[{\"statusCode\":109}]");
            return;
        }
        int code = check(user, p.get("nonce"), p.get("password"));
        if (code != 0) {
            text(ex, "[{\"statusCode\":" + code + "}]");
            return;
        }
        long from = number(p.get("fromTime"), Long.MIN_VALUE);
        long to = number(p.get("toTime"), Long.MAX_VALUE);
        StringBuilder sb = new StringBuilder("[{\"statusCode\":0}");
        for (String row : list(recharges, user)) {
            long time = Long.parseLong(row.substring(8, row.indexOf(',')));
            if (time >= from && time <= to)
                sb.append(',').append(row);
        }
        text(ex, sb.append(']').toString());
    }

    private void addRecharge(String user, double amount, String description, String gatewayType, String addedBy) {
        list(recharges, user).add("{\"time\":" + System.currentTimeMillis() + ",\"description\":" + json(description)
                + ",\"amount\":" + money(amount) + ",\"gatewayType\":" + json(gatewayType)
                + ",\"addedBy\":" + json(addedBy) + "}");
    }

    // ---- api/smsHistoryAPI.jsp

    private void smsHistory(HttpExchange ex, Map<String, String> p) throws IOException {
        String user = p.get("user");
        if (!p.containsKey("nonce")) {
            text(ex, exists(user) ? "{\"status\":110,\"nonce\":\"" + newNonce(user) + "\"}" : "{\"status\":109}");
            return;
        }
        int code = check(user, p.get("nonce"), p.get("password"));
        if (code != 0) {
            text(ex, "{\"errorCode\":\"" + code + "\"}");
            return;
        }
        // service type 1: the SMS the account sent through the switch stand-in; else those it received
        boolean sent = "1".equals(p.get("service_type"));
        Accounts.Account me = accounts.get(user);
        long from = number(p.get("from_time"), Long.MIN_VALUE);
        long to = number(p.get("to_time"), Long.MAX_VALUE);
        StringBuilder sb = new StringBuilder();
        for (Accounts.Sms m : sent ? servers.smsLog : me.sms) {
            if ((sent && !m.from.equals(user) && !me.numbers.contains(m.from)) || m.time < from || m.time > to)
                continue;
            Long ref = smsRefs.get(m);
            if (ref == null)
                smsRefs.put(m, ref = nextRef++);
            sb.append(sb.length() == 0 ? "" : ",").append("{\"requestTime\":\"").append(m.time)
                    .append("\",\"smsContent\":").append(json(m.text)).append(sent ? ",\"receiver\":" : ",\"sender\":")
                    .append(json(sent ? m.to : m.from)).append(",\"referenceID\":\"").append(ref).append("\"}");
        }
        text(ex, "{\"errorCode\":\"0\",\"data\":[" + sb + "]}");
    }

    // ---- api/didCallHistoryAPI.jsp

    private void didCallHistory(HttpExchange ex, Map<String, String> p) throws IOException {
        String user = p.get("user");
        if (!p.containsKey("nonce")) {
            text(ex, exists(user) ? "status=110<br/>\nnonce=" + newNonce(user) : "status=109<br/>\nnonce=");
            return;
        }
        int code = check(user, p.get("nonce"), p.get("password"));
        String did = value(p.get("DIDNumber"));
        if (code == 0 && !accounts.get(user).numbers.contains(did))
            code = 114;
        if (code != 0) {
            text(ex, "errorCode=" + code + "<br/>");
            return;
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String from = value(p.get("from_time"));
        String to = value(p.get("to_time"));
        List<String> rows = new ArrayList<>();
        for (String[] c : didCalls) {
            long connect = Long.parseLong(c[3]);
            String d = day.format(new Date(connect));
            if (!c[0].equals(did) || (from.length() >= 10 && d.compareTo(from.substring(0, 10)) < 0)
                    || (to.length() >= 10 && d.compareTo(to.substring(0, 10)) > 0))
                continue;
            int secs = Integer.parseInt(c[4]);
            double rate = Double.parseDouble(c[5]);
            rows.add(c[1] + ";" + c[2] + ";" + time.format(new Date(connect)) + ";"
                    + time.format(new Date(connect + secs * 1000L)) + ";" + secs + ";" + money(rate) + ";"
                    + money(rate * secs / 60.0));
        }
        StringBuilder sb = new StringBuilder("errorCode=0<br/>\ncount=" + rows.size() + "<br/>\n");
        for (String row : rows)
            sb.append(row).append("<br/>\n");
        text(ex, sb.toString());
    }

    // ---- api/packageHandler.jsp

    private void packages(HttpExchange ex, Map<String, String> p) throws IOException {
        String user = p.get("user");
        if (!p.containsKey("nonce")) {
            text(ex, exists(user) ? "{\"status\":\"110\",\"nonce\":\"" + newNonce(user) + "\"}" : "{\"status\":\"109\",\"nonce\":\"\"}");
            return;
        }
        int code = check(user, p.get("nonce"), p.get("password"));
        String type = value(p.get("type"));
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        if (code != 0) {
            text(ex, "{\"status\":\"" + code + "\",\"msg\":\"Authentication failed\"}");
        } else if (type.equals("getAvailablePackages")) {
            StringBuilder sb = new StringBuilder();
            long now = System.currentTimeMillis();
            for (Object[] k : PACKAGES) {
                sb.append(sb.length() == 0 ? "" : ",").append("{\"packageID\":").append(json((String) k[0]))
                        .append(",\"packageName\":").append(json((String) k[1]))
                        .append(",\"totalPackageValue\":\"").append(money((Double) k[2]))
                        .append("\",\"autoRenew\":\"0\",\"activationDate\":\"").append(date.format(new Date(now)))
                        .append("\",\"deActivationDate\":\"").append(date.format(new Date(now + days(k))))
                        .append("\",\"validityPeriod\":\"").append(k[4]).append("\",\"thumbnail\":\"\"")
                        .append(",\"groupID\":\"1\",\"groupName\":\"Call packages\",\"subtitle\":")
                        .append(json(k[3] + " minutes")).append(",\"packageType\":\"1\",\"packageMins\":\"")
                        .append(k[3]).append("\",\"currencySymbol\":\"$\",\"destinationCodes\":\"").append(k[5]).append("\"}");
            }
            text(ex, "{\"status\":\"0\",\"response\":[" + sb + "]}");
        } else if (type.equals("getSubscribedPackages")) {
            StringBuilder sb = new StringBuilder();
            for (String id : accounts.get(user).packages) {
                Object[] k = packageOf(id);
                if (k == null)
                    continue;
                Long activation = activations.get(user + "/" + id);
                long start = activation == null ? System.currentTimeMillis() : activation;
                int mins = (Integer) k[3];
                int used = 0;
                sb.append(sb.length() == 0 ? "" : ",").append("{\"thumbnail\":\"\",\"groupID\":\"1\",\"packageID\":")
                        .append(json((String) k[0])).append(",\"unUsedMin\":\"").append(mins - used)
                        .append("\",\"availableMins\":\"").append(mins - used).append("\",\"packageType\":\"1\",\"packageMins\":\"")
                        .append(mins).append("\",\"packageValue\":\"").append(money((Double) k[2]))
                        .append("\",\"deActivationTime\":\"").append(date.format(new Date(start + days(k))))
                        .append("\",\"subtitle\":").append(json(mins + " minutes")).append(",\"packageName\":")
                        .append(json((String) k[1])).append(",\"activationTime\":\"").append(date.format(new Date(start)))
                        .append("\",\"unUsedBalance\":\"").append(money((Double) k[2] * (mins - used) / mins)).append("\"}");
            }
            text(ex, "{\"status\":\"0\",\"response\":[" + sb + "]}");
        } else if (type.equals("subscribePackage")) {
            Object[] k = packageOf(p.get("packageID"));
            if (k == null) {
                text(ex, "{\"status\":\"114\",\"msg\":\"No such package\"}");
            } else if (!debit(user, (Double) k[2])) {
                text(ex, "{\"status\":\"2\",\"msg\":\"Insufficient balance\"}");
            } else {
                accounts.get(user).packages.add((String) k[0]);
                activations.put(user + "/" + k[0], System.currentTimeMillis());
                addRecharge(user, -(Double) k[2], "Package " + k[1], "package", user);
                text(ex, "{\"status\":\"0\"}");
            }
        } else {
            text(ex, "{\"status\":\"114\",\"msg\":\"Invalid request\"}");
        }
    }

    private static Object[] packageOf(String id) {
        for (Object[] k : PACKAGES) {
            if (k[0].equals(id))
                return k;
        }
        return null;
    }

    private static long days(Object[] k) {
        return (Integer) k[4] * 86400000L;
    }

    // ---- api/didHandler.jsp

    private void didHandler(HttpExchange ex, Map<String, String> p) throws IOException {
        String user = p.get("user");
        if (!p.containsKey("nonce")) {
            text(ex, exists(user) ? "{\"status\":\"110\",\"nonce\":\"" + newNonce(user) + "\"}" : "{\"status\":\"109\",\"nonce\":\"\"}");
            return;
        }
        int code = check(user, p.get("nonce"), p.get("password"));
        String type = value(p.get("type"));
        Did did = null;
        for (Did d : dids) {
            if (d.id.equals(p.get("didID")))
                did = d;
        }
        boolean mine = did != null && user.equals(did.owner);
        if (code != 0) {
            text(ex, "{\"status\":\"" + code + "\",\"msg\":\"Authentication failed\"}");
        } else if (type.equals("getUserDIDs")) {
            StringBuilder sb = new StringBuilder();
            for (Did d : dids) {
                if (user.equals(d.owner))
                    sb.append(sb.length() == 0 ? "" : ",").append(d.owned());
            }
            text(ex, "{\"status\":\"0\",\"response\":[" + sb + "]}");
        } else if (type.equals("getCountries")) {
            List<String> countries = new ArrayList<>();
            for (Did d : dids) {
                if (d.owner == null && !countries.contains(json(d.country)))
                    countries.add(json(d.country));
            }
            text(ex, "{\"status\":\"0\",\"response\":[" + String.join(",", countries) + "]}");
        } else if (type.equals("getDIDs")) {
            StringBuilder sb = new StringBuilder();
            boolean affordable = false;
            for (Did d : dids) {
                if (d.owner == null && d.country.equalsIgnoreCase(p.get("country"))) {
                    affordable |= accounts.get(user).getBalance() >= d.rate;
                    sb.append(sb.length() == 0 ? "" : ",").append("{\"didID\":").append(json(d.id))
                            .append(",\"didNumber\":").append(json(d.number)).append(",\"rate\":\"").append(money(d.rate)).append("\"}");
                }
            }
            text(ex, sb.length() > 0 && !affordable ? "{\"status\":\"2\",\"msg\":\"Insufficient balance\"}"
                    : "{\"status\":\"0\",\"response\":[" + sb + "]}");
        } else if (type.equals("buyDID") && did != null && did.owner == null) {
            if (!debit(user, did.rate)) {
                text(ex, "{\"status\":\"2\",\"msg\":\"Insufficient balance\"}");
                return;
            }
            did.owner = user;
            did.expireDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + 30 * 86400000L));
            accounts.get(user).numbers.add(did.number);
            addRecharge(user, -did.rate, "Global number " + did.number, "globalNumber", user);
            text(ex, "{\"status\":\"0\",\"response\":" + did.owned() + "}");
        } else if (type.equals("setForwardedNumber") && mine) {
            did.forwardedNumber = value(p.get("forwardedNumber"));
            text(ex, "{\"status\":\"0\"}");
        } else if (type.equals("setDoNotDisturb") && mine) {
            did.doNotDisturb = "on".equals(p.get("doNotDisturb"));
            text(ex, "{\"status\":\"0\"}");
        } else if (type.equals("unsubscribeDID") && mine) {
            did.owner = null;
            did.forwardedNumber = "";
            did.doNotDisturb = false;
            accounts.get(user).numbers.remove(did.number);
            text(ex, "{\"status\":\"0\"}");
        } else {
            text(ex, "{\"status\":\"114\",\"msg\":\"Invalid request\"}");
        }
    }

    /** A global number: on sale while owner is null. */
    static class Did {
        final String id, country, number;
        final double rate;
        String owner, forwardedNumber = "", expireDate = "";
        boolean doNotDisturb;

        Did(String id, String country, String number, double rate) {
            this.id = id;
            this.country = country;
            this.number = number;
            this.rate = rate;
        }

        String owned() {
            return "{\"didID\":" + json(id) + ",\"didOwner\":" + json(owner) + ",\"didNumber\":" + json(number)
                    + ",\"forwardedNumber\":" + json(forwardedNumber) + ",\"expireDate\":" + json(expireDate) + "}";
        }
    }

    // ---- api/downloadAttachment.jsp

    private void downloadAttachment(HttpExchange ex, Map<String, String> p) throws IOException {
        String user = p.get("user");
        int code = check(user, p.get("nonce"), p.get("password"));
        byte[] data = files.get(user + "/" + p.get("fileName"));
        if (code == 0 && data == null)
            code = 114;
        if (code != 0) {
            text(ex, "status=" + code);
            return;
        }
        String name = p.get("fileName").toLowerCase(Locale.US);
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") || name.endsWith(".jpeg")
                ? "image/jpeg" : "application/octet-stream";
        reply(ex, 200, type, data);
    }

    // ---- nonce and password check

    private String newNonce(String user) {
        String nonce = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        nonces.put(nonce, user);
        return nonce;
    }

    /** 0 when md5 = md5hex(nonce + user + password) for a nonce given to user; else 109, 106 or 108. */
    private int check(String user, String nonce, String md5) {
        if (!exists(user))
            return 109;
        if (nonce == null || !user.equals(nonces.remove(nonce)))
            return 106;
        return md5hex(nonce + user + password(user)).equals(md5) ? 0 : 108;
    }

    static String md5hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d)
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- request and reply

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        decodeForm(ex.getRequestURI().getRawQuery(), p);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length == 0 || type == null)
            return p;
        if (type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
            String text = new String(body, StandardCharsets.UTF_8);
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int nameAt = part.indexOf("name=\"");
                int bodyAt = part.indexOf("\r\n\r\n");
                if (nameAt < 0 || bodyAt < 0)
                    continue;
                String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
                String value = part.substring(bodyAt + 4);
                p.put(name, value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
            }
        } else {
            decodeForm(new String(body, StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void decodeForm(String form, Map<String, String> p) {
        if (form == null)
            return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                p.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                p.put(key, value);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void text(HttpExchange ex, String body) throws IOException {
        reply(ex, 200, "text/html; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    static String json(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.append('"').toString();
    }

    static String money(double amount) {
        return String.format(Locale.US, "%.4f", amount);
    }

    private static String value(String s) {
        return s == null ? "" : s;
    }

    private static long number(String s, long otherwise) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException | NullPointerException e) {
            return otherwise;
        }
    }

    private static <T> List<T> list(Map<String, List<T>> map, String user) {
        List<T> l = map.get(user);
        if (l == null)
            map.put(user, l = new ArrayList<>());
        return l;
    }

    // ---- the shared accounts

    private boolean exists(String user) {
        return accounts.get(user) != null;
    }

    private String password(String user) {
        return accounts.get(user).password;
    }

    /** Takes amount off the balance if the balance covers it. */
    private boolean debit(String user, double amount) {
        Accounts.Account a = accounts.get(user);
        synchronized (a) {
            if (a.getBalance() < amount)
                return false;
            accounts.debit(user, amount);
            return true;
        }
    }

    private void credit(String user, double amount) {
        accounts.credit(user, amount);
    }
}
