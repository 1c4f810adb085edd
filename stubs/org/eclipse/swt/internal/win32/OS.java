/*
 * Stand-in for SWT's Windows-only OS internals (org.eclipse.swt.internal.win32), which the Linux SWT lacks:
 * only what the project uses. There is no native memory here, so the copy does nothing.
 */
package org.eclipse.swt.internal.win32;

import org.eclipse.swt.internal.C;

public class OS {

	public static final int PTR_SIZEOF = C.PTR_SIZEOF;

	public static void MoveMemory(int Destination, TCHAR Source, int Length) {
	}
}
