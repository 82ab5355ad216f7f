/*
 * Wraps the platform ethernet and connectivity services to switch the eth0 interface on and off,
 * report its link and connection state, read its address, netmask, gateway and DNS, and apply DHCP
 * or static settings. Each reader branches on isEthernetDhcp. In DHCP mode it formats the integer
 * fields of the service's DhcpInfo. In manual mode it copies that same DhcpInfo into a
 * DhcpInfoInternal and reads its string fields. A static netmask is also saved to the secure
 * setting "eth_mask", and getEthernetNetmask reads that setting first. The nested IPUtil checks
 * dotted-quad strings and does mask and subnet arithmetic.
 */
package com.dravazo.cloudtv.settings.ethernet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.DhcpInfoInternal;
import android.net.NetworkInfo;
import android.net.NetworkUtils;
import android.net.RouteInfo;
import android.net.ethernet.EthernetManager;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;

public class RTKEthernetManager implements NetConfigureInterface{
	public final String TAG = "RTKEthernetManager";
	private final ConnectivityManager mConnectivityManager;
	private Context mContext;
	/**
	 * Interface name used to build the sysfs operstate path in isEthernetAvailable.
	 */
	public final String ETH_NAME = "eth0"; 

	public RTKEthernetManager(Context context){
		mContext = context;
		mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Fills the mEthernetManager field declared near the end of the class; every switch, mode
		// and DhcpInfo call goes through it.
		mEthernetManager = (EthernetManager) context.getSystemService("ethernet");

	}

	@Override
	public boolean setEthernetSwitch(boolean opened) {
		// The service takes 1 for on and 0 for off; the result is true whatever the service does.
		mEthernetManager.setEthernetState(opened ? 1 : 0);
		return true;
	}

	@Override
	public boolean getEthernetStatus() {
		// No active network, or an active network of another type, gives false.
		NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
		if ( networkInfo != null && networkInfo.getType()== ConnectivityManager.TYPE_ETHERNET){
			return true;
		}
		return false;
	}

	@Override
	public boolean isEthernetAvailable() {
		// Reads only the first line of the operstate file and returns true only for "up"; "down",
		// any other text, a missing file or a read error all give false.
		Log.v(TAG, "isEthernetAvailable");

		// the kernel reports the link state of eth0 as "up" or "down"
		String net_file = "/sys/class/net/" + ETH_NAME + "/operstate";
		// A one-element array, so the read loop below stops after at most one line.
		String[] tmpString = new String[1];
		for (int i = 0; i < tmpString.length; i++)
			tmpString[i] = null;
		File file = new File(net_file);
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			int i = 0;
			while (i < tmpString.length) {
				tmpString[i] = br.readLine();
				if (tmpString[i] == null) {
					break;
				}
				System.out.println("line " + i + ": " + tmpString[i]);
				i++;
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closes the reader here as well, so it is closed even when readLine throws before the
			// close inside the try.
			if (br != null) {
				try {
					br.close();
				} catch (IOException ioe) {
				}
			}
		}
		if (null != tmpString[0]) {
			if ("up".equals(tmpString[0])) {
				return true;
			} else if ("down".equals(tmpString[0])) {
				return false;
			}

		}

		return false;
	}

