// Stand-in for the MjSIP stack (org.zoolu), which no registry serves; the SIP work is handed to jain-sip-ri.
package org.zoolu.sip.provider;

import gov.nist.javax.sip.ListeningPointExt;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;
import gov.nist.javax.sip.stack.HopImpl;

import org.zoolu.net.SocketAddress;
import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.call.Call;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.transaction.TransactionClient;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ListIterator;
import java.util.Properties;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipListener;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Hop;
import javax.sip.address.SipURI;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;

/**
 * Stand-in for MjSIP's SIP provider, handed on to jain-sip: one stack with a listening point for
 * each transport, sending every request over the default transport to the outbound proxy when one
 * is set, else to the request URI's host and port (5060, 5061 for tls, when none is given).
 * Settings are read from the system properties: org.zoolu.sip.timeout is the transaction timeout
 * in ms (64 * T1, default 32000), javax.net.ssl.trustStore (and ...Password) the certificates TLS
 * trusts, and any jain-sip property (gov.nist.javax.sip.*) applies to the stack.
 */
public class SipProvider implements SipListener
{
    public static final javax.sip.address.AddressFactory addresses = new AddressFactoryImpl();

    public static final javax.sip.header.HeaderFactory headers = new HeaderFactoryImpl();

    public static final javax.sip.message.MessageFactory messages = new MessageFactoryImpl();

    static int count = 0;

    String viaAddr;

    int port;

    String ifaddr;

    String transport;

    SipURL outboundProxy;

    SipStack stack;

    /**
     * The jain-sip provider that sends this provider's requests.
     */
    public javax.sip.SipProvider sip;

    public SipProvider(String viaAddr, int port)
    {
        this(viaAddr, port, new String[]{"udp", "tcp"}, viaAddr);
    }

