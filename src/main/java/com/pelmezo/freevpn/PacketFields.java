package com.pelmezo.freevpn;

/**
 * The fields that Utils.parseDNSPacket fills: the addresses and ports, the DNS header fields, the
 * question's wire name, its type and class. offset is the name's length without its zero byte.
 */
class PacketFields {
	byte[] sourceAddress = new byte[4];
	byte[] destinationAddress = new byte[4];
	byte[] sourcePort = new byte[2];
	byte[] destinationPort = new byte[2];
	byte[] id = new byte[2];
	byte[] dnsFlags = new byte[2];
	byte[] questionCount = new byte[2];
	byte[] answerCount = new byte[2];
	byte[] authorityCount = new byte[2];
	byte[] additionalCount = new byte[2];
	byte[] questionName = new byte[256];
	byte[] queryType = new byte[2];
	byte[] queryClass = new byte[2];
	int offset;
}
