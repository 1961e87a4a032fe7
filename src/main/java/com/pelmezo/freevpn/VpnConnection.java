/*
 * Runs one VPN session on its own thread. run() checks for an active network, builds a tun
 * interface that routes all IPv4 traffic, and then forwardPackets() reads packets from it until a
 * read fails. TCP packets go to a TcpSessionManager and DNS queries go to a DnsRelay; run() builds
 * both with the server address. Other UDP packets are reshaped by Utils and sent over a protected
 * datagram socket from a new thread for each packet. Replies come back through writeToTunnel into
 * the tun output stream. connect() retargets both relays, so it needs run() to have created them
 * first.
 */
package com.pelmezo.freevpn;

import android.app.PendingIntent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;

public class VpnConnection implements Runnable {
    private PendingIntent configureIntent;
    private EstablishListener listener;
    private SocketAddress serverAddress;
    /**
     * Subtracted from a reply's size when writeToTunnel sizes its output buffer; it is fixed at
     * construction from Utils.
     */
    final int tunnelHeaderLength;
    private FileInputStream tunnelInput;
    private FileOutputStream tunnelOutput;
    private final VpnService vpnService;
    private TcpSessionManager tcpTunnel;
    private DnsRelay dnsRelay;
    private String serverHost;
    private int serverPort;
    static{System.loadLibrary("native-lib");}

    public VpnConnection(final VpnService service, String host, int port) {
        vpnService = service;
        tunnelHeaderLength = Utils.getTunnelHeaderLength();
        serverHost = host;
        serverPort = port;
    }

