// Stand-in for the MjSIP stack (org.zoolu), which no registry serves; the SIP work is handed to jain-sip-ri.
package org.zoolu.sip.call;

import org.zoolu.sip.message.Message;

/**
 * Listener of a Call (stand-in for MjSIP's call listener).
 */
public interface CallListener
{
    /**
     * A provisional (1xx) answer.
     */
    void onCallProgress(Call call, Message resp);

    /**
     * A 2xx answer, already acknowledged; sdp is its body.
     */
    void onCallAccepted(Call call, String sdp, Message resp);

    /**
     * A final answer of 300 or more.
     */
    void onCallRefused(Call call, String reason, Message resp);

    void onCallTimeout(Call call);

    /**
     * The far end's BYE, already answered 200.
     */
    void onCallClosed(Call call, Message bye);
}
