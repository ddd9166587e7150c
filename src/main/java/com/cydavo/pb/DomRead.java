/*
 * Loads an XML settings file and exposes its values through getters. Call read first. It takes the
 * root attributes (interface, volume, promiscuous, filter), hands each child "map" element to
 * parseMap and each "ignore" element to parseIgnore. parseMap stores per-port arrays in portTable.
 * parseIgnore fills the four HostCollections by direction and protocol. getTable then turns
 * portTable into an array indexed by port number, and main prints that array for a file named on
 * the command line.
 */
package com.cydavo.pb;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * XML設定ファイルをDOM（Document Object Model）形式で読み込む
 */
public class DomRead{
	static Document document;
	private int interfaceNo = 0;
	/**
	 * Used when the root has no volume attribute.
	 */
	private int volume = 0x40;
	/**
	 * Maps an Integer port to an int[3][] whose slots are indexed by VOLUME, DURATION and INST. It
	 * is replaced on each read call.
	 */
	private Hashtable portTable;
	/**
	 * The largest numeric port seen. getTable sizes its array from it.
	 */
	private int portMax = 0;
	private int instOffset = 0;
	private boolean promiscuous = false;
	private String  filter = null;

	/**
	 * Key for the "default" map entry. Hashtable compares keys by value, so it is the same key as
	 * a map with port="0", and whichever comes later replaces the other.
	 */
	public static Integer DEFAULT = new Integer(0);

	public static final int VOLUME = 0;
	public static final int DURATION = 1;
	public static final int INST = 2;

	HostCollection srcIgnoreHostsTCP = new HostCollection();
	HostCollection dstIgnoreHostsTCP = new HostCollection();
	HostCollection srcIgnoreHostsUDP = new HostCollection();
	HostCollection dstIgnoreHostsUDP = new HostCollection();

	public static void main(String argv[]){
		if (argv.length != 1) {
			System.err.println ("Usage: java DomRead filename");
			System.exit (1);
		}

		DomRead read = new DomRead();
		read.read(argv[0]);
		System.out.println("Interface:" + read.getInterfaceNo());
		System.out.println("Volume:" + read.getVolume());
		System.out.println("InstOff:" + read.getInstOffset());

		int[][][] p = read.getTable();

		// Slots for ports with no map entry are null and are skipped.
		for(int i=0;i<p.length;i++){
			int[][] x = p[i];
			if( x != null ){
				System.out.println("port:" + i + " inst:" + (x[INST] == null ? null : x[INST][0]));
				for(int j=0;(x[DURATION]!=null) && j<x[DURATION].length;j++){
					System.out.print(x[DURATION][j] + ", ");
				}
				System.out.println(":duration");
				for(int j=0;(x[VOLUME]!=null) && (j < x[VOLUME].length);j++){
					System.out.print(x[VOLUME][j] + ", ");
				}
				System.out.println(":Volume");
			}
		}
	}

