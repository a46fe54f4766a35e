/*
 * Captures microphone audio and sends it as UDP datagrams to mediaInetAddress:mediaPort, packing
 * frameSize/160 chunks of 160 samples into each datagram. startStream sets the audio mode, starts
 * recording and playback, and launches StreamRecorder, which starts the sending thread. That
 * thread opens a socket, starts a UdpSpMediaTransport on it to receive replies, and every
 * UdpSPNewPortCount packets swaps in a new socket and transport. stopStream sets closePending and
 * clears running, which ends the send loop. The sending thread then closes its socket, waits for
 * the transport and calls senderClosed, so RtpPlayer.c runs only after both stopped flags and
 * closePending are set.
 */
package com.prirara.zeo.media.udp_sp;

import android.content.Context;

import com.zayan.sip.media.RtpPlayer;
import com.prirara.zeo.media.AudioControl;
import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.media.codecs.Codecs;
import com.prirara.zeo.media.udp.UdpAudio;
import com.prirara.zeo.service.DataObject;
import com.prirara.zeo.utils.Helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class UdpSpAudio extends GenericAudio {

	Thread streamThread = null;
	boolean running = true;
	static int instanceCount = 0;
	boolean senderStopped = false;
	boolean receiverStopped = false;
	/**
	 * Samples per datagram, in chunks of 160; the default of 160*11 = 1760 means 11 chunks.
	 */
	int frameSize = 160*11;
	/**
	 * Reset to 0 on each socket swap and incremented after every send attempt.
	 */
	int packetCount = 0;
	boolean closePending = false;

	public UdpSpAudio(Context c, String ts, int f, int b, Codecs.Map m) {
		super(c, ts, f, b, m);
	}
	
	/**
	 * Runs RtpPlayer.c only once all three flags hold; clearing closePending first keeps it from
	 * running twice for one stopStream. Exceptions from RtpPlayer.c are swallowed.
	 */
	private synchronized void closeJNI() {
		if (senderStopped && receiverStopped && closePending) {
			closePending = false;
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
			// A failure to start recording is swallowed, so playback and the sending thread still
			// start.
			audioRecord.startRecording();
		}catch (Exception e){}
		audioTrack.play();
		streamThread = new Thread(new StreamRecorder());
		streamThread.start();
	}

	@Override
	public void stopStream() {
		// Both flags are set before the release calls, so the send loop ends even if a release
		// throws; an exception skips the remaining steps, including restoreAudioState.
		closePending = true;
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
			// The network type is read once per start and decides which ptime value sets
			// frameSize.
			String networkType = AudioControl.checkNetworkStatus(context);
			new Thread(new Runnable() { 
				public void run() {
					DatagramSocket datagramSocket = null;
					UdpSpMediaTransport currentTransport = null, previousTransport = null;
					// index handed to each new transport; stays 0 if the first socket could not be opened
					int k = 0;
					try {
						// With ptimeUdp "4,15", wifi gives 160*4 = 640 samples and any other
						// network gives 160*15 = 2400; without a comma, wifi always gives 1760 and
						// other networks give 160*ptimeUdp.
						if(ptimeUdp.contains(","))
						{
							if(DataObject.getDataObjectInstance().getUdpPtime()!=null)
								frameSize = 160*Integer.parseInt(ptimeUdp.split(",")[0]);
							
							if(!networkType.equals("wifi"))
								frameSize = 160*Integer.parseInt(ptimeUdp.split(",")[1]);
							else
								frameSize = 160*Integer.parseInt(ptimeUdp.split(",")[0]);
						}else
						{
							if(DataObject.getDataObjectInstance().getUdpPtime()!=null)
								frameSize = 160*Integer.parseInt(ptimeUdp);
							
							if(networkType.equals("wifi"))
								frameSize = 160*11;
							else
								frameSize = 160*Integer.parseInt(ptimeUdp);
						}
							// Chunks per packet, for example 1760/160 = 11.
							FINAL_PTIME=frameSize/160;
							byte[] stunByte = Helper.getStun();
							datagramSocket = new DatagramSocket();
							k = 1;
							// The first transport gets index 0; k = 1 makes the first swap use
							// index 1.
							currentTransport = new UdpSpMediaTransport(datagramSocket,genericAudio,0);
							currentTransport.start();
						// The STUN bytes go out three times, 100 ms apart, on the same socket
						// whose transport is already listening for replies.
						if(isStun){
							DatagramPacket p1 = new DatagramPacket(stunByte, stunByte.length, mediaInetAddress, mediaPort);
							datagramSocket.send(p1);
							Thread.sleep(100);
							datagramSocket.send(p1);
							Thread.sleep(100);
								datagramSocket.send(p1);
						}
					}
					catch(Exception exception)
					{
						exception.getMessage();
					}
					if(frameSize==0)
						frameSize = 11*160;
					// Counts packets sent since the last socket swap.
					int l = 0;
					
					while(running) 
					{
						
							// Only in this branch is audio sent; otherwise 160 samples are read
							// and dropped each pass.
							if(UdpAudio.isMute)
							{
								// after every UdpSPNewPortCount packets switch to a new socket and transport
								if(l == UdpSPNewPortCount)
								{
									try {
										
										// dynPort is set by a transport from the trailing port in
										// a received datagram; when it is set, later packets go to
										// that port.
										if(UdpSpMediaTransport.dynPort > 0)
											mediaPort = UdpSpMediaTransport.dynPort;
										
										datagramSocket = new DatagramSocket(); 
										previousTransport = currentTransport;
										currentTransport = new UdpSpMediaTransport(datagramSocket,genericAudio,k++);
										// Linking the old transport lets the new one stop it after
										// the first datagram arrives on the new socket.
										currentTransport.oldListner(previousTransport);
										currentTransport.start();
										packetCount = 0;
									} catch (SocketException e) {
										e.printStackTrace();
									}
									// l is reset to 0 and then incremented to 1, so a swap happens
									// every UdpSPNewPortCount packets.
									l = 0;
								}
								l++;
								short[] tempshortArray = new short[4048];
								byte[] temppcmByte = new byte[4048];
								
								ByteArrayOutputStream byteStream = new ByteArrayOutputStream(1000);
								
								// Reads 160 samples per step, so a frameSize of 1760 takes 11
								// reads; a negative read ends the packet early with whatever bytes
								// were already collected.
								for (int i=0; i<frameSize; i+=160) {
									int bytesRead = audioRecord.read(tempshortArray, 0, 160);
									if (bytesRead < 0)
										break;
									int bytesEncoded = 0;
									bytesEncoded = RtpPlayer.m(handle, tempshortArray, 0, temppcmByte, bytesRead, bytesRead, 0);
									byteStream.write(temppcmByte, 0, bytesEncoded);
								}
								
								byte[] b = byteStream.toByteArray();
								int sendLength = b.length;
														
										try {
											byteStream.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
										DatagramPacket p1 = new DatagramPacket(b, sendLength, mediaInetAddress, 
												mediaPort);
										try {
											// An empty packet is not sent but is still counted in
											// packetCount.
											if (sendLength > 0) {
												datagramSocket.send(p1);	

											}
											packetCount++;
										} catch (Exception exception2) {
											exception2.printStackTrace();												
										}
								
							} else
								audioRecord.read(new short[160], 0, 160);
					}
					// Closing the socket makes the current transport's receive fail, which lets
					// join return; only then are the stopped flags set and closeJNI reached.
					datagramSocket.close();
					try {
						currentTransport.join();
					} catch (Exception e) {}
					receiverStopped = true;
					senderClosed();
				}
			}).start();
		}
	}
	}
