/*
 * Stand-in for com.github.druk.rxdnssd's embedded DNS-SD daemon: see RxDnssd.
 */
package com.github.druk.rxdnssd;

public class RxDnssdEmbedded extends RxDnssd {
}
