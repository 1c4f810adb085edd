/*
 * Picks the URL template processor for a template name.
 */
package com.callavel.studio.preference.config;

import java.util.HashMap;

/**
 * 按url模板名称取模板处理器
 */
public class UrlTemplateProcessorManager {
	public static UrlTemplateProcessor getUrlProcessor(String templateRef, String template, HashMap<String, String> values) {
		// Only DB2, in any letter case, gets its own processor; every other name, null included,
		// gets the default one.
		if ("DB2".equalsIgnoreCase(templateRef)) {
			return new DB2UrlTemplateProcessor(template, values);
		}
		return new UrlTemplateProcessor(template, values);
	}
}