	/**
	 * Parse and I/O failures are printed, not thrown, so the object may be left partly filled.
	 */
	public void read(String name) {
		// DOM パーサファクトリを取得
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		
		portTable = new Hashtable();

		// A runtime error such as a non-numeric interface value is not caught by the handlers
		// below.
		try {
			// 外部エンティティ・外部DTDを読み込まない
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			// DOMパーサを生成
			DocumentBuilder builder = factory.newDocumentBuilder();

			// ドキュメントを生成
			try{
				// If name does not open as a file, the parser tries it as a URI string, and that
				// second failure goes to the catch blocks.
				this.document = builder.parse(new File(name));
			}catch(Exception e){
				this.document = builder.parse(name);
			}

			portMax = 0;
			
			Element eroot = document.getDocumentElement();
			NamedNodeMap rootAtt = eroot.getAttributes();

			Node atinter = rootAtt.getNamedItem("interface");
			if( atinter != null ){
				interfaceNo = Integer.valueOf(atinter.getNodeValue()).intValue();
				System.out.println(atinter.getNodeName() + "=" + atinter.getNodeValue());
			}
			
			Node atvol = rootAtt.getNamedItem("volume");
			if( atvol != null ){
				volume = Integer.valueOf(atvol.getNodeValue()).intValue();
				System.out.println(atvol.getNodeName() + "=" + atvol.getNodeValue());
			}
			
			Node atprom = rootAtt.getNamedItem("promiscuous");
			if( atprom != null ){
				String a = atprom.getNodeValue();
				// Any value starting with T or t turns promiscuous on. Anything else leaves it
				// false.
				if( a.startsWith("T") || a.startsWith("t") )
					promiscuous = true;
				System.out.println(atprom.getNodeName() + "=" + atprom.getNodeValue());
			}
			
			Node atfilter = rootAtt.getNamedItem("filter");
			if( atfilter != null ){
				filter = atfilter.getNodeValue();
				System.out.println(atfilter.getNodeName() + "=" + atfilter.getNodeValue());
			}
			
			NodeList nodes = eroot.getChildNodes();
			  Node child;
			  int len = nodes.getLength();

			  for ( int index = 0 ; index < len ; index++ ){
			   child = nodes.item(index);
			   if(child.getNodeName().equals("map"))
			     parseMap(child);
				else if(child.getNodeName().equals("ignore"))
				 parseIgnore(child);
			  }
		} catch (SAXException se) {
			// パースに失敗
			try{

				// A SAXException that is not a SAXParseException fails this cast and is printed by
				// the inner catch.
				SAXParseException spe = (SAXParseException)se;			
				System.err.println( spe.toString() +
				" Line:" + spe.getLineNumber() +
				" column:" + spe.getColumnNumber() +
				" pubID:" + spe.getPublicId() +
				" sysID:" + spe.getSystemId() );
			}catch(Exception xx){
				xx.printStackTrace();
			}
		} catch (ParserConfigurationException pce) {
			// Parser with specified options can't be built
			pce.printStackTrace();
		} catch (IOException ioe) {
			// I/O error
			ioe.printStackTrace();
		}
	}
	protected void parseMap(Node n){
		Integer intPort = null;
		int[][] port = new int[3][];
		
		try{
			NamedNodeMap nm = n.getAttributes();
			Node at = nm.getNamedItem("port");
			
			if(at.getNodeValue().equals("default")){
				intPort = DEFAULT;
				//instrument offset
				Node atin = nm.getNamedItem("inst-offset");
				if( atin != null){
					port[INST] = new int[1];
					port[INST][0] = Integer.valueOf(atin.getNodeValue()).intValue();
				}
					
			}else{
				intPort = Integer.valueOf(at.getNodeValue());
				if( intPort.intValue() > portMax){
					portMax = intPort.intValue();
				}

				Node atin = nm.getNamedItem("inst");
				if( atin != null){
					port[INST] = new int[1];
					if( atin.getNodeValue().startsWith("i") || atin.getNodeValue().startsWith("I") ){
						port[INST][0] = -1;
					}else{
						port[INST][0] = Integer.valueOf(atin.getNodeValue()).intValue();
					}
				}
			}

			
			NodeList nodes = n.getChildNodes();
			Node child;
			int len = nodes.getLength();

			for ( int index = 0 ; index < len ; index++ ){
				child = nodes.item(index);
				if(child.getNodeName().equals("durations")){
					if(child.hasChildNodes()){
						// Only the first child, normally the text node, is read as the CSV list.
						Node vnd = child.getChildNodes().item(0);
						port[DURATION] = parseCSV(vnd.getNodeValue());
						System.out.println(vnd.getNodeName() + "=" + vnd.getNodeValue());
					}
				}else if(child.getNodeName().equals("volumes")){
					if(child.hasChildNodes()){
						Node vnd = child.getChildNodes().item(0);
						port[VOLUME] = parseCSV(vnd.getNodeValue());
						System.out.println(vnd.getNodeName() + "=" + vnd.getNodeValue());
					}
				}
			}
		}catch(Exception e){
				System.err.println("Parse Error");
				e.printStackTrace();
		}
		if(intPort != null){
			portTable.put(intPort,port);
		}
	}
	
