package com.pelmezo.freevpn.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the TUN device: establish() returns one end of a socketpair (stubs/tunpair.c) and
 * leaves the other in testEnd, where whole IP packets are written and read. It also gives the
 * String overloads, which need a libcore method that a JVM lacks.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    static {
        System.loadLibrary("tunpair");
    }

    public static volatile FileDescriptor testEnd;
    public static volatile VpnService.Builder established;
    @RealObject
    private VpnService.Builder real;

    private static native FileDescriptor[] socketpair() throws IOException;

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;   // as on a device: an app that is not prepared gets no interface
        }
        FileDescriptor[] pair = socketpair();
        established = real;
        testEnd = pair[1];
        return new ParcelFileDescriptor(pair[0]);
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        return real.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return real.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return real.addDnsServer(InetAddress.getByName(address));
    }
}
