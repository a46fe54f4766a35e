/*
 * Captures microphone audio and sends it over a ring of TLS transports, each of which holds a
 * session for the current call. The recorder thread builds a 64-byte call_id request, opens slot 0
 * with up to three tries and fills the other slots from a background thread. It then sends each
 * block of exactly SSLPtime * 20 bytes to the slot at transportIndex. A background thread renews a
 * slot every SslNewPortCount packets, after a transport read timeout, or when packetCount reaches
 * 25. Renewal stops the old slot's reader, swaps in the new transport and advances the index under
 * the array's lock.
 */
package com.prirara.zeo.media.sslAudio;

import android.content.Context;

import com.zayan.sip.media.RtpPlayer;
import com.prirara.zeo.media.GenericAudio;
import com.prirara.zeo.media.codecs.Codecs;
import com.prirara.zeo.media.udp.UdpAudio;
import com.prirara.zeo.ui.generic.SettingsActivity;

import java.io.ByteArrayOutputStream;

public class SSlAudio extends GenericAudio {

	Thread recorderThread = null;
	volatile boolean running = true;

    int packetCount = 0;
    int transportCount  = 0, transportIndex = 0 ,sockCount = SSLSockIncCount;


	public SSlAudio(Context context,String ip,int port,int ptime,Codecs.Map map) {
		super(context,ip,port,ptime,map);
    }


	@Override
	public void startStream() {
		
		audioControl.setAudioMode();

		try {
			audioRecord.startRecording();
		} catch (Exception e) {}
		audioTrack.play();
		running = true; // set before the recorder runs, so a stop right after start holds
		recorderThread = new Thread(new StreamRecorder());
		recorderThread.start();
		boolean enableLogger = SettingsActivity.enableLogger;
	}


	@Override
	public void stopStream() {
		running = false;
		try {
			byte[] media = new byte[5];
			media[0] = media[1] = media[2] = media[3] = 4;
			// The same 5-byte frame, with its first four bytes set to 4, that a transport sends
			// when its peer resets the connection.
			mediaSignaling(media);
		}catch (Exception e){}
		try {

			audioTrack.stop();
			audioRecord.stop();
			audioRecord.release();
			audioTrack.release();
			audioControl.restoreAudioState();
		} catch (Exception e) {
			e.printStackTrace();
		}
		boolean enableLogger = SettingsActivity.enableLogger;
	}



