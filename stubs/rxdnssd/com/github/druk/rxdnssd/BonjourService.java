/*
 * Stand-in for com.github.druk.rxdnssd's service record: see RxDnssd.
 */
package com.github.druk.rxdnssd;

import java.net.Inet4Address;
import java.util.Map;

/**
 * Holds one DNS-SD service as RxDnssd builds it, fixed at construction; host stays null, port 0
 * and records empty until resolve and queryRecords fill them.
 */
public class BonjourService {
    private final String mServiceName;
    private final String mRegType;
    private final String mHostname;
    private final int mPort;
    private final Map<String, String> mTxtRecords;
    private final Inet4Address mInet4Address;
    private final boolean mLost;

    public BonjourService(String serviceName, String regType, String hostname, int port,
                   Map<String, String> txtRecords, Inet4Address inet4Address, boolean lost) {
        mServiceName = serviceName;
        mRegType = regType;
        mHostname = hostname;
        mPort = port;
        mTxtRecords = txtRecords;
        mInet4Address = inet4Address;
        mLost = lost;
    }

    public String getServiceName() {
        return mServiceName;
    }

    String getRegType() {
        return mRegType;
    }

    public String getHostname() {
        return mHostname;
    }

    public int getPort() {
        return mPort;
    }

    public Map<String, String> getTxtRecords() {
        return mTxtRecords;
    }

    public Inet4Address getInet4Address() {
        return mInet4Address;
    }

    public boolean isLost() {
        return mLost;
    }

    @Override
    public String toString() {
        return "BonjourService{name='" + mServiceName + "', type='" + mRegType + "', host='" + mHostname
                + "', port=" + mPort + ", txt=" + mTxtRecords + ", ip=" + mInet4Address + ", lost=" + mLost + "}";
    }
}
