/*
 * Holds a set of IPv4 addresses, each either for all ports or for a set of port numbers. iptable
 * is a lazily built 256-way tree, one level per address byte, marking which addresses are present.
 * ports mirrors that tree, and its leaf is null for all ports or a boolean array indexed by port.
 * add builds both trees and check walks them.
 */
package com.cydavo.pb;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostCollection{
	protected boolean[][][][] iptable = new boolean[256][][][];
	protected boolean[][][][][] ports = new boolean[256][][][][];

	/**
	 * Turns signed bytes into 0–255, so byte -64 becomes 192, and each value can be used as an
	 * array index.
	 */
	protected int[] bytetoint(byte[] b){
		int[] a = new int[b.length];
		
		for(int i=0; i<b.length; i++){
			a[i] = b[i];
			if( a[i] < 0) a[i] += 0x100;
		}
		
		return a;
	}
	
	public void add(String host) throws UnknownHostException{
		add(host, -1);
	}
	
	public void add(String host, int port) throws UnknownHostException{
		add(InetAddress.getByName(host).getAddress(),port);
	}
	
	/**
	 * Indexes only the first four bytes, so it expects an IPv4 address. A port of 0 or less clears
	 * the port array, so the address then matches every port.
	 */
	public void add(byte[] b, int port){
		int[] a = bytetoint(b);
		
		if(iptable[a[0]] == null){
			iptable[a[0]] = new boolean[256][][];
			ports[a[0]] = new boolean[256][][][];
		}
		if(iptable[a[0]][a[1]] == null){
			iptable[a[0]][a[1]] = new boolean[256][];
			ports[a[0]][a[1]] = new boolean[256][][];
		}
		if(iptable[a[0]][a[1]][a[2]] == null){
			iptable[a[0]][a[1]][a[2]] = new boolean[256];
			ports[a[0]][a[1]][a[2]] = new boolean[256][];
		}
		iptable[a[0]][a[1]][a[2]][a[3]] = true;
		
		if( port > 0){
			if(ports[a[0]][a[1]][a[2]][a[3]]==null){
				//新規領域。ポート番号の大きさだけboolean値を領域を確保する。
				ports[a[0]][a[1]][a[2]][a[3]]= new boolean[port+1];
			}else if(ports[a[0]][a[1]][a[2]][a[3]].length < port+1){
				//今取ってあるのよりもさらに大きい番号が出てきたので、領域を拡張する。
				//今の値を新しい配列にコピーしておく。
				boolean[] bx = ports[a[0]][a[1]][a[2]][a[3]];
				ports[a[0]][a[1]][a[2]][a[3]]= new boolean[port+1];
				for(int i=0;i<bx.length;i++){
					ports[a[0]][a[1]][a[2]][a[3]][i] = bx[i];
				}
			}//これ以外の場合 例えば1200で領域を確保している時に102が来たとき
			//何もせずにポートNo==102のbooleanを true にする。
			
			ports[a[0]][a[1]][a[2]][a[3]][port]=true;

		}else{
			//port番号がわからないので特定ポートではなく全ポート Ignore
			//即ち、今まで確保しておいたデータエリアは全て解放する。
			ports[a[0]][a[1]][a[2]][a[3]]=null;
		}
	}
	
	/**
	 * Returns true when the address is present and either all its ports match or the given port's
	 * flag is set. A port outside the array gives false.
	 */
	public boolean check(byte[] b, int port){
		int[] a = bytetoint(b);
		//アドレスのレベルでのチェック
		if(iptable[a[0]] == null)return false; 
		if(iptable[a[0]][a[1]] == null)return false; 
		if(iptable[a[0]][a[1]][a[2]] == null)return false; 
		if(iptable[a[0]][a[1]][a[2]][a[3]] == false)return false; 
		//ポート番号のレベルでのチェック
		if(ports[a[0]][a[1]][a[2]][a[3]]==null)return true; //全ポートIGNORE
		if(port<0||port>=ports[a[0]][a[1]][a[2]][a[3]].length)return false;
		if(ports[a[0]][a[1]][a[2]][a[3]][port])return true;
		return false;
	}

}
