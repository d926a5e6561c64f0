/*
 * Stand-in for com.github.druk.rxdnssd's client of the system's DNS-SD daemon: see RxDnssd.
 */
package com.github.druk.rxdnssd;

import android.content.Context;

public class RxDnssdBindable extends RxDnssd {
    public RxDnssdBindable(Context context) {
    }
}
