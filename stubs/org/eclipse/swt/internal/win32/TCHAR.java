/*
 * Stand-in for SWT's Windows-only OS internals (org.eclipse.swt.internal.win32), which the Linux SWT lacks:
 * a buffer of Windows (UTF-16) characters. Only what the project uses.
 */
package org.eclipse.swt.internal.win32;

public class TCHAR {

	public static final int sizeof = 2;

	private char[] chars;

	public TCHAR(int codePage, String string, boolean terminate) {
		int length = string.length();
		chars = new char[terminate ? length + 1 : length];
		string.getChars(0, length, chars, 0);
	}

	public int length() {
		return chars.length;
	}
}
