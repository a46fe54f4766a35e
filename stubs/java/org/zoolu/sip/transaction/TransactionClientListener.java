// Stand-in for the MjSIP stack (org.zoolu), which no registry serves; the SIP work is handed to jain-sip-ri.
package org.zoolu.sip.transaction;

import org.zoolu.sip.message.Message;

/**
 * Stand-in for MjSIP's client transaction listener.
 */
public interface TransactionClientListener
{
    void onTransProvisionalResponse(TransactionClient transaction, Message resp);

    void onTransSuccessResponse(TransactionClient transaction, Message resp);

    void onTransFailureResponse(TransactionClient transaction, Message resp);

    void onTransTimeout(TransactionClient transaction);
}
