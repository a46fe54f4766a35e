// Stand-in for the MjSIP stack (org.zoolu), which no registry serves; the SIP work is handed to jain-sip-ri.
package org.zoolu.sip.address;

import org.zoolu.sip.provider.SipProvider;

import javax.sip.address.SipURI;

/**
 * Stand-in for MjSIP's SIP URL: "[sip:][user@]host[:port]", handed to jain-sip as a SipURI.
 * The port is -1 when none is given.
 */
public class SipURL
{
    String user;

    String host;

    int port = -1;

    public SipURL(String url)
    {
        url = url.trim();
        if (url.startsWith("sip:"))
        {
            url = url.substring(4);
        }
        int at = url.lastIndexOf('@');
        if (at >= 0)
        {
            user = url.substring(0, at);
            url = url.substring(at + 1);
        }
        int colon = url.lastIndexOf(':');
        // A single colon, or one after an IPv6 literal's "]", starts the port.
        if (colon > 0 && (url.indexOf(':') == colon || url.startsWith("[") && colon > url.indexOf(']')))
        {
            port = Integer.parseInt(url.substring(colon + 1));
            url = url.substring(0, colon);
        }
        host = url;
    }

    public SipURL(String user, String hostport)
    {
        this(user + "@" + hostport);
    }

    public String getUserName()
    {
        return user;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public SipURI toSipURI() throws java.text.ParseException
    {
        return SipProvider.addresses.createSipURI(user, port > 0 ? host + ":" + port : host);
    }
}
