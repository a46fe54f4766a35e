/*
 * Sends a custom SMOUT SIP request with burl and smo headers and passes one value pulled from the
 * reply to a SipCallBack through udpSmOutCallback. The success handler reads the balance header in
 * one of two forms: JSON whose Answer array holds Base64 data, or text that Utils.byteD turns into
 * a string. In both cases the first element of the resulting JSON array, with its spaces removed,
 * is reported. If nothing can be pulled out, the value stays "invalid", while failure and timeout
 * report null; shutdown() halts the instance's own provider.
 */
package com.prirara.zeo.sip;

import android.content.Context;
import android.util.Base64;

import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.utils.Helper;
import com.prirara.zeo.utils.Utils;
import com.prirara.zeo.utils.ZeoAppContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

public class SipSmOutFecth implements TransactionClientListener
{
    SipProvider
            provider;

    /**
     * Set on each send() to the smout user at the chosen address.
     */
    org.zoolu.sip.address.NameAddress
            smoutAddress = null;

    SipCallBack
            callback;

    /**
     * Passed to Utils.byteD when the header is not JSON.
     */
    Context
            context;

    public SipSmOutFecth(SipCallBack cb, Context ctx)
    {
        callback = cb;
        provider = new SipProvider(Utils.getIPAddress(true), Helper.getRandomPortNumber());
        provider.setDefaultTransport("tcp");
        context = ctx;
    }

    public void onTransFailureResponse(TransactionClient transaction, Message resp)
    {
        callback.udpSmOutCallback(ZeoAppContext.SIG_OUTBOUNDSM_FAIL, null);
    }

    public void onTransProvisionalResponse(TransactionClient transaction, Message resp)
    {
    }

    public void onTransSuccessResponse(TransactionClient transaction, Message resp)
    {
        // Reported unchanged when the header is missing, nothing usable is found, or an exception
        // stops the parsing.
        String values = "invalid";

        try
        {
            if (resp.hasHeader("balance"))
            {
                String header = resp.getHeader("balance").getValue();

                boolean enableLogger = SettingsActivity.enableLogger;

                if (Helper.isJSONValid(header))
                {
                    JSONObject jsonObject = new JSONObject(header);

                    // E.g. {"Answer":[{"data":"..."}]}: only the data of the first answer is used,
                    // and an empty or "." value skips decoding.
                    if (jsonObject.has("Answer"))
                    {
                        JSONArray arr = jsonObject.getJSONArray("Answer");
                        String data = arr.getJSONObject(0).getString("data").trim();

                        if (!data.equals("") && !data.equals("."))
                        {
                            // The data is Base64-decoded as UTF-8 text and must itself be a JSON
                            // array, whose first element becomes the value.
                            String decoded = new String(Base64.decode(data.trim(), Base64.NO_PADDING), "UTF-8");

                            if (Helper.isJSONValid(decoded))
                            {
                                JSONArray uu = new JSONArray(decoded.trim());

                                // An empty array leaves "invalid"; e.g. [" 12 34 "] gives "1234".
                                if (uu.length()>0)
                                {
                                    values = uu.get(0).toString().trim();
                                    values = values.replace(" ", "");
                                }
                            }
                        }
                    }
                }
                else
                {
                    // A header that is not JSON is turned into bytes and decoded by Utils.byteD
                    // with the context; the result is handled like the Base64 case.
                    String decoded = Utils.byteD(Utils.getByteArray(header), context);

                    boolean showValues = SettingsActivity.enableLogger;

                    if (Helper.isJSONValid(decoded))
                    {
                        if (Helper.isJSONValid(decoded))
                        {
                            JSONArray uu = new JSONArray(decoded.trim());

                            if (uu.length()>0)
                            {
                                values = uu.get(0).toString().trim();
                                values = values.replace(" ", "");
                            }
                        }
                    }
                }

            }
        }
        catch (Exception ex)
        {
            new StringBuilder(" -- ").append(ex.getMessage());
        }

        callback.udpSmOutCallback(ZeoAppContext.SIG_OUTBOUNDSM_SUCCESS, values);
    }

    public void onTransTimeout(TransactionClient transaction)
    {
        callback.udpSmOutCallback(ZeoAppContext.SIG_OUTBOUNDSM_TIMEOUT, null);
    }

    public void send(String proxydomain, String burl)
    {
        // Only input that matches validateIpAddress is used; any other value is replaced by a
        // fixed address, so the request still has a target.
        if (!Helper.validateIpAddress.matcher(proxydomain).matches())
        {
            proxydomain = "8.8.8.8:443";
        }

        // The same smout user is both the sender and the target.
        smoutAddress = new NameAddress("smout" + "@" + proxydomain);
        SipURL target_url = new SipURL("smout".trim(), proxydomain.trim().replace(" ", ""));
        NameAddress target = new NameAddress(target_url);
        Message req = MessageFactory.createMessageRequest(provider, target, smoutAddress, "SMOUT", "text/plain", "smout");

        // burl must not be null, and its spaces are stripped; the smo header carries the fixed
        // value out.
        req.addHeader(new Header("burl", burl.trim().replace(" ", "")), false);
        req.addHeader(new Header("smo", "out"), false);
        // The reply arrives later through one of the onTrans handlers.
        TransactionClient transaction = new TransactionClient(provider, req, this);
        transaction.request();

    }

    public void shutdown()
    {
        provider.halt();
    }
}
