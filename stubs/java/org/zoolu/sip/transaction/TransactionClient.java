// Stand-in for the MjSIP stack (org.zoolu), which no registry serves; the SIP work is handed to jain-sip-ri.
package org.zoolu.sip.transaction;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.SipProvider;

import javax.sip.ClientTransaction;
import javax.sip.message.Request;

/**
 * Stand-in for MjSIP's client transaction, handed on to a jain-sip client transaction: reports the
 * responses and the timeout (after 64 * SipProvider.getT1() ms, or at once when the request can't
 * be sent). Given an account, it answers one 401/407 challenge with an MD5 digest (RFC 2617) of
 * the password, by jain-sip's authentication helper.
 */
public class TransactionClient implements AccountManager, UserCredentials
{
    SipProvider provider;

    Message request;

    TransactionClientListener listener;

    String user;

    String passwd;

    ClientTransaction transaction;

    boolean challenged = false;

    public TransactionClient(SipProvider provider, Message req, TransactionClientListener listener)
    {
        this(provider, req, listener, null, null);
    }

    public TransactionClient(SipProvider provider, Message req, TransactionClientListener listener, String user, String passwd)
    {
        this.provider = provider;
        request = req;
        this.listener = listener;
        this.user = user;
        this.passwd = passwd;
    }

    public void request()
    {
        try
        {
            transaction = provider.sip.getNewClientTransaction((Request) request.sip);
            send();
        }
        catch (Exception e)
        {
            listener.onTransTimeout(this);
        }
    }

    void send() throws Exception
    {
        transaction.setApplicationData(this);
        transaction.setRetransmitTimer(SipProvider.getT1());
        transaction.sendRequest();
    }

    /**
     * The jain-sip transaction now running: after a challenge, the one that answers it.
     */
    public ClientTransaction getTransaction()
    {
        return transaction;
    }

    public void onResponse(Message resp)
    {
        int code = resp.getStatusCode();
        if (code < 200)
        {
            listener.onTransProvisionalResponse(this, resp);
        }
        else if (code < 300)
        {
            listener.onTransSuccessResponse(this, resp);
        }
        else
        {
            // A single 401 or 407 is answered with digest credentials before the listener hears of
            // it, which MjSIP's TransactionClient does not do; it passes every final response of
            // 300 or more straight to onTransFailureResponse.
            if ((code == 401 || code == 407) && passwd != null && !challenged)
            {
                challenged = true;
                try
                {
                    transaction = ((SipStackExt) provider.sip.getSipStack()).getAuthenticationHelper(this, SipProvider.headers)
                            .handleChallenge((javax.sip.message.Response) resp.sip, transaction, provider.sip, 5, true);
                    send();
                    return;
                }
                catch (Exception e)
                {
                }
            }
            listener.onTransFailureResponse(this, resp);
        }
    }

    public void onTimeout()
    {
        listener.onTransTimeout(this);
    }

    public UserCredentials getCredentials(ClientTransaction challenged, String realm)
    {
        return this;
    }

    public String getUserName()
    {
        return user;
    }

    public String getPassword()
    {
        return passwd;
    }

    public String getSipDomain()
    {
        return null;
    }
}
