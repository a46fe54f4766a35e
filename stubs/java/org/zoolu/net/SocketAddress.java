// Stand-in for the MjSIP stack (org.zoolu), which no registry serves; the SIP work is handed to jain-sip-ri.
package org.zoolu.net;

/**
 * Stand-in for MjSIP's socket address: a host and a port.
 */
public class SocketAddress
{
    String host;

    int port;

    public SocketAddress(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }
}
