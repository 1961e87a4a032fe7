/*
 * Takes DNS queries read from the tunnel and answers them on one of two paths. onDnsQuery parses
 * each query; a name under blockedDomains, or every query when mode is 0, is copied into a
 * DnsQueryTask thread that asks publicDnsAddress by UDP and writes the reply straight back. Other
 * queries are cached in queryCache by their 2-byte id, compacted, and sent over the single
 * DnsTcpRelay connection, queued in pendingPackets until its reader thread connects and flushes
 * them. The reader splits the stream into 6-byte id/address records, forwardResponse rebuilds a
 * full IP/UDP reply for the tunnel, and both paths fill ipDomainMap for isBlockedAddress.
 */
package com.pelmezo.freevpn;

import android.net.VpnService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Relays DNS queries from the tunnel. In mode 0 each query goes by UDP to publicDnsAddress. Otherwise
 * queries go over one TCP connection to dnsAddress and the answers are written back into the
 * tunnel. Answered addresses are kept in ipDomainMap so TCP sessions can look up the domain behind
 * an IP.
 */
public class DnsRelay {
	/**
	 * Selects the path in onDnsQuery: 0 sends every query by UDP, any other value uses the TCP
	 * relay, which the constructor creates only when mode is not 0.
	 */
	private int mode;
	/**
	 * Matched as plain string suffixes by isBlockedDomain and isBlockedAddress, so any name ending
	 * in one of these strings matches.
	 */
	static final String[] blockedDomains = {
			"googlesyndication.com",
			"g.doubleclick.net",
			"googleadservices.com",
			"google-analytics.com",
			"googletagmanager.com",
			"gstatic.com",
	};

	/**
	 * Static and replaced by each constructor call; maps dotted IPv4 text to the domain it was
	 * last resolved for, and TcpSession reads it through isBlockedAddress. A later answer for the
	 * same address overwrites the earlier one.
	 */
	public static ConcurrentHashMap<String, String> ipDomainMap;

	/**
	 * The public DNS server that resolves blocked domains.
	 */
	static SocketAddress publicDnsAddress = new InetSocketAddress("8.8.8.8", 53);

	VpnService vpnService;
	/**
	 * Cleared by stop() so onDnsQuery drops queries; setAddress sets it again.
	 */
	volatile boolean running;
	SocketAddress dnsAddress;
	DnsTcpRelay dnsTcpRelay;
	/**
	 * Reader thread of the TCP relay; null means the next queued query must start one.
	 */
	Thread dnsThread;
	VpnConnection tunnel;
	/**
	 * Compacted queries waiting for the TCP connection, guarded by the list's own lock and sent by
	 * the reader once it connects.
	 */
	List<byte[]> pendingPackets;
	/**
	 * Parsed queries keyed by the id's string form, so a 6-byte answer that carries only the id
	 * can be turned back into a full reply. A later query with the same id overwrites the entry;
	 * nothing in this class removes entries.
	 */
	ConcurrentHashMap<String, PacketFields> queryCache;

	public DnsRelay(VpnService vpnService, SocketAddress dnsAddress, VpnConnection vpnConnection) {
		mode = 0;
		this.vpnService = vpnService;
		this.dnsAddress = dnsAddress;
		this.tunnel = vpnConnection;
		pendingPackets = new ArrayList<byte[]>();
		running = true;
		queryCache = new ConcurrentHashMap<String, PacketFields>();
		ipDomainMap = new ConcurrentHashMap<String, String>();
		mode = 2;
		if (mode != 0) {
			dnsTcpRelay = new DnsTcpRelay();
		}
	}

	/**
	 * Formats the first four bytes as dotted decimal; & 255 turns a signed byte such as -64 into
	 * 192.
	 */
	public static String bytesToIp(byte[] ip) {
		return String.format("%d.%d.%d.%d", ip[0] & 255, ip[1] & 255, ip[2] & 255, ip[3] & 255);
	}

