/*
 * Declares the native packet, DNS and cipher routines and adds Java helpers for unsigned values,
 * dotted IPv4 text and this device's IPv4 address. Every native needs native-lib loaded before its
 * first call; the Java helpers do not.
 */
package com.pelmezo.freevpn;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Packet, DNS and cipher functions. The natives are in native-lib (src/main/cpp/native-lib.c),
 * which VpnConnection loads; composed packets are addressed to getLocalIPString.
 */
public class Utils {
	static native int getIPHeaderLength();

	static native int getUDPHeaderLength();

	static native int getTCPHeaderLength();

	static native int getTunnelHeaderLength();

	static native int getProNumber(byte[] packet, int length);

	static native boolean isDNS(byte[] packet, int length);

	/**
	 * As RulesTest shows, key receives 8 bytes: the destination address, then the destination
	 * port, then the source port, each big-endian.
	 */
	static native void getPortOf(byte[] packet, int length, byte[] key);

	/**
	 * As RulesTest shows, fields receives seq, ack, payload length, flags and the combined IP and
	 * TCP header length, and the call returns false when length is shorter than those headers.
	 */
	static native boolean getTCPFields(byte[] packet, int length, int[] fields);

	static native String getStrOf(byte[] bytes, int length);

	static native String byteToStr(byte[] bytes, int length);

	static native int composeAckMessage(byte[] payload, int length, byte[] key, int flags, int[] seqAck, byte[] out, Context context);

	static native int processDataFromServer(byte[] data, int size, byte[] key, int keyLength, byte[] out);

	static native int processDataFromClient(byte[] packet, int length, byte[] out);

	static native void e(byte[] data, int length, int shift, byte key, Context context);

	static native void d(byte[] data, int length, int shift, byte key, Context context);

	/**
	 * Each field array receives its part of the packet, and p receives the answer section's A
	 * addresses as ints.
	 */
	static native boolean parseDNSPacket(byte[] packet, int length, byte[] sourceAddress, byte[] destinationAddress, byte[] sourcePort, byte[] destinationPort, byte[] id, byte[] dnsFlags, byte[] questionCount, byte[] answerCount, byte[] authorityCount, byte[] additionalCount, byte[] questionName, byte[] queryType, byte[] queryClass, int[] p);

	static native String composeQName(byte[] questionName, int offset);

	static native int composeQuery(byte[] questionName, byte[] id, byte[] msg);

	static native int composeDNSPacket(byte[] id, byte[] questionName, int offset, byte[] queryType, byte[] queryClass, byte[] ip, byte[] out);

	/**
	 * An int holds all 32 bits, which the natives read as unsigned.
	 */
	static int getUnsignedInt(int value) {
		return value;
	}

	static int getUnsignedByte(byte value) {
		// The mask drops sign extension, so the byte -1 gives 255.
		return value & 255;
	}

	static String int2Ip(int value) {
		return String.format("%d.%d.%d.%d", value >>> 24, (value >> 16) & 255, (value >> 8) & 255, value & 255);
	}

	/**
	 * This device's first IPv4 address that is not loopback, or null.
	 */
	static String getLocalIPString(Context context) {
		try {
			// The first match in enumeration order wins; context is never read, so callers such as
			// the tests pass null.
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			// A failure to list interfaces falls through to null, as does a device with no
			// non-loopback IPv4 address.
			e.printStackTrace();
		}
		return null;
	}
}
