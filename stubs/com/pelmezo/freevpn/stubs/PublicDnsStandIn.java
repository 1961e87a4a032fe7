package com.pelmezo.freevpn.stubs;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Map;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

/**
 * Stand-in for the public DNS server (8.8.8.8:53): a UDP server on loopback that answers standard
 * queries with the A records of the name, from the table that the run hands in, else Java's
 * resolver. dnsjava reads and writes the messages.
 */
public class PublicDnsStandIn implements Closeable {
    private final DatagramSocket socket;

    public PublicDnsStandIn(Map<String, String> names) throws SocketException {
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        VpnServerStandIn.start(() -> {
            while (true) {
                DatagramPacket packet = new DatagramPacket(new byte[512], 512);
                socket.receive(packet);
                Message query = new Message(Arrays.copyOf(packet.getData(), packet.getLength()));
                Record question = query.getQuestion();
                Message answer = new Message(query.getHeader().getID());
                answer.getHeader().setFlag(Flags.QR);
                answer.getHeader().setFlag(Flags.RD);
                answer.getHeader().setFlag(Flags.RA);
                answer.addRecord(question, Section.QUESTION);
                String name = question.getName().toString(true);
                for (InetAddress address : InetAddress.getAllByName(names.getOrDefault(name, name))) {
                    answer.addRecord(new ARecord(question.getName(), DClass.IN, 60, address), Section.ANSWER);
                }
                byte[] wire = answer.toWire();
                socket.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
            }
        });
    }

    public int port() {
        return socket.getLocalPort();
    }

    @Override
    public void close() {
        socket.close();
    }
}
