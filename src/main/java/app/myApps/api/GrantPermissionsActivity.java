/*
 * Carries a profile UUID from its start intent through the system's VPN consent screen to
 * OpenVpnService. When VpnService.prepare returns null, consent is already held and
 * onActivityResult is called directly with RESULT_OK. The activity always finishes after one
 * result and starts the service only on RESULT_OK.
 */
package app.myApps.api;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import app.myApps.core.OpenVpnService;

/**
 * Asks for the user's consent to the VPN where the system needs it, then starts OpenVpnService
 * with the profile's UUID.
 */
public class GrantPermissionsActivity extends Activity {

    private String mUUID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUUID = getIntent().getStringExtra(getPackageName() + ".UUID");
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, 0);
        } else {
            onActivityResult(0, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Intent intent = new Intent(this, OpenVpnService.class);
            intent.putExtra(getPackageName() + ".UUID", mUUID);
            startService(intent);
        }
        finish();
    }
}
