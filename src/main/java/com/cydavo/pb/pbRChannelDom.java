/*
 * Plays a MIDI note per packet from a sound table read by DomRead from the file named by -x. The
 * file also supplies a filter, promiscuous mode and per-protocol ignore lists. For TCP and UDP the
 * lower of the two ports, taken modulo the table length, picks a row. That row gives the
 * instrument, note lengths and velocities, and row 0 fills in anything the row lacks.
 */
package com.cydavo.pb;

import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Synthesizer;

public class pbRChannelDom extends pbReceiver {
	/**
	 * Indexed as data[row][DomRead.VOLUME, DURATION or INST]; set guarantees row 0 holds all
	 * three.
	 */
	int[][][] data = null;
	HostCollection srcIgnoreHostsTCP, dstIgnoreHostsTCP;
	HostCollection srcIgnoreHostsUDP, dstIgnoreHostsUDP;
	
	public void init(mainThread thread, ArgTable at) {
		try{
			this.thread = thread;
			String fname = (String) at.get("-x");
			DomRead dr = new DomRead();
			// A read failure is only printed; set still runs on whatever table the reader holds.
			try{ dr.read(fname); }catch(Exception e){ e.printStackTrace(); }
			set(dr);
			// These run before the worker applies -p and -f, so those arguments take precedence.
			this.thread.setFilter(dr.getFilter());
			this.thread.setPromiscuous(dr.getPromiscuous());
			Synthesizer synth = MidiSystem.getSynthesizer();
			synth.open();
			synth.loadInstrument(synth.getDefaultSoundbank().getInstruments()[0]);
			channel = synth.getChannels()[0];
		}catch(Exception e){
			e.printStackTrace();
			if(channel != null) channel.allNotesOff();
		}
		if(channel != null) System.out.println("MIDI Channel found");
		else System.out.println("MIDI Initilize ERRO!!!");
	}

	public void set(DomRead dr) {
		data = dr.getTable();
		if(data[0] == null) data[0] = new int[3][];
		if(data[0][DomRead.VOLUME] == null) data[0][DomRead.VOLUME] = new int[]{64, 75, 90};
		if(data[0][DomRead.DURATION] == null) data[0][DomRead.DURATION] = new int[]{64, 64, 64, 128, 128, 128, 128, 256};
		if(data[0][DomRead.INST] == null) data[0][DomRead.INST] = new int[]{0};
		srcIgnoreHostsTCP = dr.srcIgnoreHostsTCP;
		dstIgnoreHostsTCP = dr.dstIgnoreHostsTCP;
		srcIgnoreHostsUDP = dr.srcIgnoreHostsUDP;
		dstIgnoreHostsUDP = dr.dstIgnoreHostsUDP;
	}

	static MidiChannel channel = null;
	private boolean playing = false;
	int duration = 128;
	int vel = 64;

	public static final int MusicBox = 10;
	public static final int TubularBells = 14;
	public static final int TinkleBell = 112;
	public static final int TelephoneRing = 124;

	static int inst = TinkleBell;
	static int basePitch = 64;
	static int widthPitch = 32;

	public void receivePacket(Packet packet){
		try{
			super.receivePacket(packet);
			if( playing || packet.data.length == 0) return;
			// the lower of the two ports selects the sound table entry
			int port = 0;
			// TCP and UDP pick a row and instrument; other packets use row 0 and keep the previous
			// instrument, since inst is static.
			if(packet.getProtocol() == Packet.IP_PROTOCOL_TCP){
				port = packet.getSrcPort();
				// Ignored packets return before a note is chosen, but super has already logged
				// them.
				if(srcIgnoreHostsTCP.check(packet.getSrcIp(),packet.getSrcPort()) ||
				   dstIgnoreHostsTCP.check(packet.getDstIp(),packet.getDstPort())) {
				   	System.out.println("Ignore:" + packet);
				   	return;
				 }
				if(port > packet.getDstPort()) port = packet.getDstPort();
				port = port % data.length;
				if (data[port] != null && data[port][DomRead.INST] != null) inst = data[port][DomRead.INST][0];
					else inst = (port + data[0][DomRead.INST][0]) % 128;				
			}else if(packet.getProtocol() == Packet.IP_PROTOCOL_UDP){
				try{
					if(srcIgnoreHostsUDP.check(packet.getSrcIp(),packet.getSrcPort()) ||
					   dstIgnoreHostsUDP.check(packet.getDstIp(),packet.getDstPort())) {
					   	System.out.println("Ignore:" + packet);
					   	return;
					 }
					port = packet.getSrcPort();
					if(port > packet.getDstPort()) port = packet.getDstPort();
					port = port % data.length;
					if (data[port] != null && data[port][DomRead.INST] != null) inst = data[port][DomRead.INST][0];
						else inst = (port + data[0][DomRead.INST][0]) % 128;				
				}catch(ClassCastException e){}
			}
			playing = true;
			int pitch = packet.data[packet.data.length/2]%widthPitch + basePitch;
			if(packet.data.length > 0) {
				int[] durs = null;
				if(data[port] != null) durs = data[port][DomRead.DURATION];
				if(durs == null) durs = data[0][DomRead.DURATION];
				// This uses the same middle byte as the pitch: a byte of -1 gives 127 % 8 = 7 with
				// the default lengths, that is 256 ms.
				duration = durs[(128 + packet.data[packet.data.length/2])%durs.length];
			}
				
			if(packet.data.length > 1) {
				int[] vels = null;
				if(data[port] != null) vels = data[port][DomRead.VOLUME];
				if(vels == null) vels = data[0][DomRead.VOLUME];
				// With the default velocities, a byte of 0 gives 128 % 3 = 2, which is velocity
				// 90.
				vel = vels[(128 + packet.data[packet.data.length/2 - 1])%vels.length];
			}
				
			// A negative instrument from the table skips the note; playing is still cleared below.
			if(inst > -1){
				channel.programChange(inst);
				channel.noteOn(pitch, vel);
				Thread.sleep(duration);
				channel.noteOff(pitch, vel);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		playing = false;
	}
}
