/*
 * Reports the device's private IPv4 address and prefix length as a JSON object, or an object with
 * an empty "address" when none qualifies. AppFiles.hotspotMode picks one of two paths. Outside
 * hotspot mode, it reads the active network from ConnectivityManager and accepts only Wi-Fi or
 * Ethernet links that are not VPNs. In hotspot mode, it scans raw interfaces and skips any
 * interface that backs a network ConnectivityManager knows about.
 */
package com.obvarix.bububrain;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

final class NetworkAccess {

    /**
     * Every "no address" branch returns the same "missing" object, so callers can read the
     * "address" field without a null check; exceptions from JSON or interface enumeration still
     * propagate.
     */
    static JSONObject current(Context context) throws Exception {
        JSONObject missing = new JSONObject().put("address", "");
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        if (!AppFiles.hotspotMode(context)) {
            Network active = manager.getActiveNetwork();
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(active);
            // Capabilities are null when there is no active network, or when it disappeared
            // between the two calls.
            if (capabilities == null
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    || (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                return missing;
            }
            LinkProperties properties = manager.getLinkProperties(active);
            if (properties == null) {
                return missing;
            }
            // The first private IPv4 link address wins; IPv6 and public addresses are skipped, so
            // a dual-stack link still yields its IPv4 entry.
            for (LinkAddress link : properties.getLinkAddresses()) {
                if (privateV4(link.getAddress())) {
                    return value(link.getAddress(), link.getPrefixLength());
                }
            }
            return missing;
        }

        // Hotspot mode: use the only private interface not managed as a regular network.
        Set<String> managedInterfaces = new HashSet<>();
        // Collects the interface name of every network the system manages, so the scan below is
        // left with interfaces outside that set, such as a tethering interface.
        for (Network network : manager.getAllNetworks()) {
            LinkProperties properties = manager.getLinkProperties(network);
            if (properties != null) {
                managedInterfaces.add(properties.getInterfaceName());
            }
        }
        List<JSONObject> candidates = new ArrayList<>();
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        if (interfaces == null) {
            return missing;
        }
        while (interfaces.hasMoreElements()) {
            NetworkInterface device = interfaces.nextElement();
            // Interfaces that are down, loopback, virtual, point-to-point or managed are excluded
            // from the candidates.
            if (!device.isUp() || device.isLoopback() || device.isVirtual()
                    || device.isPointToPoint() || managedInterfaces.contains(device.getName())) {
                continue;
            }
            for (InterfaceAddress link : device.getInterfaceAddresses()) {
                int prefix = link.getNetworkPrefixLength();
                // Prefixes outside 8 to 30 are rejected, so a /31 or /32 address is never
                // reported.
                if (privateV4(link.getAddress()) && prefix >= 8 && prefix <= 30) {
                    candidates.add(value(link.getAddress(), prefix));
                }
            }
        }
        // Zero candidates, or more than one, is reported as missing rather than picking one.
        return candidates.size() == 1 ? candidates.get(0) : missing;
    }

    /**
     * For IPv4, isSiteLocalAddress matches the 10/8, 172.16/12 and 192.168/16 ranges.
     */
    private static boolean privateV4(InetAddress address) {
        return address instanceof Inet4Address && address.isSiteLocalAddress();
    }

    private static JSONObject value(InetAddress address, int prefix) throws Exception {
        return new JSONObject().put("address", address.getHostAddress()).put("prefixLength", prefix);
    }
}
