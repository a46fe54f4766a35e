/*
 * Runs as a thread that receives the incoming audio. run opens a datagram socket, sends a 10-byte
 * greeting to the endpoint taken from the session reply, then hands each datagram to
 * audio.decodeMedia while running holds. close clears running and closes the socket, so a receive
 * that is waiting throws and the thread ends.
 */
package com.prirara.zeo.media.dualSslAudio;

import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.ui.generic.SettingsActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class UDPReceiver extends Thread {
    DatagramSocket socket = null;
    InetAddress address = null;
    int port = 0;
    int ptime = 200;
    int magic = 100;
    GenericAudio audio;
    boolean running = true;

    public UDPReceiver(String recHost, int recPort, int ptime, GenericAudio audio, int magic) {
        try {
            // If the host cannot be resolved, address stays null and the greeting send in run
            // throws, ending the thread.
            address = InetAddress.getByName(recHost);
            port = recPort;
            this.ptime = ptime;
            this.magic = magic;
            this.audio = audio;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

    }

    public void close() {
        running = false;
        socket.close();
    }

    public void run() {
        try {
            socket = new DatagramSocket();
            // The buffer holds ptime * 20 bytes; with ptime 3 that is 60, and longer datagrams are
            // truncated.
            byte sendBuffer[] = new byte[ptime * 20];
            magic = 12345;
            // The two bytes are written low byte first. Bytes 2 to 9 of the greeting are zero.
            sendBuffer[0] = (byte) magic;
            sendBuffer[1] = (byte) (magic >> 8);
            DatagramPacket greetingPacket =
                    new DatagramPacket(sendBuffer, 10, address, port);
            socket.send(greetingPacket);
            while (running) {
                // Each packet wraps the same array, so decodeMedia must read the data before the
                // next receive overwrites it.
                DatagramPacket packet =
                        new DatagramPacket(sendBuffer, ptime * 20);

                socket.receive(packet);
                if (SettingsActivity.enableLogger)
                    ;
                audio.decodeMedia(packet.getData(), packet.getLength());
            }
        } catch (Exception e) {
            if (SettingsActivity.enableLogger)
                ;
            e.printStackTrace();
        }
    }
}
