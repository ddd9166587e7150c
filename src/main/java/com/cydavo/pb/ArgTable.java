/*
 * Splits command-line arguments into a table keyed by the tokens that start with "-". Each key
 * maps to the tokens that follow it, joined by spaces, or to EXISTS when nothing follows it.
 */
package com.cydavo.pb;

import java.util.Hashtable;

public class ArgTable extends Hashtable{
	static final String EXISTS = "";
	String rest = null;
	
	/**
	 * Each "-" token closes the previous key and opens a new buffer. Tokens before the first key
	 * are dropped because b is still null. A repeated key replaces the earlier value. Example:
	 * {"-f","a","b","-v"} gives "-f"→"a b" and "-v"→EXISTS.
	 */
	public void parse(String[] args){
		StringBuffer b = null;
		String key = null;
		
		for(int i=0;i<args.length;i++){
			if(args[i].startsWith("-")){
				if(key != null)putTag(key, b);
				key = args[i];
				b = new StringBuffer();
			}else{
				if(b!=null){
					b.append(args[i]);
					b.append(" ");
				}
			}
		}
		// The last key has no following "-" token to close it, so it is stored here.
		if(key != null)putTag(key, b);
	}
	
	private void putTag(String key,StringBuffer b){
		if(b.length()==0){
			//key のみ。値なし
			put(key, EXISTS);
		}else{
			//値の最後のスペースを除いて渡す
			String v = b.toString();
			put(key, v.substring(0, v.length()-1));
		}
	}
}