	class StreamRecorder implements Runnable {
		@Override
		public void run() {
		// Samples per packet, read in steps of 160: an SSLPtime of 20 gives 3200 samples, or 20
		// reads; a value of 0 falls back to 1600 below.
		int bytesRead = 0,magicLen = SSLPtime * 160;
		FINAL_PTIME = SSLPtime;
		// Create a buffer
		short[] audioShorts = new short[4096];
		byte[] audioBytes = new byte[MAX_BUFFER_SIZE];
		audioTrack.play();
		try {audioRecord.startRecording();} catch (Exception e) {}
        //one send n - 1 sock - new thread

        SSLMediaTransport [] t_tmp = new SSLMediaTransport[sockCount];

        callID = "call_id: " + callID + "\0"; // need to be null terminate string !
        // Zero-filled, so everything after the terminator stays zero, and its length of 64 makes
        // SSLMediaTransport.send treat it as a session request. The call id text must fit in 64
        // bytes, or the copy throws.
        byte[] callByte = new byte[64];
        byte[] callByte_tmp = callID.getBytes();
        for(int i = 0 ; i < callByte_tmp.length ; i ++){
            callByte[i] = callByte_tmp[i];
        }

        transportCount = 0; // counter for first sock
        if(SettingsActivity.enableLogger) {
			new StringBuilder(" sockCount :").append(sockCount);
			new StringBuilder(" callID :").append(callID);
			new StringBuilder(" SslNewPortCount :").append(SslNewPortCount);
			new StringBuilder(" ptime :").append(SSLPtime);
		}
		int ind = 0;
		do {
			SSLMediaTransport tmp = new SSLMediaTransport(mediaIPStr, mediaPort, genericAudio, transportCount++, SSLPtime,"");
			// Only a success reply of 1 keeps the transport; if every try fails, slot 0 stays null
			// and sends skip it.
			if (tmp.send(callByte, callByte.length) == 1) {
				t_tmp[0] = tmp;
				break;
			}
			if (3 <= ++ind) { // at most three attempts
				break;
			}
		}while (true);
		new Thread() { // create others

			@Override
			public void run() {
				for (int index = 1; index < sockCount; index++) {
					int res = 0, ct = 0;
					do {
						SSLMediaTransport tmp = new SSLMediaTransport(mediaIPStr, mediaPort,
								genericAudio, transportCount++, SSLPtime,"");

						res = tmp.send(callByte, callByte.length);
						ct++;
						if (res == 1) {
							t_tmp[index] = tmp;
						}
					} while ((ct <= sockCount && running) && res == 0);
				}

				
			}

		}.start();

		ind = 0;
		while (SSlAudio.this.running) {
			ByteArrayOutputStream out = new ByteArrayOutputStream(1000);
			if (UdpAudio.isMute) {
				if (magicLen == 0) {
					magicLen = 1600;
				}
				for (int i = 0; i < magicLen; i += 160) {
					bytesRead = SSlAudio.this.audioRecord.read(audioShorts, 0, 160);
					if (bytesRead <= 0) break; // a released recorder gives an error code
					// The value RtpPlayer.m returns is used as the number of audioBytes bytes to
					// append.
					int tmp = RtpPlayer.m(handle, audioShorts, 0, audioBytes, bytesRead, bytesRead, 0);
					out.write(audioBytes, 0, tmp);
				}
				byte[] b = out.toByteArray();
				int len = b.length;


					if (len <= 0) {
						SSlAudio.this.running = false;
						break;

					} else if (len == SSLPtime * 20) { // normal packet
                        synchronized (t_tmp) { // a renewal swaps and wraps the index under this lock
							if (t_tmp[transportIndex] != null && t_tmp[transportIndex].send(b, len) == 0) {
								SSlAudio.this.running = false;
								break;
							}
						}
					}
				if (SettingsActivity.enableLogger) {
					new StringBuilder(" enc_len :").append(len).append(" cunt =").append(SslNewPortCount)
							.append(" ++ ").append(ind);
				}
				// packetCount only counts while GenericAudio.sshChangePortForFirstSock is set and
				// is not reset here, so the trigger at 25 fires at most once.
				if (GenericAudio.sshChangePortForFirstSock) {
					packetCount++;
				}

					if (ind == SslNewPortCount  ||  // create new socket
							SSLMediaTransport.createNewSock || packetCount == 25) {
						// Cleared before the thread starts, so the next packet does not start a
						// second renewal for the same timeout.
						SSLMediaTransport.createNewSock = false;
						final int MAX = sockCount;
						final SSLMediaTransport[] t = t_tmp;
						new Thread() {
							@Override
							public void run() {
								int count = 0;
								int res;
								// The loop ends after the first success, because it repeats only
								// while the reply is 0; a -1 reply gives up.
								do {
									SSLMediaTransport tmp = new SSLMediaTransport(mediaIPStr, mediaPort, genericAudio,
											transportCount++, SSLPtime,"");
									res = tmp.send(callByte, callByte.length);
									if (res == 1) {
										synchronized (t) {
											// Setting isRunning only stops the old reader at its
											// next loop check, after its current read returns or
											// times out; the reader then closes its own socket.
											if (t[transportIndex] != null) t[transportIndex].isRunning = false;
											t[transportIndex] = tmp;
											transportIndex++;
											if (transportIndex == MAX) {
												transportIndex = 0;
											}
										}
										count++;
										if (count > 2 && running) {
											break;
										}
									} else if (res == -1) {
										// Here the slot keeps the old transport and the index does
										// not move, so later sends still go to it.
										if (t[transportIndex] != null) t[transportIndex].isRunning = false;
										break;
									}
								} while (res == 0 && running);
							}
						}.start();

						ind = 0;
						if (SettingsActivity.enableLogger) {
							new StringBuilder(" ssl new port created :").append(ind).append(" , max_count :")
									.append(SslNewPortCount);
						}

					}

					ind++;

			}
		}


		// Each reader closes its own socket once it sees isRunning false.
		try {
			for(int i = 0 ; i < sockCount ; i ++){
				if (t_tmp[i] != null) t_tmp[i].isRunning = false;
			}
		} catch (Exception e) {}
		
	}

	}

}