	@Override
	public int getEthernetType() {
		Log.v(TAG, "getEthernetType");

		// The link is checked first, so a down cable gives -1 before the active network is looked
		// at; otherwise 1 means ethernet is the active network and 0 means another type is.
		if (isEthernetAvailable()) {
			NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (networkInfo != null) {
				if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
					return 1;
				} else {
					return 0;
				}
			}
		}
		return -1;

	}

	@Override
	public String getEthernetIpAddress() {
		String mIPAddress = "";
		// In DHCP mode a missing DhcpInfo returns null rather than the empty default; the manual
		// branch converts it without that check.
		DhcpInfo mEthernetDhcpInfo = getEthernetDhcpInfo();
		if(isEthernetDhcp()){
			if(mEthernetDhcpInfo == null){
				Log.e(TAG, "mEthernetDhcpInfo is null");
				return null;
			}			
			mIPAddress = getAddress(mEthernetDhcpInfo.ipAddress);
			Log.i(TAG, " dcip ip  :" + mIPAddress);
			}else{
			
				DhcpInfoInternal mDhcpInfoInternal = new DhcpInfoInternal();
				mDhcpInfoInternal.getFromDhcpInfo(mEthernetDhcpInfo);
				mIPAddress = mDhcpInfoInternal.ipAddress;
				Log.i(TAG, " mamual ip after " + mIPAddress);
		}
		
		return mIPAddress;
	}

	@Override
	public String getEthernetNetmask() {
		String mNetmaskAddress = "";
		DhcpInfo mEthernetDhcpInfo = getEthernetDhcpInfo();
		try{
				if(isEthernetDhcp()){
			
						if(mEthernetDhcpInfo == null){
						Log.e(TAG, "mEthernetDhcpInfo is null");
						return null;
					}
					mNetmaskAddress = getAddress(mEthernetDhcpInfo.netmask);
					} else {
						// The mask stored by setEthernetIpConfiguration wins; it is derived from
						// the prefix length only when the setting is absent or empty.
						mNetmaskAddress = Settings.Secure.getString(mContext.getContentResolver(), "eth_mask");
						if(mNetmaskAddress == null || mNetmaskAddress.equals("")){
							DhcpInfoInternal mDhcpInfoInternal = new DhcpInfoInternal();
							mDhcpInfoInternal.getFromDhcpInfo(mEthernetDhcpInfo);
							int prefixLength = mDhcpInfoInternal.prefixLength;
							int NetmaskInt = NetworkUtils.prefixLengthToNetmaskInt(prefixLength);
							InetAddress Netmask = NetworkUtils.intToInetAddress(NetmaskInt);
							String mNM = Netmask.toString();
							String[] arrNM = mNM.split("\\/");
							mNetmaskAddress = arrNM[1];
						}

					}
					
		}catch (Exception e){
		       e.printStackTrace();
		}
		// Any exception above is caught, so the caller gets whatever mask text was set before it,
		// at least the empty default.
		return mNetmaskAddress;
	}

	@Override
	public String getEthernetGateway() {
			String mGatewayAddress = "";
			DhcpInfo mEthernetDhcpInfo = getEthernetDhcpInfo();
			try{
				if(isEthernetDhcp()){
					if(mEthernetDhcpInfo == null){
						Log.e(TAG, "mEthernetDhcpInfo is null");
						return null;
					}			
					mGatewayAddress = getAddress(mEthernetDhcpInfo.gateway);
				}else{
							DhcpInfoInternal mDhcpInfoInternal = new DhcpInfoInternal();
							mDhcpInfoInternal.getFromDhcpInfo(mEthernetDhcpInfo);
							String mGW = mDhcpInfoInternal.getRoutes().toString();
							// Splits the text of the route list on brackets and spaces; the
							// leading "[" yields an empty first token. Index 3 is used only when
							// at least four tokens exist; otherwise the gateway stays empty.
							String[] arrGW = mGW.split("\\[|\\]| ");
							if (arrGW.length > 3)
							mGatewayAddress = arrGW[3];
				}
				}catch (Exception e){
					e.printStackTrace();
				}
					return mGatewayAddress;
	}

	@Override
	public String getEthernetDns() {
		String mDNSAddress = "";
		DhcpInfo mEthernetDhcpInfo = getEthernetDhcpInfo();
		try{
			if(isEthernetDhcp()){
				if (mEthernetDhcpInfo == null) {
					Log.e(TAG, "mEthernetDhcpInfo is null");
					return null;
				}			
				// DHCP mode stores dns1 as an int and formats it; the manual branch reads a string
				// field, and a null there throws and is caught, leaving the empty default.
				mDNSAddress = getAddress(mEthernetDhcpInfo.dns1);
				}else {
						DhcpInfoInternal mDhcpInfoInternal = new DhcpInfoInternal();
						mDhcpInfoInternal.getFromDhcpInfo(mEthernetDhcpInfo);
						mDNSAddress = mDhcpInfoInternal.dns1.toString();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return mDNSAddress;
	}

	@Override
	public boolean isEthernetDhcp() {
		// Any mode string other than "dhcp" is handled as static by all the readers.
		return mEthernetManager.getEthernetMode().equals("dhcp");
	}

	public DhcpInfo getEthernetDhcpInfo() {
		return mEthernetManager.getDhcpInfo();
		
	}

	@Override
	public boolean setEthernetIpConfiguration(boolean isDhcp, String ipAddr,
			String mask, String gateway, String dns) {
    	Log.e(TAG, "ip:"+ipAddr+" gw:"+gateway+" dns"+dns+" mask:"+mask);
		// Each branch turns the interface off, sets the mode, then turns it back on, so the new
		// mode is applied when the link comes up again.
		if(isDhcp){
			mEthernetManager.setEthernetState(0);
			mEthernetManager.setEthernetMode("dhcp",null);
			mEthernetManager.setEthernetState(1);
		}else{//if static ip
			IPUtil ipUtil = new IPUtil();
			// Uses the looser isIP on all four values, so a host octet of 0 or a first octet above
			// 223 passes. A failure returns false before any state is touched.
			if(!ipUtil.isIP(ipAddr) || !ipUtil.isIP(mask) || !ipUtil.isIP(dns) || !ipUtil.isIP(gateway)){
				return false;
			}
			DhcpInfo dhcpInfo = this.getDhcpInfo(ipAddr, gateway, mask, dns);
			// When building the DhcpInfo failed, nothing is applied, yet the method still returns
			// true below.
			if(dhcpInfo != null){
				mEthernetManager.setEthernetState(0);
        		// Stored before the mode switch so getEthernetNetmask can return the dotted mask
        		// the user typed.
        		Settings.Secure.putString(mContext.getContentResolver(), "eth_mask", mask);
				mEthernetManager.setEthernetMode("manual",dhcpInfo);
				mEthernetManager.setEthernetState(1);
			}
			}
		return true;
	}


	/**
	 * interface to get dhcpinfo  from user input string
	 * @param ipadd  ip address
	 * @param gwadd   gateway address
	 * @param maskadd  netmask
	 * @param dnsadd dns info
	 * @return new dhcp infos, return null if exception
	 */
	private DhcpInfo getDhcpInfo(String ipadd,String gwadd,String maskadd,
			String dnsadd){
		try{
			//new the dhcpinfo
			DhcpInfoInternal dhcpInfo = new DhcpInfoInternal();
			//set ipaddress
			dhcpInfo.ipAddress = ipadd;
			// The gateway is kept only as a route built from the gateway address alone; getByName
			// on a numeric literal needs no lookup.
			RouteInfo routeInfo = new RouteInfo(InetAddress.getByName(gwadd));
			dhcpInfo.addRoute(routeInfo);

			//set dns info
			dhcpInfo.dns1=dnsadd;
			//set prefix length from netmask
			dhcpInfo.prefixLength = NetworkUtils.netmaskIntToPrefixLength(NetworkUtils.
					 inetAddressToInt((Inet4Address) InetAddress.getByName(maskadd)));
			
			
			return dhcpInfo.makeDhcpInfo();
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
		
	}
	
	private String getAddress(int addr) {
		return NetworkUtils.intToInetAddress(addr).getHostAddress();
	}

	private EthernetManager mEthernetManager;

	/**
	 * String checks for dotted-quad addresses plus integer conversions; setEthernetIpConfiguration
	 * calls only isIP.
	 */
	public class IPUtil {     
         
	    public void main(String[] args) {     
	         System.out.println(this.getNetmaskLength("255.255.255.0"));
	    }           
	            
	  /*
	        * check mask 
	        *   xxxxxxxx1111111111111111111   1 bit
	        *   -1 + ~(bit)  & (bit -1) == 0 
	        */ 
	    public boolean checkMask(String mask) {     
	        if(!this.isIPNum(mask)){
	        	return false;
	        }
	        int m = this.toInt(mask);
	        m = ~m+1;           
	        if((m & (m-1)) == 0){           
	                return true;    
	        }                   
	        return false;   
	    }   
	  /*
	        * check ip 
	        * 1. num
	        * 2. >= 0
	        * 3. <= 255
	        * 4. First Can't be 0
	        * 5. Last Can't be 0
	        * 6. First <= 223
	        */ 
	    public boolean checkIP(String ip){      
	        if(!this.isIPNum(ip)){
	        	return false;
	        }
	        
	        int[] intIP = changeToInt(ip);
	        if(intIP == null){
	        	return false;
	        }
	        
	        for(int i = 0 ; i< intIP.length ;i++){
	            if(intIP[i] < 0 || intIP[i] > 255){
	                return false;
	            }
	        }
	        
	        if(intIP[0] == 0 || intIP[3] == 0){
	        	return false;
	        }
	        
	        if(intIP[0] > 223){
	        	return false;
	        }
	        
	        return true;
	    }         
	    
	    /*
	     * just judge ip 
	     * 1. num
	     * 2. >= 0
	     * 3. <= 255
	     * 4.first <> 0
	     */
	    public boolean isIP(String ip){
	    	
	        if(!this.isIPNum(ip)){
	        	return false;
	        }
	        
	        int[] intIP = changeToInt(ip);
	        if(intIP == null){
	        	return false;
	        }
	        
	        for(int i = 0 ; i< intIP.length ;i++){
	            if(intIP[i] < 0 || intIP[i] > 255){
	                return false;
	            }
	        }
	        
	        if(intIP[0] == 0){
	        	return false;
	        }
	        
	        return true;
	    	
	    }
	    
	  /*
	        * check real ip,mask and gateway
	        * 1. check ip and mask right
	        * 2. ip and gateway in the same subnet
	        */ 
	    public boolean check(String ip,String mask,String gateway){                
	        if(!this.checkIP(ip) || !this.checkMask(mask) || !this.checkIP(gateway)){           
	                return false;   
	        }   
	        
	        int intIp = this.toInt(ip); 
	        int intMask = this.toInt(mask);         
	        int intGateway = this.toInt(gateway);
	        
	        if(intIp == 0 || intMask == 0 || intGateway == 0 ){
	            return false;
	        }
	        
	        int a = intIp & intMask;    
	        int b = intGateway & intMask;   
	        if( !(a==b) ){                      
	            return false;   
	        }

	        return true;                    
	    }   
	    
	    
	  /*
	        * check route ip and prefix length
	        * 0.0.0.0 with empty or 0 mask is accepted
	        * otherwise:
	        * 1. check ip right
	        * 2. ip > 0
	        * 3. mask in [0,32]
	        */ 
	    public boolean checkRoute(String ip,String mask){             
	    	// The default route is accepted before checkIP, which would reject a first octet of 0.
	    	// Here mask is a prefix length such as "24", not a dotted mask.
	    	if(ip.equals("0.0.0.0") && (mask.equals("") || mask.equals("0"))){
	    		return true;
	    	}
	    	if(!this.checkIP(ip)){
	    		return false;
	    	}
	        
	        int intIp = this.toInt(ip); 
	        int intMask = 0;
	        if(mask.equals("")){
	        	return false;
	        }
	        try{
	        	intMask = Integer.parseInt(mask);
	        }catch(Exception e){
	        	return false;
	        }
	        if(intIp == 0 || intMask < 0 || intMask > 32 ){
	            return false;
	        }
	        
	        return true;                    
	    }   
	    
	    /*
	     * check dns 
	     * 1. not 0.0.0.0
	     * 2. not ""
	     */
	    public boolean checkDns(String dns){
	    	// The literal is the receiver of every equals call, so a null dns reaches the final
	    	// test without throwing.
	    	if("0.0.0.0".equals(dns) || "".equals(dns) || "0".equals(dns) || null ==dns){
	    		return false;
	    	}
	    	return true;
	    }
	    
	    
	    private boolean isIPNum(String str){
	    	if(str == null){
	    		return false;
	    	}
	    	 String ipComp = "0123456789.";
	           int i = 0; 
	           while ( i< str.length()){
	                if(ipComp.indexOf(str.charAt(i)) == -1){
	                    return false;
	                }
	                i++;
            }
	           return true;
	    }
	    
	    private int[] changeToInt(String ip){
	    	if(ip == null){
	    		return null;
	    	}
	    	 int[] intIP;
	         // split drops trailing empty parts, so "1.2.3." gives three parts and null. An empty
	         // middle part makes parseInt throw, which also gives null.
	         String[] str = ip.split("\\.");
	         if(str.length != 4){
	                return null;
	            }              
	         try{   
	        	 intIP = new int[4];
	        	 for(int i = 0 ; i< str.length ;i++){
	        		 intIP[i] = Integer.parseInt(str[i]);
	        	 }         
	         }catch(Exception e){
	        	 return null;
	         }
	         return intIP;
	    }
	    
	    public int toInt(String ip){
	    	int[] intIP = changeToInt(ip);
	    	int num = 0;
	    	if(intIP != null){
	    		num = (intIP[0]<< 24) |
	    			  (intIP[1]<< 16) |
	    			  (intIP[2]<< 8 ) |
	    			  (intIP[3]);
	    	}
	    	return num;
	    }   
	    public int getNetmaskLength(String maskStr){
	    	int mask = this.toInt(maskStr);
	    	int bit = 0;
	    	int prefixLength = 0;
	    	for(int i = 0 ; i < 32; i++){
	    		bit = (mask >> i) & 1  ;
	    		if(bit == 1){
	    			prefixLength++;
	    		}
	    	}
	    	return prefixLength;
	    }
	    
	    /*
	     * check ip about 255
	     */
	    public boolean checkHost255(String ip,String mask){             
	        if(!this.checkIP(ip) || !this.checkMask(mask)){
	            return false;
	        }
	        int intIp = this.toInt(ip);
	        int intMask = this.toInt(mask);
	        if(intIp == 0 || intMask == 0 ){
	            return false;
	        }                   
	        int a = intIp | intMask;                
	        if( a == 0xFFFFFFFF ){
	            return false;
	        }               
	        return true;                    
	    }   
	    
	    public String intToIp(int ipInt){               
	        return new StringBuilder().append(((ipInt) & 0xFF)).append('.')
	        .append((ipInt >> 8) & 0xFF).append('.')
	        .append((ipInt >> 16) & 0xFF).append('.')
	        .append((ipInt >> 24) & 0xFF).toString();
	    }
	                        
	}                    
	                     
}
