/*
 * Names the three store kinds as strings and as integer codes 1, 2 and 4, and converts a name to
 * its code; the class cannot be instantiated.
 */
package com.callavel.d2o.mapping;

/**
 * 表示存储的类型工具通常在mapping中使用
 */
public class Store {
	private Store() {
	}

	public static String local() {
		return "LOCAL-STORE";
	}

	public static String remote() {
		return "REMOTE-STORE";
	}

	public static String thirdParty() {
		return "THIRD-PARTY-STORE";
	}

	public static int localCode() {
		return 1;
	}

	public static int remoteCode() {
		return 2;
	}

	public static int thirdPartyCode() {
		return 4;
	}

	/**
	 * Exact, case-sensitive match, e.g. "REMOTE-STORE" gives 2; null or any other string throws
	 * RuntimeException.
	 */
	public static int toCode(String storeName) {
		if ("LOCAL-STORE".equals(storeName))
			return 1;
		else if ("REMOTE-STORE".equals(storeName))
			return 2;
		else if ("THIRD-PARTY-STORE".equals(storeName))
			return 4;
		else
			throw new RuntimeException("Invalid store :" + storeName);
	}
}
