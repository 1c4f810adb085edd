/*
 * Fills a data-source URL template from a map of field values. Text outside braces is copied, and
 * {name} becomes that field's value. A brace that holds nested braces is an optional section; it
 * vanishes when none of its fields has a value.
 */
package com.callavel.studio.preference.config;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 根据dscfg.xml中的url模板生成数据源url
 * 模板形如 {dsType}://{ip}{/instance1}:{port}/{{;dbPrefix}=}{dbName}{;instance={instance2}}
 * {name} 替换为字段值；{/name}、{;instance={name}} 这类可选部分只有在字段有值时才输出
 */
public class UrlTemplateProcessor {
	/**
	 * Splits a part into a non-word prefix, a name and a non-word suffix: "/instance1" gives "/",
	 * instance1 and an empty suffix.
	 */
	private static final Pattern FIELD_PATTERN = Pattern.compile("^(\\W*)(\\w+)(\\W*)$");

	protected String template;
	protected HashMap<String, String> values;

	public UrlTemplateProcessor(String template, HashMap<String, String> values) {
		this.template = template;
		this.values = values;
	}

	public String run() {
		return process();
	}

	protected String process() {
		return processText(template, false);
	}

	/**
	 * 处理一段文本，optional为true时，其中的字段都没有值则整段为空
	 */
	private String processText(String text, boolean optional) {
		StringBuffer sb = new StringBuffer();
		boolean hasValue = false;
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == '{') {
				int end = findClose(text, i);
				String part = processPart(text.substring(i + 1, end));
				if (!part.equals("")) {
					hasValue = true;
				}
				sb.append(part);
				i = end + 1;
			} else {
				sb.append(c);
				i++;
			}
		}
		// Only nested sections are optional. At the top level a missing field still leaves its
		// delimiters, so "{ip}:{port}" with ip empty and port 1521 yields ":1521".
		if (optional && !hasValue) {
			return "";
		}
		return sb.toString();
	}

	// 一对{}中的内容
	private String processPart(String part) {
		if (part.indexOf('{') >= 0) {
			// "{;instance={instance2}}" gives ";instance=X" when instance2 is X, and an empty
			// string otherwise.
			return processText(part, true);
		}
		String prefix = "";
		String name = part;
		String suffix = "";
		Matcher m = FIELD_PATTERN.matcher(part);
		if (m.matches()) {
			prefix = m.group(1);
			name = m.group(2);
			suffix = m.group(3);
		}
		String value = values.get(name);
		// A null or empty value counts as missing, and its prefix and suffix are dropped with it.
		if (value == null || value.equals("")) {
			return "";
		}
		return prefix + value + suffix;
	}

	// 与start处的{配对的}
	private int findClose(String text, int start) {
		// Counts depth from the '{' at start; unbalanced braces raise IllegalArgumentException.
		int depth = 0;
		for (int i = start; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '{') {
				depth++;
			} else if (c == '}') {
				depth--;
				if (depth == 0) {
					return i;
				}
			}
		}
		throw new IllegalArgumentException("url模板的括号不匹配：" + text);
	}
}
