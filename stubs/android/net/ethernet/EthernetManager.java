/*
 * Stand-in for the box's Ethernet service, the old platform's android.net.ethernet.EthernetManager,
 * which SDK 35 lacks. It starts in mode "dhcp" with state 1 and keeps the mode, state and DhcpInfo
 * it is given. While the state is 0 it has no DhcpInfo; in "dhcp" mode its lease is what this
 * machine's eth0 holds, in any other mode the DhcpInfo given with that mode.
 */
package android.net.ethernet;

import android.net.DhcpInfo;
import android.net.NetworkUtils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;

public class EthernetManager {
	private String mMode = "dhcp";
	private int mState = 1;
	private DhcpInfo mDhcpInfo;

	public String getEthernetMode() {
		return mMode;
	}

	public void setEthernetMode(String mode, DhcpInfo info) {
		mMode = mode;
		mDhcpInfo = info;
	}

	public void setEthernetState(int state) {
		mState = state;
	}

	public DhcpInfo getDhcpInfo() {
		if (mState == 0) {
			return null;
		}
		return "dhcp".equals(mMode) ? readEth0Lease() : mDhcpInfo;
	}

	/** eth0's IPv4 address and netmask, its default gateway and the first IPv4 nameserver; null without an address. */
	private static DhcpInfo readEth0Lease() {
		try {
			NetworkInterface eth0 = NetworkInterface.getByName("eth0");
			if (eth0 == null) {
				return null;
			}
			for (InterfaceAddress address : eth0.getInterfaceAddresses()) {
				if (!(address.getAddress() instanceof Inet4Address)) {
					continue;
				}
				DhcpInfo info = new DhcpInfo();
				info.ipAddress = NetworkUtils.inetAddressToInt((Inet4Address) address.getAddress());
				info.netmask = NetworkUtils.prefixLengthToNetmaskInt(address.getNetworkPrefixLength());
				// The kernel prints each address as a host-order number of its network-order bytes,
				// which on a little-endian machine is DhcpInfo's own int form.
				for (String line : Files.readAllLines(Paths.get("/proc/net/route"))) {
					String[] fields = line.trim().split("\\s+");
					if (fields[0].equals("eth0") && fields[1].equals("00000000")) {
						info.gateway = Integer.parseUnsignedInt(fields[2], 16);
					}
				}
				for (String line : Files.readAllLines(Paths.get("/etc/resolv.conf"))) {
					String[] fields = line.trim().split("\\s+");
					if (fields.length > 1 && fields[0].equals("nameserver")
							&& InetAddress.getByName(fields[1]) instanceof Inet4Address) {
						info.dns1 = NetworkUtils.inetAddressToInt((Inet4Address) InetAddress.getByName(fields[1]));
						break;
					}
				}
				return info;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
