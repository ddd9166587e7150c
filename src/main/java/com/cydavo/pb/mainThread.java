/*
 * Owns the native capture object and a packet receiver, and feeds log text to the UI through a
 * shared queue. The constructor lists the local addresses and creates the receiver from the class
 * named by -c. It lets the receiver initialise, and the receiver may set the filter and
 * promiscuous mode. Then -p and -f are applied on top. start spawns a new Thread. run opens
 * capture with the current interface, mode and filter, then loops while the thread field still
 * points at it. stop ends the loop by clearing that field.
 */
package com.cydavo.pb;

import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.swt.widgets.Display;

public class mainThread implements Runnable{
	Thread thread = null;
	Vector queue;
	Display display;
	String[] interfaces;
	int currentInterface = 0;
	pbReceiver pr;
	pbIpdump pd;
	boolean promiscuous = false;
	String filter = null;

	public mainThread(Vector qu, Display  dis, ArgTable aTable) {
	    display = dis;
	    queue = qu;
	    pd = new pbIpdump();
		interfaces = getDeviceList();
		String fullclass = (String) aTable.get("-c");

		System.out.println("Class found:" + fullclass);
		try{
			pr = (pbReceiver)Class.forName(fullclass).newInstance();
		}catch (Exception e) {
			e.printStackTrace();
			System.err.println("Usage: " + Usage());
			System.exit(1);
		}
		pr.init(this,aTable);

		// Applied after the receiver's init, so -p forces promiscuous on even if the receiver
		// turned it off.
		if (aTable.get("-p") != null) {
			promiscuous = true;
		}
		
		// Quotes are stripped by taking the first run of non-quote characters, so "\"tcp port
		// 80\"" becomes tcp port 80. An argument made only of quotes gives null, and an absent -f
		// leaves whatever filter the receiver set.
		String filter = (String) aTable.get("-f");
		if (filter != null) {
			StringTokenizer st = new StringTokenizer(filter, "\"");
			if (st.hasMoreTokens()) {
				this.filter = st.nextToken();
			}
			else
				this.filter = null;
		}
	}

	private String[] getDeviceList(){
		long[] adr = pd.iplist();
		String[] ip = new String[adr.length];
		for(int i=0; i < adr.length; i++){
			// Each long holds an IPv4 address with the first octet in its lowest byte: 16777343
			// gives 127, 0, 0, 1, printed as 127.0.0.1.
			ip[i] = (adr[i]%256)+"."+((adr[i]/256)%256)+"."
				+((adr[i]/256/256)%256)+"."
				+((adr[i]/256/256/256)%256);
		}
		return ip;
	}

	public void start() {
		thread = new Thread(this);
		thread.start();
	}

	public void stop(){
		thread = null;
	}

	public void run() {
		try{
			System.out.println("p:" + promiscuous);
			pd.init(currentInterface, promiscuous);
			if (filter != null) pd.filter(filter);
			// The loop ends once stop nulls the field or start replaces it with a newer thread.
			while (thread == Thread.currentThread()) {
				pd.processPacket(pr);
			}
		}catch(Exception e){
			// Any failure in init, filter or a receiver ends this capture run and is reported to
			// the log window.
			sendLog(e.toString());
			e.printStackTrace();
		}
	}

	public int getInterfaceIndex() {
		return currentInterface;
	}

	public String[] getInterfaceNames() {
		return interfaces;
	}

	public void setInterface(String name) {
		for (int i = 0; i < interfaces.length; i++) {
			if (interfaces[i].equals(name)) {
				currentInterface = i;
				System.out.println(i);
				// Holding the queue lock keeps the Select: marker, the address and the NIC address
				// line together in the queue.
				synchronized (queue) {
					queue.addElement("Select:");
					String in = interfaces[i];
					if (in != null)
						queue.addElement(in);
					sendLog("NIC address:" + interfaces[i]);
				}
				// Only the first matching name is used; an unknown name leaves the index
				// unchanged.
				return;
			}
		}
	}

	public void setPromiscuous(boolean mode) {
		promiscuous = mode;
	}
	public boolean getPromiscuous() {
		return promiscuous;
	}
	protected void setFilter(String f) {
		filter = f;
	}
	public void sendLog(String log) {
		queue.addElement(log);
		// wake breaks the UI loop out of display.sleep so the new line is shown promptly.
		display.wake();
	}
	String Usage() {
		return "-c class_name [-p] ";
	}
}
