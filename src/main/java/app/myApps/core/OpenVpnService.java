/*
 * Runs one VPN session at a time on a worker thread. onStartCommand looks up the profile, reads
 * the user and password from preferences and starts run(), which logs in through LibOpenConnect,
 * builds the tunnel and polls keep-alive until the link ends. On a refusal, run() blocks on a
 * SynchronousQueue until the pin prompt or stopVPN supplies an answer. State changes are posted to
 * the main thread and announced by a local broadcast; bound clients such as VPNConnector respond
 * by reading getConnectionState and getStats.
 */
package app.myApps.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.EditText;

import java.net.InetAddress;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.SynchronousQueue;

import app.myApps.R;
import app.myApps.VpnProfile;

import org.infradead.libopenconnect.LibOpenConnect;

/**
 * The VPN service. States: 1 logging in, 2 refused and waiting on a prompt for another pin,
 * 3 accepted, 4 setting up the tunnel, 5 connected, 6 not connected.
 */
public class OpenVpnService extends VpnService {

    public static final String TAG = "OpenConnect";
    public static final String START_SERVICE = "app.myApps.START_SERVICE";
    public static final String ACTION_VPN_STATUS = "app.myApps.VPN_STATUS";

    // The server's refusal message, held while the prompt for another pin waits.
    public volatile String responseVPNServerString;
    public Date startTime;

    /**
     * Starts at 6 so the first start is accepted. It is written only on the main thread, by the
     * runnables that setState posts.
     */
    private int mConnectionState = 6;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final IBinder mBinder = new LocalBinder();
    /**
     * Has no capacity, so an offer is taken only while run() is waiting in take; this is how an
     * answer passes from the main thread to the worker.
     */
    private final SynchronousQueue<String> mAnswers = new SynchronousQueue<>();
    private LibOpenConnect mOC;
    private AlertDialog mDialog;

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only intents carrying the START_SERVICE action get the local binder; any other intent
        // gets VpnService's own binding.
        return START_SERVICE.equals(intent.getAction()) ? mBinder : super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = ProfileManager.get(intent.getStringExtra(getPackageName() + ".UUID"));
        // Ignores a start unless the state is 6 (not connected), so a tap during a session does
        // not open a second one.
        if (profile != null && mConnectionState == 6) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String user = prefs.getString(getString(R.string.un_key), "");
            String password = prefs.getString(getString(R.string.p_key), "");
            mOC = new LibOpenConnect();
            setState(1);
            new Thread(() -> run(profile.mName, user, password)).start();
        }
        return START_NOT_STICKY;
    }

    private void run(String server, String user, String password) {
        // Splits host from an optional port: "localhost:18443" gives port 18443, while a name with
        // no colon gets port 443.
        String[] hostPort = server.split(":");
        ParcelFileDescriptor tun = null;
        try {
            String refusal;
            // connect returns null on success and the refusal text otherwise. Each refusal waits
            // on mAnswers and retries with the answer as the user, keeping the first password.
            while ((refusal = mOC.connect(hostPort[0], hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 443,
                    user, password)) != null) {
                responseVPNServerString = refusal;
                setState(2);
                // the prompt's answer; empty when cancelled
                user = mAnswers.take();
                // An empty answer, from Cancel or stopVPN, returns here, and finally still
                // disconnects and sets state 6.
                if (user.isEmpty()) {
                    return;
                }
                setState(1);
            }
            setState(3);
            setState(4);
            Builder builder = new Builder();
            // Gives the tunnel the single IPv4 address the server assigned, as a /32, plus the
            // default route, so all IPv4 traffic goes through it.
            builder.addAddress(InetAddress.getByName(mOC.getIPv4Address()), 32);
            builder.addRoute(InetAddress.getByName("0.0.0.0"), 0);
            tun = builder.setSession(server).establish();
            startTime = new Date();
            setState(5);
            // Keeps the worker here, checking once a second, until keepAlive returns false;
            // meanwhile the main thread reads counters through getStats.
            while (mOC.keepAlive()) {
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            Log.i(TAG, "run: " + e);
        } finally {
            // Runs on every exit, including the cancelled-prompt return and exceptions, so the
            // session always ends at state 6 with the refusal text cleared.
            mOC.disconnect();
            try {
                tun.close();
            } catch (Exception e) {
                // no tunnel was established
            }
            responseVPNServerString = null;
            setState(6);
        }
    }

    // Applied on the main thread, one state at a time, so that each one reaches the screen.
    private void setState(int state) {
        mHandler.post(() -> {
            mConnectionState = state;
            // sendBroadcastSync calls the receivers before returning, so each of them reads the
            // state that was just set.
            LocalBroadcastManager.getInstance(this).sendBroadcastSync(new Intent(ACTION_VPN_STATUS));
        });
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    public LibOpenConnect.VPNStats getStats() {
        // With no session yet made, callers get zero counts instead of null.
        return mOC == null ? new LibOpenConnect.VPNStats() : mOC.getStats();
    }

    public void stopVPN() {
        // Ends a worker that is waiting on the prompt; in any other state the empty answer is
        // dropped, and disconnect does the stopping.
        mAnswers.offer("");
        if (mOC != null) {
            mOC.disconnect();
        }
    }

    /**
     * Shows the prompt for another pin while the service waits on one; does nothing otherwise.
     */
    public void startActiveDialog(Context context) {
        String message = responseVPNServerString;
        // Shows the prompt at most once per refusal: it needs state 2, a pending message and no
        // dialog already open.
        if (mConnectionState != 2 || message == null || mDialog != null) {
            return;
        }
        EditText pin = new EditText(context);
        // The dialog cannot be cancelled, so only OK, Cancel or stopVPN release the waiting
        // worker.
        mDialog = new AlertDialog.Builder(context)
                .setTitle("Enter another pin")
                .setMessage(message)
                .setView(pin)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> answer(pin.getText().toString()))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> answer(""))
                .show();
    }

    public void stopActiveDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    private void answer(String pin) {
        // Clears the dialog and message before releasing the worker, so a later state broadcast
        // cannot reopen the prompt for an answered refusal.
        mDialog = null;
        responseVPNServerString = null;
        mAnswers.offer(pin);
    }

    public static String humanReadableByteCount(long bytes, boolean rate) {
        String suffix = rate ? "/s" : "";
        if (bytes < 1024) {
            return bytes + " B" + suffix;
        }
        // exp is the power of 1024 at or below bytes: 1536 gives exp 1 and "1.5 KB", and 2 MiB
        // gives exp 2 and "2.0 MB". The unit letter is taken from "KMGTPE" at exp-1.
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %cB%s", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1), suffix);
    }

    public static String formatElapsedTime(long startMillis) {
        // Formats whole seconds since startMillis, as MM:SS under an hour.
        return DateUtils.formatElapsedTime((System.currentTimeMillis() - startMillis) / 1000);
    }
}
