/*
 * SWT listener contract whose callback receives only the Chromium instance, with no other
 * arguments.
 */
package org.symelin.browser;

import org.eclipse.swt.internal.SWTEventListener;

public interface NavStateListener extends SWTEventListener {

	public void NavStateChanged(Chromium chromium);	
}
