package com.fenlerel.util.arp;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the device's ARP (Address Resolution Protocol) table.
 */
public class ArpTable {
	/**
	 * Searches the ARP table for the IP associated with the given MAC address.
	 * Only the first entry with the given MAC address is considered.
	 * 
	 * @param macAddr The MAC address to look up.
	 *
	 * @return The IP address that matches the given <code>macAddr</code>, or null.
	 */
	public static String findIpByMac(String macAddr) {
		String ip = null;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader("/proc/net/arp"));
			String line;
			while ((line = br.readLine()) != null) {
				// Columns are split on runs of spaces, with the IP first and the hardware address
				// fourth. The header line never matches, and the comparison is exact and
				// case-sensitive.
				String[] splitted = line.split(" +");
				if ((splitted != null) && (splitted.length >= 4)) {
					String mac = splitted[3];
					if (macAddr.equals(mac)) {
						ip = splitted[0];
						// A first column that is not dotted IPv4 yields null, and the search still
						// stops at this first MAC match.
						if (!ip.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}"))
							ip = null;
						break;
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}finally{
			if(br!=null)
				try{
					br.close();
				} catch (IOException e) {
					e.printStackTrace();					
				}
		}
		return ip;
	}
}
