// Stand-in for the MjSIP stack (org.zoolu), which no registry serves; the SIP work is handed to jain-sip-ri.
package org.zoolu.sip.header;

/**
 * Stand-in for MjSIP's Call-ID header.
 */
public class CallIdHeader extends Header
{
    public CallIdHeader(String callId)
    {
        super("Call-ID", callId);
    }

    public String getCallId()
    {
        return value;
    }
}