    /**
     * Listens on ifaddr for each of the protocols; the first is the default transport.
     */
    public SipProvider(String viaAddr, int port, String[] protocols, String ifaddr)
    {
        this.viaAddr = viaAddr;
        this.port = port;
        this.ifaddr = ifaddr;
        transport = protocols[0];
        try
        {
            Properties properties = new Properties(System.getProperties());
            properties.setProperty("javax.sip.STACK_NAME", "zoolu-" + port + "-" + count++);
            properties.setProperty("javax.sip.ROUTER_PATH", NextHop.class.getName());
            // jain-sip points its shared logger at each new stack's before setting it up: one at a time.
            synchronized (SipProvider.class)
            {
                stack = new SipStackImpl(properties);
            }
            ((NextHop) stack.getRouter()).provider = this;
            for (String protocol : protocols)
            {
                setDefaultTransport(protocol);
            }
            transport = protocols[0];
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends later requests over this transport, listening on it if not yet.
     */
    public void setDefaultTransport(String transport)
    {
        this.transport = transport;
        try
        {
            if (sip == null || sip.getListeningPoint(transport) == null)
            {
                // tls listens on the next port, as tcp may hold this one.
                ListeningPoint point = stack.createListeningPoint(ifaddr, free(transport.equals("tls") ? port + 1 : port, transport), transport);
                if (sip == null)
                {
                    sip = stack.createSipProvider(point);
                    sip.addSipListener(this);
                }
                else
                {
                    sip.addListeningPoint(point);
                }
            }
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The port if the transport can listen on it now, else one the system finds free: a port
     * picked at random may be held by another socket of the machine.
     */
    int free(int port, String transport) throws IOException
    {
        InetAddress at = InetAddress.getByName(ifaddr);
        try
        {
            return bind(port, at, transport.equals("udp"));
        }
        catch (BindException taken)
        {
            return bind(0, at, transport.equals("udp"));
        }
    }

    static int bind(int port, InetAddress at, boolean udp) throws IOException
    {
        if (udp)
        {
            try (DatagramSocket socket = new DatagramSocket(port, at))
            {
                return socket.getLocalPort();
            }
        }
        try (ServerSocket socket = new ServerSocket(port, 1, at))
        {
            return socket.getLocalPort();
        }
    }

    public void setOutboundProxy(SipURL url)
    {
        outboundProxy = url;
    }

    public SipURL getOutboundProxy()
    {
        return outboundProxy;
    }

    public void halt()
    {
        stack.stop();
    }

    /**
     * The retransmission timer T1 in ms: a transaction times out after 64 * T1.
     */
    public static int getT1()
    {
        return Integer.getInteger("org.zoolu.sip.timeout", 32000) / 64;
    }

    public ViaHeader createVia() throws Exception
    {
        return headers.createViaHeader(viaAddr, sip.getListeningPoint(transport).getPort(), transport, null);
    }

    public NameAddress contact(String user)
    {
        return new NameAddress(new SipURL(user, viaAddr + ":" + sip.getListeningPoint(transport).getPort()));
    }

    /**
     * Sends a keep-alive (CRLF) to the address over the default transport.
     */
    public void sendKeepAlive(SocketAddress address) throws java.io.IOException
    {
        ((ListeningPointExt) sip.getListeningPoint(transport)).sendHeartbeat(address.getHost(), port(address.getPort()));
    }

    int port(int port)
    {
        return port > 0 ? port : transport.equals("tls") ? 5061 : 5060;
    }

    public void processRequest(RequestEvent event)
    {
        // Only a BYE gets an answer here; every other request is dropped with no response, whereas
        // MjSIP's provider passes each received message on to the listener registered for it.
        Request request = event.getRequest();
        // Only a BYE is expected: it is answered 200 and closes its call.
        if (request.getMethod().equals(Request.BYE))
        {
            try
            {
                (event.getServerTransaction() != null ? event.getServerTransaction() : sip.getNewServerTransaction(request))
                        .sendResponse(messages.createResponse(200, request));
            }
            catch (Exception e)
            {
            }
            if (event.getDialog() != null && event.getDialog().getApplicationData() instanceof Call)
            {
                ((Call) event.getDialog().getApplicationData()).onBye(new Message(request));
            }
        }
    }

    public void processResponse(ResponseEvent event)
    {
        if (event.getClientTransaction() != null && event.getClientTransaction().getApplicationData() instanceof TransactionClient)
        {
            ((TransactionClient) event.getClientTransaction().getApplicationData()).onResponse(new Message(event.getResponse()));
        }
    }

    public void processTimeout(TimeoutEvent event)
    {
        if (!event.isServerTransaction() && event.getClientTransaction().getApplicationData() instanceof TransactionClient)
        {
            ((TransactionClient) event.getClientTransaction().getApplicationData()).onTimeout();
        }
    }

    public void processIOException(IOExceptionEvent event)
    {
    }

    public void processTransactionTerminated(TransactionTerminatedEvent event)
    {
    }

    public void processDialogTerminated(DialogTerminatedEvent event)
    {
    }

    /**
     * The stack's router: the next hop of every request is the owning provider's outbound proxy,
     * else the request URI's host and port, over the provider's default transport.
     */
    public static class NextHop implements javax.sip.address.Router
    {
        SipProvider provider;

        public NextHop(SipStack stack, String outboundProxy)
        {
        }

        public Hop getNextHop(Request request)
        {
            SipURI uri = (SipURI) request.getRequestURI();
            SipURL url = provider.outboundProxy;
            return url != null ? new HopImpl(url.getHost(), provider.port(url.getPort()), provider.transport)
                    : new HopImpl(uri.getHost(), provider.port(uri.getPort()), provider.transport);
        }

        public ListIterator getNextHops(Request request)
        {
            return null;
        }

        public Hop getOutboundProxy()
        {
            // This always gives null, even after setOutboundProxy, although a jain-sip Router is
            // meant to return its outbound proxy here; getNextHop applies the proxy instead.
            return null;
        }
    }
}
