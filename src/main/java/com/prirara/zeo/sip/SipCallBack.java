/*
 * SipInvite reports through callStatusCallback for every call step, with the last argument packed
 * as "mediaIp,callId". It reports through connectedTime with the clock in milliseconds when the
 * call connects.
 */
package com.prirara.zeo.sip;

/**
 * The results of the SIP clients, which SipService hands on to the screens.
 */
public interface SipCallBack
{
    void registrationCallback(int sigStatus, String sigReason, String sip_bal, String nat_ip);

    void callStatusCallback(int sigCallStatus, int sigStatus, String sigReason, int sigType, String mediaIp);

    void udpBalanceCallback(int sigStatus, String sigReason);

    void udpFethCallback(int sigStatus, String sipfeth, String sipOmsHeader1, String sipOmsHeader2, String omsSettings, String dbver, String balSetup);

    void connectedTime(long sigCallStatus);

    void udpSmOutCallback(int sigStatus, String sigReason);
}
