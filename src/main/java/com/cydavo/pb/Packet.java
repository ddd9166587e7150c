/*
 * Decodes addresses, protocol and ports from a raw IPv4 packet held in a byte array. setData loads
 * a new packet and clears the cached values. The getters then parse each value on first use and
 * cache it. The two IP buffers are reused across packets, so an array returned by getSrcIp or
 * getDstIp is overwritten by later calls after the next setData.
 */
package com.cydavo.pb;

public class Packet{
	byte[] data;
	byte[] src_ip;
	byte[] dst_ip;
	byte[] src_ip_buffer = new byte[4];
	byte[] dst_ip_buffer = new byte[4];
	private static final int IP_SRC_ADDRESS_INDEX =  0xC;
	private static final int IP_DST_ADDRESS_INDEX =  0x10;
	private static final int IP_PROTOCOL_INDEX =  9;
	public static final int IP_PROTOCOL_TCP = 6;
	public static final int IP_PROTOCOL_UDP = 17;
	
	private static final int SRC_PORT_INDEX = 0;
	private static final int DST_PORT_INDEX = 2;

	int src_port = -1;
	int dst_port = -1;
	int protocol = -1;
	int ip_header_length = -1;
	int protocol_header_length = -1;
	long length = -1;
	
	public void setData(byte[] d,long l){
		data = d;
		length = l;
		if(data!=null){
			dst_ip=null;
			src_ip=null;
			dst_port=-1;
			src_port=-1;
			// Byte 9 of the IPv4 header holds the protocol number.
			protocol = data[IP_PROTOCOL_INDEX];
			//IHL（下位4ビット）×4バイト
			ip_header_length = (data[0] & 0xF) * 4;
			protocol_header_length = -1;
		}
	}
	
	//offsetからp.lengthバイトだけ実体dataに持っているデータよりコピーする
	private void setbyte(byte[] p, int offset){
		// Copies only when data is strictly longer than offset plus count. Otherwise p keeps what
		// it held from an earlier packet.
		if(data!=null && data.length>p.length+offset){
			for(int i=0;i<p.length;i++){
				p[i] = data[offset+i];
			}
		}
	}
	
	/**
	 * Reads a big-endian unsigned value. Example: bytes 0x01, 0xBB give 1*256+187 = 443.
	 */
	private int getint(int from, int length){
		int x = 0;

		for(int i=0; i<length;i++){
			//最上位byteから
			x = x*0x100+bytetouint(data[from+i]);
		}
		return x;
	}
	
	public int getProtocol(){
		return protocol;
	}
	
	public byte[] getSrcIp(){
		if(src_ip==null){
			setbyte(src_ip_buffer,IP_SRC_ADDRESS_INDEX);
			src_ip = src_ip_buffer;
		}
		return src_ip;
	}

	public byte[] getDstIp(){
		if(dst_ip==null){
			setbyte(dst_ip_buffer,IP_DST_ADDRESS_INDEX);
			dst_ip = dst_ip_buffer;
		}
		return dst_ip;
	}

	public int getSrcPort(){
		if(src_port<0){
			// TCP and UDP both put the source port in the first two bytes after the IP header.
			src_port = getint(ip_header_length+SRC_PORT_INDEX,2);
		}
		return src_port;
	}

	public int getDstPort(){
		if(dst_port<0){
			dst_port = getint(ip_header_length+DST_PORT_INDEX,2);
		}
		return dst_port;
	}
	
	public int bytetouint(byte b){
		int c = b;
		if( c < 0 )c+=0x100;
		return c;
	}
	
	public String toString(){
		StringBuffer sb=new StringBuffer();
		
		if(protocol == IP_PROTOCOL_UDP) sb.append(" UDP");
		else if(protocol == IP_PROTOCOL_TCP)sb.append(" TCP");
		else{
			sb.append(" proto:");
			sb.append(protocol);
		}
		
		// Addresses and ports are shown only for TCP and UDP, because other protocols may have no
		// port fields at that offset.
		if(protocol==IP_PROTOCOL_UDP||protocol==IP_PROTOCOL_TCP){
			byte p[] = getSrcIp();
			sb.append(" src:");
			sb.append(bytetouint(p[0]));
			sb.append(".");
			sb.append(bytetouint(p[1]));
			sb.append(".");
			sb.append(bytetouint(p[2]));
			sb.append(".");
			sb.append(bytetouint(p[3]));
			sb.append(":");
			sb.append(getSrcPort());
			
			p = getDstIp();
			sb.append(" dst:");
			sb.append(bytetouint(p[0]));
			sb.append(".");
			sb.append(bytetouint(p[1]));
			sb.append(".");
			sb.append(bytetouint(p[2]));
			sb.append(".");
			sb.append(bytetouint(p[3]));
			sb.append(":");
			sb.append(getDstPort());
		}
		return sb.toString();
	}
	
}
