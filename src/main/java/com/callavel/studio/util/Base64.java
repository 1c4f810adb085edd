/*
 * Wraps java.util.Base64: it encodes without line breaks and decodes through the MIME decoder,
 * which tolerates line separators.
 */
package com.callavel.studio.util;

/**
 * Base64编码、解码(EnDecipher的明文、密文转换)
 */
public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
