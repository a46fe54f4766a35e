/*
 * Drives one outgoing call. The constructor sets up a SipProvider, makeCall sends the INVITE, and
 * the Call listener methods turn each answer into a status report; acceptance also starts the
 * audio engine. The closed flag is shared between the caller's hangup and the listener callbacks.
 * close and onCallAccepted take the object's lock so that media cannot start after a hang-up. The
 * order of calls is the constructor, makeCall, then hangup or shutdown.
 */
package com.prirara.zeo.sip;

import android.content.Context;

import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.media.codecs.Codec;
import com.prirara.zeo.media.codecs.Codecs;
import com.prirara.zeo.media.dualAudio.DualAudio;
import com.prirara.zeo.media.dualSslAudio.DualSslAudio;
import com.prirara.zeo.media.normalTcpAudio.tcpAudio;
import com.prirara.zeo.media.sslAudio.SSlAudio;
import com.prirara.zeo.media.tcpSpmMedIpAudio.tcpSpmMedIpAudio;
import com.prirara.zeo.media.udp.UdpAudio;
import com.prirara.zeo.media.udp_sp.UdpSpAudio;
import com.prirara.zeo.media.udp_sp.newUdpSpAudio;
import com.prirara.zeo.service.DataObject;
import com.prirara.zeo.utils.Helper;
import com.prirara.zeo.utils.Utils;
import com.prirara.zeo.utils.ZeoAppContext;

import java.util.Arrays;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.call.Call;
import org.zoolu.sip.call.CallListener;
import org.zoolu.sip.call.RegistrationClient;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;

/**
 * One outgoing call through the outbound proxy, over the transport mode SipRegister uses. Each step
 * goes to callStatusCallback(3027 active or 3026 closed, status, reason, SIP status code or 0,
 * "mediaIp,callId"): 3013 Trying, 3014 "Session in progress", 3015 "Connected", and on closing
 * 3016 timeout, 3017 "Call Closed" (BYE either way), 3018 unavailable (480, 5xx), 3019 not found
 * (404, 484, 604), 3022 refused (other answers) or the server's own 520 to 525.
 *
 * The INVITE: "INVITE sip:destination@sipHost", From "sip:user@sipHost", Contact, the opcode
 * headers of REGISTER (opcode, oparg, mp, did, dbver; authop is not known here), a 401/407 answered
 * once with the digest of the password, and an SDP offer (Content-Type application/sdp):
 * v=0, o=user 0 0 IN IP4 ip, s=zeo, c=IN IP4 ip, t=0 0, m=audio port RTP/AVP 18,
 * a=rtpmap:18 G729/8000, a=mparam:mparam (DataObject's, whose first field names the engine).
 * The 200's SDP gives the far end's media: c= address and m=audio port, where the engine sends
 * first, from ports of its own, and takes the answering media on them.
 */
public class SipInvite implements CallListener
{
    SipProvider
            provider;

    SipCallBack
            callBack;

    Context
            context;

    String
            UserName;

    String
            Password;

    String
            Domain;

    String
            OpcodeType;

    String
            OpcodeArg;

    /**
     * Set in makeCall from the INVITE's Call-ID; it appears in every status report.
     */
    String
            callId = "";

    String
            mediaIp = "0.0.0.0";

    Call
            call;

    /**
     * Null until onCallAccepted builds the engine, so a hang-up before then has no media to stop.
     */
    GenericAudio
            audio;

    /**
     * Set when the call ends by any path and never cleared in this class, so each end is reported
     * at most once and late answers are ignored.
     */
    boolean
            closed = false;

    public SipInvite(String uname, String pass, String domain, String hostip, String opcode, String port, SipCallBack callBack, Context context)
    {
        this.UserName = uname;
        this.Password = pass;
        this.Domain = domain;
        this.OpcodeType = opcode;
        this.OpcodeArg = port;
        this.callBack = callBack;
        this.context = context;

        // All spaces are removed from the mode, and a mode not listed in SipRegister.protocols
        // falls back to "udp".
        String transport = DataObject.getDataObjectInstance().getTransportMode().trim().replace(" ", "");

        if (!Arrays.asList(SipRegister.protocols).contains(transport))
        {
            transport = "udp";
        }

        // The SIP stack listens on this device's address and a random local port, with the chosen
        // transport as its only protocol.
        provider = new SipProvider(Utils.getIPAddress(true), Helper.getRandomPortNumber(), new String[]{transport}, "0.0.0.0");
        provider.setOutboundProxy(new SipURL(hostip.trim().replace(" ", "")));
    }

