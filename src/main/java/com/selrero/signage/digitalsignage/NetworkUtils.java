/*
 * Looks up an interface by name and formats its hardware address or its first non-loopback address
 * of the chosen family. Each lookup gives "" when the interface is absent, has nothing to report
 * or throws.
 */
package com.selrero.signage.digitalsignage;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/* Addresses of the device's network interfaces */
class NetworkUtils {

    static String getMACAddress(String interfaceName) {
        try {
            NetworkInterface intf = NetworkInterface.getByName(interfaceName);
            byte[] mac = intf == null ? null : intf.getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                // Each byte becomes two upper-case hex digits, with a colon before every byte but
                // the first. Formatter treats a negative byte as unsigned, so -1 prints as FF.
                sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (SocketException e) {
            return "";
        }
    }

    static String getIPAddress(boolean useIPv4, String interfaceName) {
        try {
            NetworkInterface intf = NetworkInterface.getByName(interfaceName);
            if (intf == null) {
                return "";
            }
            for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                // The first address that is not loopback and whose family matches wins; false asks
                // for any non-IPv4 address.
                if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address) == useIPv4) {
                    String host = addr.getHostAddress();
                    int zone = host.indexOf('%');
                    // Drops an IPv6 zone suffix, so "fe80::1%wlan0" becomes "fe80::1".
                    return zone < 0 ? host : host.substring(0, zone);
                }
            }
        } catch (SocketException e) {
            return "";
        }
        return "";
    }
}
