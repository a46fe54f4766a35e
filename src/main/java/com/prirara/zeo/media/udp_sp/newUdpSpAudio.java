/*
 * Splits capture and sending into two threads linked by packetQueue. The reader thread reads
 * 160-sample chunks, passes each through RtpPlayer.m and queues the bytes it returns. The sender
 * thread in timerTask drains the queue and groups chunks into datagrams for sendSPSocket.
 * sendSPSocket swaps the socket and transport every UdpSPNewPortCount sends and sends STUN bytes
 * every stunCount sends. On stopStream, the reader calls senderClosed, and the sender closes its
 * socket, joins the transport and calls closeJNI, so RtpPlayer.c runs only when both stopped flags
 * and jniClosePending are set.
 */
package com.prirara.zeo.media.udp_sp;

import android.content.Context;

import com.zayan.sip.media.RtpPlayer;
import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.media.codecs.Codecs;
import com.prirara.zeo.media.udp.UdpAudio;
import com.prirara.zeo.service.DataObject;
import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.utils.Helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class newUdpSpAudio extends GenericAudio {

	private static final String TAG = newUdpSpAudio.class.getName();

	Thread streamThread = null;
	boolean running = true;
	boolean senderStopped = false;
	boolean receiverStopped = false;
	int frameSize = 160*11;
	int packetCount = 0;
	int stunCounter = 0;
	public static boolean isMute = true;
	boolean jniClosePending = false;
	/**
	 * Created by the sender thread in timerTask; until then the reader drops audio instead of
	 * queueing it.
	 */
	LinkedBlockingQueue<byte[]> packetQueue = null;
	DatagramSocket sendSocket = null;
	UdpSpMediaTransport currentTransport = null, previousTransport = null;

	public newUdpSpAudio(Context c, String ts, int f, int b, Codecs.Map m) {
		super(c, ts, f, b, m);
	}
	
	/**
	 * Runs RtpPlayer.c at most once per stopStream; the reader and sender threads each reach it,
	 * and only the later of the two runs it.
	 */
	private synchronized void closeJNI() {
		if (senderStopped && receiverStopped && jniClosePending) {
			jniClosePending = false;
			try {
				RtpPlayer.c(handle);
			} catch (Exception e) {}
		}
	}
	public void senderClosed() {
		senderStopped = true;
		closeJNI();
	}


	@Override
	public void startStream() {
		audioControl.setAudioMode();
		try {
			audioRecord.startRecording();
		}catch (Exception e){}
		audioTrack.play();
		streamThread = new Thread(new StreamRecorder());
		streamThread.start();
		if (SettingsActivity.enableLogger) {
		}
	}

	@Override
	public void stopStream() {
		jniClosePending = true;
		running = false;
		try {
			audioTrack.stop();
			audioRecord.stop();
			audioRecord.release();
			audioTrack.release();
			audioControl.restoreAudioState();
		}catch (Exception e){}
	}

	class StreamRecorder implements Runnable {
		public void run() {
			senderStopped = false;
			receiverStopped = false;
			new Thread(new Runnable() {
				public void run() {

					try {
						if(ptimeUdp.contains(","))
						{
							if(DataObject.getDataObjectInstance().getUdpPtime()!=null)
								frameSize = 160*Integer.parseInt(ptimeUdp.split(",")[0]);
						}
					} catch (Exception e) {

					}
					if(frameSize==0)
						frameSize = 11*160;
					//sender thread
					new Thread() {
						public void run() {
							try {
								timerTask(frameSize);
							}catch (IOException e) {
								e.printStackTrace();
							}
						}
					}.start();

					//reader thread
					while(running) {

						short[] tempshortArray = new short[4048];
						byte[] temppcmByte = new byte[4048];
						if(UdpAudio.isMute && packetQueue != null){

							// Each 160-sample chunk is queued as its own entry; a frameSize of 640
							// queues 4 entries per pass.
							for (int i=0; i<frameSize; i+=160) {
								int bytesRead = audioRecord.read(tempshortArray, 0, 160);
								
								int bytesEncoded = 0;
								bytesEncoded = RtpPlayer.m(handle, tempshortArray, 0, temppcmByte, bytesRead, bytesRead, 0);
								packetQueue.add(Arrays.copyOfRange(temppcmByte, 0, bytesEncoded));
							}

						} else
							audioRecord.read(tempshortArray, 0, 160);
					}

					// Reached once running is false; it sets senderStopped, and RtpPlayer.c waits
					// for the sender thread's receiverStopped.
					senderClosed();
				}
			}).start();
		}
	}
	
	private void timerTask(int frameSize) throws SocketException {
		
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(1000);
		if(packetQueue == null)
			packetQueue = new LinkedBlockingQueue<byte[]>();
			
		if(sendSocket == null)
			sendSocket = new DatagramSocket();
		
		// The socket and transport are created only if they are not already set, so timerTask
		// builds on any existing ones.
		if(currentTransport == null)
			currentTransport = new UdpSpMediaTransport(sendSocket, genericAudio, 0);
		
		currentTransport.start();
		// prime is the number of queue polls per datagram. ptimeUdp "4,15" picks it with
		// Helper.generateRandom(4, 15); "15" gives min = max = 15 and prime = 15; a parse failure
		// keeps frameSize/160.
		int pktcountMax=frameSize/160,min = 4,max = 15,prime=pktcountMax;
		packetCount = 0;
		try {
				min = Integer.parseInt(ptimeUdp.split(",")[0]);
			if(ptimeUdp.contains(","))
				max = Integer.parseInt(ptimeUdp.split(",")[1]);
			if(min!=max)
				prime=Helper.generateRandom(min, max);
		}catch (Exception e){}
		FINAL_PTIME=prime;
		// vad counts polls since the last flush; vadCount counts flushes that found nothing
		// buffered.
		int vadCount=0,vad=0;
		int portIndex=1;
		if (SettingsActivity.enableLogger) {
		
		}
		while(running)
		{

			try {
				// Waits up to 40 ms for a chunk, so an empty queue still drives flushes.
				byte[] residue = packetQueue.poll(40,TimeUnit.MILLISECONDS);
				if(residue!=null){
					byteStream.write(residue, 0, residue.length);
				}
				// flush once prime frames are collected, or when the queue stayed empty
				if(vad==prime||residue==null)
				{
					vad=0;
					byte[] b = byteStream.toByteArray();
					
					if(b.length==0)
						vadCount++;

					// Buffers under 20 bytes stay buffered for the next flush. After 20 empty
					// flushes, a zero-filled packet of Helper.generateRandom(2,7) bytes is sent
					// instead.
					if(b.length>=20||vadCount==20)
					{
						if(vadCount==20)
							b = new byte[Helper.generateRandom(2,7)];
						
						// portIndex grows with each send and becomes the transport index when a
						// swap happens.
						sendSPSocket(b,portIndex);
						portIndex++;
						byteStream.reset();
						vadCount=0;
					}
				}
				vad++;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Closing the socket ends the current transport's receive so that join returns before
		// receiverStopped is set.
		sendSocket.close();
		try {
			currentTransport.join();
		} catch (Exception e) {}
		receiverStopped = true;
		closeJNI();
	}

	/**
	 * Send errors are swallowed, and a zero-length array is not sent but is still counted.
	 */
	private void sendSPSocket(byte[] b, int index) {
		int sendLength = b.length;
		try {
			if (sendSocket == null) {
				sendSocket = new DatagramSocket();
			}
			
			DatagramPacket p1 = new DatagramPacket(b, sendLength, mediaInetAddress,
					mediaPort);
			if (sendLength > 0)
				sendSocket.send(p1);

		}catch(Exception e){}
		// When the transport has reported dynPort, later packets go there; the new transport stops
		// the old one once the new socket receives a datagram.
		if(packetCount == UdpSPNewPortCount)
		{
			if(UdpSpMediaTransport.dynPort > 0)
				mediaPort = UdpSpMediaTransport.dynPort;
			
			try {
				sendSocket = new DatagramSocket(); 
				previousTransport = currentTransport;
				currentTransport = new UdpSpMediaTransport(sendSocket,genericAudio,index);
				currentTransport.oldListner(previousTransport);
				currentTransport.start();
			} catch (SocketException e) {
				e.printStackTrace();
			}
			packetCount = 0;
		}
		
		
		// STUN goes out on the newest socket, so its transport can receive the reply.
		if(stunCounter == stunCount)
		{
			sendStunByte(sendSocket);
			stunCounter = 0;
		}
		
		packetCount++;
		stunCounter++;
	}
	
	/**
	 * The 100 ms pause blocks the sender thread, and chunks build up in packetQueue meanwhile.
	 */
	private void sendStunByte(DatagramSocket datagramSocket) 
	{
		if(isStun){
			byte[] b = Helper.getStun();
			DatagramPacket p1 = new DatagramPacket(b, b.length, mediaInetAddress, mediaPort);
			try {
				datagramSocket.send(p1);
				Thread.sleep(100);
				datagramSocket.send(p1);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
