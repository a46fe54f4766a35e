// Stand-in for the MjSIP stack (org.zoolu), which no registry serves; the SIP work is handed to jain-sip-ri.
package org.zoolu.sip.message;

import gov.nist.javax.sip.Utils;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.provider.SipProvider;

import java.util.Collections;

import javax.sip.header.HeaderFactory;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;

/**
 * Stand-in for MjSIP's message factory: builds requests with jain-sip.
 */
public class MessageFactory
{
    /**
     * A request of the given method to the recipient, with a body of the given content type
     * ("type/subtype") unless body is null.
     */
    public static Message createMessageRequest(SipProvider provider, NameAddress recipient, NameAddress from, String method, String type, String body)
    {
        return createRequest(provider, recipient.getAddress(), recipient, from, method, type, body);
    }

    /**
     * A new request outside any dialog: fresh Call-ID and From tag, CSeq 1, the provider's Via and
     * a Contact with from's user at the provider's address.
     */
    public static Message createRequest(SipProvider provider, SipURL requestUri, NameAddress to, NameAddress from, String method, String type, String body)
    {
        try
        {
            HeaderFactory h = SipProvider.headers;
            ViaHeader via = provider.createVia();
            Request request = SipProvider.messages.createRequest(requestUri.toSipURI(), method,
                    h.createCallIdHeader(Utils.getInstance().generateCallIdentifier(via.getHost())), h.createCSeqHeader(1L, method),
                    h.createFromHeader(from.toAddress(), Utils.getInstance().generateTag()), h.createToHeader(to.toAddress(), null),
                    Collections.singletonList(via), h.createMaxForwardsHeader(70));
            request.addHeader(h.createContactHeader(provider.contact(from.getAddress().getUserName()).toAddress()));
            if (body != null)
            {
                request.setContent(body, h.createContentTypeHeader(type.split("/")[0], type.split("/")[1]));
            }
            return new Message(request);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException(e);
        }
    }
}
