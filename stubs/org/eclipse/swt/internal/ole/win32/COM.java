/*
 * Stand-in for SWT's Windows-only COM internals (org.eclipse.swt.internal.ole.win32), which the Linux SWT lacks:
 * COM constants and calls. Only what the project uses. There is no native memory here: the copies do
 * nothing and CoTaskMemAlloc gives no memory (0).
 */
package org.eclipse.swt.internal.ole.win32;

public class COM {

	public static final int S_OK = 0;
	public static final int E_NOINTERFACE = -2147467262;
	public static final int E_INVALIDARG = -2147024809;

	public static final GUID IIDIUnknown = IIDFromString("{00000000-0000-0000-C000-000000000046}");
	public static final GUID IIDIDispatch = IIDFromString("{00020400-0000-0000-C000-000000000046}");
	public static final GUID IIDIDocHostUIHandler = IIDFromString("{BD3F23C0-D43E-11CF-893B-00AA00BDCE1A}");

	// 由 {xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx} 形式的字符串构造GUID
	private static GUID IIDFromString(String s) {
		String hex = s.substring(1, s.length() - 1).replace("-", "");
		GUID guid = new GUID();
		guid.Data1 = (int) Long.parseLong(hex.substring(0, 8), 16);
		guid.Data2 = (short) Integer.parseInt(hex.substring(8, 12), 16);
		guid.Data3 = (short) Integer.parseInt(hex.substring(12, 16), 16);
		for (int i = 0; i < 8; i++) {
			guid.Data4[i] = (byte) Integer.parseInt(hex.substring(16 + i * 2, 18 + i * 2), 16);
		}
		return guid;
	}

	public static boolean IsEqualGUID(GUID guid1, GUID guid2) {
		return guid1.Data1 == guid2.Data1 && guid1.Data2 == guid2.Data2 && guid1.Data3 == guid2.Data3
				&& java.util.Arrays.equals(guid1.Data4, guid2.Data4);
	}

	public static void MoveMemory(GUID Destination, int SourcePtr, int Length) {
	}

	public static void MoveMemory(int DestinationPtr, int[] Source, int Length) {
	}

	public static int CoTaskMemAlloc(int cb) {
		return 0;
	}
}
