/*
 * Wraps the native ipdump library, loaded once per class. processPacket reads one packet into a
 * fixed 2048-byte buffer and hands it to a receiver in a reused Packet. Constructing an instance
 * opens interface 0 without promiscuous mode.
 */
package com.cydavo.pb;

public class pbIpdump{
	/**
	 * The same Packet and buffer are reused for every read, so their contents are overwritten by
	 * the next packet.
	 */
	Packet workPacket = new Packet();
	byte[] buf = new byte[2048];
	static{
		System.loadLibrary("ipdump");
	}
	protected static native long init(int interfacenum, boolean mode);
	private static native long read(byte[] data, int num);
	protected static native long[] iplist();
	protected static native long filter(String expression);
	
	public void processPacket(pbReceiver pr){
		long size = read(buf,buf.length);
		workPacket.setData(buf,size);
		pr.receivePacket(workPacket);
	}
	/**
	 * This is a console test: it opens the interface numbered by args[0] in promiscuous mode,
	 * prints each address in raw and dotted form, then prints packets forever.
	 */
	public static void main(String[] args){
		pbIpdump pd = new pbIpdump();
		init(Integer.valueOf(args[0]).intValue(), true);
		long[] adr = iplist();
		for(int i=0; i< adr.length; i++){
			System.out.print(i+":"+adr[i]+" ");
			System.out.println((adr[i]%256)+"."+((adr[i]/256)%256)+"."
				+((adr[i]/256/256)%256)+"."
				+((adr[i]/256/256/256)%256));
		}
		pbReceiver pr = new pbReceiver(){
			public void receivePacket(Packet packet){ System.out.println(packet); }
		};
		System.out.println("--:??");
		while(true){
			pd.processPacket(pr);
		}
	}

	public pbIpdump() {
		init(0, false);
	}
}
