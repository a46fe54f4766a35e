// Stand-in for the MjSIP stack (org.zoolu), which no registry serves; the SIP work is handed to jain-sip-ri.
package org.zoolu.sip.call;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.message.Message;

/**
 * Stand-in for MjSIP's registration listener, in this project's form: result is the status line
 * ("200 OK", "403 Forbidden") or "Timeout", msg the response (null on timeout).
 */
public interface RegistrationClientListener
{
    void onRegistrationSuccess(RegistrationClient regclient, NameAddress target, NameAddress contact, String result, Message msg);

    void onRegistrationFailure(RegistrationClient regclient, NameAddress target, NameAddress contact, String result, Message msg);
}
