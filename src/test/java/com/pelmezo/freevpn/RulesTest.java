/*
 * Checks the natives of Utils on packets built with JobsTest's builders: header lengths other than
 * 20 bytes, the layout of the session key, the DNS port rule, and the addresses that
 * parseDNSPacket pulls from a response. The static block must run first, because no native can be
 * called until native-lib is loaded.
 */
package com.pelmezo.freevpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/** The packet and DNS rules of Utils that the jobs rest on, beyond what the jobs' packets show. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    static {
        // Constructing a VpnConnection is what loads the library; the tests use the object for
        // nothing else.
        new VpnConnection(null, null, 0);   // loads native-lib, as the app does
    }

    /**
     * A 24-byte IP header with a 24-byte TCP header makes 48 header bytes, so getTCPFields gives
     * seq 7, ack 9, payload length 5, the flags and 48. The key is the destination address, then
     * destination port 443 as the bytes 1 187, then source port 40000 as 156 64. A length of 46,
     * short of the headers, gives false. isDNS holds for UDP to port 53, and fails for TCP and
     * once byte 23, the destination port's low byte, turns 53 into 54.
     */
    @Test
    public void packetFieldsHonourHeaderLengths() throws IOException {
        // An IP option word, and a TCP header of 24 bytes (data offset 6)
        byte[] segment = ByteBuffer.allocate(29).putShort((short) 40000).putShort((short) 443).putInt(7).putInt(9)
                .put((byte) 0x60).put((byte) JobsTest.PSH_ACK).put(new byte[10]).put("abcde".getBytes()).array();
        byte[] p = JobsTest.ip(6, 6, "127.0.0.1", segment);
        int[] fields = new int[5];
        assertTrue(Utils.getTCPFields(p, p.length, fields));
        assertArrayEquals(new int[] {7, 9, 5, JobsTest.PSH_ACK, 48}, fields);
        byte[] key = new byte[8];
        Utils.getPortOf(p, p.length, key);
        assertArrayEquals(new byte[] {127, 0, 0, 1, 1, (byte) 187, (byte) 156, 64}, key);
        assertFalse(Utils.getTCPFields(p, 46, fields));
        assertFalse(Utils.isDNS(p, p.length));
        byte[] query = JobsTest.udp("127.0.0.1", 5353, 53, new byte[12]);
        assertTrue(Utils.isDNS(query, query.length));
        query[23] = 54;
        assertFalse(Utils.isDNS(query, query.length));
    }

    /**
     * Builds a response holding a CNAME and two A records: parseDNSPacket stores each A address as
     * a big-endian int after p[0], skips the CNAME, and leaves 0 after the last address; int2Ip
     * turns 0x7f000006 back into dotted form. A TCP segment is not parsed as DNS.
     */
    @Test
    public void dnsResponsesYieldEveryAddressRecord() throws IOException {
        Message response = new Message(7);
        Name name = Name.fromString("cdn.example.test."), edge = Name.fromString("edge.example.test.");
        response.addRecord(Record.newRecord(name, Type.A, DClass.IN), Section.QUESTION);
        response.addRecord(new CNAMERecord(name, DClass.IN, 60, edge), Section.ANSWER);
        response.addRecord(new ARecord(edge, DClass.IN, 60, InetAddress.getByName("127.0.0.5")), Section.ANSWER);
        response.addRecord(new ARecord(edge, DClass.IN, 60, InetAddress.getByName("127.0.0.6")), Section.ANSWER);
        int[] p = new int[10];
        assertTrue(parse(JobsTest.udp("127.0.0.1", 53, 40000, response.toWire()), p));
        assertArrayEquals(new int[] {17, 0x7f000005, 0x7f000006, 0}, Arrays.copyOf(p, 4));
        assertEquals("127.0.0.6", Utils.int2Ip(p[2]));
        assertFalse(parse(JobsTest.tcp("127.0.0.1", 53, 40000, 1, 1, JobsTest.ACK, "not dns"), p));
    }

    /**
     * The parsed header fields go into a fresh PacketFields that is then dropped; callers check
     * only the result and p.
     */
    static boolean parse(byte[] packet, int[] p) {
        PacketFields f = new PacketFields();
        return Utils.parseDNSPacket(packet, packet.length, f.sourceAddress, f.destinationAddress, f.sourcePort, f.destinationPort, f.id, f.dnsFlags, f.questionCount, f.answerCount, f.authorityCount, f.additionalCount, f.questionName, f.queryType, f.queryClass, p);
    }
}
