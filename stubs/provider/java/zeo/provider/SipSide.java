/*
 * Stand-in for the operator's servers: the SIP side (OPCODE, BALANCE, SMOUT, REGISTER with digest,
 * INVITE/ACK/BYE) on UDP and TCP sharing one port and TLS on another, over jain-sip.
 */
package zeo.provider;

import gov.nist.javax.sip.stack.SIPTransaction;

import java.math.BigInteger;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The TLS side uses the self-signed stubs/provider/provider.p12 (PKCS12, password KEY_PASSWORD);
 * a client trusts it by taking the same file as its trust store.
 */
public class SipSide implements SipListener
{
    public static final String KEYSTORE = Paths.get("stubs/provider/provider.p12").toAbsolutePath().toString();

    public static final String KEY_PASSWORD = "zeoprovider";

    static final String CIPHERS = "gov.nist.javax.sip.ENABLED_CIPHER_SUITES";

    static final String CIPHER_SUITES = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384 TLS_RSA_WITH_AES_128_GCM_SHA256";

    static final AtomicInteger stacks = new AtomicInteger();

    /** user -> Contact of each account registered now. */
    public final Map<String, String> registered = new ConcurrentHashMap<>();

    /** Call-ID -> the BYE that ends each answered call from this side. */
    final Map<String, Request> calls = new ConcurrentHashMap<>();

    final Set<String> nonces = ConcurrentHashMap.newKeySet();

    final Provider p;

    SipStack stack;

    SipProvider sip;

    AddressFactory addresses;

    HeaderFactory headers;

    MessageFactory messages;

    int port, tlsPort;

    public SipSide(Provider p)
    {
        this.p = p;
    }

