// Stand-in for the MjSIP stack (org.zoolu), which no registry serves; the SIP work is handed to jain-sip-ri.
package org.zoolu.sip.call;

import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

import java.util.Timer;
import java.util.TimerTask;

import javax.sip.Dialog;
import javax.sip.header.CSeqHeader;
import javax.sip.message.Request;

/**
 * Stand-in for MjSIP's call: one outgoing INVITE dialog, handed on to jain-sip. The INVITE answers
 * one digest challenge with the password, a 2xx is acknowledged, hangup sends BYE (or CANCEL while
 * unanswered), and the far end's BYE reaches the listener.
 */
public class Call implements TransactionClientListener
{
    SipProvider provider;

    String user;

    String passwd;

    CallListener listener;

    TransactionClient invite;

    Dialog dialog;

    boolean answered = false;

    public Call(SipProvider provider, String user, String passwd, CallListener listener)
    {
        this.provider = provider;
        this.user = user;
        this.passwd = passwd;
        this.listener = listener;
    }

    /**
     * Sends the INVITE, built by MessageFactory. Without a final answer after a transaction's
     * timeout (64 * T1), also when the far end rings, it is cancelled as timed out.
     */
    public void call(Message invite)
    {
        this.invite = new TransactionClient(provider, invite, this, user, passwd);
        this.invite.request();
        final Timer timer = new Timer(true);
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                timer.cancel();
                if (!answered)
                {
                    hangup();
                    onTransTimeout(null);
                }
            }
        }, 64L * SipProvider.getT1());
    }

    public void hangup()
    {
        try
        {
            if (dialog != null)
            {
                dialog.sendRequest(provider.sip.getNewClientTransaction(dialog.createRequest(Request.BYE)));
                dialog = null;
            }
            else if (invite != null)
            {
                provider.sip.getNewClientTransaction(invite.getTransaction().createCancel()).sendRequest();
            }
        }
        catch (Exception e)
        {
        }
    }

    public void onBye(Message bye)
    {
        dialog = null;
        listener.onCallClosed(this, bye);
    }

    public void onTransProvisionalResponse(TransactionClient transaction, Message resp)
    {
        listener.onCallProgress(this, resp);
    }

    public void onTransSuccessResponse(TransactionClient transaction, Message resp)
    {
        answered = true;
        try
        {
            dialog = transaction.getTransaction().getDialog();
            dialog.setApplicationData(this);
            dialog.sendAck(dialog.createAck(((CSeqHeader) resp.sip.getHeader(CSeqHeader.NAME)).getSeqNumber()));
        }
        catch (Exception e)
        {
        }
        listener.onCallAccepted(this, resp.getBody(), resp);
    }

    public void onTransFailureResponse(TransactionClient transaction, Message resp)
    {
        answered = true;
        listener.onCallRefused(this, resp.getReasonPhrase(), resp);
    }

    public void onTransTimeout(TransactionClient transaction)
    {
        answered = true;
        listener.onCallTimeout(this);
    }
}
