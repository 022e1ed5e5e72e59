/*
 * Binds to OpenVpnService with the START_SERVICE action. Once bound, it listens for the service's
 * state broadcasts and runs a once-a-second tick on the constructing thread's looper. Each
 * broadcast or tick calls update, which reads the service's totals, works out the change since the
 * last read and passes control to the subclass's onUpdate. unbind must be called to stop the tick,
 * drop the receiver and release the binding.
 */
package app.myApps.core;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.infradead.libopenconnect.LibOpenConnect;

/**
 * Binds to OpenVpnService when made, and calls onUpdate once bound, on each change of the
 * service's state and every second, with the byte counts in newStats (totals) and deltaStats
 * (since the last update).
 */
public abstract class VPNConnector {

    public OpenVpnService service;
    public LibOpenConnect.VPNStats newStats = new LibOpenConnect.VPNStats();
    public LibOpenConnect.VPNStats deltaStats = new LibOpenConnect.VPNStats();

    private final Context mContext;
    /**
     * Created on the constructing thread and tied to its Looper, so ticks and onUpdate calls from
     * them run on that thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Each run updates and then schedules itself one second later, until unbind removes it.
     */
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            update();
            mHandler.postDelayed(this, 1000);
        }
    };
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update();
        }
    };
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver,
                    new IntentFilter(OpenVpnService.ACTION_VPN_STATUS));
            // Starts the cycle right away, so onUpdate sees the current state as soon as the
            // binding is made.
            mTick.run();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public VPNConnector(Context context, boolean activityConnected) {
        mContext = context;
        Intent intent = new Intent(context, OpenVpnService.class);
        intent.setAction(OpenVpnService.START_SERVICE);
        context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    private void update() {
        LibOpenConnect.VPNStats stats = service.getStats();
        // Each delta is the difference from the previous totals: 5000 then 6024 sent bytes give
        // txBytes 1024. The first update compares against the zero stats made at construction.
        deltaStats.txBytes = stats.txBytes - newStats.txBytes;
        deltaStats.rxBytes = stats.rxBytes - newStats.rxBytes;
        newStats = stats;
        onUpdate(service);
    }

    public void stopActiveDialog() {
        if (service != null) {
            service.stopActiveDialog();
        }
    }

    public void unbind() {
        mHandler.removeCallbacks(mTick);
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
        mContext.unbindService(mConnection);
    }
}
