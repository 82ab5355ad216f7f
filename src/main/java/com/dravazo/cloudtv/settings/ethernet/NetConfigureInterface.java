package com.dravazo.cloudtv.settings.ethernet;

/**
 * Ethernet control contract: toggling the interface, querying its state and type, reading the
 * static IP, netmask, gateway and DNS, and applying DHCP or static settings.
 */
public interface NetConfigureInterface {

	/**
	 * 设置以太网开关
	 * @param enable
	 */
	boolean setEthernetSwitch(boolean enable);

	/**
	 * 获取以太网设备状态
	 */
	boolean getEthernetStatus();

	/**
	 * 获取以太网设备开关状态
	 * @return true:开，false：关
	 */
	boolean isEthernetAvailable();
	
	/**
	 * 获取以太网设备类型
	 */
	int getEthernetType();

	/**
	 * 以太网 静态IP地址
	 */
	String getEthernetIpAddress();

	/**
	 * 以太网 静态子网掩码
	 */
	String getEthernetNetmask();

	/**
	 * 以太网 静态默认网关
	 */
	String getEthernetGateway();

	/**
	 * 以太网 静态首选DNS地址
	 */
	String getEthernetDns();

	/**
	 * 以太网Ip配置方式
	 */
	boolean isEthernetDhcp();
	
	/**
	 * 以太网设置静态ip
	 * @param isDhcp
	 * @param ipAddress
	 * @param netmask
	 * @param gateway
	 * @param dns
	 */
	boolean setEthernetIpConfiguration(boolean isDhcp, String ipAddress, String netmask,
			String gateway, String dns);
}
