// Stand-in for the MjSIP stack (org.zoolu), which no registry serves; the SIP work is handed to jain-sip-ri.
package org.zoolu.sip.header;

/**
 * Stand-in for MjSIP's Via header, reading the parameters of jain-sip's.
 */
public class ViaHeader extends Header
{
    javax.sip.header.ViaHeader via;

    public ViaHeader(javax.sip.header.ViaHeader via)
    {
        super("Via", ((gov.nist.javax.sip.header.SIPHeader) via).getValue());
        this.via = via;
    }

    public boolean hasParameter(String name)
    {
        return via.getParameter(name) != null;
    }

    public String getParameter(String name)
    {
        return via.getParameter(name);
    }
}
