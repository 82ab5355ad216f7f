/*
 * Builds a Robolectric application with the imported EthernetManager registered as the "ethernet"
 * service and a connected Ethernet network as the active one. It then drives RTKEthernetManager
 * through NetConfigureInterface and prints status, link and type, followed by the address settings
 * three times: at start, after a static configuration and after a return to DHCP. Nothing is
 * asserted; the run only prints.
 */
package com.dravazo.cloudtv.settings.ethernet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ethernet.EthernetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The settings app's use of the library: run with mvn -q test -Dtest=EthernetExample. */
@RunWith(RobolectricTestRunner.class)
public class EthernetExample {

	@Test
	public void run() {
		// The host's part: the box's Ethernet service, and Ethernet as the active network.
		Application application = RuntimeEnvironment.getApplication();
		// Both the service and the active network are in place before the RTKEthernetManager is
		// constructed, the same order the test class keeps in setUp.
		shadowOf(application).setSystemService("ethernet", new EthernetManager());
		// The arguments are detailed state, type, subtype 0, available true and state;
		// TYPE_ETHERNET as the type is what makes the status line print true.
		shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));

		NetConfigureInterface ethernet = new RTKEthernetManager(application);
		System.out.println("status " + ethernet.getEthernetStatus() + ", link up " + ethernet.isEthernetAvailable()
				+ ", type " + ethernet.getEthernetType());
		print(ethernet);
		// False selects static mode, and the four strings follow in the order address, netmask,
		// gateway, DNS.
		ethernet.setEthernetIpConfiguration(false, "203.0.113.20", "255.255.255.0", "203.0.113.1", "203.0.113.53");
		print(ethernet);
		// For DHCP the four address arguments are null, and the next print shows eth0's own values
		// again rather than 203.0.113.20.
		ethernet.setEthernetIpConfiguration(true, null, null, null, null);
		print(ethernet);
	}

	/**
	 * Every value comes from the getters at call time, so each line shows what the manager reports
	 * now, not what was last passed in.
	 */
	private static void print(NetConfigureInterface ethernet) {
		System.out.println((ethernet.isEthernetDhcp() ? "dhcp" : "static") + ": ip " + ethernet.getEthernetIpAddress()
				+ ", netmask " + ethernet.getEthernetNetmask() + ", gateway " + ethernet.getEthernetGateway()
				+ ", dns " + ethernet.getEthernetDns());
	}
}