    private void forwardPackets() {
        // Reads fill at most 32767 bytes. The outgoing buffer is reused for every non-DNS UDP
        // packet, which works only because UdpRelayTask copies it before the next read overwrites
        // it.
        byte[] incoming = new byte[32767];
        byte[] outgoing = new byte[32767];
        int packetLength;
        try {
            while (true) {
                // A read of 0 or less sleeps 10 ms and polls again instead of ending the loop, so
                // only an IOException or an interrupt leaves it.
                if ((packetLength = tunnelInput.read(incoming)) > 0) {
                    int protocol = Utils.getProNumber(incoming, packetLength);
                    // IP protocol numbers: 6 = TCP, 17 = UDP
                    if (protocol == 6) {
                        tcpTunnel.onPacket(incoming, packetLength);
                    }else if(protocol == 17){
                        if(Utils.isDNS(incoming, packetLength)){
                            dnsRelay.onDnsQuery(incoming,packetLength);
                        }else{
                            // processDataFromClient writes the converted packet into outgoing and
                            // returns its length; Utils.e then runs over those bytes with the
                            // service before the copy is sent.
                            int outgoingLength = Utils.processDataFromClient(incoming,packetLength,outgoing);
                            Utils.e(outgoing,outgoingLength, 3,(byte) 10, vpnService);
                            // One thread and one socket per packet: a burst of N UDP packets
                            // starts N threads, and each may wait up to 5 s for a reply.
                            new Thread(new UdpRelayTask(outgoing, outgoingLength)).start();
                        }
                    }else{
                        Log.d("xxoo","unknown message found:"+protocol);
                    }
                } else {
                    Thread.sleep(10);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Reached only after the loop ends by an exception; it stops the TCP sessions and the DNS
        // relay.
        tcpTunnel.closeAll();
        dnsRelay.stop();
    }

    private ParcelFileDescriptor establishVpn() {
        VpnService.Builder builder = vpnService.new Builder();
        builder.setMtu(1452);
        ParcelFileDescriptor vpnInterface = null;
        try {
            builder.addAddress(Utils.getLocalIPString(vpnService),32);
            builder.addRoute("0.0.0.0", 0);
            builder.addDnsServer("8.8.8.8");
            // The interface is established and the listener notified under the service's lock, so
            // other code synchronized on the same service cannot run between the two.
            synchronized (vpnService) {
                vpnInterface = builder.setSession(serverHost)
                        .setConfigureIntent(configureIntent)
                        .establish();
                if (listener != null) {
                    listener.onEstablished(vpnInterface);
                }
            }
        } catch (Exception e) {
            System.out.println("xxoo fails to configure");
            e.printStackTrace();
        }
        // Null when establish returns null or configuration throws; run() then ends.
        return vpnInterface;
    }

    public interface EstablishListener {
        void onEstablished(ParcelFileDescriptor tunnelInterface);
    }

    public FileOutputStream getTunnelOutput(){
        return tunnelOutput;
    }

    public void setConfigureIntent(PendingIntent intent) {
        configureIntent = intent;
    }

    public void setListener(EstablishListener listener) {
        this.listener = listener;
    }

    /**
     * Precondition: run() must already have built tcpTunnel and dnsRelay, or this throws
     * NullPointerException. The new address also redirects later UdpRelayTask sends.
     */
    void connect(String host, int port) {
        InetSocketAddress address = new InetSocketAddress(host, port);
        serverAddress = address;
        tcpTunnel.setAddress(address);
        dnsRelay.setAddress(address);
    }

    void writeToTunnel(byte[] data, int size){
        int headerLen = Utils.getIPHeaderLength()+Utils.getUDPHeaderLength();
        // Sized as headers plus payload minus the tunnel header. For example, if the IP and UDP
        // headers total 28 and tunnelHeaderLength is T, a 100-byte reply gets 128 - T bytes.
        byte[] outgoing = new byte[headerLen+size-tunnelHeaderLength];
        Utils.d(data, size, 3, (byte) 10, vpnService);
        int outgoingLength = Utils.processDataFromServer(data, size, null, 0, outgoing);
        try {
            // A failed write is only logged, so that reply is dropped.
            tunnelOutput.write(outgoing,0,outgoingLength);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        ConnectivityManager connectivityManager = (ConnectivityManager)vpnService.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // With no usable network, the service's handler receives R.string.network and run()
        // returns before any interface exists.
        if(activeNetwork!=null && activeNetwork.isAvailable()){
            Log.d("xxoo","network is available");
        }else{
            Log.d("xxoo","network is not available");
            ((ToyVpnService)vpnService).getHandler().sendEmptyMessage(R.string.network);
            return;
        }

        InetSocketAddress addr = new InetSocketAddress(serverHost,serverPort);
        ParcelFileDescriptor mInterface = establishVpn();
        if (mInterface == null) {
            return;
        }
        // The streams and relays are created before forwardPackets starts, so packet handling and
        // writeToTunnel find them non-null.
        tunnelInput = new FileInputStream(mInterface.getFileDescriptor());
        tunnelOutput = new FileOutputStream(mInterface.getFileDescriptor());
        tcpTunnel = new TcpSessionManager(vpnService, addr, this);
        dnsRelay = new DnsRelay(vpnService, addr, this);
        serverAddress = addr;
        forwardPackets();
    }

    /**
     * Copies the packet at construction, since forwardPackets reuses its buffer for the next
     * packet.
     */
    class UdpRelayTask implements Runnable{
        byte[] payload;

        UdpRelayTask(byte[] data, int size){
            payload = new byte[size];
            System.arraycopy(data,0,payload,0,size);
        }

        @Override
        public void run() {
            try (DatagramSocket dsocket = new DatagramSocket()) {
                // protect() keeps this socket's traffic out of the tunnel, so the datagram to the
                // server is not routed back into this VPN.
                vpnService.protect(dsocket);
                dsocket.setSoTimeout(5000);
                // serverAddress is read at send time, so an earlier connect() call changes where
                // this packet goes.
                DatagramPacket packet = new DatagramPacket(payload,0,payload.length,serverAddress);
                dsocket.send(packet);
                // Replies longer than 4096 bytes are cut to this size. The thread and its socket
                // end with the reply, or after 5 s without one.
                byte[] data = new byte[4096];
                packet = new DatagramPacket(data,data.length);
                dsocket.receive(packet);
                writeToTunnel(data,packet.getLength());
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}
