/*
 * Checks that HostCollection.check matches an address together with its port, that a host added
 * without a port matches at any port tried, and that unknown addresses never match.
 */
package com.cydavo.pb;

import static org.junit.Assert.*;

import org.junit.Test;

public class HostCollectionTest {
	@Test
	public void onePortAllPortsAndUnknownHosts() throws Exception {
		HostCollection h = new HostCollection();
		byte[] one = {10, 0, 0, 1};
		// The casts store octets above 127 as negative Java bytes.
		byte[] all = {(byte) 192, (byte) 168, 0, (byte) 255};
		h.add("10.0.0.1", 8080);
		h.add("192.168.0.255");
		assertTrue(h.check(one, 8080));
		assertFalse(h.check(one, 80));
		assertFalse(h.check(one, 9000));
		assertTrue(h.check(all, 1));
		assertTrue(h.check(all, 65535));
		assertFalse(h.check(new byte[]{10, 0, 0, 2}, 8080));
		assertFalse(h.check(new byte[]{11, 0, 0, 1}, 8080));
	}
}