    public void start() throws Exception
    {
        Properties props = new Properties();
        props.setProperty("javax.sip.STACK_NAME", "zeo-provider-" + stacks.incrementAndGet());
        props.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "off");
        props.setProperty("javax.net.ssl.keyStore", KEYSTORE);
        props.setProperty("javax.net.ssl.keyStorePassword", KEY_PASSWORD);
        props.setProperty("javax.net.ssl.keyStoreType", "PKCS12");
        props.setProperty("javax.net.ssl.trustStore", KEYSTORE);
        props.setProperty("gov.nist.javax.sip.TLS_CLIENT_AUTH_TYPE", "Disabled");
        props.setProperty(CIPHERS, CIPHER_SUITES);
        // Built directly, not through SipFactory, so the stack's classes are the ones this class sees.
        stack = new gov.nist.javax.sip.SipStackImpl(props);
        addresses = new gov.nist.javax.sip.address.AddressFactoryImpl();
        headers = new gov.nist.javax.sip.header.HeaderFactoryImpl();
        messages = new gov.nist.javax.sip.message.MessageFactoryImpl();
        port = freePort(true);
        tlsPort = freePort(false);
        sip = stack.createSipProvider(stack.createListeningPoint("127.0.0.1", port, "udp"));
        sip.addListeningPoint(stack.createListeningPoint("127.0.0.1", port, "tcp"));
        sip.addListeningPoint(stack.createListeningPoint("127.0.0.1", tlsPort, "tls"));
        sip.addSipListener(this);
    }

    /** A loopback port free for TCP and, when asked, for UDP too. */
    static int freePort(boolean udp) throws Exception
    {
        while (true)
        {
            try (ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
            {
                if (udp)
                {
                    new DatagramSocket(s.getLocalPort(), InetAddress.getLoopbackAddress()).close();
                }
                return s.getLocalPort();
            }
            catch (java.net.BindException e)
            {
            }
        }
    }

    public int port(String transport)
    {
        return transport.equalsIgnoreCase("tls") ? tlsPort : port;
    }

    public void stop()
    {
        if (stack != null)
        {
            stack.stop();
        }
    }

    /** Ends each answered call from the server side with a BYE. */
    public void hangUpAll()
    {
        for (String id : calls.keySet())
        {
            try
            {
                sip.getNewClientTransaction(calls.remove(id)).sendRequest();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public void processRequest(RequestEvent event)
    {
        Request r = event.getRequest();
        try
        {
            if (r.getMethod().equals(Request.ACK))
            {
                return;
            }
            ServerTransaction st = event.getServerTransaction() != null ? event.getServerTransaction() : sip.getNewServerTransaction(r);
            String target = ((SipURI) r.getRequestURI()).getUser();
            String from = ((SipURI) ((FromHeader) r.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
            switch (r.getMethod())
            {
                case "OPCODE":
                    opcode(st, r, p.operator(target));
                    break;
                case "BALANCE":
                    balance(st, r);
                    break;
                case "SMOUT":
                    reply(st, r, 200, "balance", p.dohJson());
                    break;
                case Request.REGISTER:
                    register(st, r, p.account(((SipURI) ((ToHeader) r.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser()));
                    break;
                case Request.INVITE:
                    invite(st, r, p.account(from));
                    break;
                case Request.BYE:
                    // A BYE gets 200 whether or not its Call-ID is in calls, while RFC 3261 has a
                    // user agent answer a BYE that matches no dialog with 481.
                    calls.remove(((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId());
                    reply(st, r, 200);
                    break;
                // CANCEL gets a plain 200 here and nothing more, while a registrar or user agent
                // following RFC 3261 also ends a still-pending INVITE with 487. INVITEs in this
                // stub are answered at once, so none stays pending.
                case Request.CANCEL:
                case Request.OPTIONS:
                    reply(st, r, 200);
                    break;
                default:
                    // This 405 carries no Allow header, which RFC 3261 requires on every 405
                    // response.
                    reply(st, r, 405);
            }
        }
        catch (javax.sip.TransactionAlreadyExistsException retransmission)
        {
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    void opcode(ServerTransaction st, Request r, Provider.Operator o) throws Exception
    {
        if (o == null)
        {
            reply(st, r, 404);
        }
        else if (!overridden(st, r, o.answer))
        {
            reply(st, r, 200, "si", o.si, "hd", o.hd, "ft", o.ft, "ptime", o.ptime, "dbver", o.dbver, "btype", o.btype);
        }
    }

    /** burl carries the balance setup's query with the user and password filled in, e.g. "u=alice&p=secret&o=code". */
    void balance(ServerTransaction st, Request r) throws Exception
    {
        String burl = r.getHeader("burl") == null ? "" : ((javax.sip.header.ExtensionHeader) r.getHeader("burl")).getValue();
        Provider.Account a = p.account(query(burl, "u"));
        if (a == null || !a.password.equals(query(burl, "p")))
        {
            reply(st, r, 403);
        }
        else if (!overridden(st, r, a.answer))
        {
            reply(st, r, a.expired ? 520 : 200, "balance", a.balance);
        }
    }

    static String query(String url, String key)
    {
        Matcher m = Pattern.compile("(?:^|[?&])" + key + "=([^&]*)").matcher(url);
        return m.find() ? m.group(1) : null;
    }

    void register(ServerTransaction st, Request r, Provider.Account a) throws Exception
    {
        if (a != null && overridden(st, r, a.answer))
        {
            return;
        }
        AuthorizationHeader auth = (AuthorizationHeader) r.getHeader(AuthorizationHeader.NAME);
        if (auth == null || !nonces.contains(auth.getNonce()))
        {
            String nonce = new BigInteger(64, new SecureRandom()).toString(16);
            nonces.add(nonce);
            WWWAuthenticateHeader challenge = headers.createWWWAuthenticateHeader("Digest");
            challenge.setRealm(((SipURI) r.getRequestURI()).getHost());
            challenge.setNonce(nonce);
            challenge.setAlgorithm("MD5");
            Response resp = response(r, 401);
            resp.addHeader(challenge);
            st.sendResponse(resp);
            return;
        }
        String ha1 = md5(auth.getUsername() + ":" + auth.getRealm() + ":" + (a == null ? "" : a.password));
        String ha2 = md5(r.getMethod() + ":" + auth.getURI());
        // The challenge offers no qop, so the expected response is MD5(HA1:nonce:HA2), with no nc
        // or cnonce folded in as RFC 2617 does when qop=auth is in play. A nonce stays in nonces
        // once issued, so any earlier nonce is accepted again.
        if (a == null || !auth.getResponse().equalsIgnoreCase(md5(ha1 + ":" + auth.getNonce() + ":" + ha2)))
        {
            reply(st, r, 403);
            return;
        }
        if (a.expired)
        {
            reply(st, r, 520);
            return;
        }
        ContactHeader contact = (ContactHeader) r.getHeader(ContactHeader.NAME);
        int expires = r.getExpires() != null ? r.getExpires().getExpires() : 3600;
        if (contact != null && contact.getExpires() >= 0)
        {
            expires = contact.getExpires();
        }
        if (expires == 0 || contact == null)
        {
            registered.remove(a.user);
        }
        else
        {
            registered.put(a.user, contact.getAddress().toString());
        }
        Response resp = a.regbal ? response(r, 200, "Balance", a.balance) : response(r, 200);
        if (contact != null)
        {
            resp.addHeader(contact);
            resp.addHeader(headers.createExpiresHeader(expires));
        }
        st.sendResponse(resp);
    }

    void invite(ServerTransaction st, Request r, Provider.Account a) throws Exception
    {
        if (a == null)
        {
            reply(st, r, 403);
            return;
        }
        if (overridden(st, r, a.answer))
        {
            return;
        }
        if (a.expired)
        {
            reply(st, r, 520);
            return;
        }
        st.sendResponse(response(r, 100));
        st.sendResponse(response(r, 180));
        Provider.Operator o = p.operator(a.op);
        String offer = r.getRawContent() == null ? "" : new String(r.getRawContent(), StandardCharsets.UTF_8);
        Matcher pt = Pattern.compile("m=audio \\d+ \\S+ (\\d+)").matcher(offer);
        // The offer's a=mparam is the operator's mparam setting as the app picked it for its bearer.
        Matcher mp = Pattern.compile("a=mparam:([^:\\r\\n]+)").matcher(offer);
        String engine = mp.find() ? mp.group(1) : o == null ? "tcp" : o.engine();
        long session = System.currentTimeMillis();
        String sdp = "v=0\r\no=zeo " + session + " " + session + " IN IP4 127.0.0.1\r\ns=call\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=audio " + p.media.portFor(engine) + " RTP/AVP " + (pt.find() ? pt.group(1) : "18") + "\r\n";
        Response ok = response(r, 200);
        String transport = ((ViaHeader) r.getHeader(ViaHeader.NAME)).getTransport().toLowerCase();
        SipURI me = addresses.createSipURI(((SipURI) r.getRequestURI()).getUser(), "127.0.0.1:" + port(transport));
        me.setTransportParam(transport);
        ok.addHeader(headers.createContactHeader(addresses.createAddress(me)));
        ok.setContent(sdp, headers.createContentTypeHeader("application", "sdp"));
        st.sendResponse(ok);
        calls.put(((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId(), bye(st, r, ok, transport));
    }

    /** A BYE for an answered INVITE, sent back to the address the INVITE came from. */
    Request bye(ServerTransaction st, Request invite, Response ok, String transport) throws Exception
    {
        FromHeader caller = (FromHeader) invite.getHeader(FromHeader.NAME);
        ToHeader callee = (ToHeader) ok.getHeader(ToHeader.NAME);
        SipURI uri = addresses.createSipURI(((SipURI) caller.getAddress().getURI()).getUser(),
                ((SIPTransaction) st).getPeerAddress() + ":" + ((SIPTransaction) st).getPeerPort());
        uri.setTransportParam(transport);
        return messages.createRequest(uri, Request.BYE, (CallIdHeader) invite.getHeader(CallIdHeader.NAME),
                headers.createCSeqHeader(1L, Request.BYE),
                headers.createFromHeader(callee.getAddress(), callee.getTag()),
                headers.createToHeader(caller.getAddress(), caller.getTag()),
                java.util.Collections.singletonList(headers.createViaHeader("127.0.0.1", port(transport), transport, null)),
                headers.createMaxForwardsHeader(70));
    }

    /** Sends the status that a table's answer field names, or nothing for "none"; false when unset. */
    boolean overridden(ServerTransaction st, Request r, String answer) throws Exception
    {
        if (answer == null || answer.isEmpty())
        {
            return false;
        }
        if (!answer.equals("none"))
        {
            reply(st, r, Integer.parseInt(answer));
        }
        return true;
    }

    void reply(ServerTransaction st, Request r, int code, String... nameValues) throws Exception
    {
        st.sendResponse(response(r, code, nameValues));
    }

    Response response(Request r, int code, String... nameValues) throws Exception
    {
        Response resp = messages.createResponse(code, r);
        for (int i = 0; i + 1 < nameValues.length; i += 2)
        {
            resp.addHeader(headers.createHeader(nameValues[i], nameValues[i + 1]));
        }
        ToHeader to = (ToHeader) resp.getHeader(ToHeader.NAME);
        if (code > 100 && to.getTag() == null)
        {
            // One tag for every response to the same request.
            to.setTag(Integer.toHexString(System.identityHashCode(r)));
        }
        return resp;
    }

    static String md5(String text) throws Exception
    {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    public void processResponse(ResponseEvent event)
    {
    }

    public void processTimeout(TimeoutEvent event)
    {
    }

    public void processIOException(IOExceptionEvent event)
    {
    }

    public void processTransactionTerminated(TransactionTerminatedEvent event)
    {
    }

    public void processDialogTerminated(DialogTerminatedEvent event)
    {
    }
}
