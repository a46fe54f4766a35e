/*
 * Registers a SIP account through an outbound proxy and maps each registration result to a status
 * code sent to a SipCallBack through registrationCallback. The constructor reads the transport,
 * database version and an mparam string from the shared DataObject, builds a SipProvider, points
 * it at the checked proxy, and prepares a RegistrationClient with opcode data and a 30-second
 * KeepAlive. start() sends the registration with a 60-second expiry; both result handlers record
 * the Via received address and the Call-ID into received_IP. shutdown() and unregister() clear the
 * active flag, so later failures are not reported.
 */
package com.prirara.zeo.sip;

import android.content.Context;

import com.prirara.zeo.logger.Logger;
import com.prirara.zeo.logger.LoggerFactory;
import com.prirara.zeo.service.DataObject;
import com.prirara.zeo.utils.Helper;
import com.prirara.zeo.utils.Utils;
import com.prirara.zeo.utils.ZeoAppContext;

import java.util.Arrays;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.call.RegistrationClient;
import org.zoolu.sip.call.RegistrationClientListener;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.SipProvider;

public class SipRegister implements RegistrationClientListener
{
    SipProvider
            provider;

    /**
     * Cleared by shutdown() and unregister(); only onRegistrationFailure checks it.
     */
    boolean
            active = true;

    public static String[]
            protocols = {"tls", "udp", "tcp"};

    Logger
            log = LoggerFactory.getLogger(SipRegister.class);

    SipCallBack
            observer;

    String
            UserName;

    String
            Password;

    String
            Domain;

    String
            AuthOpcode;

    String
            Proxy;

    String
            OpcodeType;

    String
            dbver;

    String
            OpcodeArg;

    String
            mparam;

    /**
     * Static, so each new SipRegister overwrites the value for all instances.
     */
    public static String
            transmode = "tcp";

    String
            deviceId = "";

    Context
            context = null;

    RegistrationClient
            registrationClient;

    KeepAlive
            keepAlive;

    /**
     * Holds "received address,Call-ID"; each Call-ID update keeps only the part before the first
     * comma.
     */
    String
            received_IP = "0.0.0.0,0.0.0.0";


    public SipRegister(String uname, String pass, String domain, String hostip, String optype, String argu, SipCallBack observer, String authOp, Context context)
    {
        this.UserName = uname;
        this.Password = pass;
        this.Domain = domain;
        this.AuthOpcode = authOp;

        this.Proxy = hostip.trim().replace(" ", "");

        this.OpcodeType = optype;

        // Spaces are removed from the stored transport before it is checked against protocols.
        transmode = DataObject.getDataObjectInstance().getTransportMode().trim().replace(" ", "");
        dbver = DataObject.getDataObjectInstance().getDbver();

        this.OpcodeArg = argu;

        this.context = context;

        mparam = DataObject.getDataObjectInstance().getMparam();

        // An mparam with fewer than five colon-separated fields is replaced by a default, because
        // field index 4 is read when the opcode is set; e.g. "a:b:c:d" has four fields and is
        // replaced.
        String[] sbParam = mparam.split(":");

        if (sbParam.length <= 4)
        {
            mparam = "udp:001:ccxxxx:16:151";
        }

        this.observer = observer;

        // Registration goes to the domain, and the user at that domain is both the target and the
        // contact.
        SipURL proxy_uri = new SipURL(domain);
        NameAddress target = new NameAddress(uname + "@" + domain);
        NameAddress contact = new NameAddress(uname + "@" + domain);

        // If no device id can be obtained, it stays an empty string.
        try
        {
            deviceId = Utils.uniqueId(context);
        }
        catch (Exception ex)
        {

        }

        String[] proto = new String[1];
        proto[0] = transmode;

        // A transport other than tls, udp or tcp falls back to udp.
        if (!Arrays.asList(protocols).contains(transmode))
        {
            proto = new String[1];
            proto[0] = "udp";
        }

        String hostipx = hostip;

        // The outbound proxy is checked untrimmed. If it is no host name or address it is replaced
        // by a fixed address, while Proxy keeps the trimmed input.
        if (!Helper.validateHost.matcher(hostip).matches())
        {
            hostipx = "8.8.8.8:443";
        }

        // The provider is given only the one chosen transport.
        this.provider = new SipProvider(Utils.getIPAddress(true), Helper.getRandomPortNumber(), proto, "0.0.0.0");
        this.provider.setOutboundProxy(new SipURL(hostipx));

        this.registrationClient = new RegistrationClient(this.provider, proxy_uri, target, contact, uname, null,
                pass, this);

        // Field 4 of mparam is passed as one of the opcode values; with the default mparam that is
        // its last field.
        this.registrationClient.setOpcode(OpcodeType, OpcodeArg, AuthOpcode, mparam.split(":")[4], this.deviceId, dbver);
        // Keep-alives run every 30 seconds towards the outbound proxy, so this must come after
        // setOutboundProxy.
        this.keepAlive = new KeepAlive(this.provider, 30);
    }

