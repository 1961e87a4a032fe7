package com.pelmezo.freevpn;

/**
 * The fields that Utils.parseDNSPacket fills: after the addresses and ports, the DNS header
 * fields in order (id, flags, QDCOUNT, ANCOUNT, NSCOUNT, ARCOUNT), the question's wire name, its
 * type and class. offset is the name's length without its zero byte.
 */
class PacketFields {
	byte[] sourceAddress = new byte[4];
	byte[] destinationAddress = new byte[4];
	byte[] sourcePort = new byte[2];
	byte[] destinationPort = new byte[2];
	byte[] sequenceNumber = new byte[2];
	byte[] ackNumber = new byte[2];
	byte[] flags = new byte[2];
	byte[] windowSize = new byte[2];
	byte[] checksum = new byte[2];
	byte[] urgentPointer = new byte[2];
	byte[] payload = new byte[256];
	byte[] length = new byte[2];
	byte[] options = new byte[2];
	int offset;
}
