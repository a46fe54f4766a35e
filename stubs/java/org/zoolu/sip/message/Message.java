// Stand-in for the MjSIP stack (org.zoolu), which no registry serves; the SIP work is handed to jain-sip-ri.
package org.zoolu.sip.message;

import gov.nist.javax.sip.header.SIPHeader;

import org.zoolu.sip.header.CallIdHeader;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.header.ViaHeader;
import org.zoolu.sip.provider.SipProvider;

import javax.sip.message.Response;

/**
 * Stand-in for MjSIP's SIP message: a jain-sip request or response (field sip), read and added to
 * by header name.
 */
public class Message
{
    public final javax.sip.message.Message sip;

    public Message(javax.sip.message.Message sip)
    {
        this.sip = sip;
    }

    public boolean hasHeader(String name)
    {
        return sip.getHeader(name) != null;
    }

    /**
     * The first header of that name, or null.
     */
    public Header getHeader(String name)
    {
        SIPHeader header = (SIPHeader) sip.getHeader(name);
        return header == null ? null : new Header(header.getName(), header.getValue());
    }

    /**
     * Adds the header after those of the same name, or on top of all headers.
     */
    public void addHeader(Header header, boolean top)
    {
        try
        {
            javax.sip.header.Header h = SipProvider.headers.createHeader(header.getName(), header.getValue());
            if (top)
            {
                sip.addFirst(h);
            }
            else
            {
                sip.addHeader(h);
            }
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    public ViaHeader getViaHeader()
    {
        return new ViaHeader((javax.sip.header.ViaHeader) sip.getHeader(javax.sip.header.ViaHeader.NAME));
    }

    public boolean hasCallIdHeader()
    {
        return hasHeader(javax.sip.header.CallIdHeader.NAME);
    }

    public CallIdHeader getCallIdHeader()
    {
        return new CallIdHeader(((javax.sip.header.CallIdHeader) sip.getHeader(javax.sip.header.CallIdHeader.NAME)).getCallId());
    }

    /**
     * The status code of a response.
     */
    public int getStatusCode()
    {
        return ((Response) sip).getStatusCode();
    }

    public String getReasonPhrase()
    {
        return ((Response) sip).getReasonPhrase();
    }

    /**
     * The body as text, "" when there is none.
     */
    public String getBody()
    {
        byte[] body = sip.getRawContent();
        return body == null ? "" : new String(body);
    }

    public String toString()
    {
        return sip.toString();
    }
}
