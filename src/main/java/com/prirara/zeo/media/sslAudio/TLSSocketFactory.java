/*
 * Wraps an SSLSocketFactory, passing every socket creation and cipher suite query to the wrapped
 * factory. Each new TLS socket that supports TLSv1.1 or TLSv1.2 gets its enabled protocols
 * narrowed to those two. The static handshake helper is called separately, after a socket is
 * created, to finish the handshake with a host name check.
 */
package com.prirara.zeo.media.sslAudio;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TLSSocketFactory  extends SSLSocketFactory {

    private SSLSocketFactory internalSSLSocketFactory;

    public TLSSocketFactory(SSLSocketFactory factory) {
        this.internalSSLSocketFactory = factory;
    }

    private static Socket enableTLSOnSocket(Socket socket) {
        // If the socket supports neither version, its enabled protocols stay as the wrapped
        // factory set them.
        if(socket != null && (socket instanceof SSLSocket) && isTLSServerEnabled((SSLSocket) socket)) {
            ((SSLSocket)socket).setEnabledProtocols(new String[] {"TLSv1.1", "TLSv1.2"});
        }
        return socket;
    }

    /**
     * Completes the handshake and fails unless the server's certificate names the host: from API 24
     * the socket checks it, before that the platform's host name verifier does after the handshake.
     */
    public static void handshake(SSLSocket socket, String host) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SSLParameters params = socket.getSSLParameters();
            // With HTTPS identification set, startHandshake itself fails when the certificate does
            // not name the host.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(params);
        }
        socket.startHandshake();
        // Here the check runs on the finished session, so a mismatch throws and the socket is left
        // open for the caller to close.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && !HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession()))
            throw new SSLPeerUnverifiedException(host);
    }

    private static boolean isTLSServerEnabled(SSLSocket sslSocket) {
        System.out.println("__prova__ :: " + sslSocket.getSupportedProtocols().toString());
        // One supported version is enough for the check to pass.
        for(String protocol : sslSocket.getSupportedProtocols()) {
            if(protocol.equals("TLSv1.1") || protocol.equals("TLSv1.2")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Socket createSocket(String s, int i) throws IOException {
        return enableTLSOnSocket(this.internalSSLSocketFactory.createSocket(s, i));
    }

    @Override
    public Socket createSocket(String s, int i, InetAddress inetAddress, int i2) throws IOException {
        return enableTLSOnSocket(this.internalSSLSocketFactory.createSocket(s, i, inetAddress, i2));
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int i) throws IOException {
        return enableTLSOnSocket(this.internalSSLSocketFactory.createSocket(inetAddress, i));
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int i, InetAddress inetAddress2, int i2) throws IOException {
        return enableTLSOnSocket(this.internalSSLSocketFactory.createSocket(inetAddress, i, inetAddress2, i2));
    }

    @Override
    public Socket createSocket(Socket socket, String s, int i, boolean b) throws IOException {
        // Layers TLS over an existing socket, with the same protocol narrowing.
        return enableTLSOnSocket(this.internalSSLSocketFactory.createSocket(socket, s, i, b));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Cipher suites pass through unchanged; only protocols are narrowed by this factory.
        return this.internalSSLSocketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return this.internalSSLSocketFactory.getSupportedCipherSuites();
    }
}
