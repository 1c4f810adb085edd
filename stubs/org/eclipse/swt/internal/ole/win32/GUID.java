/*
 * Stand-in for SWT's Windows-only COM internals (org.eclipse.swt.internal.ole.win32), which the Linux SWT lacks:
 * a COM GUID. Only what the project uses.
 */
package org.eclipse.swt.internal.ole.win32;

public class GUID {

	public static final int sizeof = 16;

	public int Data1;
	public short Data2;
	public short Data3;
	public byte[] Data4 = new byte[8];
}
