/*
 * Stand-in for com.genuitec.blinki.webkit.swt.WebKitBrowser (Genuitec's "blinki" WebKit-for-SWT library,
 * not served by any registry); studio/ui/browse/WebKitBrowser extends it. It is SWT's own Browser (WebKitGTK
 * on Linux), which has every member the project calls: setUrl, refresh, execute, evaluate, addLocationListener.
 */
package com.genuitec.blinki.webkit.swt;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;

public class WebKitBrowser extends Browser {

	public WebKitBrowser(Composite parent, int style) {
		super(parent, style);
	}

	// Browser 只允许其本包内的子类，这里放开
	protected void checkSubclass() {
	}
}
