/*
 * Adapts a WebKit-based SWT browser to IBrowser, loading its native libraries from the studio's
 * plugin/lib folder once per class. After each completed navigation it calls the page's
 * getEventInfo and passes the result, as a BrowseEvent, to the listener.
 */
package com.callavel.studio.ui.browse;

import com.genuitec.blinki.webkit.swt.LibraryLoader;
import com.callavel.studio.util.StudioConfig;

import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.widgets.Composite;

public class WebKitBrowser extends com.genuitec.blinki.webkit.swt.WebKitBrowser implements IBrowser {

	static {
		LibraryLoader.dllDirpath = StudioConfig.getStudioAppRootPath() + "/plugin/lib/";
		LibraryLoader.loadLibraries();
	}
	
	
	public WebKitBrowser(Composite parent, int style) {
		super(parent, style);
		
		addLocationListener(new LocationListener() {

			@Override
			public void changing(LocationEvent event) {
			}

			@Override
			public void changed(LocationEvent event) {
				String eventInfo = (String) evaluate("getEventInfo", "");
				BrowseEvent browseEvent = new BrowseEvent();
				browseEvent.setEventData(eventInfo);
				browseListener.run(browseEvent);
			}
		});
		
	}

	private IBrowseListener browseListener;
	
	@Override
	public void setBrowseListener(IBrowseListener bl) {
		this.browseListener = bl;
	}

	@Override
	public Object evaluate(String functionName, String argument) {
		// The cast selects the superclass's one-argument evaluate. The argument is spliced in
		// unquoted, so ("f", "1") runs f(1).
		return ((com.genuitec.blinki.webkit.swt.WebKitBrowser)this).evaluate(functionName + "(" + argument + ")");
	}

	@Override
	public void setCurrentUrl(String url) {
		
		this.setUrl(url);
		this.refresh();
	}

}
