package com.cytatec.myapp;

import android.os.Environment;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * When the audio cache may be used: its files live on external storage, and downloads need a
 * network.
 */
public class ConnectionPolicy {
    public static boolean isStorageAvailable() {
        // MEDIA_MOUNTED_READ_ONLY does not count, since the cache must also write its files.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Connected means some interface that is up has an address beyond this device and its link.
    public static boolean isDownloadAllowed() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.isUp() && !network.isLoopback()) {
                    for (InetAddress address : Collections.list(network.getInetAddresses())) {
                        // Link-local addresses, such as 169.254.x.x or fe80::, reach only the
                        // local link.
                        if (!address.isLinkLocalAddress()) {
                            return true;
                        }
                    }
                }
            }
        } catch (SocketException e) {
        }
        // Also reached when the interfaces cannot be listed, so no network means no download.
        return false;
    }

    // AudioCacheService writes and deletes the cached files only while their storage is usable.
    public static boolean isAllowed() {
        return isStorageAvailable();
    }
}
