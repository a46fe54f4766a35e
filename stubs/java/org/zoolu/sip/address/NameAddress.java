// Stand-in for the MjSIP stack (org.zoolu), which no registry serves; the SIP work is handed to jain-sip-ri.
package org.zoolu.sip.address;

import org.zoolu.sip.provider.SipProvider;

import javax.sip.address.Address;

/**
 * Stand-in for MjSIP's name address: a SIP URL as used in To, From and Contact, handed to
 * jain-sip as an Address.
 */
public class NameAddress
{
    SipURL url;

    public NameAddress(String url)
    {
        this(new SipURL(url));
    }

    public NameAddress(SipURL url)
    {
        this.url = url;
    }

    public SipURL getAddress()
    {
        return url;
    }

    public Address toAddress() throws java.text.ParseException
    {
        return SipProvider.addresses.createAddress(url.toSipURI());
    }
}
