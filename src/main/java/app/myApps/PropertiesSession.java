/*
 * Reads and writes session strings and one boolean under fixed keys in the default
 * SharedPreferences of Application.instance, so Application.onCreate must have run before any
 * call. Every setter commits synchronously. Getters return null, or false for auto-connect, when
 * nothing is stored.
 */
package app.myApps;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Session values kept in the default SharedPreferences, so they last across launches.
 */
public class PropertiesSession {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Application.instance);
    }

    private static void put(String key, String value) {
        // commit blocks until the value is written, so a read right after sees it; putting null
        // removes the key, which is how a test clears the device id.
        prefs().edit().putString(key, value).commit();
    }

    public static String getUserName() {
        return prefs().getString("session_user_name", null);
    }

    public static void setUserName(String userName) {
        put("session_user_name", userName);
    }

    public static void setUserPassword(String userPassword) {
        put("session_user_password", userPassword);
    }

    public static String getUserExpiryDate() {
        return prefs().getString("session_user_expiry_date", null);
    }

    public static void setUserExpiryDate(String userExpiryDate) {
        put("session_user_expiry_date", userExpiryDate);
    }

    public static boolean getIsautoconnectvpn() {
        return prefs().getBoolean("session_auto_connect_vpn", false);
    }

    public static void setIsautoconnectvpn(boolean autoConnect) {
        prefs().edit().putBoolean("session_auto_connect_vpn", autoConnect).commit();
    }

    public static String getImeiUniqueId() {
        return prefs().getString("session_imei_unique_id", null);
    }

    public static void setImeiUniqueId(String imeiUniqueId) {
        put("session_imei_unique_id", imeiUniqueId);
    }

    public static String getMacAddressNetWifi() {
        return prefs().getString("session_mac_address", null);
    }

    public static void setMacAddressNetWifi(String macAddress) {
        put("session_mac_address", macAddress);
    }
}
