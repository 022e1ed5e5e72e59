/*
 * Main screen of the VPN client: it gathers device identifiers, fetches an encrypted server list
 * from a set of fallback endpoints, and starts or stops a tunnel to a randomly chosen server.
 * onCreate stores the device identifiers in PropertiesSession before any request, because every
 * request sends them as headers. It then builds serverListArray from a cached or default list, so
 * a connect click has servers before any network answer arrives. The connect button picks a random
 * server IP and hands it to handleNewVPNEntry, which opens GrantPermissionsActivity. The
 * VPNConnector bound in onStart and onResume reports service state to updateUI, which swaps the
 * form and the connected panel. On the first move into the connected state, updateUI asks a random
 * endpoint for the account duration.
 */
package app.myApps;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import app.myApps.api.GrantPermissionsActivity;
import app.myApps.core.OpenVpnService;
import app.myApps.core.ProfileManager;
import app.myApps.core.VPNConnector;
import app.myApps.serverDialog.model.ServerListModel;

import butterknife.ButterKnife;

import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Acts as its own Retrofit callback. onResponse only handles unsuccessful or empty answers, and
 * onFailure reports transport errors; both write "Dialing failed" to txtInfo and show an error
 * dialog.
 */
public class MainActivity extends AppCompatActivity implements retrofit2.Callback<String> {

    public static final String TAG = "OpenConnect";
    private ActionBar mBar;
    /**
     * Written to the saved instance state under the key "active_tab" in onSaveInstanceState.
     */
    private int mLastTab;
    // 6 = not connected
    private int mConnectionState = 6;
    private Toast mToastToShow;
    /**
     * Replaced in onStart and again in onResume, and set to null in onPause, so it is only
     * non-null between start or resume and the next pause.
     */
    private VPNConnector mConn;

    private TextView contentDuration,txtVersion,uptime,txInfo,rxInfo,txtInfo;
    private ImageView buttonLogin;
    private CheckBox autoConnect;
    private EditText txtUserName;
    private EditText txtPassword;
    private TextInputEditText txtServer;
    private ConstraintLayout mainLayout;
    private LinearLayout connectionForm,vpnConnected;
    private boolean mTabsActive;
    private ImageView moreMenu;
    private SharedPreferences prefs;
    private ConfigAPI configAPI;
    private boolean serverCheckValidUser = false;
    /**
     * Rebuilt by serverListInitial from a decrypted list; the connect click and
     * multipleServerChecks each pick a random entry from it.
     */
    ArrayList<ServerListModel> serverListArray = new ArrayList<>();
    // Endpoints that failed a validity or duration request since the last answer.
    private final Set<Integer> failedValidityEndpoints = new HashSet<>();
    /**
     * Each set holds indexes into configAPI.serverEndpoints. Being sets, repeated failures of the
     * same index count once, so their size reaches the endpoint count only after every index has
     * failed.
     */
    private final Set<Integer> failedDurationEndpoints = new HashSet<>();

    /**
     * Encrypted list with a single randomly chosen entry, made by defaultServerRand. It is used
     * when no SERVER_LIST_BACKUP is stored yet.
     */
    public String serverListEncryptDefault = null;
    private String imeiNumber=null;

