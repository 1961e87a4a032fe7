/*
 * Routes each TCP packet from the tunnel to a TcpSession keyed by the 8 bytes getPortOf extracts,
 * creating the session on first sight. Sessions leave the map through removeSession when they
 * reset with an RST, and setAddress closes every session before new ones use the new address.
 */
package com.pelmezo.freevpn;

import android.net.VpnService;

import java.net.SocketAddress;
import java.util.concurrent.ConcurrentHashMap;

public class TcpSessionManager {
	VpnService vpnService;
	VpnConnection tunnel;
	SocketAddress address;
	ConcurrentHashMap<String, TcpSession> sessions;

	public TcpSessionManager(VpnService vpnService, SocketAddress address, VpnConnection tunnel) {
		this.vpnService = vpnService;
		this.address = address;
		this.sessions = new ConcurrentHashMap<String, TcpSession>();
		this.tunnel = tunnel;
	}

	/**
	 * Each close can call removeSession on the same map during iteration, which ConcurrentHashMap
	 * tolerates; clear then drops the rest.
	 */
	public void closeAll() {
		synchronized (this.sessions) {
			for (TcpSession session : this.sessions.values()) {
				session.close();
			}
			this.sessions.clear();
		}
	}

	void setAddress(SocketAddress address) {
		closeAll();
		this.address = address;
	}

	public void removeSession(byte[] keyParams) {
		this.sessions.remove(Utils.getStrOf(keyParams, 8));
	}

	/**
	 * Any packet, even one that is not a SYN, creates a session; TcpSession answers an unexpected
	 * ACK with an RST.
	 */
	public void onPacket(byte[] data, int length) {
		byte[] keyParams = new byte[8];
		Utils.getPortOf(data, length, keyParams);
		String key = Utils.getStrOf(keyParams, 8);
		TcpSession session = this.sessions.get(key);
		if (session == null) {
			session = new TcpSession(this.vpnService, this.address, keyParams, this, this.tunnel);
			this.sessions.put(key, session);
		}
		session.onClientPacket(data, length);
	}
}
