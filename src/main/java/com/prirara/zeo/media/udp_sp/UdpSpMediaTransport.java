/*
 * Runs a receive loop on one DatagramSocket: each datagram goes to genericAudio.mediaSignaling,
 * and unless that returns 1, its payload goes to decodeMedia. Whenever a datagram arrives, the
 * transport also stops the previous transport set by oldListner, so a handover finishes only when
 * the new socket gets traffic. A trailing 2-byte port is stored in the static dynPort, which the
 * senders read to redirect their packets.
 */
package com.prirara.zeo.media.udp_sp;

import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.service.DataObject;
import com.prirara.zeo.utils.ZeoAppContext;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class UdpSpMediaTransport extends Thread{
	private DatagramSocket datagramSocket;
	public static int dynPort = 0;
	String mediaParam = DataObject.getDataObjectInstance().getMparam();
	UdpSpMediaTransport previousTransport;
	public boolean isRunning = true;
	InetAddress localAddress;
	int transportIndex;
	GenericAudio genericAudio;
	int removeRTP = 0;
	public UdpSpMediaTransport(DatagramSocket datagramSocket, GenericAudio genericAudio, int mIndex) {
		this.datagramSocket = datagramSocket;
		this.transportIndex = mIndex;
		// When mediaParam without its last 4 characters equals NETWORK_MODE_DATA_MPARAM, the first
		// 12 bytes of each datagram are skipped before decoding.
		if(mediaParam.substring(0,mediaParam.length()-4).equals(ZeoAppContext.NETWORK_MODE_DATA_MPARAM)) removeRTP = 12;
		try {
			// If no datagram arrives for 30 s, receive throws SocketTimeoutException and the loop
			// ends.
			datagramSocket.setSoTimeout(30000);
			localAddress = InetAddress.getByName("localhost");
			this.genericAudio = genericAudio;
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Reads a big-endian unsigned 16-bit value; for example, bytes 0x1F 0x90 give 8080.
	 */
	public static int getInt (byte[] b, int offSet)
	{
		return ((b[offSet] << 8) & 0xFF00) |
				(b[offSet+1] & 0xFF);
		
	}
	public void oldListner(UdpSpMediaTransport t)
	{
		previousTransport=t;
	}
	
	public void run() {
		byte[] b = null;
		int response = 0;
		DatagramPacket p = null;
		b = new byte[4024];
		p = new DatagramPacket(b, b.length);
		
		try {
			while (isRunning) {
				// isRunning is checked only between receives, so stopReceiving takes effect after
				// the next datagram or after the timeout.
				datagramSocket.receive(p);
				b = p.getData();
				response = genericAudio.mediaSignaling(b);
		
				
				if(previousTransport!=null)
				{
					if(previousTransport.isRunning)
					{
						previousTransport.stopReceiving();
					}
				}
				if(!isRunning)
					break;
				// a length that is not a multiple of 10 carries a trailing 2-byte port
				int change = p.getLength()%10;
				// A 162-byte datagram gives change 2 and payloadLength 160, or 148 when removeRTP
				// is 12, with the port in bytes 160–161. A negative length skips the datagram.
				int payloadLength = p.getLength()-change-removeRTP;
				if(payloadLength < 0)
					continue;
				if(change!=0)
					dynPort = getInt(p.getData(), p.getLength()-change);
				
				if(response != 1){
					genericAudio.decodeMedia(Arrays.copyOfRange(p.getData(), removeRTP, p.getLength()-change),payloadLength);
						
				}
			}
		} catch (SocketTimeoutException e) {
			datagramSocket.close();
			System.out.println("Socket Timeout");
		}  catch (IOException e) {
			e.printStackTrace();			
		} 
		// The socket is closed on every exit path.
		datagramSocket.close();
	}
	
	public void stopReceiving() {
		isRunning = false;
	}
}