	/**
	 * Called from TcpSession with its session key, whose first four bytes are the destination
	 * address. It needs a DnsRelay to have been constructed, since ipDomainMap is created there;
	 * an address never seen in a DNS answer counts as not blocked.
	 */
	public static boolean isBlockedAddress(byte[] ip) {
		String domain = ipDomainMap.get(bytesToIp(ip));
		if (domain == null) {
			return false;
		}
		for (int i = 0; i < blockedDomains.length; i++) {
			if (domain.endsWith(blockedDomains[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Clearing dnsThread lets the next query through onDnsQuery start a new reader thread.
	 */
	public void stop() {
		this.running = false;
		if (this.dnsThread != null && this.dnsThread.isAlive()) {
			this.dnsThread.interrupt();
		}
		this.dnsThread = null;
	}

	/**
	 * Stops first so the old reader is abandoned, then points a fresh relay at the new address;
	 * running is set last so queries are accepted again only once the new relay is in place.
	 */
	public void setAddress(SocketAddress address) {
		stop();
		// A new relay, so the old reader's closing touches only its own socket.
		this.dnsTcpRelay = new DnsTcpRelay();
		this.dnsAddress = address;
		this.running = true;
	}

	/**
	 * Owns the single TCP connection to dnsAddress; run() connects, sends the queued queries, then
	 * reads answer records until the stream ends.
	 */
	class DnsTcpRelay implements Runnable {
		Socket socket;
		OutputStream output;

		/**
		 * Requires output to be set, meaning run() has connected; sendTcp is reached only after
		 * isSocketConnected or from flushPending. Write failures are only printed.
		 */
		void write(byte[] data) {
			try {
				this.output.write(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		boolean isSocketConnected() {
			// A null output means run() has not yet reached getOutputStream, so onDnsQuery still
			// queues.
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
				// The socket is protected before connecting so its traffic leaves outside the VPN
				// instead of looping back into the tunnel.
				this.socket = SocketChannel.open().socket();
				if (!vpnService.protect(this.socket)) {
					System.out.println("xxoo fails to protect dns socket");
					return;
				}
				this.socket.connect(dnsAddress, 5000);
				// Assigning output is what makes isSocketConnected true, so from here on
				// onDnsQuery sends directly instead of queueing.
				this.output = this.socket.getOutputStream();
				// Sends the queries that arrived while connecting, before any answer is read.
				DnsRelay.this.flushPending();
				InputStream input = this.socket.getInputStream();
				byte[] buffer = new byte[1024];
				while (true) {
					// Whole 6-byte records only: at most 170 a read, and one split across reads is
					// completed before it is handled.
					int read = input.read(buffer, 0, 1020);
					if (read <= 0) {
						break;
					}
					// Example: a read of 10 bytes asks for 2 more to reach 12; reading at offset
					// read keeps the split record contiguous in the buffer.
					while (read % 6 != 0) {
						int more = input.read(buffer, read, 6 - read % 6);
						if (more <= 0) {
							break;
						}
						read += more;
					}
					DnsRelay.this.handleIncoming(buffer, read);
				}
				input.close();
				this.output.close();
				this.socket.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			} catch (Exception e3) {
				e3.printStackTrace();
			} finally {
				closeQuietly();
				// Clearing dnsThread lets the next query start a new connection; a reader that
				// stop() replaced leaves it alone.
				if (dnsThread == Thread.currentThread()) {
					dnsThread = null;
				}
			}
		}
	}

	/**
	 * Null or empty packets are dropped; others go to the relay, which must already be connected.
	 */
	void sendTcp(byte[] packet) {
		if (packet != null && packet.length > 0) {
			Utils.e(packet, packet.length, 3, (byte) 10, vpnService);
			dnsTcpRelay.write(packet);
		}
	}

	/**
	 * query holds a full IP/UDP packet of length bytes. Queries are dropped when running is false
	 * or the packet fails to parse; the UDP path copies the bytes, so the caller's buffer can
	 * change afterwards.
	 */
	public void onDnsQuery(byte[] query, int length) {
		if (this.running) {
			if (this.mode == 0) {
				new Thread(new DnsQueryTask(query, length, null)).start();
				return;
			}
			PacketFields packet = new PacketFields();
			// p[0] comes back as the length of questionName, used by composeQName and to size the
			// messages below.
			int[] p = new int[5];
			if (Utils.parseDNSPacket(query, length, packet.sourceAddress, packet.destinationAddress, packet.sourcePort, packet.destinationPort, packet.id, packet.dnsFlags, packet.questionCount, packet.answerCount, packet.authorityCount, packet.additionalCount, packet.questionName, packet.queryType, packet.queryClass, p)) {
				packet.offset = p[0];
				// The 2-byte id in text form is the key that ties the answer record back to this
				// query.
				String name = Utils.byteToStr(packet.id, 2);
				// blocked domains are resolved directly over UDP instead of through the tunnel
				if (isBlockedDomain(Utils.composeQName(packet.questionName, packet.offset))) {
					new Thread(new DnsQueryTask(query, length, name)).start();
					return;
				}
				this.queryCache.put(name, packet);
				// A compacted query is the name bytes plus three more, e.g. 20 bytes for a 17-byte
				// name; if composeQuery fills a different length the query is dropped.
				byte[] msg = new byte[packet.offset + 3];
				int len = Utils.composeQuery(packet.questionName, packet.id, msg);
				if (len != msg.length) {
					System.out.println("xxoo dns compose query length different:" + len + "," + msg.length);
					return;
				}
				try {
					// Not yet connected: queue the query and start the reader only if none is
					// running; the reader sends the whole queue once it connects.
					if (this.dnsTcpRelay == null || !this.dnsTcpRelay.isSocketConnected()) {
						synchronized (this.pendingPackets) {
							this.pendingPackets.add(msg);
						}
						if (dnsThread == null) {
							this.dnsThread = new Thread(dnsTcpRelay);
							dnsThread.start();
							return;
						}
						return;
					}
					sendTcp(msg);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	}

	/**
	 * Turns one answer record back into a DNS reply for the client; an id missing from queryCache
	 * is ignored.
	 */
	void forwardResponse(byte[] seq, byte[] ip) {
		String name = Utils.byteToStr(seq, 2);
		PacketFields packet = this.queryCache.get(name);
		if (packet != null) {
			// The reply is the name length plus 33 bytes, e.g. 50 for a 17-byte name; a different
			// length from composeDNSPacket drops it.
			byte[] dns = new byte[(packet.offset + 33)];
			int len = Utils.composeDNSPacket(seq, packet.questionName, packet.offset, packet.queryType, packet.queryClass, ip, dns);
			if (len != dns.length) {
				System.out.println("xxoo dns compose packet length different:" + len + "," + dns.length);
				return;
			}
			// Packs, in order, the query's destination address (4 bytes), destination port and
			// source port (2 bytes each) for processDataFromServer to address the reply.
			byte[] param = new byte[8];
			System.arraycopy(packet.destinationAddress, 0, param, 0, 4);
			System.arraycopy(packet.destinationPort, 0, param, 4, 2);
			System.arraycopy(packet.sourcePort, 0, param, 6, 2);
			byte[] data = new byte[((Utils.getIPHeaderLength() + Utils.getUDPHeaderLength()) + dns.length)];
			int dataLen = Utils.processDataFromServer(dns, dns.length, param, param.length, data);
			if (dataLen != data.length) {
				System.out.println("xxoo dns process data from server length different: " + dataLen + "," + data.length);
				return;
			}
			// Recorded only after the reply is built, so a failed reply leaves no mapping.
			ipDomainMap.put(bytesToIp(ip), Utils.composeQName(packet.questionName, packet.offset));
			try {
				this.tunnel.getTunnelOutput().write(data, 0, dataLen);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Resolves one query by UDP on its own thread, working on a private copy of the first length
	 * bytes of the packet.
	 */
	class DnsQueryTask implements Runnable {
		byte[] query;

		DnsQueryTask(byte[] query2, int length, String channel) {
			this.query = new byte[length];
			System.arraycopy(query2, 0, this.query, 0, length);
		}

		@Override
		public void run() {
			try (DatagramSocket socket = new DatagramSocket()) {
				DnsRelay.this.vpnService.protect(socket);
				// A reply lost on the way ends the task after 5 s.
				socket.setSoTimeout(5000);
				int headerSize = Utils.getIPHeaderLength() + Utils.getUDPHeaderLength();
				// Only the DNS message after the IP and UDP headers is sent.
				socket.send(new DatagramPacket(this.query, headerSize, this.query.length - headerSize, publicDnsAddress));
				byte[] buffer = new byte[4096];
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				byte[] param = new byte[8];
				// The ports come from the original query so the reply is addressed back to the
				// client.
				Utils.getPortOf(this.query, this.query.length, param);
				byte[] data = new byte[(headerSize + packet.getLength())];
				int dataLen = Utils.processDataFromServer(buffer, packet.getLength(), param, param.length, data);
				// The reply reaches the client before it is parsed; parsing only feeds
				// ipDomainMap, so a parse failure loses only the mapping.
				DnsRelay.this.tunnel.getTunnelOutput().write(data, 0, dataLen);
				PacketFields dnsPacket = new PacketFields();
				// Ten slots leave room for at most nine addresses after p[0].
				int[] p = new int[10];
				if (Utils.parseDNSPacket(data, dataLen, dnsPacket.sourceAddress, dnsPacket.destinationAddress, dnsPacket.sourcePort, dnsPacket.destinationPort, dnsPacket.id, dnsPacket.dnsFlags, dnsPacket.questionCount, dnsPacket.answerCount, dnsPacket.authorityCount, dnsPacket.additionalCount, dnsPacket.questionName, dnsPacket.queryType, dnsPacket.queryClass, p)) {
					dnsPacket.offset = p[0];
					// p[1..] holds the resolved addresses, terminated by 0
					for (int i = 1; i < p.length && p[i] != 0; i++) {
						String ip = Utils.int2Ip(p[i]);
						DnsRelay.ipDomainMap.put(ip, Utils.composeQName(dnsPacket.questionName, dnsPacket.offset));
					}
					return;
				}
				System.out.println("xxoo dns fails to parse dns response");
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
	}

	/**
	 * Same suffix test as isBlockedAddress but on a name; a null name counts as not blocked.
	 */
	boolean isBlockedDomain(String domain) {
		if (domain == null) {
			return false;
		}
		for (int i = 0; i < blockedDomains.length; i++) {
			if (domain.endsWith(blockedDomains[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Run by the reader once output is set; holding the lock keeps onDnsQuery from adding while
	 * the list is sent and cleared.
	 */
	void flushPending() {
		synchronized (this.pendingPackets) {
			for (byte[] packet : this.pendingPackets) {
				sendTcp(packet);
			}
			this.pendingPackets.clear();
		}
	}

	/**
	 * Records are fixed at 6 bytes; the reader hands whole records, and only a stream that ends
	 * inside one leaves a partial tail, which is ignored.
	 */
	public void handleIncoming(byte[] data, int length) {
		Utils.d(data, length, 3, (byte) 10, vpnService);
		// each record is a 2-byte query id followed by a 4-byte address
		for (int i = 0; i < length / 6; i++) {
			byte[] seq = new byte[2];
			byte[] ip = new byte[4];
			System.arraycopy(data, i * 6, seq, 0, 2);
			System.arraycopy(data, (i * 6) + 2, ip, 0, 4);
			forwardResponse(seq, ip);
		}
	}
}
