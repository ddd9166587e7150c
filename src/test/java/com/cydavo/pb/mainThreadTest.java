/*
 * Runs live captures on the loopback interface through mainThread and checks what reaches the
 * shared queue, sending UDP datagrams until a matching line appears. capture builds the ArgTable,
 * sets the interface and starts the thread, and each test stops the thread at its end. The tests
 * cover plain delivery, a udp filter that drops TCP, a malformed filter whose error is logged to
 * the queue, and a restart while the earlier capture thread is still blocked in its receiver.
 */
package com.cydavo.pb;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.eclipse.swt.widgets.Display;
import org.junit.Test;

/** Capture through the native library: needs root (or CAP_NET_RAW) and a display. */
public class mainThreadTest {
	static mainThread capture(Vector queue, String... args) {
		ArgTable a = new ArgTable();
		a.parse(args);
		mainThread t = new mainThread(queue, Display.getDefault(), a);
		t.setInterface("127.0.0.1");
		t.start();
		return t;
	}

	/** Sends until a line containing text shows up in the queue, for at most two seconds. */
	static boolean sendUntil(Vector queue, String text, byte[] payload, int port) throws Exception {
		DatagramSocket s = new DatagramSocket();
		try {
			// Twenty rounds of 100 ms give the two-second limit, and resending covers datagrams
			// sent before the capture was ready.
			for (int i = 0; i < 20; i++) {
				s.send(new DatagramPacket(payload, payload.length, InetAddress.getByName("127.0.0.1"), port));
				Thread.sleep(100);
				// toArray takes a snapshot, so the scan is not disturbed by the capture thread
				// adding lines.
				for (Object o : queue.toArray())
					if (((String) o).contains(text)) return true;
			}
			return false;
		} finally {
			s.close();
		}
	}

	@Test
	public void udpDatagramOnLoopbackReachesTheQueue() throws Exception {
		Vector queue = new Vector();
		mainThread t = capture(queue, "-c", "com.cydavo.pb.pbReceiver");
		// The NIC address line is already queued when start returns, so no wait is needed before
		// this check.
		assertTrue(queue.contains("NIC address:127.0.0.1"));
		assertTrue(sendUntil(queue, " UDP src:127.0.0.1:", new byte[]{1}, 45679));
		assertTrue(queue.toString(), queue.toString().contains("dst:127.0.0.1:45679"));
		t.stop();
	}

	@Test
	public void udpFilterKeepsUdpAndDropsTcp() throws Exception {
		Vector queue = new Vector();
		// quotes around the expression are dropped
		mainThread t = capture(queue, "-c", "com.cydavo.pb.pbReceiver", "-f", "\"udp\"");
		assertEquals("udp", t.filter);
		assertTrue(sendUntil(queue, "dst:127.0.0.1:45683", new byte[]{2}, 45683));
		// Opening a loopback TCP connection and writing one byte produce TCP packets that the udp
		// filter must keep out of the queue.
		ServerSocket server = new ServerSocket(45680, 1, InetAddress.getByName("127.0.0.1"));
		Socket c = new Socket("127.0.0.1", 45680);
		c.getOutputStream().write(1);
		// Waiting for a later datagram gives the capture time to pass the TCP traffic before the
		// queue is checked for TCP lines.
		assertTrue(sendUntil(queue, "dst:127.0.0.1:45681", new byte[]{2}, 45681));
		assertFalse(queue.toString(), queue.toString().contains(" TCP "));
		c.close();
		server.close();
		t.stop();
	}

	@Test
	public void badFilterLogsTheError() throws Exception {
		Vector queue = new Vector();
		// nosuchport is not a valid port, so the filter is rejected and its IOException message is
		// expected in the queue while datagrams keep being sent.
		mainThread t = capture(queue, "-c", "com.cydavo.pb.pbReceiver", "-f", "udp", "port", "nosuchport");
		assertTrue(sendUntil(queue, "java.io.IOException: ", new byte[]{3}, 45682));
		t.stop();
	}

	/** Holds the thread of its first packet until released. */
	public static class heldReceiver extends pbReceiver {
		/**
		 * Records the first thread that delivered a packet and is volatile so the test thread sees
		 * it.
		 */
		static volatile Thread held;
		/**
		 * With a count of one, a single countDown frees the held thread, and every later await
		 * returns at once.
		 */
		static final CountDownLatch release = new CountDownLatch(1);
		public void receivePacket(Packet packet) {
			super.receivePacket(packet);
			if (held == null) held = Thread.currentThread();
			try { release.await(); } catch (InterruptedException e) {}
		}
	}

	@Test
	public void pauseAndStartLeaveOneCaptureThread() throws Exception {
		Vector queue = new Vector();
		mainThread t = capture(queue, "-c", "com.cydavo.pb.mainThreadTest$heldReceiver");
		assertTrue(sendUntil(queue, "dst:127.0.0.1:45684", new byte[]{4}, 45684));
		// Pause, then Start while the first thread is still in the receiver
		t.stop();
		t.start();
		Thread.sleep(500); // the new thread opens its capture and waits in read
		heldReceiver.release.countDown();
		// The held thread must end within two seconds of release, leaving only the restarted
		// capture thread.
		heldReceiver.held.join(2000);
		assertFalse(heldReceiver.held.isAlive());
		// A fresh datagram shows that the restarted capture still delivers packets.
		assertTrue(sendUntil(queue, "dst:127.0.0.1:45685", new byte[]{4}, 45685));
		t.stop();
	}
}
