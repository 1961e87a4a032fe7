/*
 * Emulates the server side of one client TCP connection from the tunnel, keyed by an 8-byte
 * session key whose bytes 0–3 are the destination address and 4–5 its port. onClientPacket tracks
 * sequence numbers, answers with segments it composes, and queues payload until a TcpSocketRelay
 * thread connects and flushes it through sendPayload. The relay's read loop returns server bytes
 * through sendToTunnel. In mode 2 a relay to remoteAddress and one to the destination race, and
 * the first to connect becomes primaryRelay. close sets rstPending so reset sends an RST and
 * removes the session from its manager.
 */
package com.pelmezo.freevpn;

import android.net.VpnService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Terminates one client TCP connection: it answers the handshake, ACK and FIN with segments
 * composed here, and carries payload over a socket. When direct, the socket goes straight to the
 * destination; otherwise it goes to remoteAddress with a header.
 */
public class TcpSession {
	/**
	 * 0 connects only to the destination, 1 only to remoteAddress, 2 races both; the constructor
	 * forces 0 when DnsRelay maps the destination to a blocked domain.
	 */
	volatile int mode;
	final int stateCloseWait;
	final int stateClosed;
	final int stateClosing;
	final int stateEstablished;
	final int stateFinWait;
	final int stateFinWait2;
	final int stateLastAck;
	final int stateSynRecv;
	final int stateSynSent;
	final int stateTimeWait;
	final int flagAck;
	final int flagCwr;
	final int flagEce;
	final int flagFin;
	final int flagPsh;
	final int flagRst;
	final int flagSyn;
	final int flagUrg;
	/**
	 * clientSeq and serverSeq are bases taken from the first packet; ackOffset counts client bytes
	 * acknowledged past clientSeq, SYN and FIN included, and bytesSent counts server bytes sent
	 * past serverSeq.
	 */
	volatile int clientSeq;
	volatile int ackOffset;
	volatile int serverSeq;
	volatile int bytesSent;
	VpnService vpnService;
	SocketAddress remoteAddress;
	byte[] sessionKey;
	TcpSessionManager manager;
	VpnConnection tunnel;
	volatile int tcpState;
	/**
	 * Set once the tunnel header has prefixed the first tunnelled write, so it is sent once per
	 * session.
	 */
	volatile boolean headerSent;
	/**
	 * When set, reset sends an RST to the client and removes the session.
	 */
	volatile boolean rstPending;
	volatile boolean active;
	volatile boolean direct;
	/**
	 * Set by the first relay to connect in mode 2 so the other closes itself; reset clears it.
	 */
	volatile boolean connected;
	/**
	 * The relay sendPayload writes to; in mode 2 it is replaced by secondaryRelay if that one
	 * connects first.
	 */
	TcpSocketRelay primaryRelay;
	TcpSocketRelay secondaryRelay;
	/**
	 * Client payload waiting for primaryRelay to connect, guarded by the list's own lock.
	 */
	List<byte[]> pendingData;
	/**
	 * Reader thread of primaryRelay; null means the next payload starts the relay threads.
	 */
	Thread mainThread;
	Thread secondaryThread;

	class TcpSocketRelay implements Runnable {
		SocketAddress target;
		Socket socket;
		OutputStream output;

		TcpSocketRelay(SocketAddress remoteAddress) {
			this.target = remoteAddress;
		}

