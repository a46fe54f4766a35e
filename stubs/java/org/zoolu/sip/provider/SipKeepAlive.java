// Stand-in for the MjSIP stack (org.zoolu), which no registry serves; the SIP work is handed to jain-sip-ri.
package org.zoolu.sip.provider;

import org.zoolu.net.SocketAddress;

/**
 * Stand-in for MjSIP's keep-alive: from its creation until halt, sends a keep-alive through the
 * provider to the address every delta_time ms.
 */
public class SipKeepAlive extends Thread
{
    SipProvider provider;

    SocketAddress target;

    long deltaTime;

    boolean stopped = false;

    public SipKeepAlive(SipProvider provider, SocketAddress target, long delta_time)
    {
        this.provider = provider;
        this.target = target;
        deltaTime = delta_time;
        setDaemon(true);
        start();
    }

    public void run()
    {
        while (!stopped)
        {
            try
            {
                sleep(deltaTime);
                provider.sendKeepAlive(target);
            }
            catch (InterruptedException e)
            {
            }
            catch (Exception e)
            {
                // An unreachable address is tried again next time.
            }
        }
    }

    public void halt()
    {
        stopped = true;
        interrupt();
    }
}
