/*
 * Hosts a Mozilla-engine SWT browser that fills this composite and passes page calls to a
 * JavaScript function named OnFireEvent on to the registered listener as a BrowseEvent. The
 * XULRunner path property is set in the constructor before the browser widget is created.
 */
package com.callavel.studio.ui.browse;

import com.callavel.studio.util.StudioConfig;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class FirefoxBrowser extends Composite implements IBrowser {

	private IBrowseListener browseListener;
	
	private Browser browser;
	
	public Browser getBrowser() {
		return browser;
	}

	public FirefoxBrowser(Composite parent, int style) {
		super(parent, style);
		// Set before the Mozilla browser below is created; the app root path plus
		// plugin/lib/xulrunner has its forward slashes turned into backslashes.
		System.setProperty("org.eclipse.swt.browser.XULRunnerPath", (StudioConfig.getStudioAppRootPath() + "/plugin/lib/xulrunner").replace("/", "\\"));
		this.setLayout(new FillLayout());
		this.setBackground(new Color(null, 200, 0, 0));
		browser = new Browser(this, SWT.MOZILLA);
		new FireEventFunction(this.browser, "OnFireEvent");
	}
	

	@Override
	public void setCurrentUrl(String url) {
		String windowsUrl = url.replace("/", "\\");
		browser.setUrl(windowsUrl);
	}

	@Override
	public void setBrowseListener(IBrowseListener browseListener) {
		this.browseListener = browseListener;
	}

	@Override
	public Object evaluate(String functionName, String argument) {
		// The argument is inserted as raw script text, so it must already be valid JavaScript; for
		// example, function f with argument 'x' runs return f('x').
		return browser.evaluate("return " + functionName + "(" + argument + ")");
	}

	@Override
	public boolean execute(String script) {
		return false;
	}


	class FireEventFunction extends BrowserFunction{

		public FireEventFunction(Browser browser, String name) {
			super(browser, name);
		}

		@Override
		public Object function(Object[] arguments) {
			// With no listener set, the page call is dropped and the script gets an empty string
			// back.
			if (browseListener == null) {
				return "";
			}
			BrowseEvent browseEvent = new BrowseEvent();
			// Only the first argument is passed on, as its toString text; if it is missing or
			// null, the event carries no data.
			if (arguments.length > 0 && arguments[0] != null) {
				browseEvent.setEventData(arguments[0].toString());
			}
			browseListener.run(browseEvent);
			return "";
		}
		
	}
	
}
