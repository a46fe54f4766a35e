/*
 * Sends a custom BALANCE SIP request for an access code to a proxy and reports the outcome to a
 * SipCallBack through udpBalanceCallback. send() picks the transport, checks the proxy, builds the
 * request with a burl header and starts a TransactionClient with this object as listener. The
 * transaction then calls one of the handlers: failure and timeout report null, while success pulls
 * a number from the response's balance header, rounds it and prefixes a dollar sign. Each instance
 * owns its own SipProvider on a random local port, which shutdown() halts.
 */
package com.prirara.zeo.sip;

import com.prirara.zeo.logger.Logger;
import com.prirara.zeo.logger.LoggerFactory;
import com.prirara.zeo.utils.Helper;
import com.prirara.zeo.utils.Utils;
import com.prirara.zeo.utils.ZeoAppContext;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

public class SipBalance implements TransactionClientListener
{
    SipProvider
            provider;

    org.zoolu.sip.address.NameAddress
            balanceAddress = null;

    /**
     * Static and shared by all instances; each send() overwrites it with the requested transport.
     */
    public static String
            transmode = "tcp";

    /**
     * Transports accepted by send(); any other value falls back to udp.
     */
    public static String []
            protocols = {"tls", "udp", "tcp"};

    /**
     * Matches an optional sign, optional integer digits, an optional point, at least one digit and
     * an optional exponent, e.g. 12.5, -.75 or 3e2.
     */
    String
            numberPattern = "[-+]?[0-9]*\\.?[0-9]+(?:[eE][-+]?[0-9]+)?";

    SipCallBack
            callback;

    Logger
            log = LoggerFactory.getLogger(SipFetch.class);

    public SipBalance(SipCallBack cb)
    {
        callback = cb;
        // The provider listens on the device IP and a random port and starts with tcp, which
        // send() may replace.
        provider = new SipProvider(Utils.getIPAddress(true), Helper.getRandomPortNumber());
        provider.setDefaultTransport("tcp");
    }

    /**
     * Rounds half up to the given scale and prints without an exponent; e.g. round("12.34567", 4)
     * gives "12.3457" and round("3e2", 4) gives "300.0000". A value BigDecimal cannot parse throws
     * NumberFormatException.
     */
    public static String round(String value, int places)
    {
        BigDecimal bigDecimal = new BigDecimal(value);
        bigDecimal = bigDecimal.setScale(places, BigDecimal.ROUND_HALF_UP);
        return bigDecimal.toPlainString();
    }

    /**
     * Returns the first number found anywhere in the text, or an empty string if there is none;
     * e.g. "USD 15.50 left" yields "15.50".
     */
    public String matches(String instring)
    {
        String
                value = "";

        Pattern
                p = Pattern.compile(numberPattern);

        Matcher
                m = p.matcher(instring);

        if (m.find())
        {
            value = m.group();
        }

        return value;
    }

    public void onTransFailureResponse(TransactionClient transaction, Message resp)
    {
        // A final non-2xx response reports failure with no value.
        callback.udpBalanceCallback(ZeoAppContext.SIG_BALANCE_FAIL, null);
    }

    public void onTransProvisionalResponse(TransactionClient transaction, Message resp)
    {
    }

    public void onTransSuccessResponse(TransactionClient transaction, Message resp)
    {
        String value = "";

        try
        {
            // Without a balance header the callback still reports success, with an empty value.
            if (resp.hasHeader("balance"))
            {
                value = resp.getHeader("balance").getValue();

                // Text that looks like markup or an error message is cleared instead of being
                // scanned for a number.
                if (value.toLowerCase().contains("html")
                        || value.contains("<")
                        || value.toLowerCase().contains("not")
                        || value.toLowerCase().contains("invalid")
                        || value.toLowerCase().contains("error")
                        || value.toLowerCase().contains("timeout"))
                {
                    value = "";
                }
                else
                {

                    value = matches(value);

                    if (!value.equals(""))
                    {
                        // E.g. a header value of "Balance: 12.34567" becomes "$ 12.3457".
                        value = "$ " + round(value, 4);
                    }
                    else
                    {
                        value = "";
                    }
                }
            }

        }
        catch (Exception e)
        {
            new StringBuilder(" -- ").append(e.getMessage());
        }

        // Runs after any outcome of the block above, so an exception during parsing still reports
        // success with whatever value was set before it.
        callback.udpBalanceCallback(ZeoAppContext.SIG_BALANCE_SUCCESS, value);
    }

    public void onTransTimeout(TransactionClient transaction)
    {
        callback.udpBalanceCallback(ZeoAppContext.SIG_BALANCE_TIMEOUT, null);
    }

    public void send(String accesscode, String proxydomain, String burl, String transport)
    {
        try
        {
            // Because the field is static, the last send() on any instance decides the value every
            // instance sees.
            transmode = transport;

            String[] proto = new String[1];
            proto[0] = transmode;

            // An unknown transport, e.g. "sctp", falls back to udp; any exception while setting
            // the transport is swallowed, so the request is still sent.
            if (!Arrays.asList(protocols).contains(transmode))
            {
                proto = new String[1];
                proto[0] = "udp";
            }

            provider.setDefaultTransport(proto[0]);
        }
        catch (Exception ignored)
        {

        }

        // A proxy that is no host name or address is replaced by a fixed address, so the request
        // always has a target.
        if (!Helper.validateHost.matcher(proxydomain).matches())
        {
            proxydomain = "8.8.8.8:443";
        }


        // The From address joins the access code and the proxy untrimmed, while the target URL
        // below uses trimmed values with the spaces removed.
        balanceAddress = new NameAddress(accesscode + "@" + proxydomain);
        SipURL target_url = new SipURL(accesscode.trim(), proxydomain.trim().replace(" ", ""));
        NameAddress target = new NameAddress(target_url);

        Message req = MessageFactory.createMessageRequest(provider, target, balanceAddress, "BALANCE", "text/plain", "balance");

        // burl must not be null; its spaces are stripped before it is sent as a custom header.
        req.addHeader(new Header("burl", burl.trim().replace(" ", "")), false);
        // This object is the listener, so the result arrives later through one of the onTrans
        // handlers.
        TransactionClient transaction = new TransactionClient(provider, req, this);
        transaction.request();

    }

    /**
     * Stops the provider created in the constructor.
     */
    public void shutdown()
    {
        provider.halt();
    }
}
