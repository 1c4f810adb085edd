/*
 * Fills a DB2 URL template by substituting each {key} placeholder with the value mapped to that
 * key.
 */
package com.callavel.studio.preference.config;

import java.util.HashMap;

public class DB2UrlTemplateProcessor extends UrlTemplateProcessor {

	public DB2UrlTemplateProcessor(String template, HashMap<String, String> values) {
		super(template, values);
	}

	@Override
	protected String process() {
		String highLevelString = template;
		
		for (String key : values.keySet()) {
			String tmpValue = values.get(key);
			if (highLevelString.contains(key)) {
				// Null or empty values leave the placeholder untouched, so port="" keeps {port} in
				// the result.
				if (tmpValue != null) {
					if (!tmpValue.equals("")) {
						highLevelString = highLevelString.replace(
								"{" + key + "}", tmpValue);
					}
				}
			}
		}
		String url = highLevelString;
		return url;
	}

}
