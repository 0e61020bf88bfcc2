package standin;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the operator's account database: the accounts the switch stand-in (OperatorServers)
 * registers and charges, shared with the billing stand-in. Empty until a test, a try or a signup adds one.
 */
public class Accounts {

    public static class Account {
        public final String user;
        public volatile String password;
        public volatile String currency;
        private double balance;
        /** Phone numbers (DIDs) of the account. */
        public final List<String> numbers = new CopyOnWriteArrayList<>();
        public final List<String> packages = new CopyOnWriteArrayList<>();
        /** SMS addressed to this account (its user name or one of its numbers). */
        public final List<Sms> sms = new CopyOnWriteArrayList<>();

        Account(String user, String password, double balance, String currency) {
            this.user = user;
            this.password = password;
            this.balance = balance;
            this.currency = currency;
        }

        public synchronized double getBalance() {
            return balance;
        }
    }

    public static class Sms {
        public final String from, to, text;
        public final long time = System.currentTimeMillis();

        public Sms(String from, String to, String text) {
            this.from = from;
            this.to = to;
            this.text = text;
        }

        @Override
        public String toString() {
            return from + " -> " + to + ": " + text;
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** Adds (or replaces) an account. */
    public Account add(String user, String password, double balance, String currency) {
        Account a = new Account(user, password, balance, currency);
        accounts.put(user, a);
        return a;
    }

    public Account get(String user) {
        return user == null ? null : accounts.get(user);
    }

    /** The account whose user name or one of whose numbers is the given number, or null. */
    public Account findByNumber(String number) {
        Account a = get(number);
        if (a != null)
            return a;
        for (Account b : accounts.values()) {
            if (b.numbers.contains(number))
                return b;
        }
        return null;
    }

    /** Creates the account of a signup (user = phone number) with a random 6-digit password, or returns the existing one. */
    public synchronized Account signup(String phone) {
        Account a = get(phone);
        if (a == null) {
            a = add(phone, String.format("%06d", random.nextInt(1000000)), 0, "USD");
            a.numbers.add(phone);
        }
        return a;
    }

    /** Takes amount off the balance; returns the new balance. */
    public double debit(String user, double amount) {
        Account a = get(user);
        synchronized (a) {
            a.balance -= amount;
            return a.balance;
        }
    }

    /** Adds amount to the balance; returns the new balance. */
    public double credit(String user, double amount) {
        Account a = get(user);
        synchronized (a) {
            a.balance += amount;
            return a.balance;
        }
    }

    /** Whether user exists and password is its password. */
    public boolean check(String user, String password) {
        Account a = get(user);
        return a != null && a.password.equals(password);
    }
}
