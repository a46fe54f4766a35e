// Stand-in for the MjSIP stack (org.zoolu), which no registry serves; the SIP work is handed to jain-sip-ri.
package org.zoolu.sip.call;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

/**
 * Stand-in for MjSIP's registration client, in this project's form: a REGISTER for target to the
 * registrar with an Expires header and the opcode headers of setOpcode, a digest answer to one
 * challenge with the password, and the outcome to the listener.
 */
public class RegistrationClient implements TransactionClientListener
{
    /**
     * The names of the opcode headers, in setOpcode's order.
     */
    public static final String[] OPCODE_HEADERS = {"opcode", "oparg", "authop", "mp", "did", "dbver"};

    SipProvider provider;

    SipURL registrar;

    NameAddress target;

    NameAddress contact;

    String user;

    String passwd;

    RegistrationClientListener listener;

    String[] opcode = {};

    boolean halted = false;

    /**
     * realm is not stored here, and the challenge is answered from user and password alone;
     * MjSIP's registration client keeps the realm and uses it for its authorization header.
     */
    public RegistrationClient(SipProvider provider, SipURL registrar, NameAddress target, NameAddress contact, String user, String realm, String passwd, RegistrationClientListener listener)
    {
        this.provider = provider;
        this.registrar = registrar;
        this.target = target;
        this.contact = contact;
        this.user = user;
        this.passwd = passwd;
        this.listener = listener;
    }

    public void setOpcode(String type, String arg, String authOp, String field4, String deviceId, String dbver)
    {
        opcode = new String[]{type, arg, authOp, field4, deviceId, dbver};
    }

    /**
     * Adds the opcode headers with these values, in setOpcode's order; a null value is left out.
     */
    public static void addOpcode(Message msg, String... values)
    {
        for (int i = 0; i < values.length; i++)
        {
            if (values[i] != null)
            {
                msg.addHeader(new Header(OPCODE_HEADERS[i], values[i]), false);
            }
        }
    }

    public void register(int expires)
    {
        Message req = MessageFactory.createRequest(provider, registrar, target, target, "REGISTER", null, null);
        req.addHeader(new Header("Expires", String.valueOf(expires)), false);
        addOpcode(req, opcode);
        new TransactionClient(provider, req, this, user, passwd).request();
    }

    public void unregister()
    {
        register(0);
    }

    /**
     * Outcomes that arrive after this are not reported.
     */
    public void halt()
    {
        halted = true;
    }

    public void onTransProvisionalResponse(TransactionClient transaction, Message resp)
    {
    }

    public void onTransSuccessResponse(TransactionClient transaction, Message resp)
    {
        if (!halted)
        {
            listener.onRegistrationSuccess(this, target, contact, resp.getStatusCode() + " " + resp.getReasonPhrase(), resp);
        }
    }

    public void onTransFailureResponse(TransactionClient transaction, Message resp)
    {
        if (!halted)
        {
            listener.onRegistrationFailure(this, target, contact, resp.getStatusCode() + " " + resp.getReasonPhrase(), resp);
        }
    }

    public void onTransTimeout(TransactionClient transaction)
    {
        if (!halted)
        {
            listener.onRegistrationFailure(this, target, contact, "Timeout", null);
        }
    }
}
