/*
 * Converts text to and from Base64 using the platform default charset in both directions, so a
 * round trip returns the original text.
 */
package com.callavel.studio.util;

/**
 * 明文、密文转换
 */
public class EnDecipher {

	/**
	 * 明文转密文
	 * @param text
	 * @return
	 */
	public static String encipher(String text) {
		return Base64.encode(text.getBytes());
	}

	/**
	 * 密文转明文
	 * @param text
	 * @return
	 */
	public static String decipher(String text) {
		byte[] decoded = null;
		try {
		    decoded = Base64.decode(text);
		} catch (Exception e) {
		    // Malformed input surfaces as an unchecked exception that wraps the decoder's error.
		    throw new RuntimeException("Error decoding input.", e);
		}
		return new String(decoded);
	}

	public static void main(String args[]) {
		System.out.println(encipher(""));
		System.out.println(decipher(encipher("")));

		System.out.println("------------------");

		System.out.println(encipher("pwd"));
		System.out.println(decipher(encipher("pwd")));
	}

}
