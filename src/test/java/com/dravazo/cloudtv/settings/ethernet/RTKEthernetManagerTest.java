/*
 * Robolectric tests of RTKEthernetManager through its NetConfigureInterface view, with the
 * manager's getEthernetDhcpInfo and its inner IPUtil also called directly. setUp registers the
 * imported EthernetManager as the "ethernet" service and a connected Ethernet network before it
 * builds the manager. Each test then changes the active network, applies settings or writes a
 * secure setting. Several expectations are computed from this machine's eth0 (its first IPv4
 * address and its /sys operstate) rather than fixed, so the same assertions hold with or without a
 * wired link.
 */
package com.dravazo.cloudtv.settings.ethernet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.ethernet.EthernetManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The jobs of the library, through RTKEthernetManager held as the settings app holds it. */
@RunWith(RobolectricTestRunner.class)
public class RTKEthernetManagerTest {
	private Application application;
	private RTKEthernetManager manager;
	private NetConfigureInterface ethernet;
	private RTKEthernetManager.IPUtil ipUtil;

	@Before
	public void setUp() {
		application = RuntimeEnvironment.getApplication();
		shadowOf(application).setSystemService("ethernet", new EthernetManager());
		setActiveNetwork(ConnectivityManager.TYPE_ETHERNET);
		manager = new RTKEthernetManager(application);
		ethernet = manager;
		// IPUtil is an inner, non-static class, so it can only be created from a manager instance.
		ipUtil = manager.new IPUtil();
	}

