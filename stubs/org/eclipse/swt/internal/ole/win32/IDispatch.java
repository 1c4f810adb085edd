/*
 * Stand-in for SWT's Windows-only COM internals (org.eclipse.swt.internal.ole.win32), which the Linux SWT lacks:
 * an IDispatch interface pointer. Only the constructor the project calls.
 */
package org.eclipse.swt.internal.ole.win32;

public class IDispatch {

	private int address;

	public IDispatch(int address) {
		this.address = address;
	}
}
