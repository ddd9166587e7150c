/*
 * Builds receivers the way mainThread does, from a -c class name, and feeds them hand-made
 * loopback packets to check what they log to the queue and which MIDI program they choose.
 * receiver returns the pr field of an unstarted mainThread, which shares the test's queue.
 */
package com.cydavo.pb;

import static org.junit.Assert.*;

import java.util.Vector;

import org.eclipse.swt.widgets.Display;
import org.junit.Test;

/** The sound receivers as mainThread makes them; they play on the JDK's synthesizer. */
public class receiverTest {
	Vector queue = new Vector();

	pbReceiver receiver(String... args) {
		ArgTable a = new ArgTable();
		a.parse(args);
		return new mainThread(queue, Display.getDefault(), a).pr;
	}

	static Packet packet(int proto, int src, int sport, int dport) {
		Packet p = new Packet();
		p.setData(PacketTest.ip(proto, new int[]{127, 0, 0, src}, sport, new int[]{127, 0, 0, 1}, dport), 64);
		return p;
	}

	@Test
	public void channelLogsAndPlaysTinkleBell() {
		pbReceiver r = receiver("-c", "com.cydavo.pb.pbRChannel");
		r.receivePacket(packet(17, 1, 40000, 9999));
		assertEquals(" UDP src:127.0.0.1:40000 dst:127.0.0.1:9999", queue.lastElement());
		assertEquals(pbRChannel.TinkleBell, pbRChannel.channel.getProgram());
	}

	@Test
	public void domPicksRowsByLowerPortAndSkipsIgnoredHosts() {
		pbReceiver r = receiver("-c", "com.cydavo.pb.pbRChannelDom", "-x", "lib/pb.xml");
		assertEquals("tcp or udp", r.thread.filter);
		// With ports 40000 and 80, the lower port selects row 80, giving instrument 10.
		r.receivePacket(packet(6, 1, 40000, 80));
		assertEquals(10, pbRChannelDom.inst);
		assertEquals(10, pbRChannelDom.channel.getProgram());
		// 127.0.0.2 is ignored for both protocols; 127.0.0.3 only as a UDP source
		r.receivePacket(packet(6, 2, 443, 40000));
		assertEquals(10, pbRChannelDom.inst);
		r.receivePacket(packet(17, 1, 40000, 53));
		assertEquals(-1, pbRChannelDom.inst);
		r.receivePacket(packet(17, 3, 443, 40000));
		assertEquals(-1, pbRChannelDom.inst);
		r.receivePacket(packet(6, 3, 443, 40000));
		assertEquals(14, pbRChannelDom.inst);
		// All five packets are logged, the ones from ignored hosts included.
		assertEquals(5, queue.size());
	}
}
