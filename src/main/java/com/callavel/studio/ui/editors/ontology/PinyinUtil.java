/*
 * Converts Chinese characters to their pinyin spelling or its first letter, using a tab-separated
 * dictionary read once from pinyin.txt under the studio config base path. A lazily created
 * singleton holds the character-to-entry map, and every static translate method creates it on
 * first use, so the file is read before any lookup. String translation looks up each char and
 * joins the results. A character missing from the map is returned unchanged. A failed read only
 * prints a stack trace, so the map may be empty or partly filled.
 */
package com.callavel.studio.ui.editors.ontology;

import com.callavel.studio.util.StudioConfig;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PinyinUtil {

	/**
	 * Shared singleton, set on the first call to getInstance or to any translate method.
	 */
	private static PinyinUtil instance = null;

	/**
	 * Keyed by the first tab field of each dictionary line; a later line with the same key
	 * replaces the earlier entry.
	 */
	private HashMap<String, PinyinEntry> entries = null;

	private PinyinUtil() {
		super();
		// The map is created before loading, so a failed load leaves an empty map and lookups fall
		// back to returning the input char.
		entries = new HashMap<String, PinyinEntry>();
		try {
			loadDictionary();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static PinyinUtil getInstance() {
		if (instance == null)
			instance = new PinyinUtil();
		return instance;
	}

	private void loadDictionary() throws IOException {

		FileInputStream in = new FileInputStream(
				StudioConfig.getStudioConfigBasePath()+"/pinyin.txt");
		BufferedReader bfReader = new BufferedReader(new InputStreamReader(in,
				"UTF-8"));
		String line = null;
		while ((line = bfReader.readLine()) != null) {
			// Field 0 is the key and field 1 the pinyin; for example "k\tpa\tpb" gives key "k",
			// pinyin "pa", first letter "p" and words {pa, pb}.
			String[] fields = line.split("\t");
			PinyinEntry entry = new PinyinEntry(fields[0]);
			entry.loadFields(fields);
			this.entries.put(fields[0], entry);
		}
		bfReader.close();
	}

	public static boolean hasChineseChar(String str) {

		// Matches one CJK Unified Ideograph in the range U+4E00 to U+9FA5.
		String regEx = "[\\u4e00-\\u9fa5]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		// The first match already returns true, so one such character anywhere in the string is
		// enough.
		while (m.find())
			return true;
		return false;
	}

	public static String translateChar(char str) {
		if (instance == null)
			instance = new PinyinUtil();
		String key = String.valueOf(str);
		PinyinEntry entry = instance.entries.get(key);
		// Characters with no dictionary line, such as digits or Latin letters, pass through as
		// themselves.
		if (entry == null)
			return key;
		return entry.getPinyin();
	}

	public static String translateCharFirst(char str) {
		if (instance == null)
			instance = new PinyinUtil();
		String key = String.valueOf(str);
		PinyinEntry entry = instance.entries.get(key);
		if (entry == null)
			return key;
		return entry.getFirstLetter();
	}

	public static String translateString(String str) {
		if (instance == null)
			instance = new PinyinUtil();
		// Null and empty input both give "" without any lookup.
		if (str == null || str.equals("")) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		char[] key = str.toCharArray();
		// Works per UTF-16 char, so each half of a surrogate pair is looked up separately.
		for (int i = 0; i < key.length; i++) {
			sb.append(translateChar(key[i]));
		}
		return sb.toString();
	}

	public static String translateStringFirst(String str) {
		if (instance == null)
			instance = new PinyinUtil();
		if (str == null || str.equals("")) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		char[] key = str.toCharArray();
		for (int i = 0; i < key.length; i++) {
			sb.append(translateCharFirst(key[i]));
		}
		return sb.toString();
	}

	/**
	 * Prints sample conversions and needs the dictionary file in the config path.
	 */
	public static void main(String args[]) {

		System.out.println(">>>> 中华人民共和国 " + translateString("中华人民共和国"));

		System.out.println(">>>> 思维加速 " + translateStringFirst("思维加速"));

		System.out.println(">>>> 示例公司 " + translateStringFirst("示例公司"));
		
		System.out.println(">>>> 张三a深圳 " + translateStringFirst("张三a深圳"));

		System.out.println("==== Done ====");
	}

	/**
	 * Parsed form of one dictionary line.
	 */
	private class PinyinEntry {

		private String key;

		private String pinyin;

		private String firstLetter;

		private Collection<String> words;

		public PinyinEntry(String key) {
			super();
			this.key = key;
			this.words = new HashSet<String>();
		}

		public String getPinyin() {
			return this.pinyin;
		}

		public void loadFields(String fields[]) {
			if (fields != null && fields.length > 1) {
				this.pinyin = fields[1];
				// Field 1 must be non-empty, because its first char becomes the first letter.
				this.firstLetter = String.valueOf(fields[1].charAt(0));
			}
			// Starting at index 1 puts the pinyin itself into words as well; empty fields are
			// skipped and the set drops repeats.
			for (int i = 1; i < fields.length; i++) {

				if (fields[i].equals("")) {
					continue;
				}

				this.words.add(fields[i]);
			}
		}

		public String getFirstLetter() {
			return this.firstLetter;
		}

	}
}
