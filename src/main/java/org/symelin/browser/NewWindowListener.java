/*
 * SWT listener contract whose callback receives the Chromium instance and a target URL string.
 */
package org.symelin.browser;

import org.eclipse.swt.internal.SWTEventListener;

public interface NewWindowListener extends SWTEventListener {

	public void HandleNewWindow(Chromium chromium, String inITargetUrl);	
}
