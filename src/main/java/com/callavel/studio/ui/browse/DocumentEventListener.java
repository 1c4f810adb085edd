/*
 * Reacts to the IE site's event 104 by fetching the current document and, if no sink exists yet,
 * attaching an IEBrowser.DispatchSink to it. Each event the sink reports runs the page's
 * getEventInfo script and hands the result, wrapped in a BrowseEvent, to the browser's listener.
 */
package com.callavel.studio.ui.browse;

import com.callavel.studio.ui.editors.xui.designpanel.IEventHandle;

import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.ole.win32.OLE;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.OleEvent;
import org.eclipse.swt.ole.win32.OleListener;
import org.eclipse.swt.ole.win32.Variant;

class DocumentEventListener implements OleListener {
	final IEBrowser browser;
	DocumentEventListener(IEBrowser browser){
		this.browser = browser;
	}
	
	public void handleEvent(OleEvent event) {
		// Registers an event sink on the document once, forwarding its events to the browse listener.
		int[] mgr = browser.automation.getIDsOfNames(new String[] {"Document"});
		if (mgr == null) return;
		Variant var = browser.automation.getProperty(mgr[0]);
		// With no document there is nothing to attach to, so it returns and tries again on the
		// next event.
		if (var == null || var.getType() == OLE.VT_EMPTY) return;
		OleAutomation document = var.getAutomation();
		if(this.browser.eventSink != null){
			return;
		}
		this.browser.eventSink = browser.new DispatchSink(-2147412090);
		// The handle is set before the sink is handed to the document, so events reported from
		// then on reach the listener instead of being dropped by the sink's null check.
		this.browser.eventSink.setEventHandle(new IEventHandle(){

			@Override
			public void handleEvent() {
				BrowseEvent event = new BrowseEvent();
				event.setEventData((String) browser.evaluate("getEventInfo", ""));
				browser.browseListener.run(event);
			}
			
		});
		IDispatch eventDispatch = new IDispatch(this.browser.eventSink.getInterfaceAddress());
		document.setProperty(-2147412090, new Variant(eventDispatch));
		document.dispose();
	}
}
