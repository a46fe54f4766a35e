/*
 * Sends a custom OPCODE SIP request with an obver header to a given address and passes the reply
 * to a SipCallBack through udpFethCallback. A success response is expected to carry six headers
 * (si, hd, ft, ptime, dbver, btype), whose values are passed on in that order; failure and timeout
 * pass nulls. Each instance owns a SipProvider on a random local port, which shutdown() halts.
 */
package com.prirara.zeo.sip;

import com.prirara.zeo.logger.Logger;
import com.prirara.zeo.logger.LoggerFactory;
import com.prirara.zeo.utils.Helper;
import com.prirara.zeo.utils.Utils;
import com.prirara.zeo.utils.ZeoAppContext;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

public class SipFetch implements TransactionClientListener
{
    SipProvider
            provider;

    /**
     * Fixed From address used for every OPCODE request.
     */
    org.zoolu.sip.address.NameAddress
            opcodeAddress = new NameAddress("opcode@dialer.example");

    SipCallBack
            callback;

    Logger
            log = LoggerFactory.getLogger(SipFetch.class);

    public SipFetch(SipCallBack cb)
    {
        callback = cb;
        provider = new SipProvider(Utils.getIPAddress(true), Helper.getRandomPortNumber());
        provider.setDefaultTransport("tcp");
    }

    public void onTransFailureResponse(TransactionClient transaction, Message resp)
    {
        // A final non-2xx response reports failure with every value null.
        callback.udpFethCallback(ZeoAppContext.SIG_FETCH_FAIL, null, null, null, null, null, null);
    }

    public void onTransProvisionalResponse(TransactionClient transaction, Message resp)
    {
    }

    public void onTransSuccessResponse(TransactionClient transaction, Message resp)
    {
        // All six headers are expected on a success response; none is checked with hasHeader
        // before it is read.
        String si = resp.getHeader("si").getValue();
        String hd = resp.getHeader("hd").getValue();
        String ft = resp.getHeader("ft").getValue();
        String ptime = resp.getHeader("ptime").getValue();
        String dbver = resp.getHeader("dbver").getValue();
        String btype = resp.getHeader("btype").getValue();
        callback.udpFethCallback(ZeoAppContext.SIG_FETCH_SUCCESS, si, hd, ft, ptime, dbver, btype);
    }

    public void onTransTimeout(TransactionClient transaction)
    {
        callback.udpFethCallback(ZeoAppContext.SIG_FETCH_TIMEOUT, null, null, null, null, null, null);
    }

    public void send(String ip, String accesscode)
    {
        // Only input that matches validateIpAddress is used; any other value is replaced by a
        // fixed address, so the request still has a target.
        if (!Helper.validateIpAddress.matcher(ip).matches())
        {
            ip = "8.8.8.8:443";
        }

        // The access code becomes the user part of the target URL, and the address with its spaces
        // removed becomes the host part.
        SipURL target_url = new SipURL(accesscode.trim(), ip.trim().replace(" ", ""));
        NameAddress target = new NameAddress(target_url);

        Message req = MessageFactory.createMessageRequest(provider, target, opcodeAddress, "OPCODE", "text/plain", "opcode");

        req.addHeader(new Header("obver", "sip"), false);

        // The reply reaches this object through one of the onTrans handlers.
        new TransactionClient(provider, req, this).request();
    }

    public void shutdown()
    {
        provider.halt();
    }
}
