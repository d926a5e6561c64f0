/*
 * Resolves hostnames for OkHttp, pinning matching names to one configured address and using system
 * lookup for the rest.
 */
package de.elnobex.mampviewer.utils;

import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.Dns;

class CustomDns implements Dns {
	private static final String TAG = "CustomDns";
	private String address;
	private String dnsName;
	private String originalHost;

	CustomDns(String dnsName, String originalHost, String address) {
		Log.d(TAG, "CustomDns: dnsName: "+dnsName+" originalHost: "+originalHost+" address: "+address);
		this.dnsName = dnsName;
		this.originalHost = originalHost;
		this.address = address;
	}

	@Override
	public List<InetAddress> lookup(String hostname) throws UnknownHostException {
		Log.d(TAG, "lookup: hostname = " + hostname);
		// Case-insensitive substring test: "api" matches dnsName "API.example.com", since the
		// looked-up hostname only needs to occur inside either stored name.
		if (dnsName.toLowerCase().contains(hostname.toLowerCase())
				|| originalHost.toLowerCase().contains(hostname.toLowerCase())) {
			Log.d(TAG, "lookup: address = " + address);
			// A single fixed address is returned, so the connection gets no fallback addresses.
			return Collections.singletonList(InetAddress.getByName(address));
		} else {
			Log.d(TAG, "lookup: else");
			// Non-matching hosts get every address the system resolver returns.
			return Arrays.asList(InetAddress.getAllByName(hostname));
		}
	}
}
