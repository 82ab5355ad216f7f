/*
 * Stand-in for the old platform's android.net.DhcpInfoInternal, which SDK 35 lacks: the text form
 * of a DhcpInfo (address, prefix length, DNS server and routes), converted with the platform's
 * NetworkUtils and RouteInfo.
 */
package android.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class DhcpInfoInternal {
	public String ipAddress;
	public int prefixLength;
	public String dns1;
	private final List<RouteInfo> mRoutes = new ArrayList<RouteInfo>();

	public void addRoute(RouteInfo routeInfo) {
		mRoutes.add(routeInfo);
	}

	public List<RouteInfo> getRoutes() {
		return mRoutes;
	}

	/** Fills the fields and one route to the gateway; a null DhcpInfo leaves them. */
	public void getFromDhcpInfo(DhcpInfo info) {
		if (info == null) {
			return;
		}
		ipAddress = NetworkUtils.intToInetAddress(info.ipAddress).getHostAddress();
		prefixLength = NetworkUtils.netmaskIntToPrefixLength(info.netmask);
		dns1 = NetworkUtils.intToInetAddress(info.dns1).getHostAddress();
		addRoute(new RouteInfo(NetworkUtils.intToInetAddress(info.gateway)));
	}

	public DhcpInfo makeDhcpInfo() throws UnknownHostException {
		DhcpInfo info = new DhcpInfo();
		info.ipAddress = toInt(InetAddress.getByName(ipAddress));
		info.netmask = NetworkUtils.prefixLengthToNetmaskInt(prefixLength);
		info.dns1 = toInt(InetAddress.getByName(dns1));
		for (RouteInfo route : mRoutes) {
			if (route.isDefaultRoute()) {
				info.gateway = toInt(route.getGateway());
			}
		}
		return info;
	}

	private static int toInt(InetAddress address) {
		return NetworkUtils.inetAddressToInt((Inet4Address) address);
	}
}
