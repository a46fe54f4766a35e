/*
 * A thread that opens an unbound UDP socket, sends one 10-byte datagram to the resolved host and
 * port, then receives datagrams into a single reused buffer and passes each payload to decodeMedia
 * until close is called. The constructor only stores settings and resolves the host; an unknown
 * host is printed and leaves address null. close clears running and closes the socket, which makes
 * a blocked receive throw and ends run through its catch.
 */
package com.prirara.zeo.media.dualSslAudio2;

import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.ui.generic.SettingsActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class UDPReceiver extends Thread {

    DatagramSocket socket = null;
    InetAddress address = null;
    int port = 0,ptime = 200, magic = 100;
    boolean running = true;
    GenericAudio audio;

    public UDPReceiver(String host, int port, int ptime, GenericAudio audio,int magic){
        try {
            if(SettingsActivity.enableLogger){
                new StringBuilder("ip :   ").append(host).append(" port =").append(port);
            }

            this.address =  InetAddress.getByName(host);
            this.port = port;
            this.ptime = ptime;
            this.magic = magic;
            this.audio = audio;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    public void close(){
        this.running = false;
        this.socket.close();
    }

    @Override
    public void run(){

        try {
            socket = new DatagramSocket();
            int magicReceiveByte = 20;
            // Sized at 20 bytes per ptime unit: the default ptime of 200 gives a 4000-byte buffer,
            // which is also the largest datagram accepted.
            byte[] buffer = new byte[ptime * magicReceiveByte];

            this.magic = 12345;
            // The value written is always 12345, since run overwrites the constructor's magic; its
            // low byte goes first, then the next byte.
            buffer[0] = (byte) (this.magic);
            buffer[1] = (byte) (this.magic >> 8);
            // Only the first 10 bytes of the buffer are sent, and all but the first two are still
            // zero at this point.
            DatagramPacket magicPacket = new DatagramPacket(buffer,10,this.address,this.port);


            socket.send(magicPacket);
            while (running) {
                // A fresh packet on each pass keeps the full buffer length as the limit, because
                // receive shrinks a packet's length to the size of the datagram it got.
                DatagramPacket packet = new DatagramPacket(buffer, ptime * magicReceiveByte);
                socket.receive(packet);
                if(SettingsActivity.enableLogger){
                    new StringBuilder("ssldual , udp len  ").append(packet.getLength()).append(" , ip ")
                            .append(address.toString()).append(" : ").append(port);
                }

                // getData returns the shared buffer, so the next receive overwrites these bytes;
                // only getLength of them belong to this datagram.
                audio.decodeMedia(packet.getData(), packet.getLength());
            }

        } catch (Exception e) {
           e.getMessage();
           e.printStackTrace();
        }
    }


}
