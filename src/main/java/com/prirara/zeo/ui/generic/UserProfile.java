/*
 * Process-wide holder of the user's network details (NAT, outbound and media addresses, ASN
 * information and a hotspot flag), set through plain setters. Balance and database version are not
 * stored here; their getters read the current value from ZeoAppContext or DataObject on every
 * call.
 */
package com.prirara.zeo.ui.generic;

import com.prirara.zeo.service.DataObject;
import com.prirara.zeo.utils.ZeoAppContext;

/**
 * What the screens know of the signed-in user's connection, one object for the whole process.
 */
public class UserProfile {
    private UserProfile() {
    }

    static UserProfile instance;
    String natIp;
    String outboundIp;
    String mediaIp;
    String asnInfo;
    boolean findHotspot;

    /**
     * Created on the first call and returned after that, so all callers share one set of fields
     * for the life of the process.
     */
    public static UserProfile getDataObjectInstance() {
        if (instance == null)
            instance = new UserProfile();
        return instance;
    }

    public String getNatIp() {
        return natIp;
    }

    public void setNatIp(String natIp) {
        this.natIp = natIp;
    }

    public String getOutboundIp() {
        return outboundIp;
    }

    public void setOutboundIp(String outboundIp) {
        this.outboundIp = outboundIp;
    }

    public void setMediaIp(String mediaIp) {
        this.mediaIp = mediaIp;
    }

    public void setAsnInfo(String asnInfo) {
        this.asnInfo = asnInfo;
    }

    public void setFindHotspot(boolean findHotspot) {
        this.findHotspot = findHotspot;
    }

    /**
     * The balance the dialer shows last.
     */
    public String getBalance() {
        return ZeoAppContext.local_balance;
    }

    /**
     * The database version of the operator settings that loadSettings put into DataObject.
     */
    public String getDbv() {
        return DataObject.getDataObjectInstance().getDbver();
    }
}
