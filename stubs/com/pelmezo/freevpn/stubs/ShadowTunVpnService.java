package com.pelmezo.freevpn.stubs;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stand-in for VpnService.protect(DatagramSocket), which needs a libcore method that a JVM lacks.
 * No route here leads into the stand-in TUN, so every socket is already outside it.
 */
@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
