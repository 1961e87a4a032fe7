package com.pelmezo.freevpn;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import java.io.IOException;

/**
 * Runs one VpnConnection on its own thread; a later start repoints it at the new server, or
 * starts a new one once the last has ended (no network, no interface).
 */
public class ToyVpnService extends VpnService implements VpnConnection.EstablishListener {
    static final String EXTRA_HOST = "host";
    static final String EXTRA_PORT = "port";
    // Shows the string whose resource id is the message's what.
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        Toast.makeText(this, msg.what, Toast.LENGTH_SHORT).show();
        return true;
    });
    private VpnConnection connection;
    private Thread thread;
    private ParcelFileDescriptor tunnelInterface;

    public Handler getHandler() {
        return handler;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String host = intent.getStringExtra(EXTRA_HOST);
        int port = intent.getIntExtra(EXTRA_PORT, 0);
        if (thread == null || !thread.isAlive()) {
            connection = new VpnConnection(this, host, port);
            connection.setConfigureIntent(PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
            connection.setListener(this);
            thread = new Thread(connection, "VpnConnection");
            thread.start();
        } else {
            connection.connect(host, port);
        }
        return START_STICKY;
    }

    @Override
    public void onEstablished(ParcelFileDescriptor tunnelInterface) {
        this.tunnelInterface = tunnelInterface;
    }

    @Override
    public void onDestroy() {
        try {
            if (tunnelInterface != null) {
                tunnelInterface.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