    // get device name
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    // upper-cases the first letter of every word
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        StringBuilder builder = new StringBuilder();
        boolean capitalizeNext = true;
        for (char c : s.toCharArray()) {
            if (capitalizeNext && Character.isLetter(c)) {
                builder.append(Character.toUpperCase(c));
                capitalizeNext = false;
            } else {
                if (Character.isWhitespace(c)) {
                    capitalizeNext = true;
                }
                builder.append(c);
            }
        }
        return builder.toString();
    }

    //*************************************** OnCreate **********************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        // initialize preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // initialize server list endpoints

        configAPI = new ConfigAPI();
        //set default server
        serverListEncryptDefault  = defaultServerRand(configAPI.getDefaultServer()) ;
        // Both calls store their results in PropertiesSession; their return values are not kept
        // here.
        getUniqueIMEIId(this);
        getWifiMacAddress();

        buttonLogin = findViewById(R.id.btnConnect);
        autoConnect = findViewById(R.id.checkAutoConnect);
        txtVersion = findViewById(R.id.txtVersion);
        mainLayout = findViewById(R.id.mainLayout);
        txtUserName = findViewById(R.id.txtPinNumber);
        connectionForm = findViewById(R.id.connectionForm);
        vpnConnected = findViewById(R.id.vpnConnected);
        moreMenu = findViewById(R.id.moreMenu);
        moreMenu.setOnClickListener(v -> showPopupMenu(v, true, R.style.AppTheme));
        // reject input containing whitespace
        InputFilter onSpaceFilter = (source, start, end, dest, dstart, dend) ->{
            for (int i = start; i < end; i++) {
                if (Character.isWhitespace(source.charAt(i))) {
                    return "";
                }
            }
            return null;
        };
        // setFilters replaces any filters already set on the field, such as a length limit from
        // the layout.
        txtUserName.setFilters(new InputFilter[]{onSpaceFilter});

        contentDuration = findViewById(R.id.contentDuration);
        txtInfo = findViewById(R.id.txtInfo);
        uptime = findViewById(R.id.uptime);
        txInfo = findViewById(R.id.tx);
        rxInfo = findViewById(R.id.rx);

        contentDuration.setText(PropertiesSession.getUserExpiryDate());
        txtVersion.setText("Version: 0.1.1");

        /*default server select*/

        prefs.edit().putString("CURRENT_SERVER_URL", prefs.getString("CURRENT_SERVER_URL",configAPI.serverEndpoints[3])).commit();

        // Resets the countdown used by multipleServerChecks on each launch. With 4 endpoints, the
        // first call decrements to 3 and asks index 3. Each failure moves to 2, 1 and 0, and at -1
        // the counter is set back to 4 and the walk stops.
        prefs.edit().putInt("DYNA_SERVER_LIST_COUNT", configAPI.serverEndpoints.length).commit();

        multipleServerChecks();
        // When a tun0 interface is already up, a second walk only refreshes the cached backup
        // list.
        boolean connected = checkVPNConnection();
        if(connected){
            multipleServerChecksForVPNConnected();

        }
        // Fills serverListArray at once from the last good answer, or from the one-entry default,
        // so the button works before the network answer comes.
        serverListInitial(prefs.getString("SERVER_LIST_BACKUP", serverListEncryptDefault), false,1);

        // initialize the main layout
        txtUserName.setText(PropertiesSession.getUserName());
        autoConnect.setChecked(PropertiesSession.getIsautoconnectvpn());

        // Auto-connect simulates a button click after 2000 ms, so it goes through the same
        // network, device and username checks as a manual click.
        if(PropertiesSession.getIsautoconnectvpn()){
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    buttonLogin.performClick();
                }
            }, 2000);
        }
        autoConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PropertiesSession.setIsautoconnectvpn(autoConnect.isChecked());
            }
        });
        // Checks run in order: network present, device id stored, server list non-empty, username
        // non-empty and free of spaces. Only then does the click toggle, starting a connection in
        // state 6 and stopping the VPN in any other state.
        buttonLogin.setOnClickListener(v -> {
            if(!isNetworkAvailable(getApplicationContext())){
                Toast.makeText(this, "internet connection is not available", Toast.LENGTH_LONG).show();
            }else {
                if(PropertiesSession.getImeiUniqueId()==null){
                    Toast.makeText(this, "Device is not supported or permission denied", Toast.LENGTH_LONG).show();
                }else {
                    String usernameValue = txtUserName.getText().toString(); // now also the pin number
                    PropertiesSession.setUserName(usernameValue);

                    if (serverListArray.size() <= 0) {
                        Toast.makeText(this, "Incorrect user or password", Toast.LENGTH_LONG).show();
                    } else {
                        Random r = new Random();
                        // Each click may pick a different server. The list is known to be
                        // non-empty here, so nextInt gets a positive bound.
                        int randomServerIndex = r.nextInt(serverListArray.size());
                        String ip = serverListArray.get(randomServerIndex).getmIp();
                        if (usernameValue.contains(" ") || usernameValue.isEmpty()) {
                            // unacceptable user name entered
                            Toast.makeText(this, "Incorrect user or password", Toast.LENGTH_LONG).show();
                            txtInfo.setText("");
                        } else {
                            try {
                                // mConn.service is only set once the connector has bound. Before
                                // that, this throws, and the catch below just logs.
                                if (mConn.service.getConnectionState() == 6) {
                                    // The flag records that a connect attempt is running. It is
                                    // cleared when the user stops the VPN or when updateUI sees
                                    // state 6.
                                    prefs.edit().putBoolean("durationCheckWithVPN", true).commit();
                                    txtInfo.setText("prepared");
                                    Application.User = usernameValue;
                                    Application.Pass = "Accept";
                                    PropertiesSession.setUserName(usernameValue);
                                    PropertiesSession.setUserPassword("Accept");
                                    prefs.edit().putString(getString(R.string.un_key), Application.User).commit();
                                    prefs.edit().putString(getString(R.string.p_key), Application.Pass).commit();
                                    // Validation runs asynchronously and does not block the start.
                                    // A failed status only shows the server's message as a toast.
                                    userValidation(usernameValue, "Accept");
                                    // The chosen IP doubles as the profile name, so each server
                                    // reuses one stored profile.
                                    handleNewVPNEntry(ip);
                                } else {
                                    prefs.edit().putBoolean("durationCheckWithVPN", false).commit();
                                    mConn.service.stopVPN();
                                }
                            } catch (Exception e) {
                                Log.i(TAG, "onCreate: null Exception");
                            }
                        }
                    }
                }
            }
        });

    }
    //***********************************End of OnCreate *****************************/


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the tab index is added; super keeps the view state.
        super.onSaveInstanceState(outState);
        outState.putInt("active_tab", mLastTab);
    }

    /**
     * Runs on every connector update, not just on state changes. A non-null server response string
     * is shown as a toast on each update, and the byte and uptime fields refresh on each update
     * while in state 5.
     */
    private void updateUI(OpenVpnService service) {
            int new_connection_state = service.getConnectionState();
            Log.i(TAG, "updateUI: "+service.responseVPNServerString);
            if(service.responseVPNServerString!=null){
                Toast.makeText(this, service.responseVPNServerString,Toast.LENGTH_LONG).show();

            }

            // Called on every update. What startActiveDialog shows is decided by the service.
            service.startActiveDialog(MainActivity.this);

            // 5 = connected
            if (new_connection_state == 5) {
                // Each field shows the change since the last update next to the running total.
                // humanReadableByteCount gets true for the delta and false for the total.
                writeStatusField(txInfo, R.string.tx, getString(R.string.oneway_bytecount,
                        OpenVpnService.humanReadableByteCount(mConn.deltaStats.txBytes, true),
                        OpenVpnService.humanReadableByteCount(mConn.newStats.txBytes, false)));
                writeStatusField(rxInfo, R.string.rx, getString(R.string.oneway_bytecount,
                        OpenVpnService.humanReadableByteCount(mConn.deltaStats.rxBytes, true),
                        OpenVpnService.humanReadableByteCount(mConn.newStats.rxBytes, false)));
                writeStatusField(uptime, R.string.uptime, OpenVpnService.formatElapsedTime(service.startTime.getTime()));
            }

            if (mConnectionState != new_connection_state) {

                // Panels: state 5 shows the connected panel, and states 6, 1, 3 and 4 show the
                // form. Any other value only updates mConnectionState.
                if (new_connection_state == 6) {
                    prefs.edit().putBoolean("durationCheckWithVPN", false).commit();
                    txtInfo.setText("Disconnected");
                    buttonLogin.setImageResource(R.drawable.connect);
                    connectionForm.setVisibility(View.VISIBLE);
                    vpnConnected.setVisibility(View.GONE);

                } else if (new_connection_state == 5) {
                    // Sent once per move into state 5, since this block runs only when the state
                    // differs from the stored one.
                    userDuration(txtUserName.getText().toString(), "Accept");
                    // Clears any stored server error message once a connection is up.
                    prefs.edit().putString("server_error_message", null).commit();
                    txtInfo.setText("Connected");
                    buttonLogin.setImageResource(R.drawable.disconnect);
                    contentDuration.setText(PropertiesSession.getUserExpiryDate());
                    connectionForm.setVisibility(View.GONE);
                    vpnConnected.setVisibility(View.VISIBLE);
                } else if (new_connection_state == 1) {
                    txtInfo.setText("Authenticating");
                    connectionForm.setVisibility(View.VISIBLE);
                    vpnConnected.setVisibility(View.GONE);

                } else if (new_connection_state == 3) {
                    txtInfo.setText("Authenticated");
                    connectionForm.setVisibility(View.VISIBLE);
                    vpnConnected.setVisibility(View.GONE);

                } else if (new_connection_state == 4) {
                    txtInfo.setText("Connecting");
                    connectionForm.setVisibility(View.VISIBLE);
                    vpnConnected.setVisibility(View.GONE);

                }
                mConnectionState = new_connection_state;
            }
    }

    @Override
    protected void onResume() {
        // onStart has just made a connector. It is unbound before being replaced, so only one
        // binding stays live.
        super.onResume();
        // A new connector is created on every resume because onPause unbinds the current one. The
        // one that onStart made is unbound first.
        if (mConn != null) {
            mConn.unbind();
        }
        mConn = new VPNConnector(this, true) {
            @Override
            public void onUpdate(OpenVpnService service) {
                updateUI(service);
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Paired with unregisterReceiver in onPause; registering twice without that call would
        // leak the receiver.
        registerReceiver(networkChangeReceiver, intentFilter);

    }
    @Override
    protected void onStart() {
        super.onStart();
        try {
            // On a normal start onResume follows at once and replaces this connector, unbinding it
            // first.
            mConn = new VPNConnector(this, true) {
                @Override
                public void onUpdate(OpenVpnService svc) {
                    updateUI(svc);
                }
            };
        }catch(Exception e){
            Log.i(TAG, "onStart: "+e.getMessage());
        }
    }
    /**
     * Linked to the show/hide button by its view id. It toggles masking on txtUserName, which
     * holds the PIN, and swaps the button icon to match.
     */
    public void ShowHidePass(View view){

        if(view.getId()==R.id.show_pass_btn){

            // Both transformation methods are singletons, so equals tells whether the field is
            // masked right now.
            if(txtUserName.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())){
                ((ImageView)(view)).setImageResource(R.drawable.hide_password);
                //Show Password
                txtUserName.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
            else{
                ((ImageView)(view)).setImageResource(R.drawable.show_password);
                //Hide Password
                txtUserName.setTransformationMethod(PasswordTransformationMethod.getInstance());

            }
        }
    }

    @Override
    protected void onPause() {
        // The dialog is stopped before unbinding, while the connection still exists. mConn is set
        // to null so onResume does not unbind it a second time.
        mConn.stopActiveDialog();
        mConn.unbind();
        mConn = null;
        super.onPause();
        unregisterReceiver(networkChangeReceiver);
    }

    @Override
    public void onResponse(Call<String> call, Response<String> response) {

        // A successful answer with a non-empty body is only logged; every other answer is treated
        // as a failed dial.
        Log.d(MainActivity.TAG, "onResponse: " + response.body());

        if (!response.isSuccessful() || TextUtils.isEmpty(response.body())) {

            // failure during request
            Log.d(MainActivity.TAG, "Response incorrect: " + call.request().toString());
            txtInfo.setText("Dialing failed");
            onError("Response error. Please try again.");

        }
    }

    /**
     * Shows a network error when the request fails.
     */
    @Override
    public void onFailure(Call<String> call, Throwable e) {
        // Shows an error dialog with the exception message, then marks the dial as failed in
        // txtInfo.
        onError("Network error. Please try again. " + e.getMessage());
        txtInfo.setText("Dialing failed");

    }

    public void handleNewVPNEntry(String name) {

        String regex = "\\s";
        name = name.replaceAll(regex, "");

        if (!name.equals("")) {

            for (VpnProfile val : ProfileManager.getProfiles()) {
                if (val.mName.equals(name)) {
                    startVPN(val);
                    return;
                }
            }

            //not found, create a new VPNProfile

            VpnProfile vp = ProfileManager.create(name);
            startVPN(vp);
        }
    }

    /**
     * GrantPermissionsActivity receives only the profile UUID, under the package name plus
     * ".UUID", and takes over the VPN start.
     */
    private void startVPN(VpnProfile vp) {
        Intent intent = new Intent(this, GrantPermissionsActivity.class);
        intent.putExtra(getPackageName() + ".UUID", vp.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    /**
     * Walks the endpoints from the highest index down, one request at a time; each failure calls
     * this method again. The countdown lives in prefs, so it survives the async gaps between
     * calls. On success the remaining indexes are not tried.
     */
    public void multipleServerChecks() {

        int serverCheckCount = prefs.getInt("DYNA_SERVER_LIST_COUNT",  configAPI.serverEndpoints.length) - 1;

        prefs.edit().putInt("DYNA_SERVER_LIST_COUNT", serverCheckCount).commit();
        if (serverCheckCount < 0) {
            // reset count so it starts again next try
            prefs.edit().putInt("DYNA_SERVER_LIST_COUNT", configAPI.serverEndpoints.length).commit();
            return;
        }

        try {

            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("token", configAPI.API_KEY);
            client.addHeader("device_fcm_token", FirebaseInstanceId.getInstance().getToken());
            client.addHeader("device_mac", PropertiesSession.getMacAddressNetWifi());
            client.addHeader("device_imei", PropertiesSession.getImeiUniqueId());
            client.addHeader("device_reseller_id", configAPI.resellerID);

            RequestParams params = new RequestParams();
            // url asks for the list, and currentServerLink is the base that is stored as
            // CURRENT_SERVER_URL once this endpoint answers.
            final String url = configAPI.serverEndpoints[serverCheckCount] + configAPI.API_VERSION + "/" + configAPI.serverList;
            final String currentServerLink = configAPI.serverEndpoints[serverCheckCount] + configAPI.API_VERSION + "/";

            client.get(url, params, new TextHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    multipleServerChecks();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {

                    prefs.edit().putString("CURRENT_SERVER_URL",currentServerLink).commit();
                    // The list is rebuilt from the raw encrypted answer before it is stored as a
                    // backup.
                    serverListInitial(responseString, false,2);
                    try {
                        String decryptedString = new McryptData(configAPI.SECRET_KEY).decrypt(responseString);
                        JSONObject outerJSON = new JSONObject(decryptedString);
                        JSONArray serversJSONArray = outerJSON.getJSONArray("data");
                        if (serversJSONArray.length() > 0) {
                            // Only a list with at least one server replaces the backup, so an
                            // empty answer keeps the last usable one.
                            prefs.edit().putString("SERVER_LIST_BACKUP", responseString).commit();
                        }
                    } catch (Exception e) {

                    }

                    try {
                        Random r = new Random();
                        // If the list is empty, nextInt throws, and the catch below leaves the
                        // stored selection unchanged.
                        int randomServerIndex = r.nextInt(serverListArray.size());
                        prefs.edit().putString("selected_ip", serverListArray.get(randomServerIndex).getmIp()).commit();
                        prefs.edit().putString("selected_img", serverListArray.get(randomServerIndex).getmCountry()).commit();
                        prefs.edit().putString("selected_label", serverListArray.get(randomServerIndex).getmLabel()).commit();

                    }catch (Exception e){

                    }
                }
            });


        } catch (Exception e) {
            Log.i(TAG, "multipleServerChecks: no server available");
        }

    }

    /**
     * Uses its own countdown key, so it does not disturb multipleServerChecks. onCreate never
     * resets this counter, so each launch starts one index below the one before. With 4 endpoints,
     * a launch that succeeds at index 3 makes the next launch start at 2. It only refreshes
     * SERVER_LIST_BACKUP; it does not touch serverListArray or CURRENT_SERVER_URL.
     */
    public void multipleServerChecksForVPNConnected() {

        int serverCheckCount = prefs.getInt("CONNECTED_VPN_DYNA_SERVER_LIST_COUNT",  configAPI.serverEndpoints.length) - 1;

        prefs.edit().putInt("CONNECTED_VPN_DYNA_SERVER_LIST_COUNT", serverCheckCount).commit();
        if (serverCheckCount < 0) {
            // reset count so it starts again next try
            prefs.edit().putInt("CONNECTED_VPN_DYNA_SERVER_LIST_COUNT", configAPI.serverEndpoints.length).commit();
            return;
        }

        try {

            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("token", configAPI.API_KEY);
            client.addHeader("device_fcm_token", FirebaseInstanceId.getInstance().getToken());
            client.addHeader("device_mac", PropertiesSession.getMacAddressNetWifi());
            client.addHeader("device_imei", PropertiesSession.getImeiUniqueId());
            client.addHeader("device_reseller_id", configAPI.resellerID);

            RequestParams params = new RequestParams();
            final String url = configAPI.serverEndpoints[serverCheckCount] + configAPI.API_VERSION + "/" + configAPI.serverList;

            client.get(url, params, new TextHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    multipleServerChecksForVPNConnected();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {

                    try {
                        String decryptedString = new McryptData(configAPI.SECRET_KEY).decrypt(responseString);
                        JSONObject outerJSON = new JSONObject(decryptedString);
                        JSONArray serversJSONArray = outerJSON.getJSONArray("data");
                        if (serversJSONArray.length() > 0) {
                            prefs.edit().putString("SERVER_LIST_BACKUP", responseString).commit();
                        }
                    } catch (Exception e) {
                        Log.i(TAG, "serverListInitial: "+e.getMessage());
                    }

                }
            });


        } catch (Exception e) {

        }

    }

    /**
     * Asks a randomly chosen endpoint whether the user is valid, with the username and password as
     * path segments. A failure retries with a new random pick, which may repeat an index. The
     * retries stop only when the set holds every index, and that check comes after an index is
     * chosen but before any request.
     */
    public void userValidation(String username,String password) {

        int randomServerIndexLink = new Random().nextInt(configAPI.serverEndpoints.length);
        final String serverLink =   configAPI.serverEndpoints[randomServerIndexLink]+ "/" + configAPI.API_VERSION + "/";
        // Once every endpoint has failed, the set is cleared and no request is sent.
        if (failedValidityEndpoints.size() == configAPI.serverEndpoints.length) {
            failedValidityEndpoints.clear();
            return;
        }

        try {

            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("token", configAPI.API_KEY);
            client.addHeader("device_fcm_token", FirebaseInstanceId.getInstance().getToken());
            client.addHeader("device_mac", PropertiesSession.getMacAddressNetWifi());
            client.addHeader("device_imei", PropertiesSession.getImeiUniqueId());
            client.addHeader("device_reseller_id", configAPI.resellerID);

            RequestParams params = new RequestParams();
            client.get(serverLink + configAPI.userValidity+ username+"/"+password, params, new TextHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Each failure calls again with a newly chosen random endpoint, until every
                    // endpoint has failed.
                    failedValidityEndpoints.add(randomServerIndexLink);
                    userValidation(username, password);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    // Any answer from an endpoint starts the failure count again.
                    failedValidityEndpoints.clear();

                    if (responseString != null) {

                        try {
                            JSONObject outerJSON = new JSONObject(responseString);
                            JSONArray dataValue = outerJSON.getJSONArray("data");
                            // Reads the first element of the "data" array. A missing key or an
                            // empty array throws JSONException, which is only logged.
                            JSONObject validity = dataValue.getJSONObject(0);
                            String validStatus = validity.getString("status");
                            // The comparison ignores case, so both "TRUE" and "true" count as
                            // valid; anything else shows the server's message.
                            if (!validStatus.equalsIgnoreCase("true")) {
                               Toast.makeText(MainActivity.this, validity.getString("message"),Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            Log.i(TAG, "JSONException: vpnConnectProcess" + e.getMessage());
                        }


                    }


                }
            });


        } catch (Exception e) {

        }

    }
    /**
     * Works like userValidation but fetches the account duration. The cached expiry date is shown
     * first so the panel is not blank while the request runs.
     */
    public void userDuration(String username,String password) {

        int randomServerIndexLink = new Random().nextInt(configAPI.serverEndpoints.length);
        final String serverLink =   configAPI.serverEndpoints[randomServerIndexLink]+ "/" + configAPI.API_VERSION + "/";
        // Once every endpoint has failed, the set is cleared and no request is sent.
        if (failedDurationEndpoints.size() == configAPI.serverEndpoints.length) {
            failedDurationEndpoints.clear();
            return;
        }

        String userExpiryDate = PropertiesSession.getUserExpiryDate();
        if (userExpiryDate != null) {
            contentDuration.setText(userExpiryDate);
        }

        try {

            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("token", configAPI.API_KEY);
            // A 3000 ms limit with no library retries. Failures are handled instead by calling
            // userDuration again, until every endpoint has failed.
            client.setTimeout( 3000 );
            client.setConnectTimeout(3000);
            client.setMaxRetriesAndTimeout(0, 3000);
            client.addHeader("device_fcm_token", FirebaseInstanceId.getInstance().getToken());
            client.addHeader("device_mac", PropertiesSession.getMacAddressNetWifi());
            client.addHeader("device_imei", PropertiesSession.getImeiUniqueId());
            client.addHeader("device_reseller_id", configAPI.resellerID);

            RequestParams params = new RequestParams();
            client.get(serverLink + configAPI.duration+ username+"/"+password, params, new TextHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    failedDurationEndpoints.add(randomServerIndexLink);
                    userDuration(username, password);
                    Log.i(TAG, "userDuration onFailure: "+responseString);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {

                    if (responseString != null) {

                        try {
                            JSONObject outerJSON = new JSONObject(responseString);
                            JSONArray dataValue = outerJSON.getJSONArray("data");
                            JSONObject duration = dataValue.getJSONObject(0);
                            String ds = duration.getString("duration");
                            // The failure set is cleared only after the duration parses, so a
                            // malformed answer counts as a failed endpoint.
                            failedDurationEndpoints.clear();
                            String output = String.valueOf(ds.charAt(0));

                            // A duration whose first character is '-' is not stored. "30 days"
                            // replaces the expiry date, while "-3 days" keeps the old one on
                            // screen.
                            if (!output.equals("-")) {
                                PropertiesSession.setUserExpiryDate(ds);
                                contentDuration.setText(PropertiesSession.getUserExpiryDate());
                            }
                        } catch (JSONException e) {
                            // A JSON error and a null body are both treated like a network
                            // failure: the index is recorded and another endpoint is tried.
                            failedDurationEndpoints.add(randomServerIndexLink);
                            userDuration(username, password);
                        }
                    }else {
                        failedDurationEndpoints.add(randomServerIndexLink);
                        userDuration(username, password);
                    }

                }
            });


        } catch (Exception e) {

        }

    }



    /**
     * Decrypts with SECRET_KEY, parses data[], and maps each entry's id, ip, label and lower-cased
     * country into a ServerListModel. If decryption or the outer parse fails, the old list stays.
     * If an entry fails midway, the new list keeps only the entries before it.
     */
    private void serverListInitial(String responseString, boolean ignore_error, int server_check) {
        try {
            String decryptedString = new McryptData(configAPI.SECRET_KEY).decrypt(responseString);
            JSONObject outerJSON = new JSONObject(decryptedString);
            JSONArray serversJSONArray = outerJSON.getJSONArray("data");
            serverListArray = new ArrayList<ServerListModel>();

            if (serversJSONArray.length() > 0) {
                for (int i = 0; i < serversJSONArray.length(); i++) {
                    JSONObject myJSONObj = serversJSONArray.getJSONObject(i);
                    ServerListModel server = new ServerListModel(myJSONObj.getInt("id"), myJSONObj.getString("ip"),
                            myJSONObj.getString("label"),null,null, myJSONObj.getString("country").toLowerCase());
                    serverListArray.add(server);
                }

            }
        } catch (Exception e) {
            Log.i(TAG, "serverListInitial: "+e.getMessage());
        }
    }


    /**
     * Cuts an encrypted list down to one random entry. With five entries and random index 2, the
     * result is the encryption of {"data":[entry 2]}. On a JSONException the input is returned as
     * given, still encrypted, because svrlist is only reassigned at the end of the try.
     */
    public String defaultServerRand(String svrlist) {
        McryptData md = new McryptData(configAPI.SECRET_KEY);
        String decrypted = md.decrypt(svrlist);

        try {
            JSONObject outerJSON = new JSONObject(decrypted);
            JSONArray serversJSONArray = outerJSON.getJSONArray("data");
            int RandomIndex = new Random().nextInt(serversJSONArray.length());
            JSONObject indexJSON = serversJSONArray.getJSONObject(RandomIndex);
            JSONArray val = new JSONArray();
            val.put(indexJSON);
            JSONObject ipJSON = new JSONObject();
            ipJSON.put("data", val);
            svrlist = md.encrypt(ipJSON.toString());
        } catch (JSONException e) {
            // the list is returned as given
        }

        return svrlist;
    }



    /**
     * Opens the system VPN settings.
     */
    private void pptpAction() {
        // Opens the system VPN settings by action string. FLAG_ACTIVITY_NEW_TASK starts it in its
        // own task.
        Intent intent = new Intent("android.net.vpn.SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Exits the application.
     */
    private void exitApplication() {
        // "Yes" finishes the task's activities (finishAffinity on API 16–20, finishAndRemoveTask
        // on 21 and up), then ends the process with System.exit(0). Below API 16 only System.exit
        // runs. "No" only closes the dialog, and setCancelable(false) blocks dismissal by back or
        // an outside touch.
        String appName = getString(R.string.app);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        alertDialog.setTitle("Exit " + appName + " ?");
        alertDialog.setMessage("Click yes to exit!").setCancelable(false).setPositiveButton("Yes", (dialog, id) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                finishAffinity();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            }
            System.exit(0);
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.cancel();
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Is a network or internet  connection is available ?
     */
    public boolean isNetworkAvailable(final Context context) {
        // True only when an active network exists and reports itself connected.
        // getActiveNetworkInfo is queried twice, so the two reads can come from different moments.
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }


    /**
     * onReceive has an empty body, so connectivity broadcasts have no effect. The receiver is
     * registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Stores the first non-null value from the fallback chain: the wlan0 MAC, the eth0 MAC, then
     * Utils.getIPAddress(true), then Utils.getIPAddress(false). Each getter is called twice, once
     * to test and once to store. If all are null, nothing is stored and "MAC_NOT_ALLOWED" is
     * returned.
     */
    public String getWifiMacAddress() {

        if (Utils.getMACAddress("wlan0") != null) {
            PropertiesSession.setMacAddressNetWifi(Utils.getMACAddress("wlan0"));
            return PropertiesSession.getMacAddressNetWifi();
        }else if(Utils.getMACAddress("eth0")!=null){
            PropertiesSession.setMacAddressNetWifi(Utils.getMACAddress("eth0"));
            return PropertiesSession.getMacAddressNetWifi();
        }else if (Utils.getIPAddress(true) != null) {
            PropertiesSession.setMacAddressNetWifi(Utils.getIPAddress(true));
            return PropertiesSession.getMacAddressNetWifi();
        }
        else if (Utils.getIPAddress(false) != null) {
            PropertiesSession.setMacAddressNetWifi(Utils.getIPAddress(false));
            return PropertiesSession.getMacAddressNetWifi();
        }


        return "MAC_NOT_ALLOWED";

    }

    /**
     * Picks a device id: getImei on API 26 and up, getDeviceId below, then Build.SERIAL if that is
     * null or empty. Any exception switches to ANDROID_ID. The permission request is asynchronous,
     * so on a first run the read right after it can throw and the ANDROID_ID fallback is used.
     */
    public String getUniqueIMEIId(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(
                                new String[]{Manifest.permission.READ_PHONE_STATE},
                                1);
                    }
                }

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        imeiNumber = telephonyManager.getImei();
                } else {
                    imeiNumber = telephonyManager.getDeviceId();
                }

            if (imeiNumber == null || imeiNumber.isEmpty()) {
                imeiNumber = Build.SERIAL;
            }
        }catch (Exception e){
            imeiNumber = Settings.Secure.getString(this.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        // An empty id becomes null and is not stored, so PropertiesSession keeps any earlier
        // value. The connect click refuses to run while the stored id is null.
        if (imeiNumber== null || imeiNumber.isEmpty()) {
            imeiNumber = null;
        } else {
            PropertiesSession.setImeiUniqueId(imeiNumber);
        }
        return imeiNumber;
    }

    /**
     * Shows the message in an "Error" dialog with no buttons.
     */
    private void onError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage(message)
                .setTitle("Error");
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same as onError but titled "Success".
     */
    private void onSuccessAleart(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage(message)
                .setTitle("Success");
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Check the current VPN connection status
     */
    private boolean checkVPNConnection() {
        boolean connected = false;
        List<String> networkList = new ArrayList<String>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp())
                    networkList.add(networkInterface.getName());
            }

            if (networkList.contains("tun0")) {
                connected = true;
            } else {
                connected = false;
            }
        } catch (Exception e) {
            connected = false;
        }
        return connected;
    }


    /**
     * Casts the view to TextView and renders val as HTML, so markup in the formatted byte-count
     * string is shown as styling; str_id is not read.
     */
    private void writeStatusField(View stats, int str_id, String val) {
        TextView text_view = (TextView) stats;
        text_view.setText(Html.fromHtml(val));
    }

    /**
     * Wraps the activity in the given style so the popup takes that theme. With
     * overflowIconVisible set, reflection calls setForceShowIcon on the popup's internal mPopup
     * helper. If that fails, the stack trace is printed and the menu opens without icons.
     */
    private void showPopupMenu(View view, boolean overflowIconVisible, int dark) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(
                MainActivity.this, dark);
        final PopupMenu popup = new PopupMenu(ctw, view);

        if (overflowIconVisible) {
            try {
                // force the popup helper to show item icons
                Field[] fields = popup.getClass().getDeclaredFields();
                for (Field field : fields) {
                    if ("mPopup".equals(field.getName())) {
                        field.setAccessible(true);
                        Object menuPopupHelper = field.get(popup);
                        Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                        Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                        setForceIcons.invoke(menuPopupHelper, true);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //noinspection RestrictedApi
        MenuInflater menuInflater = popup.getMenuInflater();
        menuInflater.inflate(R.menu.menu_setting, popup.getMenu());

        popup.setOnMenuItemClickListener(item ->
        {

            // Only Exit and the VPN settings item have actions. Every item, including unknown
            // ones, returns true, so the click is always reported as handled.
            switch (item.getItemId()) {
                case R.id.menuExit:
                    exitApplication();
                    return true;
                case R.id.pptpSetting:
                    pptpAction();
                    return true;
                default:
                    return true;
            }
        });
        popup.show();
    }

}
