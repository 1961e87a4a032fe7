package com.pelmezo.freevpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.android.internal.net.VpnConfig;
import com.pelmezo.freevpn.stubs.PublicDnsStandIn;
import com.pelmezo.freevpn.stubs.ShadowVpnBuilder;
import com.pelmezo.freevpn.stubs.VpnServerStandIn;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/** The jobs of the app, run as Robolectric runs it, against the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * TCP flag bits as they sit in the flags byte are FIN 1, SYN 2, RST 4, PSH 8 and ACK 16, so
     * SYN_ACK is 2+16=18, FIN_ACK is 1+16=17 and PSH_ACK is 8+16=24.
     */
    static final int SYN = 2, RST = 4, ACK = 16, SYN_ACK = 18, FIN_ACK = 17, PSH_ACK = 24;
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    VpnServerStandIn server;
    PublicDnsStandIn publicDns;
    /**
     * Set by connect or by a test; stop destroys it unless a test has already done so and set it
     * to null.
     */
    ServiceController<ToyVpnService> service;
    /**
     * The test's ends of the TUN, opened by openTun: tunOut feeds packets to the app and tunIn
     * reads what the app writes back.
     */
    FileOutputStream tunOut;
    FileInputStream tunIn;

    @Before
    public void startStandIns() throws IOException {
        ShadowVpnBuilder.testEnd = null;
        server = new VpnServerStandIn(Map.of("www.example.test", "127.0.0.3"));
        publicDns = new PublicDnsStandIn(Map.of("pagead2.googlesyndication.com", "127.0.0.2"));
        DnsRelay.publicDnsAddress = new InetSocketAddress(LOOPBACK, publicDns.port());
    }

    @After
    public void stop() throws IOException {
        if (service != null) {
            service.destroy();
        }
        if (tunIn != null) {
            tunIn.close();
        }
        server.close();
        publicDns.close();
    }

    /** Types the server into the launcher screen, gives consent, and starts the service it asks for. */
    void connect(int port) throws IOException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.address)).setText("127.0.0.1");
        ((TextView) activity.findViewById(R.id.port)).setText(String.valueOf(port));
        // At this point prepare hands back a consent intent, so the click starts it for a result;
        // receiveResult then plays the user's acceptance into onActivityResult, which starts the
        // service with the typed host and port.
        activity.findViewById(R.id.connect).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        ShadowVpnService.setPrepareResult(null);   // consent given
        // The service is built from the very intent the activity started, and only after consent
        // is marked given, because the VpnConnection thread's establish() checks prepare and would
        // otherwise get no interface.
        service = Robolectric.buildService(ToyVpnService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        openTun();
    }

    /** Waits for the service's TUN and opens the test's end of it. */
    void openTun() {
        // The VpnConnection thread sets testEnd inside establish(), so the streams can only be
        // opened once it appears.
        waitFor(() -> ShadowVpnBuilder.testEnd != null);
        tunOut = new FileOutputStream(ShadowVpnBuilder.testEnd);
        tunIn = new FileInputStream(ShadowVpnBuilder.testEnd);
    }

    /** What Connect hands the service for the server on this machine's port. */
    static Intent serverIntent(int port) {
        return new Intent().putExtra(ToyVpnService.EXTRA_HOST, "127.0.0.1").putExtra(ToyVpnService.EXTRA_PORT, port);
    }

    /**
     * Polls every 25 ms for at most 200 tries, about 5 seconds, then asserts the condition, so a
     * timeout fails the test instead of hanging it.
     */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    static byte[] address(String dotted) throws IOException {
        return InetAddress.getByName(dotted).getAddress();
    }

    /** An IPv4 packet from this device (IP header length in 32-bit words) to dst; no checksums, as the app reads none. */
    static byte[] ip(int protocol, int words, String dst, byte[] l4) throws IOException {
        // The header is words*4 bytes, e.g. 5 words for 20 bytes or 6 for 24 with one zero option
        // word; the first byte packs version 4 with that length, the total length is the buffer's
        // capacity, TTL is 64 and the checksum stays zero. The source is this device's address,
        // the one the app addresses its own packets to, and position skips any option bytes before
        // the layer-4 data.
        ByteBuffer b = ByteBuffer.allocate(words * 4 + l4.length);
        b.put((byte) (0x40 | words)).put((byte) 0).putShort((short) b.capacity()).putInt(0).put((byte) 64).put((byte) protocol).putShort((short) 0);
        b.put(address(Utils.getLocalIPString(null))).put(address(dst)).position(words * 4);
        return b.put(l4).array();
    }

    static byte[] tcp(String dst, int sport, int dport, int seq, int ack, int flags, String data) throws IOException {
        byte[] payload = data.getBytes();
        ByteBuffer b = ByteBuffer.allocate(20 + payload.length);
        // A data offset of 0x50 means a 20-byte header; the window is 65535, and the final int
        // zeroes the checksum and urgent pointer.
        b.putShort((short) sport).putShort((short) dport).putInt(seq).putInt(ack).put((byte) 0x50).put((byte) flags).putShort((short) 65535).putInt(0);
        return ip(6, 5, dst, b.put(payload).array());
    }

    static byte[] udp(String dst, int sport, int dport, byte[] payload) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(8 + payload.length);
        // The UDP length covers the 8-byte header plus the payload; the checksum is left zero.
        b.putShort((short) sport).putShort((short) dport).putShort((short) b.capacity()).putShort((short) 0);
        return ip(17, 5, dst, b.put(payload).array());
    }

    static byte[] dnsQuery(String name) throws IOException {
        // A standard A/IN query for the name, made absolute by the trailing dot, in dnsjava's wire
        // form.
        return Message.newQuery(Record.newRecord(Name.fromString(name + "."), Type.A, DClass.IN)).toWire();
    }

    void send(byte[] packet) throws IOException {
        tunOut.write(packet);
    }

    /** The next packet from the app, checked to come from src:sport to this device's dport with valid checksums. */
    byte[] receive(int protocol, String src, int sport, int dport) throws IOException {
        byte[] buffer = new byte[65536];
        // One read is taken as one packet; the fixed offsets below assume a 20-byte IP header,
        // with the protocol at 9, the addresses at 12 and 16, and the ports at 20 and 22.
        byte[] p = Arrays.copyOf(buffer, tunIn.read(buffer));
        assertEquals(protocol, p[9]);
        assertArrayEquals(address(src), Arrays.copyOfRange(p, 12, 16));
        assertArrayEquals(address(Utils.getLocalIPString(null)), Arrays.copyOfRange(p, 16, 20));
        assertEquals(sport, ByteBuffer.wrap(p).getShort(20) & 0xffff);
        assertEquals(dport, ByteBuffer.wrap(p).getShort(22) & 0xffff);
        // Summing a header that includes its own valid checksum gives zero.
        assertEquals(0, checksum(p, 0, 20, 0));
        // The layer-4 checksum also covers a pseudo-header of both addresses, the protocol and the
        // layer-4 length: the checksum over the addresses, seeded with protocol plus length and
        // flipped back with ^0xffff, is the uncomplemented partial sum that seeds the sum over the
        // segment.
        assertEquals(0, checksum(p, 20, p.length, checksum(p, 12, 20, protocol + p.length - 20) ^ 0xffff));
        return p;
    }

    /**
     * Internet ones'-complement checksum: bytes at an even distance from from are the high halves
     * of 16-bit words and the others the low halves, carries are folded back into the low 16 bits,
     * and the complement is returned. For the bytes 0x12 0x34 the sum is 0x1234 and the result is
     * 0xedcb.
     */
    static int checksum(byte[] b, int from, int to, int sum) {
        for (int i = from; i < to; i++) {
            sum += (b[i] & 255) << ((i - from) % 2 == 0 ? 8 : 0);
        }
        while (sum >> 16 != 0) {
            sum = (sum & 0xffff) + (sum >>> 16);
        }
        return ~sum & 0xffff;
    }

    /** Reads a TCP segment and checks its flags, sequence and acknowledgement numbers and payload. */
    void expectTcp(String src, int sport, int dport, int flags, int seq, int ack, String data) throws IOException {
        // Offsets assume 20-byte IP and TCP headers: seq at 24, ack at 28, flags at 33 (13 bytes
        // into TCP) and the payload from 40 to the end.
        ByteBuffer p = ByteBuffer.wrap(receive(6, src, sport, dport));
        assertEquals(flags, p.get(33));
        assertEquals(seq, p.getInt(24));
        assertEquals(ack, p.getInt(28));
        assertEquals(data, new String(p.array(), 40, p.capacity() - 40));
    }

    /** Handshake and one data segment; the app acknowledges both. */
    void open(String dst, int sport, int dport) throws IOException {
        // The test's SYN at 100 is acknowledged as 101, and the app's SYN takes seq 1, so the test
        // acknowledges 2. The five bytes of hello at 101 are acknowledged with 106, and the app's
        // seq stays 2 because it has sent no data.
        send(tcp(dst, sport, dport, 100, 0, SYN, ""));
        expectTcp(dst, dport, sport, SYN_ACK, 1, 101, "");
        send(tcp(dst, sport, dport, 101, 2, ACK, ""));
        send(tcp(dst, sport, dport, 101, 2, PSH_ACK, "hello"));
        expectTcp(dst, dport, sport, ACK, 2, 106, "");
    }

    static Socket acceptHello(ServerSocket destination) throws IOException {
        // Connections that do not begin with hello, such as loopback sockets a test used only to
        // fill the listen queue, are skipped; each accepted socket gets a 10-second read timeout,
        // so a missing relay fails the test instead of blocking it.
        while (true) {
            Socket socket = destination.accept();
            socket.setSoTimeout(10000);
            if (new String(socket.getInputStream().readNBytes(5)).equals("hello")) {
                return socket;
            }
        }
    }

    Message resolve(String name, String answer) throws IOException {
        // The query goes from port 40053 to port 53, and the answer must come back the reverse way
        // with the query's id; its DNS message starts at byte 28, after 20 IP and 8 UDP bytes. The
        // final wait confirms that the app has recorded which name the answered address belongs
        // to.
        byte[] query = dnsQuery(name);
        send(udp("127.0.0.1", 40053, 53, query));
        byte[] p = receive(17, "127.0.0.1", 53, 40053);
        Message response = new Message(Arrays.copyOfRange(p, 28, p.length));
        assertEquals(new Message(query).getHeader().getID(), response.getHeader().getID());
        assertEquals(InetAddress.getByName(answer), ((ARecord) response.getSection(Section.ANSWER).get(0)).getAddress());
        waitFor(() -> name.equals(DnsRelay.ipDomainMap.get(answer)));
        return response;
    }

    void udpEcho(int sport) throws IOException {
        // A loopback UDP socket plays the remote peer: the app must carry the test's ping out to
        // it, and the pong sent back to the ping's sender must reach the TUN as a packet from the
        // echo's port to sport, with the payload after 28 header bytes.
        try (DatagramSocket echo = new DatagramSocket(0, LOOPBACK)) {
            echo.setSoTimeout(10000);
            send(udp("127.0.0.1", sport, echo.getLocalPort(), "ping".getBytes()));
            DatagramPacket packet = new DatagramPacket(new byte[100], 100);
            echo.receive(packet);
            assertEquals("ping", new String(packet.getData(), 0, packet.getLength()));
            echo.send(new DatagramPacket("pong".getBytes(), 4, packet.getSocketAddress()));
            byte[] p = receive(17, "127.0.0.1", echo.getLocalPort(), sport);
            assertEquals("pong", new String(p, 28, p.length - 28));
        }
    }

    /**
     * Checks the builder that the service established: a session named after the host, MTU 1452, a
     * configure intent that opens MainActivity, this device's address as a /32, a default route
     * and a single DNS server. The app then answers a SYN to port 9 with a SYN-ACK itself, which
     * shows that packets written to the TUN reach it.
     */
    @Test
    public void connectSetsUpTheTunAndForwards() throws IOException {
        connect(server.port());
        VpnConfig config = ReflectionHelpers.getField(ShadowVpnBuilder.established, "mConfig");
        assertEquals("127.0.0.1", config.session);
        assertEquals(1452, config.mtu);
        assertEquals(MainActivity.class.getName(), shadowOf(config.configureIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("[" + Utils.getLocalIPString(null) + "/32]", ReflectionHelpers.getField(ShadowVpnBuilder.established, "mAddresses").toString());
        assertTrue(ReflectionHelpers.getField(ShadowVpnBuilder.established, "mRoutes").toString().contains("0.0.0.0/0"));
        assertEquals("[8.8.8.8]", config.dnsServers.toString());
        send(tcp("127.0.0.1", 40000, 9, 100, 0, SYN, ""));
        expectTcp("127.0.0.1", 9, 40000, SYN_ACK, 1, 101, "");
    }

    /**
     * With no active network, the connection shows the network string as a toast and never
     * establishes a TUN. The main looper is idled on each poll because the toast is posted to the
     * service's main-thread Handler.
     */
    @Test
    public void noNetworkShowsToastAndNoTun() throws IOException {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(null);
        service = Robolectric.buildService(ToyVpnService.class, serverIntent(server.port())).create().startCommand(0, 1);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return ShadowToast.getTextOfLatestToast() != null;
        });
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowVpnBuilder.testEnd);
    }

    @Test
    public void revokedConsentEndsTheConnectionAndConnectStartsAgain() throws IOException {
        Throwable[] crash = {null};
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        ShadowVpnService.setPrepareResult(new Intent());   // establish() now gives no interface
        service = Robolectric.buildService(ToyVpnService.class, serverIntent(server.port())).create().startCommand(0, 1);
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("VpnConnection")));
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertNull(crash[0]);
        ShadowVpnService.setPrepareResult(null);
        service.startCommand(0, 2);
        openTun();
        send(tcp("127.0.0.1", 40010, 9, 100, 0, SYN, ""));
        expectTcp("127.0.0.1", 9, 40010, SYN_ACK, 1, 101, "");
    }

    @Test
    public void tcpGoesDirectWhenTheDestinationAnswersFirst() throws IOException {
        connect(server.port());
        try (ServerSocket destination = new ServerSocket(0, 50, LOOPBACK)) {
            int port = destination.getLocalPort();
            open("127.0.0.1", 40001, port);
            Socket relay = acceptHello(destination);
            relay.getOutputStream().write("world".getBytes());
            expectTcp("127.0.0.1", port, 40001, PSH_ACK, 2, 106, "world");
            send(tcp("127.0.0.1", 40001, port, 106, 7, FIN_ACK, ""));
            expectTcp("127.0.0.1", port, 40001, FIN_ACK, 7, 107, "");
            send(tcp("127.0.0.1", 40001, port, 107, 8, ACK, ""));
            assertEquals(-1, relay.getInputStream().read());
            expectTcp("127.0.0.1", port, 40001, RST, 7, 107, "");
            assertEquals(0, server.sessions.get());
        }
    }

    @Test
    public void tcpGoesThroughTheServerWhenTheDestinationIsSlow() throws Exception {
        connect(server.port());
        try (ServerSocket destination = new ServerSocket(0, 1, LOOPBACK)) {
            int port = destination.getLocalPort();
            // A full listen queue drops the direct relay's SYN until it is drained.
            Socket[] queue = {new Socket(LOOPBACK, port), new Socket(LOOPBACK, port)};
            open("127.0.0.1", 40002, port);
            Thread.sleep(100);   // the server relay is connected and waits out the race
            send(tcp("127.0.0.1", 40002, port, 106, 2, PSH_ACK, " again"));
            expectTcp("127.0.0.1", port, 40002, ACK, 2, 112, "");
            waitFor(() -> server.sessions.get() == 1);
            for (Socket socket : queue) {
                socket.close();
            }
            Socket relay = acceptHello(destination);
            assertEquals(" again", new String(relay.getInputStream().readNBytes(6)));
            relay.getOutputStream().write("world".getBytes());
            expectTcp("127.0.0.1", port, 40002, PSH_ACK, 2, 112, "world");
            relay.close();
            expectTcp("127.0.0.1", port, 40002, RST, 7, 112, "");
        }
    }

    @Test
    public void dnsGoesThroughTheServer() throws IOException {
        connect(server.port());
        resolve("www.example.test", "127.0.0.3");
    }

    /**
     * A plain TCP server stands in for the VPN server here. The app's query reaches it over TCP,
     * its first two bytes being the ciphered id; the reply repeats them, adds the address
     * enciphered with Utils.e, and is written as two 3-byte pieces 100 ms apart. The app must join
     * the pieces into one answer packet that carries the whole address.
     */
    @Test
    public void dnsAnswerSplitAcrossReadsStaysWhole() throws Exception {
        try (ServerSocket dns = new ServerSocket(0, 50, LOOPBACK)) {
            connect(dns.getLocalPort());
            send(udp("127.0.0.1", 40053, 53, dnsQuery("www.example.test")));
            Socket relay = dns.accept();
            byte[] answer = Arrays.copyOf(relay.getInputStream().readNBytes(2), 6);   // the query's id, still ciphered
            byte[] ip = address("127.0.0.3");
            Utils.e(ip, 4, 3, (byte) 10, null);
            System.arraycopy(ip, 0, answer, 2, 4);
            relay.getOutputStream().write(answer, 0, 3);
            Thread.sleep(100);
            relay.getOutputStream().write(answer, 3, 3);
            byte[] p = receive(17, "127.0.0.1", 53, 40053);
            assertEquals(InetAddress.getByName("127.0.0.3"), ((ARecord) new Message(Arrays.copyOfRange(p, 28, p.length)).getSection(Section.ANSWER).get(0)).getAddress());
        }
    }

    @Test
    public void adDomainsResolvePubliclyAndConnectDirectOnly() throws IOException {
        connect(server.port());
        server.close();   // a tunnelled relay would now fail and reset the session
        resolve("pagead2.googlesyndication.com", "127.0.0.2");
        try (ServerSocket destination = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.2"))) {
            int port = destination.getLocalPort();
            open("127.0.0.2", 40003, port);
            acceptHello(destination).getOutputStream().write("world".getBytes());
            expectTcp("127.0.0.2", port, 40003, PSH_ACK, 2, 106, "world");
        }
    }

    /**
     * An ACK for no known session is answered with an RST whose seq is the stray ack number, 77,
     * and whose ack is the stray seq, 500. In an open session, a second copy of hello at seq 101
     * draws no new acknowledgement, so the next segment read is the FIN_ACK answering the test's
     * FIN at 106, at seq 2 and acknowledging 107.
     */
    @Test
    public void tcpResetsStrayAcksAndDropsRetransmits() throws IOException {
        connect(server.port());
        send(tcp("127.0.0.1", 40008, 9, 500, 77, ACK, ""));
        expectTcp("127.0.0.1", 9, 40008, RST, 77, 500, "");
        try (ServerSocket destination = new ServerSocket(0, 50, LOOPBACK)) {
            int port = destination.getLocalPort();
            open("127.0.0.1", 40009, port);
            send(tcp("127.0.0.1", 40009, port, 101, 2, PSH_ACK, "hello"));
            send(tcp("127.0.0.1", 40009, port, 106, 2, FIN_ACK, ""));
            expectTcp("127.0.0.1", port, 40009, FIN_ACK, 2, 107, "");
        }
    }

    /**
     * A UDP exchange with a loopback echo socket completes in both directions once connected.
     */
    @Test
    public void udpGoesThroughTheServer() throws IOException {
        connect(server.port());
        udpEcho(40004);
    }

    @Test
    public void switchingServerResetsSessionsAndMovesDnsAndUdp() throws IOException {
        connect(server.port());
        resolve("www.example.test", "127.0.0.3");
        send(tcp("127.0.0.1", 40005, 9, 100, 0, SYN, ""));
        expectTcp("127.0.0.1", 9, 40005, SYN_ACK, 1, 101, "");
        try (VpnServerStandIn second = new VpnServerStandIn(Map.of("www.example.test", "127.0.0.4"))) {
            service.withIntent(serverIntent(second.port())).startCommand(0, 2);
            expectTcp("127.0.0.1", 9, 40005, RST, 1, 101, "");
            server.close();
            resolve("www.example.test", "127.0.0.4");
            udpEcho(40006);
        }
    }

    /**
     * Destroying the service closes its TUN end, and closing the test's end as well makes the
     * connection loop's next read fail, after which the destination sees end of stream on the
     * relay. Both fields are set to null so that stop does not destroy or close them a second
     * time.
     */
    @Test
    public void disconnectClosesTheTunAndEveryRelay() throws IOException {
        connect(server.port());
        try (ServerSocket destination = new ServerSocket(0, 50, LOOPBACK)) {
            open("127.0.0.1", 40007, destination.getLocalPort());
            InputStream relay = acceptHello(destination).getInputStream();
            service.destroy();
            service = null;
            tunIn.close();   // the system tears the interface down; the loop's next read fails
            tunIn = null;
            assertEquals(-1, relay.read());
        }
    }
}
