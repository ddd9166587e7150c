/*
 * Parses a sample argument array and checks that each dash key maps to the words after it, joined
 * by spaces, or to EXISTS when none follow.
 */
package com.cydavo.pb;

import static org.junit.Assert.*;

import org.junit.Test;

public class ArgTableTest {
	@Test
	public void keysTakeTheWordsThatFollowThem() {
		ArgTable t = new ArgTable();
		t.parse(new String[]{"lost", "-c", "a.b", "-p", "-f", "udp", "port", "53"});
		assertEquals("a.b", t.get("-c"));
		assertEquals(ArgTable.EXISTS, t.get("-p"));
		assertEquals("udp port 53", t.get("-f"));
		// The word before the first key is kept neither as a value nor as a key, so only three
		// entries remain.
		assertFalse(t.containsValue("lost"));
		assertEquals(3, t.size());
	}
}
