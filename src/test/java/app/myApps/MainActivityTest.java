/*
 * Robolectric tests of MainActivity against ProviderStandIn, with AndroidSystem playing the
 * platform's part. Each test starts the provider on a server list file, launches the activity and
 * waits until the panel's list has been fetched. It then drives clicks, dialogs and the service
 * through system.step. tearDown stops any VPN session and the provider so the next test's ports
 * are free.
 */
package app.myApps;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import app.myApps.VPNBD.ApiHelper;
import app.myApps.VPNBD.ToStringConverterFactory;
import app.myApps.api.GrantPermissionsActivity;
import app.myApps.core.OpenVpnService;
import app.myApps.core.ProfileManager;
import provider.ProviderStandIn;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Header;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The base URL the provider answers on. CURRENT_SERVER_URL starting with it is the sign that
     * the list arrived.
     */
    private static final String PANEL = new ConfigAPI().serverEndpoints[0];

    private ProviderStandIn provider;
    private AndroidSystem system;
    private SharedPreferences prefs;

    /**
     * A minimal Retrofit interface for calling the panel directly, outside MainActivity, with the
     * token sent as a header.
     */
    interface Panel {
        @GET("servers")
        Call<String> servers(@Header("token") String token);
    }

    @Before
    public void setUp() throws IOException {
        startProvider("stubs/servers.json");
        system = new AndroidSystem();
        prefs = PreferenceManager.getDefaultSharedPreferences(system.app);
    }

    @After
    public void tearDown() throws Exception {
        // stopVPN also releases a worker blocked on the pin prompt, so no session thread outlives
        // the test.
        system.service.stopVPN();
        provider.stop();
    }

    private void startProvider(String serverListFile) throws IOException {
        provider = new ProviderStandIn(serverListFile);
        provider.start();
    }

    /**
     * Restarts the provider on a temporary file, so the panel serves the given JSON from the next
     * request on.
     */
    private void serveList(String json) throws Exception {
        Path file = Files.createTempFile("servers", ".json");
        Files.write(file, json.getBytes());
        provider.stop();
        startProvider(file.toString());
    }

    /** Launches MainActivity and waits until the panel's server list arrived. */
    private MainActivity launch() throws InterruptedException {
        MainActivity activity = system.launch();
        system.until(() -> prefs.getString("CURRENT_SERVER_URL", "").startsWith(PANEL));
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Types the pin and taps connect without waiting; callers step the system to see the result.
     */
    private void connect(MainActivity activity, String pin) {
        ((EditText) activity.findViewById(R.id.txtPinNumber)).setText(pin);
        activity.findViewById(R.id.btnConnect).performClick();
    }

    private AlertDialog prompt() throws InterruptedException {
        // Waits until an alert dialog is showing, which the pin prompt is once the service has
        // reached state 2.
        system.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void launchShowsSavedValuesAndTakesServerListFromTheFirstEndpointThatAnswers() throws Exception {
        // Values saved before launch must appear in the activity's views.
        PropertiesSession.setUserName("5555");
        PropertiesSession.setUserExpiryDate("12");
        MainActivity activity = launch();
        assertEquals("Version: 0.1.1", text(activity, R.id.txtVersion));
        assertEquals("5555", text(activity, R.id.txtPinNumber));
        assertEquals("12", text(activity, R.id.contentDuration));
        // The launch also records a device id and a MAC address.
        assertNotNull(PropertiesSession.getImeiUniqueId());
        assertNotNull(PropertiesSession.getMacAddressNetWifi());
        // endpoints 3, 2 and 1 refuse; 0 answers
        assertEquals(PANEL + "v1/", prefs.getString("CURRENT_SERVER_URL", null));
        // The count ends at 0, the index of the endpoint that answered, and the fetched list is
        // stored as a backup.
        assertEquals(0, prefs.getInt("DYNA_SERVER_LIST_COUNT", -1));
        assertNotNull(prefs.getString("SERVER_LIST_BACKUP", null));
        assertEquals("Loopback", activity.serverListArray.get(0).getmLabel());
        // The first entry becomes the selection, and its ip, label and image key are saved.
        assertEquals("localhost:18443", prefs.getString("selected_ip", null));
        assertEquals("Loopback", prefs.getString("selected_label", null));
        assertEquals("bd", prefs.getString("selected_img", null));
        // onResume's connector replaced onStart's, which is unbound
        assertEquals(1, shadowOf(system.app).getBoundServiceConnections().size());
        // the next call wraps the countdown without a request
        activity.multipleServerChecks();
        assertEquals(4, prefs.getInt("DYNA_SERVER_LIST_COUNT", -1));
    }

    @Test
    public void validityAndDurationStopOnceEveryEndpointFailed() throws Exception {
        // With every endpoint failing, one validity call and one duration call must stop retrying.
        // The request count is read after 100 steps and again after 50 more, and the two readings
        // must match.
        MainActivity activity = launch();
        provider.stop();
        // endpoint 0 answers 500, the others refuse
        AtomicInteger requests = new AtomicInteger();
        // Binds the loopback panel port that provider.stop freed; -1 sends the status with no
        // body.
        HttpServer panel = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), ProviderStandIn.PANEL_PORT), 0);
        panel.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        panel.start();
        activity.userValidation("1234", "Accept");
        activity.userDuration("1234", "Accept");
        for (int i = 0; i < 100; i++) {
            system.step();
        }
        int sent = requests.get();
        for (int i = 0; i < 50; i++) {
            system.step();
        }
        panel.stop(0);
        // Brings a provider back so that tearDown stops a running one, as in the other tests.
        startProvider("stubs/servers.json");
        // At least one request per call was made, and none were made after the first 100 steps.
        assertTrue(sent >= 2);
        assertEquals(sent, requests.get());
    }

    @Test
    public void emptyListKeepsTheBackup() throws Exception {
        // An empty list must leave the stored backup unchanged, show no servers and select none.
        serveList("{\"data\":[]}");
        // The backup uses the default list in its encrypted form, as the panel would send it.
        String backup = new ConfigAPI().getDefaultServer();
        prefs.edit().putString("SERVER_LIST_BACKUP", backup).commit();
        MainActivity activity = launch();
        assertEquals(backup, prefs.getString("SERVER_LIST_BACKUP", null));
        assertTrue(activity.serverListArray.isEmpty());
        assertNull(prefs.getString("selected_ip", null));
    }

    @Test
    public void badEntryEndsTheList() throws Exception {
        // The second entry has no ip. Parsing ends there, so only the first entry is kept and the
        // third is never reached.
        serveList("{\"data\":[{\"id\":1,\"ip\":\"a:1\",\"label\":\"A\",\"country\":\"BD\"},"
                + "{\"id\":2,\"label\":\"no ip\",\"country\":\"BD\"},{\"id\":3,\"ip\":\"c:1\",\"label\":\"C\",\"country\":\"BD\"}]}");
        MainActivity activity = launch();
        assertEquals(1, activity.serverListArray.size());
        assertEquals("a:1", activity.serverListArray.get(0).getmIp());
    }

    @Test
    public void connectClickChecks() throws Exception {
        // Each check in turn (empty pin, no active network, no device id, empty server list) makes
        // connect show a toast. After the last one, no activity has been started.
        MainActivity activity = launch();
        connect(activity, "");
        assertEquals("Incorrect user or password", ShadowToast.getTextOfLatestToast());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network is how the activity sees no connection; it is restored right after
        // so the later checks get past this one.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        connect(activity, "1234");
        assertEquals("internet connection is not available", ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        String deviceId = PropertiesSession.getImeiUniqueId();
        // Putting null removes the stored id, which the connect check treats as an unsupported
        // device.
        PropertiesSession.setImeiUniqueId(null);
        connect(activity, "1234");
        assertEquals("Device is not supported or permission denied", ShadowToast.getTextOfLatestToast());
        PropertiesSession.setImeiUniqueId(deviceId);

        activity.serverListArray.clear();
        // The reset makes the last assertion see the toast from this click, not the identical text
        // from the first check.
        ShadowToast.reset();
        connect(activity, "1234");
        assertEquals("Incorrect user or password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(system.app).getNextStartedActivity());
    }

    @Test
    public void showHidePinTogglesMaskingAndImage() throws Exception {
        MainActivity activity = launch();
        EditText pin = activity.findViewById(R.id.txtPinNumber);
        ImageView button = activity.findViewById(R.id.show_pass_btn);
        // The pin is masked at launch, and each click swaps both the transformation and the icon
        // resource.
        assertSame(PasswordTransformationMethod.getInstance(), pin.getTransformationMethod());
        button.performClick();
        assertSame(HideReturnsTransformationMethod.getInstance(), pin.getTransformationMethod());
        assertEquals(R.drawable.hide_password, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertSame(PasswordTransformationMethod.getInstance(), pin.getTransformationMethod());
        assertEquals(R.drawable.show_password, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void menuAsksBeforeExitAndOpensVpnSettings() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.moreMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        PopupMenu.OnMenuItemClickListener listener = shadowOf(popup).getOnMenuItemClickListener();

        // Exit asks first. The negative button closes the dialog once the looper has run the
        // dismissal.
        listener.onMenuItemClick(popup.getMenu().findItem(R.id.menuExit));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit VPN ?", shadowOf(exit).getTitle());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(exit.isShowing());

        listener.onMenuItemClick(popup.getMenu().findItem(R.id.pptpSetting));
        // The VPN settings item starts the system's VPN settings action.
        assertEquals("android.net.vpn.SETTINGS", shadowOf(system.app).getNextStartedActivity().getAction());
    }

    @Test
    public void launchWithVpnUpRefreshesTheBackup() throws Exception {
        // With the backup removed, the call made for a running VPN fetches the list again and ends
        // its own count at 0.
        MainActivity activity = launch();
        prefs.edit().remove("SERVER_LIST_BACKUP").commit();
        activity.multipleServerChecksForVPNConnected();
        system.until(() -> prefs.getString("SERVER_LIST_BACKUP", null) != null);
        assertEquals(0, prefs.getInt("CONNECTED_VPN_DYNA_SERVER_LIST_COUNT", -1));
    }

    @Test
    public void apiHelperAndFailedReplyShowDialingFailed() throws Exception {
        // Checks the panel round trip directly: the list body, decrypted with SECRET_KEY, must
        // equal the stub file exactly. Then MainActivity's callbacks are given a refused reply and
        // a network failure.
        ApiHelper helper = new ApiHelper(new OkHttpClient());
        helper.setBaseUrl(PANEL + "v1/");
        assertNotNull(helper.getServerApi());

        Panel panel = new Retrofit.Builder().baseUrl(PANEL + "v1/")
                .addConverterFactory(new ToStringConverterFactory()).build().create(Panel.class);
        String list = panel.servers(new ConfigAPI().API_KEY).execute().body();
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/servers.json"))),
                new McryptData(new ConfigAPI().SECRET_KEY).decrypt(list));

        MainActivity activity = launch();
        // without the token the panel refuses
        Call<String> call = panel.servers(null);
        // A reply without the token is not a success; the activity shows it as Dialing failed with
        // a response-error dialog.
        activity.onResponse(call, call.execute());
        assertEquals("Dialing failed", text(activity, R.id.txtInfo));
        assertEquals("Response error. Please try again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The failure dialog appends the exception's message to its text.
        activity.onFailure(call, new IOException("refused"));
        assertEquals("Network error. Please try again. refused",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void deviceNameIsCapitalized() {
        // A model that starts with the manufacturer is shown alone, with the first character of
        // each word upper-cased. Otherwise the capitalised manufacturer goes before the unchanged
        // model.
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G900 4g");
        assertEquals("Samsung SM-G900 4g", MainActivity.getDeviceName());
        ShadowBuild.setModel("samsung galaxy 4g");
        assertEquals("Samsung Galaxy 4G", MainActivity.getDeviceName());
    }

    @Test
    public void connectShowsTrafficAndDurationThenDisconnects() throws Exception {
        // A full session with an account valid for 30 days. After connecting, the duration shows
        // 30, the form gives way to the connected view, and the same button then disconnects.
        provider.addAccount("1234", "Accept", LocalDate.now().plusDays(30));
        MainActivity activity = launch();
        connect(activity, "1234");
        system.until(() -> text(activity, R.id.txtInfo).equals("Connected"));
        // Saved under un_key and p_key, the keys OpenVpnService reads in onStartCommand.
        assertEquals("1234", prefs.getString(activity.getString(R.string.un_key), null));
        assertEquals("Accept", prefs.getString(activity.getString(R.string.p_key), null));
        assertEquals(View.GONE, activity.findViewById(R.id.connectionForm).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vpnConnected).getVisibility());
        system.until(() -> text(activity, R.id.contentDuration).equals("30"));
        // Twenty steps of 50 ms of looper time each make about one second, enough for the
        // per-second tick to fill in traffic and uptime.
        for (int i = 0; i < 20; i++) {
            system.step();
        }
        // Prints rate and total in plain bytes, because traffic this small stays under 1024, below
        // humanReadableByteCount's first unit.
        assertTrue(text(activity, R.id.tx), text(activity, R.id.tx).matches("\\d+ B/s \\(\\d+ B\\)"));
        assertTrue(text(activity, R.id.rx), text(activity, R.id.rx).matches("\\d+ B/s \\(\\d+ B\\)"));
        // The uptime is under ten seconds, shown as MM:SS.
        assertTrue(text(activity, R.id.uptime), text(activity, R.id.uptime).matches("00:0\\d"));

        activity.findViewById(R.id.btnConnect).performClick();
        system.until(() -> text(activity, R.id.txtInfo).equals("Disconnected"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connectionForm).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.vpnConnected).getVisibility());
    }

    @Test
    public void refusedPinShowsMessageAndPromptForAnother() throws Exception {
        // A wrong pin is refused. The prompt shows the refusal while the service waits in state 2,
        // and Cancel ends in Disconnected. A second try, answered with a valid pin, connects.
        provider.addAccount("1234", "Accept", LocalDate.now().plusDays(30));
        MainActivity activity = launch();
        connect(activity, "999");
        AlertDialog prompt = prompt();
        assertEquals("Login refused: Unknown pin 999", shadowOf(prompt).getMessage());
        // the panel's answer and the gateway's refusal
        system.until(() -> ShadowToast.showedToast("Unknown pin 999"));
        system.until(() -> ShadowToast.showedToast("Login refused: Unknown pin 999"));
        // The state is still 2 because the worker is blocked on the prompt's answer.
        assertEquals(2, system.service.getConnectionState());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        system.until(() -> text(activity, R.id.txtInfo).equals("Disconnected"));

        connect(activity, "999");
        prompt = prompt();
        ((EditText) shadowOf(prompt).getView()).setText("1234");
        // OK sends the typed pin, which run() retries as the user with the saved password.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        system.until(() -> text(activity, R.id.txtInfo).equals("Connected"));
    }

    @Test
    public void expiredPinIsRefused() throws Exception {
        // An account that ended yesterday is refused with a message of its own.
        provider.addAccount("1234", "Accept", LocalDate.now().minusDays(1));
        MainActivity activity = launch();
        connect(activity, "1234");
        assertEquals("Login refused: Pin expired", shadowOf(prompt()).getMessage());
    }

    @Test
    public void autoConnectIsSavedAndTapsConnectOnLaunch() throws Exception {
        MainActivity activity = launch();
        // Checking the box saves the setting at once.
        activity.findViewById(R.id.checkAutoConnect).performClick();
        assertTrue(PropertiesSession.getIsautoconnectvpn());
        PropertiesSession.setUserName("1234");

        // A second launch restores the box and, with a saved user, taps connect by itself within
        // two seconds, which starts the consent activity.
        CheckBox box = system.launch().findViewById(R.id.checkAutoConnect);
        assertTrue(box.isChecked());
        // Uses idleFor rather than step, so the started activity is left for the assertion instead
        // of being answered.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent grant = shadowOf(system.app).getNextStartedActivity();
        assertEquals(GrantPermissionsActivity.class.getName(), grant.getComponent().getClassName());
    }

    @Test
    public void profileIsReusedByName() throws Exception {
        MainActivity activity = launch();
        int profiles = ProfileManager.getProfiles().size();
        // The two names differ only by a space and map to one profile: only one is added, and both
        // starts carry the same UUID.
        activity.handleNewVPNEntry("local host:1");
        activity.handleNewVPNEntry("localhost:1");
        assertEquals(profiles + 1, ProfileManager.getProfiles().size());
        String key = activity.getPackageName() + ".UUID";
        assertEquals(shadowOf(system.app).getNextStartedActivity().getStringExtra(key),
                shadowOf(system.app).getNextStartedActivity().getStringExtra(key));
    }

    @Test
    public void byteCountUnits() {
        // Below 1024 the count is printed as it is; 1536 becomes 1.5 KB and 2 MiB becomes 2.0 MB,
        // each with one decimal.
        assertEquals("1023 B", OpenVpnService.humanReadableByteCount(1023, false));
        assertEquals("1.5 KB/s", OpenVpnService.humanReadableByteCount(1536, true));
        assertEquals("2.0 MB", OpenVpnService.humanReadableByteCount(2 * 1024 * 1024, false));
    }
}
