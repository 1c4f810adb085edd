/*
 * Stand-in for SWT's Windows-only OLE support (org.eclipse.swt.ole.win32), which the Linux SWT lacks:
 * the site of an ActiveX control (e.g. "Shell.Explorer"). Here it is a plain Composite that shows nothing;
 * no control is created, so no event ever comes to the listeners.
 */
package org.eclipse.swt.ole.win32;

import org.eclipse.swt.widgets.Composite;

public class OleControlSite extends OleClientSite {

	/**
	 * The progId is ignored; SWT's OleControlSite creates the named control and throws an
	 * SWTException when it cannot.
	 */
	public OleControlSite(Composite parent, int style, String progId) {
		super(parent, style);
	}

	public void addEventListener(int eventID, OleListener listener) {
	}

	public void addEventListener(OleAutomation automation, String eventSinkId, int eventID, OleListener listener) {
	}
}
