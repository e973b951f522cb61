/*
 * Reports whether the device has a usable network by walking every network interface the system
 * lists.
 */
package com.calmeMex;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * @return true while a network interface other than loopback is up.
     */
    static boolean isAvailable() {
        try {
            // The first interface that is up and not loopback ends the search; a device with only
            // loopback counts as offline.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interface can be read: no network
        }
        return false;
    }
}
