/*
 * Test helper that drives the app under Robolectric in place of the Android system. It builds one
 * OpenVpnService and registers that service's START_SERVICE binder for bindService calls. step()
 * advances the main looper and answers what the app started: a GrantPermissionsActivity gets
 * RESULT_OK for its consent request, and a started service intent goes to the one service's
 * onStartCommand. until() repeats step() until a condition holds.
 */
package app.myApps;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.myApps.api.GrantPermissionsActivity;
import app.myApps.core.OpenVpnService;

/**
 * Plays Android's part in a run under Robolectric: makes OpenVpnService and serves its binding,
 * starts GrantPermissionsActivity when the app asks, gives the VPN consent, delivers the service's
 * start, and runs the main looper.
 */
class AndroidSystem {

    final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * One service instance serves both the binding and onStartCommand, so the state the activity
     * sees is the state the test drives.
     */
    final OpenVpnService service = Robolectric.buildService(OpenVpnService.class).create().get();

    AndroidSystem() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVpnService.class),
                service.onBind(new Intent(OpenVpnService.START_SERVICE)));
        // as on Android, unbindService calls no onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs for about 50 ms of the main looper's clock. */
    void step() throws InterruptedException {
        // The real sleep gives the service's worker thread and the local servers time to run,
        // since idleFor only advances the looper's clock.
        Thread.sleep(20);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null && started.getComponent() != null
                && started.getComponent().getClassName().equals(GrantPermissionsActivity.class.getName())) {
            ShadowActivity grant = shadowOf(Robolectric.buildActivity(GrantPermissionsActivity.class, started).create().get());
            // Answers the activity's consent request with RESULT_OK, which makes it start
            // OpenVpnService; the next step picks up that start.
            grant.receiveResult(grant.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        }
        // Handles one started service per step; any further ones wait for later steps.
        Intent serviceStart = shadowOf(app).getNextStartedService();
        if (serviceStart != null) {
            service.onStartCommand(serviceStart, 0, 1);
        }
    }

    /** Runs until the condition holds; fails after 10 s. */
    void until(BooleanSupplier condition) throws InterruptedException {
        // 500 steps of at least 20 ms of sleep each make up the 10 s limit.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            step();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