		void write(byte[] data) {
			try {
				this.output.write(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		boolean isSocketConnected() {
			return this.output == null ? false : this.socket.isConnected();
		}

		void closeQuietly() {
			try {
				if (this.output != null) {
					this.output.close();
				}
				if (this.socket != null) {
					this.socket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			try {
				this.socket = SocketChannel.open().socket();
				// Protected before connecting so the socket bypasses the VPN.
				if (TcpSession.this.vpnService.protect(this.socket)) {
					this.socket.connect(this.target, 5000);

					// in mode 2 the tunnelled and the direct connection race; the first to connect wins
					if (TcpSession.this.mode == 2) {
						// If the tunnelled connection connects first it waits 200 ms, letting a
						// direct connection that connects within that time win.
						if (!TcpSession.this.connected && this.target.equals(TcpSession.this.remoteAddress)) {
							Thread.sleep(200);
						}
						// Locking the session makes the check-and-set of connected atomic, so only
						// one of the two relays goes on.
						synchronized (TcpSession.this) {
							if (TcpSession.this.connected) {
								closeQuietly();
								return;
							}
							TcpSession.this.connected = true;
							if (this.target.equals(TcpSession.this.remoteAddress)) {
								TcpSession.this.direct = false;
							} else {
								// The direct relay won: it becomes primary so sendPayload writes
								// to it and mainThread names its thread.
								TcpSession.this.mainThread = TcpSession.this.secondaryThread;
								TcpSession.this.primaryRelay = TcpSession.this.secondaryRelay;
								TcpSession.this.direct = true;
							}
						}
					}

					// The losing relay never reaches this, so only the winner's isSocketConnected
					// turns true and onClientPacket stops queueing.
					this.output = this.socket.getOutputStream();
					TcpSession.this.flushPending();
					InputStream input = this.socket.getInputStream();
					byte[] buffer = new byte[1500];
					// Also ends when close() clears active, checked between reads.
					while (TcpSession.this.active) {
						int read = input.read(buffer);
						if (read <= 0) {
							break;
						}
						TcpSession.this.sendToTunnel(buffer, read);
					}
					this.output.close();
					input.close();
					this.socket.close();
				} else {
					System.out.println("xxoo fails to protect socket");
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			} catch (Throwable th) {
				closeQuietly();
				TcpSession.this.close();
				throw th;
			}
			// Reached after the read loop ends, after a failed protect or after an exception, but
			// not by the relay that lost the race, which returned earlier; closing the session
			// sends the RST.
			closeQuietly();
			TcpSession.this.close();
		}
	}

	public TcpSession(VpnService vpnService, SocketAddress remoteAddress, byte[] sessionKey, TcpSessionManager manager, VpnConnection tunnel) {
		this.flagFin = 1;
		this.flagSyn = 2;
		this.flagRst = 4;
		this.flagPsh = 8;
		this.flagAck = 16;
		this.flagUrg = 32;
		this.flagEce = 64;
		this.flagCwr = 128;
		this.stateClosed = 0;
		this.stateSynSent = 1;
		this.stateSynRecv = 2;
		this.stateEstablished = 3;
		this.stateFinWait = 4;
		this.stateCloseWait = 5;
		this.stateLastAck = 6;
		this.stateFinWait2 = 7;
		this.stateTimeWait = 8;
		this.stateClosing = 9;
		this.rstPending = false;
		this.connected = false;
		this.mode = 0;
		this.vpnService = vpnService;
		this.remoteAddress = remoteAddress;
		this.sessionKey = sessionKey;
		this.manager = manager;
		this.tunnel = tunnel;
		this.clientSeq = 0;
		this.serverSeq = 0;
		this.ackOffset = 0;
		this.bytesSent = 0;
		this.tcpState = 0;
		this.rstPending = false;
		this.active = true;
		this.headerSent = false;
		this.pendingData = new ArrayList<byte[]>();
		this.mode = 2;

		// Destinations mapped to a blocked domain are reached directly, never through
		// remoteAddress.
		if (DnsRelay.isBlockedAddress(sessionKey)) {
			this.mode = 0;
		}
		// Bytes 4–5 are the port, high byte first: 0x01 and 0xBB give 1*256+187 = 443.
		SocketAddress targetAddress = new InetSocketAddress(DnsRelay.bytesToIp(this.sessionKey), ((sessionKey[4] & 255) * 256) + (sessionKey[5] & 255));

		if (this.mode == 0) {
			this.direct = true;
			this.primaryRelay = new TcpSocketRelay(targetAddress);
		} else if (this.mode == 1) {
			this.direct = false;
			this.primaryRelay = new TcpSocketRelay(remoteAddress);
		} else if (this.mode == 2) {
			this.direct = false;
			this.primaryRelay = new TcpSocketRelay(remoteAddress);
			this.secondaryRelay = new TcpSocketRelay(targetAddress);
		}
	}

	/**
	 * Writes client payload to primaryRelay, which must already be connected; direct sessions send
	 * the bytes unchanged.
	 */
	void sendPayload(byte[] payload) {
		if (payload != null && payload.length != 0) {
			byte[] data;
			if (this.direct) {
				data = payload;
			} else {
				// The first tunnelled write is prefixed with tunnelHeaderLength bytes: byte 0 is 6
				// and bytes 2–9 are the session key, so tunnelHeaderLength must be at least 10.
				if (!this.headerSent) {
					// For example, with a 16-byte header a 100-byte payload becomes 116 bytes,
					// with bytes 1 and 10–15 left zero.
					byte[] msg = new byte[(this.tunnel.tunnelHeaderLength + payload.length)];
					msg[0] = 6;
					System.arraycopy(this.sessionKey, 0, msg, 2, 8);
					System.arraycopy(payload, 0, msg, this.tunnel.tunnelHeaderLength, payload.length);
					payload = msg;
					this.headerSent = true;
				}
				Utils.e(payload, payload.length, 3, (byte) 10, this.vpnService);
				data = payload;
			}
			this.primaryRelay.write(data);
		}
	}

	/**
	 * Called by the relay's read loop with server bytes and wraps them in an IP/TCP segment
	 * flagged PSH|ACK for the client.
	 */
	public void sendToTunnel(byte[] data, int length) {
		if (!this.direct) {
			Utils.d(data, length, 3, (byte) 10, this.vpnService);
		}
		byte[] msg = new byte[(Utils.getIPHeaderLength() + Utils.getTCPHeaderLength() + length)];
		// bytesSent grows after composing, so this segment carries the sequence number from before
		// these bytes.
		int len = Utils.composeAckMessage(data, length, this.sessionKey, this.flagPsh | this.flagAck, getSeqAck(), msg, this.vpnService);
		this.bytesSent += length;
		try {
			this.tunnel.getTunnelOutput().write(msg, 0, len);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * composeAckMessage expects this order: serverSeq, clientSeq, bytesSent, ackOffset.
	 */
	int[] getSeqAck() {
		return new int[] {Utils.getUnsignedInt(this.serverSeq), Utils.getUnsignedInt(this.clientSeq), Utils.getUnsignedInt(this.bytesSent), Utils.getUnsignedInt(this.ackOffset)};
	}

	/**
	 * Clearing active stops both the read loop and onClientPacket; rstPending makes reset send an
	 * RST and unregister the session.
	 */
	public void close() {
		this.active = false;
		this.rstPending = true;
		reset();
	}

	/**
	 * getTCPFields fills p with sequence, ack, payload length, flags and header length; the header
	 * length is also the payload's offset in data.
	 */
	public void onClientPacket(byte[] data, int length) {
		if (this.active) {
			int[] p = new int[5];
			if (Utils.getTCPFields(data, length, p)) {
				int sequence = Utils.getUnsignedInt(p[0]);
				int ack = Utils.getUnsignedInt(p[1]);
				int tcpDataLength = p[2];
				int flag = Utils.getUnsignedByte((byte) p[3]);
				int tcpHeaderLength = p[4];
				// The first packet seen fixes clientSeq and serverSeq as the bases for all later
				// numbers.
				if (this.clientSeq == 0) {
					this.clientSeq = sequence;
					this.serverSeq = ack;
				}
				// Drops retransmissions below the next expected client byte: with base 1000 and
				// ackOffset 51, sequence 1040 is dropped.
				if (sequence < this.clientSeq + this.ackOffset) {
					return;
				}
				if ((flag & this.flagRst) != 0) {
					reset();
					return;
				}
				int remoteFlag = 0;
				// States: stateClosed until the SYN, stateSynSent once it is answered, stateSynRecv
				// once the client ACKs, stateFinWait2 after the client's FIN, stateClosing at the end.
				if (this.tcpState == this.stateClosed) {
					if ((flag & this.flagSyn) != 0) {
						// The client's SYN takes one sequence number, hence ackOffset++.
						remoteFlag = this.flagSyn | this.flagAck;
						this.ackOffset++;
						this.serverSeq = 1;
						this.tcpState = this.stateSynSent;
					} else if ((flag & this.flagAck) != 0) {
						// A bare ACK for a connection this session never saw open is refused with
						// an RST.
						this.rstPending = true;
						reset();
						return;
					}
				} else if (this.tcpState == this.stateSynSent) {
					if ((flag & this.flagAck) != 0) {
						this.tcpState = this.stateSynRecv;
						// bytesSent is rebased on the client's ack relative to serverSeq; with
						// serverSeq 1 an ack of 1 gives 0.
						this.bytesSent = ack - this.serverSeq;
					}
				} else if (this.tcpState == this.stateSynRecv) {
					if ((flag & this.flagFin) != 0) {
						// The FIN also takes one sequence number.
						remoteFlag = this.flagFin | this.flagAck;
						this.tcpState = this.stateFinWait2;
						this.ackOffset++;
					} else if ((flag & this.flagAck) != 0) {
						// Pure ACKs get no reply; only data is acknowledged.
						if (tcpDataLength == 0) {
							return;
						}
						remoteFlag = this.flagAck;
					}
				} else if (this.tcpState == this.stateFinWait2) {
					if ((flag & this.flagAck) != 0) {
						// The client's ACK of the FIN moves to stateClosing and stops the reader.
						this.tcpState = this.stateClosing;
						reset();
						return;
					}
				}
				// Advancing by the payload makes the reply acknowledge it, e.g. 100 data bytes
				// move the ack 100 further.
				this.ackOffset += tcpDataLength;
				byte[] msg = new byte[(Utils.getTCPHeaderLength() + Utils.getIPHeaderLength() + tcpDataLength)];
				int len = Utils.composeAckMessage(null, 0, this.sessionKey, remoteFlag, getSeqAck(), msg, this.vpnService);
				if (len > 0) {
					try {
						this.tunnel.getTunnelOutput().write(msg, 0, len);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (tcpDataLength != 0) {
					byte[] payload = new byte[tcpDataLength];
					System.arraycopy(data, tcpHeaderLength, payload, 0, tcpDataLength);
					try {
						// Connected: send at once; otherwise queue it and, if no reader exists
						// yet, start it, plus the direct rival in mode 2, and the winner flushes
						// the queue.
						if (this.primaryRelay != null && this.primaryRelay.isSocketConnected()) {
							sendPayload(payload);
							return;
						}
						synchronized (this.pendingData) {
							this.pendingData.add(payload);
						}
						if (this.mainThread == null) {
							this.mainThread = new Thread(this.primaryRelay);
							this.mainThread.start();
							if (this.mode == 2) {
								this.secondaryThread = new Thread(this.secondaryRelay);
								this.secondaryThread.start();
							}
						}
					} catch (Exception e3) {
						e3.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Stops the reader and clears connected. Only with rstPending set does it send an RST and drop
	 * the session from the manager; if the tunnel write fails, rstPending stays set but the
	 * session is still removed.
	 */
	void reset() {
		if (this.mainThread != null && this.mainThread.isAlive()) {
			this.mainThread.interrupt();
		}
		this.mainThread = null;
		this.connected = false;
		if (this.rstPending) {
			byte[] buffer = new byte[(Utils.getIPHeaderLength() + Utils.getTCPHeaderLength())];
			int len = Utils.composeAckMessage(null, 0, this.sessionKey, this.flagRst, getSeqAck(), buffer, this.vpnService);
			try {
				this.tunnel.getTunnelOutput().write(buffer, 0, len);
				this.rstPending = false;
				this.tcpState = this.stateClosing;
			} catch (IOException e) {
			}
			this.manager.removeSession(this.sessionKey);
		}
	}

	/**
	 * Run on the winning relay's thread once its output is set; the lock keeps onClientPacket from
	 * adding during the flush.
	 */
	void flushPending() {
		synchronized (this.pendingData) {
			for (byte[] packet : this.pendingData) {
				sendPayload(packet);
			}
			this.pendingData.clear();
		}
	}
}
