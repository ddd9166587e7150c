/*
 * Runs a packet-capture worker behind a system tray icon whose popup menu starts and pauses
 * capture, picks a local interface, toggles promiscuous mode, opens the log window and exits. main
 * parses the arguments, builds the worker, and builds the menu from the worker's interface list
 * and settings. It then starts capture and runs the SWT event loop. The worker and the UI share a
 * Vector. The worker appends log lines and wakes the display, and the loop drains them into the
 * log shell after every dispatch. When Exit clears running, the loop ends, the worker is stopped
 * and the display is disposed.
 */
package com.cydavo.pb;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

public class mainClass
{
	private static TrayItem trayItem;
	private static logShell lShell;
	private static Shell tShell;
	private static Menu menu;
	/**
	 * Cleared only by the Exit item; the event loop tests it once per pass, so the program ends on
	 * the pass after Exit is chosen.
	 */
	private static boolean running = true;
	/**
	 * Holds one radio item per interface name, or a single placeholder item when the worker
	 * reports no interfaces.
	 */
	private static MenuItem[] interfaces;
	
	public static void main(String[] args) {
		ArgTable aTable = new ArgTable();
		aTable.parse(args);
		Display display = new Display();
	    
		Tray tray = display.getSystemTray();			
		trayItem = new TrayItem(tray, SWT.NULL);
		tShell = new Shell();

		lShell = new logShell(tShell);

		ResourceBundle messageset = ResourceBundle.getBundle("pbMessage", Locale.getDefault());
		// This queue is shared with the worker, which appends strings from its capture thread;
		// only the UI thread below removes them.
		Vector queue = new Vector();

		// The worker constructor loads the receiver class named by -c and ends the process if it
		// cannot, so that happens before any tray setup.
		mainThread thread = new mainThread(queue, display, aTable);
		
	    if (trayItem != null) {
			trayItem.setImage(new Image(display, "lib/cwbp.ico"));
			trayItem.setToolTipText(messageset.getString("app_name"));
			trayItem.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
				}
			});
			trayItem.addSelectionListener(new SelectionAdapter() {
				public void widgetDefaultSelected(SelectionEvent event) {
			        System.out.println("クリック" + event);
				}
			});
			
			menu = new Menu(tShell, SWT.POP_UP);

			/* Start MenuItem */
			MenuItem startItem = new MenuItem(menu, SWT.PUSH);
			startItem.setText(messageset.getString("start"));
			startItem.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					thread.start();
				}
			});
			/* Pause MenuItem */
			MenuItem pauseItem = new MenuItem(menu, SWT.PUSH);
			pauseItem.setText(messageset.getString("pause"));
			pauseItem.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					// Stop only clears the worker's thread reference, so capture ends after the
					// packet currently being handled is returned.
					thread.stop();
				}
			});
			new MenuItem(menu, SWT.SEPARATOR);
			/* NIC Menu Item */	
			MenuItem nicItem = new MenuItem(menu, SWT.CASCADE);
			nicItem.setText(messageset.getString("nic"));
			Menu nicMenu = new Menu(nicItem);
			nicItem.setMenu(nicMenu);
			String[] names = thread.getInterfaceNames();

			// With no interfaces, a plain push item with no listener stands in, so the array is
			// never empty when indexed below.
			if (names.length == 0) {
				interfaces = new MenuItem[1];
				interfaces[0] = new MenuItem(nicMenu, SWT.PUSH);
				interfaces[0].setText(messageset.getString("no_nic"));
			}
			else {
				interfaces = new MenuItem[names.length];
				for (int i = 0; i < names.length; i++) {
					interfaces[i] = new MenuItem(nicMenu, SWT.RADIO);
					interfaces[i].setText(names[i]);
					interfaces[i].addListener(SWT.Selection, new Listener() {
						// SWT sends Selection to both the radio item being unchecked and the one
						// being checked; getSelection keeps only the newly chosen one.
						public void handleEvent(Event event) {
							MenuItem item = (MenuItem) event.widget;
							if (item.getSelection()) {
								// The worker reads the index only when its run starts, so a new
								// interface takes effect the next time capture is started.
								thread.setInterface(item.getText());
							}
						}
					});
				}					
			}

			/* Promiscuous Mode */
			MenuItem promiscuousItem = new MenuItem(menu, SWT.CHECK);
			promiscuousItem.setText(messageset.getString("promiscuous"));
			promiscuousItem.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					MenuItem item = (MenuItem) event.widget;				
					// Like the interface, the mode is read by the worker only at the start of a
					// capture run.
					thread.setPromiscuous(item.getSelection());
				}
			});		
			/* Log */
			MenuItem logItem = new MenuItem(menu, SWT.PUSH);
			logItem.setText(messageset.getString("log"));
			logItem.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					lShell.setVisible(true);
				}
			});	
			
			new MenuItem(menu, SWT.SEPARATOR);
			/* Exit MenuItem */
			MenuItem exitItem = new MenuItem(menu, SWT.PUSH);
			exitItem.setText(messageset.getString("exit"));
			exitItem.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					running = false;
				}
			});

			// A right-click on the tray icon raises MenuDetect, which opens the popup menu.
			trayItem.addListener(SWT.MenuDetect, new Listener() {
				public void handleEvent(Event event) {
					menu.setVisible(true);
				}
			});		
			trayItem.setVisible(true);
			// Capture starts at once with the settings the worker built from the arguments and
			// receiver. The next lines mirror those settings into the menu, using interface index
			// 0 unless the receiver changed it.
			thread.start();
			promiscuousItem.setSelection(thread.getPromiscuous());
			if (interfaces[thread.getInterfaceIndex()] != null)
				interfaces[thread.getInterfaceIndex()].setSelection(true);
			while (running) {
				// When no event is pending, the thread sleeps until an event arrives or the
				// worker's sendLog calls wake.
				if (!display.readAndDispatch())
					display.sleep();

				// The queue is drained oldest-first, so log lines appear in the order the worker
				// added them.
				while (queue.size() > 0) {
					lShell.add((String) queue.firstElement());
					queue.remove(0);
				}
			}
			thread.stop();

			display.dispose();
		}
	}
}
