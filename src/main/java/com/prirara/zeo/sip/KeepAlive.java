/*
 * Builds a SipKeepAlive aimed at the SIP provider's outbound proxy, repeating every given number
 * of seconds, and stops it through close().
 */
package com.prirara.zeo.sip;

import org.zoolu.net.SocketAddress;
import org.zoolu.sip.provider.SipKeepAlive;
import org.zoolu.sip.provider.SipProvider;

public class KeepAlive extends Thread
{
    boolean
            running = true;

    SipProvider
            provider;

    SipKeepAlive
            keepAlive;

    public KeepAlive(SipProvider sipProvider, long seconds)
    {
        provider = sipProvider;

        // The provider's outbound proxy must already be set, as SipRegister does before building
        // this object; its host and port become the keep-alive target.
        SocketAddress socketAddress = new SocketAddress(provider.getOutboundProxy().getHost(), provider.getOutboundProxy().getPort());
        // The period is converted to milliseconds, so 30 seconds becomes 30000 ms.
        keepAlive = new SipKeepAlive(provider, socketAddress, seconds * 1000L);
    }

    public void close()
    {
        running = false;
        keepAlive.halt();
    }
}
