/*
 * Builds a CustomDns for two names and one address, then asserts that lookups of those names in
 * another letter case, and of "mac", give just that address, while "localhost" gives the system
 * resolver's addresses.
 */
package de.elnobex.mampviewer.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CustomDnsTest {

    @Test
    public void resolvesTheHostsNamesToItsAddressOnly() throws Exception {
        CustomDns dns = new CustomDns("shop.mac.local", "Shop.test", "127.0.0.1");
        // A literal IP address is parsed without any DNS query.
        InetAddress address = InetAddress.getByName("127.0.0.1");
        assertEquals(Collections.singletonList(address), dns.lookup("SHOP.MAC.local"));
        assertEquals(Collections.singletonList(address), dns.lookup("shop.test"));
        assertEquals(Collections.singletonList(address), dns.lookup("mac"));
        assertEquals(Arrays.asList(InetAddress.getAllByName("localhost")), dns.lookup("localhost"));
    }
}
