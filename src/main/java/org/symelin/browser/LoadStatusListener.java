/*
 * SWT listener contract whose callback receives a loading flag and the Chromium instance.
 */
package org.symelin.browser;

import org.eclipse.swt.internal.SWTEventListener;

public interface LoadStatusListener extends SWTEventListener {

	public void LoadStatusChanged(boolean isLoading,Chromium chromium);	
}
