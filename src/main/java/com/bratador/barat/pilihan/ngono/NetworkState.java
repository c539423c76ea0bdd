package com.bratador.barat.pilihan.ngono;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/** Reads the connection state from the network interfaces that are up. */
final class NetworkState {
	private NetworkState() {
	}

	/** An interface that is up and is not the loopback. */
	static boolean isConnected() {
		// Every name starts with the empty prefix, so any interface that is up and is not the
		// loopback counts.
		return hasInterface("");
	}

	/** A Wi-Fi interface (wlan*) that is up. */
	static boolean isWifiConnected() {
		return hasInterface("wlan");
	}

	private static boolean hasInterface(String prefix) {
		try {
			for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (nic.isUp() && !nic.isLoopback() && nic.getName().startsWith(prefix)) {
					return true;
				}
			}
		}
		catch (SocketException | NullPointerException e) {
			// An interface list that cannot be read, or a null list that makes Collections.list
			// throw, reads as not connected.
			return false;
		}
		return false;
	}
}
