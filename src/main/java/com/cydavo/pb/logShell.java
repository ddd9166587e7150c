/*
 * Shows log messages in a separate SWT window that holds the newest maxLines lines.
 * setVisible(true) creates the window and list, or creates them again after they are disposed. add
 * appends to that list and is ignored while no live list exists.
 */
package com.cydavo.pb;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

public class logShell{
	Shell parent;
	Shell shell;
	Image icon;
	List list;
	int lines = 0;
	int maxLines = 100;

	public logShell(Shell parent){
		this.parent = parent;
	}
	
	public void setVisible(boolean b) {
		if( b ){
			if( shell == null || shell.isDisposed() ){
				// A new window starts with an empty list, so the counter restarts to match it.
				lines = 0;
				shell = new Shell();
				
				list = new List(shell,SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
				FillLayout fd = new FillLayout();
				shell.setLayout(fd);
				shell.setText("\u30ed\u30b0\u8868\u793a");
				shell.setSize(new Point(400, 300));
				// The icon is loaded once and reused by later windows.
				if( icon == null ) icon = new Image(parent.getDisplay(), "lib/cwbp.ico");
				shell.setImage(icon);
				
				shell.addShellListener(new ShellAdapter() {
					public void shellActivated(ShellEvent e) {
					}
					
					public void shellClosed(ShellEvent e) {
					}
					
					public void shellDeactivated(ShellEvent e) {
					}
					
					public void shellDeiconified(ShellEvent e) {
					}
					
					public void shellIconified(ShellEvent e) {
					}
				});						
			}

		}	
		shell.setVisible(b);
	}

	/**
	 * When a line pushes the count past maxLines, the oldest line is removed. The 101st message
	 * drops the first one.
	 */
	public void add(String message){
		if(list != null && !list.isDisposed()){
			list.add(message);
			lines++;
			if(lines>maxLines){
				list.remove(0);
				lines--;
			}
		}
	}

}
