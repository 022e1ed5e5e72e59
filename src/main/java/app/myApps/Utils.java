/*
 * Static helpers that read the device's network interfaces. One formats a named interface's
 * hardware address; the other finds the first non-loopback address of the chosen family. Both turn
 * any exception or absence into null.
 */
package app.myApps;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class Utils {

    /**
     * The hardware address of the named interface as "AA:BB:..", or null when there is none.
     */
    public static String getMACAddress(String interfaceName) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            byte[] mac = networkInterface == null ? null : networkInterface.getHardwareAddress();
            if (mac == null || mac.length == 0) {
                return null;
            }
            StringBuilder builder = new StringBuilder();
            for (byte b : mac) {
                // Puts a separator before every byte except the first, so bytes 0a and 1b give
                // 0A:1B in upper-case hex.
                builder.append(builder.length() > 0 ? ":" : "").append(String.format("%02X", b));
            }
            return builder.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The first address of an interface that is not loopback, IPv4 or IPv6, or null when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            // Walks interfaces and their addresses in the order the system lists them, so which
            // address counts as first depends on that order.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // When useIPv4 is true only Inet4Address values match; when false only the
                    // others, the IPv6 addresses, match.
                    if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == useIPv4) {
                        // without an IPv6 zone suffix
                        return address.getHostAddress().split("%")[0];
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
