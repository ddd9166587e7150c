/*
 * Logs each packet, then plays one MIDI note on channel 0 of the default synthesizer. Pitch,
 * length and loudness come from bytes near the middle of the packet. The call blocks for the
 * note's length.
 */
package com.cydavo.pb;

import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Synthesizer;

public class pbRChannel extends pbReceiver {
	public void init(mainThread thread, ArgTable at) {
		this.thread = thread;

		try{
			Synthesizer synth = MidiSystem.getSynthesizer();
			synth.open();
			synth.loadInstrument(synth.getDefaultSoundbank().getInstruments()[0]);
			// The channel is static, so every instance shares it; if opening fails it stays null
			// and each later note throws a caught exception.
			channel = synth.getChannels()[0];
		}catch(Exception e){
			e.printStackTrace();
			if(channel != null) channel.allNotesOff();
		}
		if(channel != null) System.out.println("intiMIDI Channel NON null");
		else System.out.println("intiMIDI Channel NULL");
	}

	static MidiChannel channel = null;
	private boolean playing = false;
	/**
	 * Holds the velocities and note lengths in milliseconds that packet bytes index into.
	 */
	private static int[] vels = {64,75,90};
	private static int[] durs = {64,64,64,128,128,128,128,256,512,1024};

	int vel = vels[0];
	int duration = durs[1];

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
			playing = true;
			// pitch, duration and velocity are taken from bytes around the middle of the packet
			int pitch = packet.data[packet.data.length/2]%widthPitch + basePitch;
			// Adding 128 makes the index non-negative: a byte of -1 gives 127 % 10 = 7, so the
			// note lasts 256 ms.
			if(packet.data.length > 0) duration = durs[(128 + packet.data[packet.data.length/2 + 1])%durs.length];
			// A byte of 0 gives 128 % 3 = 2, which selects velocity 90.
			if(packet.data.length > 1) vel = vels[(128 + packet.data[packet.data.length/2 - 1])%vels.length];
			channel.programChange(inst);
			channel.noteOn(pitch, vel);
			// The capture thread sleeps here, so no further packets are read until the note ends.
			Thread.sleep(duration);
			channel.noteOff(pitch, vel);
		}catch(Exception e){
			e.printStackTrace();
		}
		playing = false;
	}
}
