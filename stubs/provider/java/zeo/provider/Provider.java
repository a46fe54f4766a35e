/*
 * Stand-in for the operator's servers: one program on loopback holding the SIP side, the HTTP side
 * (DNS-over-HTTPS, log collector) and the media endpoints, fed by a small table of operators and
 * accounts.
 */
package zeo.provider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Table lines are "opcode|code|key=value|..." (keys si, hd, ft, ptime, dbver, btype, answer) and
 * "account|user|key=value|..." (keys op, password, balance, expired, answer, regbal: false when
 * REGISTER answers carry no Balance header); "#" starts a comment.
 * answer, when set, replaces the normal reply: a status code such as 521, or "none" for silence.
 */
public class Provider
{
    public static class Operator
    {
        public String code, si = "", hd = "", ft = "", ptime = "{}", dbver = "", btype = "{}";
        public volatile String answer;

        /** The media engine that calls of this operator use: the first field of its mparam. */
        public String engine()
        {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"wifi\"\\s*:\\s*\"([^\":]*):").matcher(ptime);
            return m.find() ? m.group(1) : "tcp";
        }
    }

    public static class Account
    {
        public String user, op = "", password = "", balance = "";
        public volatile boolean expired, regbal = true;
        public volatile String answer;
    }

    public final Map<String, Operator> operators = new ConcurrentHashMap<>();

    public final Map<String, Account> accounts = new ConcurrentHashMap<>();

    public SipSide sip;

    public HttpSide http;

    public MediaSide media;

    Provider(String table)
    {
        for (String line : table.split("\n"))
        {
            String[] f = line.trim().split("\\|");
            if (f.length < 2 || f[0].startsWith("#"))
            {
                continue;
            }
            Operator o = new Operator();
            Account a = new Account();
            o.code = a.user = f[1].trim();
            for (int i = 2; i < f.length; i++)
            {
                String k = f[i].substring(0, f[i].indexOf('=')).trim(), v = f[i].substring(f[i].indexOf('=') + 1).trim();
                switch (k)
                {
                    case "si": o.si = v; break;
                    case "hd": o.hd = v; break;
                    case "ft": o.ft = v; break;
                    case "ptime": o.ptime = v; break;
                    case "dbver": o.dbver = v; break;
                    case "btype": o.btype = v; break;
                    case "op": a.op = v; break;
                    case "password": a.password = v; break;
                    case "balance": a.balance = v; break;
                    case "expired": a.expired = Boolean.parseBoolean(v); break;
                    case "regbal": a.regbal = Boolean.parseBoolean(v); break;
                    case "answer": o.answer = a.answer = v; break;
                    default: throw new IllegalArgumentException("unknown table key " + k);
                }
            }
            if (f[0].trim().equals("opcode"))
            {
                operators.put(o.code, o);
            }
            else
            {
                accounts.put(a.user, a);
            }
        }
    }

    public static Provider start(String table) throws Exception
    {
        Provider p = new Provider(table);
        // Clients in this process trust the SIP side's TLS through the same self-signed keystore.
        if (System.getProperty("javax.net.ssl.trustStore") == null)
        {
            System.setProperty("javax.net.ssl.trustStore", SipSide.KEYSTORE);
            System.setProperty("javax.net.ssl.trustStorePassword", SipSide.KEY_PASSWORD);
        }
        // jain-sip's default cipher list names suites that newer TLS providers no longer offer.
        System.setProperty(SipSide.CIPHERS, SipSide.CIPHER_SUITES);
        p.media = new MediaSide(p);
        p.media.start();
        p.http = new HttpSide(p);
        p.http.start();
        p.sip = new SipSide(p);
        p.sip.start();
        return p;
    }

    public int sipPort(String transport)
    {
        return sip.port(transport);
    }

    /** The DNS-over-HTTPS style answer listing the SIP address: Answer[0].data is unpadded Base64 of ["ip:port"]. */
    public String dohJson()
    {
        String list = "[\"127.0.0.1:" + sipPort("udp") + "\"]";
        return "{\"Answer\":[{\"data\":\"" + Base64.getEncoder().withoutPadding().encodeToString(list.getBytes(StandardCharsets.UTF_8)) + "\"}]}";
    }

    /** The operator an opcode names, also when the app put its prefix before the code. */
    Operator operator(String code)
    {
        for (Operator o : operators.values())
        {
            if (code != null && code.endsWith(o.code))
            {
                return o;
            }
        }
        return null;
    }

    /** The account a user name names, also when the app put its prefix before the name. */
    Account account(String user)
    {
        Account a = user == null ? null : accounts.get(user);
        for (Account b : accounts.values())
        {
            if (a == null && user != null && user.endsWith(b.user))
            {
                a = b;
            }
        }
        return a;
    }

    public void stop()
    {
        if (sip != null) sip.stop();
        if (http != null) http.stop();
        if (media != null) media.stop();
    }

    public static void main(String[] args) throws Exception
    {
        Provider p = start(new String(Files.readAllBytes(Paths.get(args.length > 0 ? args[0] : "stubs/provider/accounts.txt")), StandardCharsets.UTF_8));
        System.out.println("sip udp/tcp 127.0.0.1:" + p.sipPort("udp") + " tls 127.0.0.1:" + p.sipPort("tls")
                + " http 127.0.0.1:" + p.http.port());
        Thread.currentThread().join();
    }
}