    public void onRegistrationFailure(RegistrationClient regclient, NameAddress target, NameAddress contact, String result, Message msg)
    {
        // After shutdown() or unregister(), failures are dropped without a callback.
        if (!this.active)
        {
            return;
        }

        try
        {
            String recvIp = "";

            // A received parameter on the Via header replaces received_IP; errors while reading
            // headers are ignored, so the callback still runs.
            if (msg.hasHeader("Via"))
            {
                if (msg.getViaHeader().hasParameter("received"))
                {
                    recvIp = msg.getViaHeader().getParameter("received");
                    this.received_IP = recvIp;
                }
            }

            if (msg.hasCallIdHeader())
            {
                String sipCallId = msg.getCallIdHeader().getCallId();
                this.received_IP = this.received_IP.split(",")[0] + "," + sipCallId;
            }

        }
        catch (Exception ignored)
        {
        }

        int o;

        // Codes are matched as substrings of the result text in this order, so a result holding
        // both 403 and 500 reports SIG_REG_FORBIDDEN.
        if (result.contains("403") || result.startsWith("403") || result.startsWith("404") || result.contains("404"))
        {
            o = ZeoAppContext.SIG_REG_FORBIDDEN;
            this.observer.registrationCallback(o, result, "", this.received_IP);
        }
        else if (result.contains("520"))
        {
            // 520 and 523 are passed on as plain numbers, not as named constants.
            o = 520;
            this.observer.registrationCallback(o, result, "", this.received_IP);
        }
        else if (result.contains("521"))
        {
            o = ZeoAppContext.SIG_SERVER_RESET;
            this.observer.registrationCallback(o, result, "", this.received_IP);
        }
        else if (result.contains("522"))
        {
            o = ZeoAppContext.SIG_LIMIT_EXCEED;
            this.observer.registrationCallback(o, result, "", this.received_IP);
        }
        else if (result.contains("523"))
        {
            o = 523;
            this.observer.registrationCallback(o, result, "", this.received_IP);
        }
        else if (result.contains("525"))
        {
            o = ZeoAppContext.SIG_DB_VERSION;
            this.observer.registrationCallback(o, result, "", this.received_IP);
        }
        else if (result.contains("487") || result.contains("Timeout") || result.contains("timeout"))
        {
            o = ZeoAppContext.SIG_REG_TIMEOUT;
            this.observer.registrationCallback(o, result, "", this.received_IP);
        }
        else if (result.contains("500"))
        {
            o = ZeoAppContext.SIG_REG_SERVER_ERROR;
            this.observer.registrationCallback(o, result, "", this.received_IP);
        }
        else
        {
            // Any result that matches none of the codes above is reported as SIG_REG_UNKNOWN.
            o = ZeoAppContext.SIG_REG_UNKNOWN;
            this.observer.registrationCallback(o, result, "", this.received_IP);
        }
    }

    public void onRegistrationSuccess(RegistrationClient regclient, NameAddress target, NameAddress contact, String result, Message msg)
    {
        int o;
        String extra = "";

        try
        {
            String value_credit;

            // The third space-separated word of this header, if it holds Total-Limit=, keeps only
            // digits and points; e.g. "Total-Limit=25.50;" gives "$ 25.50". With fewer than three
            // words the index throws and extra stays empty.
            if (msg.toString().contains("200 OK") && msg.hasHeader("iTelSwitchPlus"))
            {
                value_credit = msg.getHeader("iTelSwitchPlus").getValue();

                value_credit = value_credit.trim();

                String[] xValue_credit = value_credit.split(" ");

                if (xValue_credit[2].contains("Total-Limit="))
                {
                    xValue_credit[2] = xValue_credit[2].replaceAll("[^.0-9]", "");
                    extra = "$ " + xValue_credit[2];
                }
            }

            // Read second, so a Balance header overwrites any value from the header above; e.g. "
            // 1 2.5 USD" becomes "$ 12.5".
            if (msg.toString().contains("200 OK") && msg.hasHeader("Balance"))
            {
                value_credit = msg.getHeader("Balance").getValue();
                extra = "$ " + value_credit.trim().replace(" ", "").replaceAll("[^.0-9]", "");
            }
        }
        catch (Exception ex)
        {
            ex.getMessage();
        }

        try
        {
            String recvIp = "";

            if (msg.hasHeader("Via"))
            {
                if (msg.getViaHeader().hasParameter("received"))
                {
                    recvIp = msg.getViaHeader().getParameter("received");
                    this.received_IP = recvIp;
                }
            }

            if (msg.hasCallIdHeader())
            {
                String sipCallId = msg.getCallIdHeader().getCallId();
                this.received_IP = this.received_IP.split(",")[0] + "," + sipCallId;
            }

        }
        catch (Exception ignored)
        {
        }

        // Success is reported whether or not active is set, with extra empty when no credit header
        // could be read.
        o = ZeoAppContext.SIG_REG_SUCCESS;
        this.observer.registrationCallback(o, result, extra, this.received_IP);
    }

    public void shutdown()
    {
        // Clearing active first suppresses failure reports raised while the keep-alive and the
        // provider stop.
        this.active = false;
        this.keepAlive.close();
        this.provider.halt();
    }

    public void start()
    {
        // Requests a registration that expires after 60 seconds.
        this.registrationClient.register(60);
    }

    public void unregister()
    {
        // Marked inactive first, so a failure raised during unregistering is not reported.
        this.active = false;
        this.registrationClient.halt();
        this.registrationClient.unregister();
    }
}
