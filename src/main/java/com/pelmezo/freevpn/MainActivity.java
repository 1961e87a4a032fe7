/*
 * Reads the server address and port typed on the launcher screen and, once the system's VPN
 * consent is in hand, starts ToyVpnService with them as extras.
 */
package com.pelmezo.freevpn;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The launcher screen: the VPN server's address and port, and Connect.
 */
public class MainActivity extends Activity {
    private TextView serverAddress;
    private TextView serverPort;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        serverAddress = findViewById(R.id.address);
        serverPort = findViewById(R.id.port);
        findViewById(R.id.connect).setOnClickListener(v -> {
            // Asks for consent first; with no intent, consent is already given.
            Intent intent = VpnService.prepare(this);
            if (intent != null) {
                startActivityForResult(intent, 0);
            } else {
                // With consent already given, the result handler is called directly with
                // RESULT_OK, so both paths start the service the same way; the request code and
                // null data are not read there.
                onActivityResult(0, RESULT_OK, null);
            }
        });
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (result == RESULT_OK) {
            // The port text must parse as a decimal int for parseInt; the service reads these two
            // extras as its host and port.
            startService(new Intent(this, ToyVpnService.class)
                    .putExtra(ToyVpnService.EXTRA_HOST, serverAddress.getText().toString())
                    .putExtra(ToyVpnService.EXTRA_PORT, Integer.parseInt(serverPort.getText().toString())));
        }
    }
}