    /**
     * Clears the closed mark the service sets when a call ends, as a new call's engine starts.
     */
    public static void rsetTempInitializer()
    {
        GenericAudio.isCallClosed = false;
    }

    public void makeCall(String destination)
    {
        String mparam = DataObject.getDataObjectInstance().getMparam();
        String[] fields = mparam.split(":");
        String ip = Utils.getIPAddress(true);
        // Stays empty when Utils.uniqueId throws; the INVITE is still sent.
        String deviceId = "";

        try
        {
            deviceId = Utils.uniqueId(context);
        }
        catch (Exception ex)
        {
        }

        // The m=audio port is a fresh random number that nothing in this class listens on.
        String sdp = "v=0\r\no=" + UserName + " 0 0 IN IP4 " + ip + "\r\ns=zeo\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\nm=audio "
                + Helper.getRandomPortNumber() + " RTP/AVP 18\r\na=rtpmap:18 G729/8000\r\na=mparam:" + mparam + "\r\n";

        Message req = MessageFactory.createMessageRequest(provider, new NameAddress(new SipURL(destination.trim().replace(" ", ""), Domain)),
                new NameAddress(UserName + "@" + Domain), "INVITE", "application/sdp", sdp);

        // Field 4 of mparam as on REGISTER, with SipRegister's default for a short mparam.
        RegistrationClient.addOpcode(req, OpcodeType, OpcodeArg, null, fields.length > 4 ? fields[4] : "151", deviceId,
                DataObject.getDataObjectInstance().getDbver());

        callId = req.getCallIdHeader().getCallId();
        // Published before the call is sent, so the engine created on acceptance reads this call's
        // id; tcpSpmMedIpAudio builds its request from it.
        GenericAudio.callID = callId;
        call = new Call(provider, UserName, Password, this);
        call.call(req);
    }

    public void hangup()
    {
        // Reports only when the call was still active, so a second hangup, or one after the far
        // end closed, sends nothing.
        if (isActiveCall())
        {
            close();
            status(ZeoAppContext.SIG_CALL_CLOSED, ZeoAppContext.SIG_INV_DISCONNECT, "Call Closed", 0);
        }
    }

    public void shutdown()
    {
        // Closes the call without a status report, then halts the SIP provider.
        if (isActiveCall())
        {
            close();
        }
        provider.halt();
    }

    public boolean isActiveCall()
    {
        return call != null && !closed;
    }

    public void toggleSpeakerMode(boolean enabled)
    {
        if (audio != null)
        {
            audio.toggleSpeakerMode(enabled);
        }
    }

    public void toggleBluetooth(boolean enabled)
    {
        if (audio != null)
        {
            audio.toggleBluetooth(enabled);
        }
    }

    /**
     * Shares the object's lock with onCallAccepted. Callers check isActiveCall first, so call is
     * non-null here.
     */
    synchronized void close()
    {
        closed = true;
        call.hangup();

        if (audio != null)
        {
            audio.stopStream();
        }
    }

    void status(int callStatus, int sigStatus, String reason, int code)
    {
        callBack.callStatusCallback(callStatus, sigStatus, reason, code, mediaIp + "," + callId);
    }

    public void onCallProgress(Call call, Message resp)
    {
        if (!closed)
        {
            int code = resp.getStatusCode();
            // A 100 is reported as Trying and any other code as Session in progress; the code
            // itself is passed on.
            status(ZeoAppContext.SIG_CALL_ACTIVE, code == 100 ? ZeoAppContext.SIG_INV_TRYING : ZeoAppContext.SIG_INV_RINGING, code == 100 ? "Trying" : "Session in progress", code);
        }
    }

