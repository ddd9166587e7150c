package com.cydavo.pb;

import static org.junit.Assert.*;

import org.junit.Test;

public class PacketTest {
	/** An IPv4 packet as capture delivers it: a 20-byte header, then the ports. */
	static byte[] ip(int proto, int[] src, int sport, int[] dst, int dport) {
		byte[] b = new byte[64];
		b[0] = 0x45;
		b[9] = (byte) proto;
		for (int i = 0; i < 4; i++) {
			b[12 + i] = (byte) src[i];
			b[16 + i] = (byte) dst[i];
		}
		b[20] = (byte) (sport >> 8);
		b[21] = (byte) sport;
		b[22] = (byte) (dport >> 8);
		b[23] = (byte) dport;
		return b;
	}

	@Test
	public void tcpAndUdpFieldsAndSummary() {
		Packet p = new Packet();
		p.setData(ip(6, new int[]{192, 168, 0, 1}, 40000, new int[]{10, 0, 0, 255}, 80), 64);
		assertEquals(Packet.IP_PROTOCOL_TCP, p.getProtocol());
		assertEquals(40000, p.getSrcPort());
		assertEquals(80, p.getDstPort());
		assertEquals(" TCP src:192.168.0.1:40000 dst:10.0.0.255:80", p.toString());

		// the same Packet reused for the next buffer forgets the cached fields
		p.setData(ip(17, new int[]{127, 0, 0, 1}, 53, new int[]{127, 0, 0, 2}, 65535), 64);
		assertEquals(" UDP src:127.0.0.1:53 dst:127.0.0.2:65535", p.toString());
	}

	@Test
	public void otherProtocolShowsOnlyItsNumber() {
		Packet p = new Packet();
		p.setData(ip(1, new int[]{127, 0, 0, 1}, 0, new int[]{127, 0, 0, 1}, 0), 64);
		assertEquals(" proto:1", p.toString());
	}
}