	/**
	 * A negative type clears the active network to null; any other value becomes a connected
	 * network of that ConnectivityManager type.
	 */
	private void setActiveNetwork(int type) {
		shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Returns whether the manager accepted the static settings, which are given in the order
	 * address, netmask, gateway, DNS.
	 */
	private boolean applyStatic(String ip, String netmask, String gateway, String dns) {
		return ethernet.setEthernetIpConfiguration(false, ip, netmask, gateway, dns);
	}

	/** The first IPv4 address that this machine's eth0 holds, or null. */
	private static String eth0Address() throws Exception {
		// Gives null when there is no eth0, and also when eth0 holds only IPv6 addresses, since
		// those are skipped.
		NetworkInterface eth0 = NetworkInterface.getByName("eth0");
		if (eth0 != null) {
			for (InterfaceAddress address : eth0.getInterfaceAddresses()) {
				if (address.getAddress() instanceof Inet4Address) {
					return address.getAddress().getHostAddress();
				}
			}
		}
		return null;
	}

	/**
	 * A missing operstate file counts as down, and the first line must be exactly "up".
	 */
	private static boolean eth0Up() throws Exception {
		return Files.exists(Paths.get("/sys/class/net/eth0/operstate"))
				&& Files.readAllLines(Paths.get("/sys/class/net/eth0/operstate")).get(0).equals("up");
	}

	@Test
	public void switchOffDropsTheLeaseAndSwitchOnBringsItBack() throws Exception {
		// After switching off, the lease, address and gateway must all be null; switching on must
		// restore eth0's address, which is null on a host without IPv4 on eth0.
		assertTrue(ethernet.setEthernetSwitch(false));
		assertNull(manager.getEthernetDhcpInfo());
		assertNull(ethernet.getEthernetIpAddress());
		assertNull(ethernet.getEthernetGateway());
		assertTrue(ethernet.setEthernetSwitch(true));
		assertEquals(eth0Address(), ethernet.getEthernetIpAddress());
	}

	@Test
	public void statusIsTrueOnlyWhileEthernetIsTheActiveNetwork() {
		// setUp made Ethernet active; both a Wi-Fi network and no network must turn the status
		// false.
		assertTrue(ethernet.getEthernetStatus());
		setActiveNetwork(ConnectivityManager.TYPE_WIFI);
		assertFalse(ethernet.getEthernetStatus());
		setActiveNetwork(-1);
		assertFalse(ethernet.getEthernetStatus());
	}

	@Test
	public void availabilityFollowsEth0Operstate() throws Exception {
		assertEquals(eth0Up(), ethernet.isEthernetAvailable());
	}

	@Test
	public void typeIsEthernetOtherOrNone() throws Exception {
		boolean up = eth0Up();
		// Expected: 1 with eth0 up and Ethernet active, 0 with eth0 up and another network active,
		// and -1 whenever eth0 is down or nothing is active.
		assertEquals(up ? 1 : -1, ethernet.getEthernetType());
		setActiveNetwork(ConnectivityManager.TYPE_WIFI);
		assertEquals(up ? 0 : -1, ethernet.getEthernetType());
		setActiveNetwork(-1);
		assertEquals(-1, ethernet.getEthernetType());
	}

	@Test
	public void modeIsDhcpUntilStaticSettingsAreApplied() {
		assertTrue(ethernet.isEthernetDhcp());
		applyStatic("203.0.113.20", "255.255.255.0", "203.0.113.1", "203.0.113.53");
		assertFalse(ethernet.isEthernetDhcp());
	}

	@Test
	public void dhcpValuesAreEth0Lease() throws Exception {
		DhcpInfo lease = manager.getEthernetDhcpInfo();
		assertEquals(eth0Address(), ethernet.getEthernetIpAddress());
		// With no IPv4 on eth0 the lease is null, so only the address is compared, and it is null
		// on both sides; otherwise the netmask, gateway and first DNS must match the lease after
		// intToIp.
		if (lease != null) {
			assertEquals(ipUtil.intToIp(lease.netmask), ethernet.getEthernetNetmask());
			assertEquals(ipUtil.intToIp(lease.gateway), ethernet.getEthernetGateway());
			assertEquals(ipUtil.intToIp(lease.dns1), ethernet.getEthernetDns());
		}
	}

	@Test
	public void staticSettingsReadBackAndEmptyFieldIsRefused() {
		// An empty DNS must fail the whole call and leave the mode at DHCP.
		assertFalse(applyStatic("203.0.113.20", "255.255.240.0", "203.0.113.1", ""));
		assertTrue(ethernet.isEthernetDhcp());

		assertTrue(applyStatic("203.0.113.20", "255.255.240.0", "203.0.113.1", "203.0.113.53"));
		assertEquals("203.0.113.20", ethernet.getEthernetIpAddress());
		assertEquals("255.255.240.0", ethernet.getEthernetNetmask());
		assertEquals("203.0.113.1", ethernet.getEthernetGateway());
		assertEquals("203.0.113.53", ethernet.getEthernetDns());

		Settings.Secure.putString(application.getContentResolver(), "eth_mask", "");
		assertEquals("255.255.240.0", ethernet.getEthernetNetmask());
	}

	@Test
	public void dhcpReturnsAfterStaticSettings() throws Exception {
		applyStatic("203.0.113.20", "255.255.255.0", "203.0.113.1", "203.0.113.53");
		// Afterwards the address must be eth0's again, not the static 203.0.113.20.
		assertTrue(ethernet.setEthernetIpConfiguration(true, null, null, null, null));
		assertTrue(ethernet.isEthernetDhcp());
		assertEquals(eth0Address(), ethernet.getEthernetIpAddress());
	}

	@Test
	public void dhcpInfoHoldsTheStaticSettings() {
		applyStatic("203.0.113.20", "255.255.255.0", "203.0.113.1", "203.0.113.53");
		// In static mode the DhcpInfo must carry the applied values; intToIp turns each int field
		// back into dotted text.
		DhcpInfo info = manager.getEthernetDhcpInfo();
		assertEquals("203.0.113.20", ipUtil.intToIp(info.ipAddress));
		assertEquals("255.255.255.0", ipUtil.intToIp(info.netmask));
		assertEquals("203.0.113.1", ipUtil.intToIp(info.gateway));
		assertEquals("203.0.113.53", ipUtil.intToIp(info.dns1));
	}

	@Test
	public void typedAddressesAreValidated() {
		assertTrue(ipUtil.isIP("192.168.1.0"));
		assertFalse(ipUtil.checkIP("192.168.1.0"));
		assertTrue(ipUtil.checkIP("192.168.1.10"));
		assertTrue(ipUtil.checkMask("255.255.255.0"));
		assertTrue(ipUtil.check("192.168.1.10", "255.255.255.0", "192.168.1.1"));
		// The prefix length is a decimal string such as "24", not a dotted mask.
		assertTrue(ipUtil.checkRoute("10.0.0.1", "24"));
		assertTrue(ipUtil.checkDns("192.0.2.53"));
		assertTrue(ipUtil.checkHost255("192.168.1.10", "255.255.255.0"));
	}

	@Test
	public void malformedAddressesAreRefused() {
		// Each value is also the assertion message, so a failure names the input that slipped
		// through.
		for (String ip : new String[] {null, "", "1.2.3", "1..2.3", "256.1.1.1", "0.1.2.3", "a.b.c.d"}) {
			assertFalse(ip, ipUtil.isIP(ip));
		}
		assertFalse(ipUtil.checkIP("224.0.0.1"));
		assertFalse(ipUtil.checkMask("255.0.255.0"));
		assertFalse(ipUtil.check("192.168.1.10", "255.255.255.0", "192.168.2.1"));
		assertFalse(ipUtil.checkHost255("192.168.1.255", "255.255.255.0"));
	}

	@Test
	public void routesAndDnsFollowTheirRules() {
		assertTrue(ipUtil.checkRoute("0.0.0.0", ""));
		assertFalse(ipUtil.checkRoute("10.0.0.1", ""));
		assertFalse(ipUtil.checkRoute("10.0.0.1", "33"));
		assertFalse(ipUtil.checkRoute("10.0.0.1", "255.255.255.0"));
		for (String dns : new String[] {null, "", "0", "0.0.0.0"}) {
			assertFalse(dns, ipUtil.checkDns(dns));
		}
	}

	@Test
	public void addressFormsConvert() {
		assertEquals(0xC0A80102, ipUtil.toInt("192.168.1.2"));
		assertEquals(0, ipUtil.toInt("192.168.1"));
		assertEquals("192.168.1.2", ipUtil.intToIp(0x0201A8C0));
		assertEquals(24, ipUtil.getNetmaskLength("255.255.255.0"));
		assertEquals(32, ipUtil.getNetmaskLength("255.255.255.255"));
	}
}
