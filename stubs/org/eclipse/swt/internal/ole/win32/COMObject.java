/*
 * Stand-in for SWT's Windows-only COM internals (org.eclipse.swt.internal.ole.win32), which the Linux SWT lacks:
 * a Java object that COM calls through a native vtable (its methodN). There is no COM here: no vtable is
 * made, the address is 0 and no method is ever called.
 */
package org.eclipse.swt.internal.ole.win32;

public class COMObject {

	public COMObject(int[] argCounts) {
	}

	public long getAddress() {
		return 0;
	}

	public void dispose() {
	}
}
