/*
 * Reads the example configuration lib/pb.xml and checks its filter, its promiscuous flag, its
 * volume, the per-port sound table and the ignored-host collections built from it.
 */
package com.cydavo.pb;

import static org.junit.Assert.*;

import org.junit.Test;

public class DomReadTest {
	@Test
	public void readsTheExampleConfiguration() {
		DomRead dr = new DomRead();
		dr.read("lib/pb.xml");
		assertEquals("tcp or udp", dr.getFilter());
		assertFalse(dr.getPromiscuous());
		assertEquals(100, dr.getVolume());
		int[][][] t = dr.getTable();
		// The row index is the port number; ports without an entry, such as 81, have a null row,
		// and a present row may still lack a VOLUME array.
		assertEquals(444, t.length);
		assertEquals(0, t[0][DomRead.INST][0]);
		assertArrayEquals(new int[]{64, 64, 128, 128, 256}, t[0][DomRead.DURATION]);
		assertEquals(10, t[80][DomRead.INST][0]);
		assertArrayEquals(new int[]{90, 100, 110}, t[80][DomRead.VOLUME]);
		assertEquals(-1, t[53][DomRead.INST][0]);
		assertNull(t[443][DomRead.VOLUME]);
		assertNull(t[81]);

		byte[] two = {127, 0, 0, 2}, three = {127, 0, 0, 3};
		assertTrue(dr.srcIgnoreHostsTCP.check(two, 1) && dr.dstIgnoreHostsUDP.check(two, 65535));
		assertTrue(dr.srcIgnoreHostsUDP.check(three, 53));
		assertFalse(dr.srcIgnoreHostsTCP.check(three, 53) || dr.dstIgnoreHostsUDP.check(three, 53));
	}
}
