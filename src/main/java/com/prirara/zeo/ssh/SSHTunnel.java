/*
 * Holds one process-wide SSH session in static fields and uses it to open local port forwards.
 * init must succeed before pf is called, because pf reads the shared session without a null check.
 * disconnect closes whatever session exists.
 */
package com.prirara.zeo.ssh;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.prirara.zeo.ui.generic.SettingsActivity;

public class SSHTunnel {

    static JSch jsch = new JSch();

    public SSHTunnel() {}

    /**
     * Shared by every caller and every SSHTunnel instance. It is null until the first init and
     * keeps pointing at the last session created, even after a disconnect.
     */
    static Session session = null;

    public static void disconnect(){
        if(session != null){
            session.disconnect();
        }
    }

    public static boolean init(String username, String password, String remotesystem, int remoteport) {
        try {
            // Closes any live session first so that only one connection is held. A session that is
            // no longer connected is simply replaced.
            if( session != null && session.isConnected()){
                session.disconnect();
            }
            session = jsch.getSession(username, remotesystem, remoteport);
            session.setPassword(password);
            session.setConfig("StrictHostKeyChecking", "no");
            // JSch takes this value in milliseconds, so connecting gives up after 10 seconds. Any
            // failure, including a rejected password, makes init return false.
            session.setTimeout(10000);
            session.connect();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean pf(String remoteHost, int remotePort, int localPort){
        try {
            if (!session.isConnected()) // JSch would still bind the local port
                return false;
            // Binds localPort on this device and forwards it to remoteHost:remotePort, with the
            // host resolved from the SSH server's side.
            session.setPortForwardingL(localPort, remoteHost, remotePort);
            boolean enableLogger = SettingsActivity.enableLogger;
            return true;
        } catch (JSchException e) {
            return false;
        }
    }


}
