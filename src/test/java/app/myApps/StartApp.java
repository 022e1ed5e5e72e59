package app.myApps;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import provider.ProviderStandIn;

/**
 * The start (see README): starts the provider stand-in, launches MainActivity under Robolectric,
 * types the pin given in -Dpin, taps connect and prints what the screen shows for -Dseconds.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ProviderStandIn provider = new ProviderStandIn("stubs/servers.json");
        provider.start();
        AndroidSystem system = new AndroidSystem();
        MainActivity activity = system.launch();
        TextView info = activity.findViewById(R.id.txtInfo);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        system.until(() -> prefs.getString("CURRENT_SERVER_URL", "").startsWith(new ConfigAPI().serverEndpoints[0]));
        System.out.println("screen: " + ((TextView) activity.findViewById(R.id.txtVersion)).getText()
                + ", servers from " + prefs.getString("CURRENT_SERVER_URL", null) + ": " + activity.serverListArray.size());
        ((TextView) activity.findViewById(R.id.txtPinNumber)).setText(System.getProperty("pin", "1234"));
        activity.findViewById(R.id.btnConnect).performClick();
        String shown = "";
        // Each pass calls step() once, so the default of 8 seconds gives 160 samples.
        for (int i = 0; i < Integer.getInteger("seconds", 8) * 20; i++) {
            system.step();
            Toast toast = ShadowToast.getLatestToast();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // getLatestToast keeps returning the last toast shown, even after it hides, so once a
            // toast appears its text stays in every later snapshot; a dialog is included only
            // while isShowing is true.
            String now = "status: " + info.getText() + (toast == null ? "" : "\ntoast: " + ShadowToast.getTextOfLatestToast())
                    + (dialog == null || !dialog.isShowing() ? "" : "\ndialog: " + shadowOf(dialog).getTitle() + " - "
                    + shadowOf(dialog).getMessage());
            // Printing only on change turns runs of identical samples into a single line.
            if (!now.equals(shown)) {
                System.out.println(now);
                shown = now;
            }
        }
        system.service.stopVPN();
        provider.stop();
    }
}
