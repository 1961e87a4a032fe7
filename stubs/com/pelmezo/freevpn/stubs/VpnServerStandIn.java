/*
 * Runs the accept loop, the datagram loop and each accepted connection on daemon threads made by
 * start, which swallow IOException, so close ends both loops by making accept and receive fail.
 * Traffic is ciphered by XOR with 10 and then adding 3, and deciphered by subtracting 3 and then
 * XOR with 10: 0 becomes 13, and 13 returns to 0. Each session raises sessions, deciphers client
 * bytes before sending them on, and ciphers the bytes that come back. Datagrams are handled one at
 * a time, each waiting up to five seconds for its reply.
 */
package com.pelmezo.freevpn.stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the project's VPN server, on one loopback port for TCP and UDP, everything through
 * the tunnel's cipher. A TCP connection whose first two bytes are 6, 0 is a session: the next 8
 * are its key, and its bytes are relayed both ways to the key's destination. Any other carries
 * DNS queries (2-byte id, wire name), each answered with the id and one IPv4 address. A datagram
 * (10-byte header, payload) is sent to its key's destination, and the one reply comes back behind
 * the same header. Names resolve through the table that the run hands in, else Java's resolver.
 */
public class VpnServerStandIn implements Closeable {
    public final AtomicInteger sessions = new AtomicInteger();
    private final Map<String, String> names;
    private final ServerSocket tcp;
    private final DatagramSocket udp;

    public VpnServerStandIn(Map<String, String> names) throws IOException {
        this.names = names;
        tcp = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        udp = new DatagramSocket(tcp.getLocalPort(), InetAddress.getLoopbackAddress());
        start(() -> {
            while (true) {
                Socket socket = tcp.accept();
                start(() -> serve(socket));
            }
        });
        start(() -> {
            while (true) {
                DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
                udp.receive(packet);
                relayDatagram(packet);
            }
        });
    }

    public int port() {
        return tcp.getLocalPort();
    }

    static byte[] cipher(byte[] data, int length) {
        byte[] out = Arrays.copyOf(data, length);
        for (int i = 0; i < length; i++) {
            out[i] = (byte) ((out[i] ^ 10) + 3);
        }
        return out;
    }

    static InputStream deciphered(InputStream in) {
        return new FilterInputStream(in) {
            @Override
            public int read() throws IOException {
                int b = in.read();
                return b < 0 ? b : ((b - 3) ^ 10) & 255;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = in.read(b, off, len);
                for (int i = off; i < off + n; i++) {
                    b[i] = (byte) ((b[i] - 3) ^ 10);
                }
                return n;
            }
        };
    }

    private void serve(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(deciphered(socket.getInputStream()));
        OutputStream out = socket.getOutputStream();
        byte[] head = new byte[10];
        in.readFully(head, 0, 2);
        if (head[0] == 6 && head[1] == 0) {
            in.readFully(head, 2, 8);
            sessions.incrementAndGet();
            Socket target = new Socket(InetAddress.getByAddress(Arrays.copyOfRange(head, 2, 6)), port(head));
            start(() -> relay(target.getInputStream(), out, true, socket));
            relay(in, target.getOutputStream(), false, target);
            return;
        }
        while (true) {
            ByteArrayOutputStream name = new ByteArrayOutputStream();
            for (int n = in.readUnsignedByte(); n != 0; n = in.readUnsignedByte()) {
                if (name.size() > 0) {
                    name.write('.');
                }
                name.write(in.readNBytes(n));
            }
            byte[] answer = Arrays.copyOf(head, 6);
            System.arraycopy(resolve(name.toString()).getAddress(), 0, answer, 2, 4);
            out.write(cipher(answer, 6));
            in.readFully(head, 0, 2);
        }
    }

    private void relay(InputStream in, OutputStream out, boolean ciphered, Closeable end) throws IOException {
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(ciphered ? cipher(buffer, n) : buffer, 0, n);
        }
        end.close();
    }

    private void relayDatagram(DatagramPacket packet) throws IOException {
        byte[] data = deciphered(new ByteArrayInputStream(packet.getData(), 0, packet.getLength())).readAllBytes();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(5000);
            socket.send(new DatagramPacket(data, 10, data.length - 10, InetAddress.getByAddress(Arrays.copyOfRange(data, 2, 6)), port(data)));
            DatagramPacket reply = new DatagramPacket(new byte[4096], 10, 4086);
            socket.receive(reply);
            System.arraycopy(data, 0, reply.getData(), 0, 10);
            udp.send(new DatagramPacket(cipher(reply.getData(), 10 + reply.getLength()), 10 + reply.getLength(), packet.getSocketAddress()));
        }
    }

    private InetAddress resolve(String name) throws IOException {
        return InetAddress.getByName(names.getOrDefault(name, name));
    }

    private static int port(byte[] header) {
        return (header[6] & 255) << 8 | header[7] & 255;
    }

    interface Task {
        void run() throws IOException;
    }

    static void start(Task task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (IOException e) {
                // the peer or this stand-in closed the connection
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() throws IOException {
        tcp.close();
        udp.close();
    }
}