    public synchronized void onCallAccepted(Call call, String sdp, Message resp)
    {
        // An answer to a call hung up meanwhile is closed at once; else the media starts before
        // "Connected" shows, under close()'s lock, so that a hang-up at any moment stops it.
        if (closed)
        {
            call.hangup();
            return;
        }

        int port = 0;

        for (String line : sdp.split("\r?\n"))
        {
            if (line.startsWith("c="))
            {
                mediaIp = line.substring(line.lastIndexOf(' ') + 1).trim();
            }
            else if (line.startsWith("m=audio"))
            {
                port = Integer.parseInt(line.split(" ")[1]);
            }
        }

        // The engine is running before "Connected" and the connect time are reported.
        audio = createAudio(mediaIp, port);
        audio.startStream();

        status(ZeoAppContext.SIG_CALL_ACTIVE, ZeoAppContext.SIG_INV_SUCCESS, "Connected", resp.getStatusCode());
        callBack.connectedTime(System.currentTimeMillis());
    }

    /**
     * The engine named by mparam's first field, with its ptime setting and the G.729-rate codec.
     */
    GenericAudio createAudio(String ip, int port)
    {
        DataObject data = DataObject.getDataObjectInstance();
        // Payload type 18 at 8000 Hz, matching the rtpmap in the offer.
        Codecs.Map map = new Codecs.Map(new Codec(18, 8000));
        int udpPtime = 11;

        try
        {
            // Takes the first comma field of the UDP ptime, such as 20 from "20,30"; a parse
            // failure leaves 11. Only the UDP engines below receive this value.
            udpPtime = Integer.parseInt(data.getUdpPtime().split(",")[0].trim());
        }
        catch (Exception ex)
        {
        }

        // An unknown or empty first field of mparam selects plain UdpAudio. The ssl and dual
        // engines take the SSL ptime, and the tcp ones the TCP ptime.
        switch (data.getMparam().split(":")[0])
        {
            case "tcp":
                return new tcpAudio(context, ip, port, data.getTcpPtime(), map);
            case "tcpspm":
                return new tcpSpmMedIpAudio(context, ip, port, data.getTcpPtime(), map);
            case "ssl":
                return new SSlAudio(context, ip, port, data.getSsLPtime(), map);
            case "dual":
                return new DualAudio(context, ip, port, data.getSsLPtime(), map);
            case "dualssl":
                return new DualSslAudio(context, ip, port, data.getSsLPtime(), map);
            case "udpsp":
                return new UdpSpAudio(context, ip, port, udpPtime, map);
            case "newudpsp":
                return new newUdpSpAudio(context, ip, port, udpPtime, map);
            default:
                return new UdpAudio(context, ip, port, udpPtime, map);
        }
    }

    public void onCallRefused(Call call, String reason, Message resp)
    {
        if (!closed)
        {
            closed = true;
            int code = resp.getStatusCode();
            // 520 to 525 are tested before the general 5xx range, so 522 is reported as 522 while
            // 503 counts as unavailable. 408 maps to timeout; 404, 484 and 604 to not found;
            // anything else, such as 486, to refused.
            int sigStatus = code >= 520 && code <= 525 ? code
                    : code == 404 || code == 484 || code == 604 ? ZeoAppContext.SIG_INV_NOT_FOUND
                    : code == 408 ? ZeoAppContext.SIG_INV_TIMEOUT
                    : code == 480 || code >= 500 && code < 600 ? ZeoAppContext.SIG_INV_SERVICE_UNAVALIABLE : ZeoAppContext.SIG_INV_REFUSED;
            status(ZeoAppContext.SIG_CALL_CLOSED, sigStatus, reason, code);
        }
    }

    public void onCallTimeout(Call call)
    {
        if (!closed)
        {
            closed = true;
            // The code slot carries 408 although no answer arrived.
            status(ZeoAppContext.SIG_CALL_CLOSED, ZeoAppContext.SIG_INV_TIMEOUT, "Timeout", 408);
        }
    }

    public void onCallClosed(Call call, Message bye)
    {
        if (!closed)
        {
            // A BYE from the far end stops the media here and gives the same report as a local
            // hangup.
            closed = true;

            if (audio != null)
            {
                audio.stopStream();
            }

            status(ZeoAppContext.SIG_CALL_CLOSED, ZeoAppContext.SIG_INV_DISCONNECT, "Call Closed", 0);
        }
    }
}