	/**
	 * StringTokenizer skips empty fields, so "10,,20" gives {10,20}. Spaces are not trimmed, so
	 * "10, 20" throws NumberFormatException.
	 */
	public int[] parseCSV(String csv){
		StringTokenizer tk = new StringTokenizer(csv,",");
		int[] values = new int[tk.countTokens()];
		for(int i=0;i<values.length;i++){
			values[i] = Integer.valueOf(tk.nextToken()).intValue();
		}
		return values;
	}
	
	/**
	 * A missing type covers both src and dst, and a missing protocol covers both TCP and UDP. A
	 * missing or non-numeric port leaves -1, which HostCollection reads as all ports. A missing
	 * host or an unknown host name throws, and the catch reports it.
	 */
	protected void parseIgnore(Node n){
		int intPort = -1;
		
		try{
			NamedNodeMap nm = n.getAttributes();
			Node ath = nm.getNamedItem("host");
			Node att = nm.getNamedItem("type");
			Node atp = nm.getNamedItem("port");
			Node atpr = nm.getNamedItem("protocol");
			
			try{
				intPort = Integer.valueOf(atp.getNodeValue()).intValue();
			}catch(Exception e){}

			if( (att==null) || (att.getNodeValue().equals("src")) || (att.getNodeValue().equals("both"))){
				if( (atpr==null) || (atpr.getNodeValue().equals("TCP")) ){
					srcIgnoreHostsTCP.add(ath.getNodeValue(), intPort);
					System.err.println("Ignore TCP SRC " + ath.getNodeValue() + ":" + intPort);
				}
				if( (atpr==null) || (atpr.getNodeValue().equals("UDP")) ){
					srcIgnoreHostsUDP.add(ath.getNodeValue(), intPort);
					System.err.println("Ignore UDP SRC " + ath.getNodeValue() + ":" + intPort);
				}
			}
			if( (att==null) || (att.getNodeValue().equals("dst")) || (att.getNodeValue().equals("both"))){
				if( (atpr==null) || (atpr.getNodeValue().equals("TCP")) ){
					dstIgnoreHostsTCP.add(ath.getNodeValue(), intPort);
					System.err.println("Ignore TCP DST " + ath.getNodeValue() + ":" + intPort);
				}
				if( (atpr==null) || (atpr.getNodeValue().equals("UDP")) ){
					dstIgnoreHostsUDP.add(ath.getNodeValue(), intPort);
					System.err.println("Ignore UDP DST " + ath.getNodeValue() + ":" + intPort);
				}
			}

		}catch(Exception e){
				System.err.println("Parse Error");
				e.printStackTrace();
		}
	}
	
	public int getInterfaceNo(){
		return interfaceNo;
	}
	
	public int getVolume(){
		return volume;
	}
	
	public boolean getPromiscuous(){
		return promiscuous;
	}
	
	/**
	 * Reads the inst-offset that parseMap stored under DEFAULT.
	 */
	public int getInstOffset(){
		return ((int[][])portTable.get(DEFAULT))[INST][0];
	}
	
	public String getFilter(){
		return filter;
	}
	
	/**
	 * Example: maps for port 80 and default give an array of length 81. ret[0] is the default
	 * entry, ret[80] holds port 80's arrays, and all other slots are null.
	 */
	public int[][][] getTable(){
		int[][][] ret = new int[portMax + 1][][];

		Enumeration en = portTable.keys();
		Integer key;
		while(en.hasMoreElements()){
			key = (Integer)en.nextElement();
			ret[key.intValue()] = (int[][])portTable.get(key);
		}
	return ret;	
	}
  
}
