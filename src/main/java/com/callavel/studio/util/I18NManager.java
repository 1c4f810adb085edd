/*
 * Looks up localized text through ResourceBundles chosen by a class name. The class comes either
 * from a passed object or from the calling stack frame. Lookup walks up the package prefixes to
 * bundles named by propertisFileName, and if nothing matches the key itself is returned. The
 * varargs variants also fill placeholders with MessageFormat. Locale is the JVM-wide default, so
 * setLocale changes it for all code that reads Locale.getDefault.
 */
package com.callavel.studio.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18NManager {

	private String propertisFileName = "resources"; // 默认国际化的资源配置文件名称

	public void setPropertisFileName(String propertisFileName) {
		this.propertisFileName = propertisFileName;
	}

	public String getPropertisFileName() {
		return propertisFileName;
	}

	public Locale getLocale() {
		return Locale.getDefault();
	}

	public String getLocaleLanguge() {
		return Locale.getDefault().toString();
	}

	public void setLocale(String locale) {
		// "zh_CN" gives language zh and country CN, "en" gives language only, and any part after
		// the second is ignored.
		String[] tmp = locale.split("_");
		if (tmp.length > 1)
			Locale.setDefault(new Locale(tmp[0], tmp[1]));
		else
			Locale.setDefault(new Locale(tmp[0]));
	}

	public void setLocale(Locale locale) {
		Locale.setDefault(locale);
	}

	public String getText(String key) {
		// Frame 0 is this method and frame 1 is its caller, so the caller's class name picks the
		// bundle.
		StackTraceElement[] stackElements = new Throwable().getStackTrace();

		String className = null;
		if (stackElements.length >= 2) {
			StackTraceElement stackElement = stackElements[1];
			className = stackElement.getClassName();
		}
		if (className == null)
			return key;
		ResourceBundle bundle = loadBundle(className);
		String result = lookupText(bundle, className, key);
		return result == null ? key : result;
	}

	public String getText(Object obj, String key) {
		String className = obj.getClass().getName();
		ResourceBundle bundle = loadBundle(className);
		String result = lookupText(bundle, className, key);
		return result == null ? key : result;
	}

	public String getText(Object obj, String key, Object... objects) {
		String className = obj.getClass().getName();
		// Only the first package segment is kept, so com.callavel.studio.X yields com.resources
		// rather than a per-class bundle.
		int pos = className.indexOf(".");
		String spName = null;
		if (pos != -1)
			spName = className.substring(0, pos) + "." + propertisFileName;
		else
			spName = propertisFileName;
		ResourceBundle bundle = loadBundle(spName);
		String result = lookupText(bundle, spName, key);
		if (result == null)
			return key;
		return MessageFormat.format(result, objects);
	}

	public String getText(String key, Object... objects) {
		StackTraceElement[] stackElements = new Throwable().getStackTrace();

		String spName = null;
		if (stackElements.length >= 2) {
			String className = stackElements[1].getClassName();
			int pos = className.indexOf(".");

			if (pos != -1)
				spName = className.substring(0, pos) + "." + propertisFileName;
			else
				spName = propertisFileName;
		}
		if (spName == null)
			return key;
		ResourceBundle bundle = loadBundle(spName);

		String result = lookupText(bundle, spName, key);
		if (result == null)
			return key;
		return MessageFormat.format(result, objects);
	}

	private ResourceBundle loadBundle(String spName) {
		ResourceBundle result = null;
		try {
			// A missing bundle becomes null instead of an exception, letting lookupText fall
			// through to broader bundles.
			result = ResourceBundle.getBundle(spName, Locale.getDefault());
		} catch (MissingResourceException ex) {
		}
		return result;
	}

	/**
	 * Search order is the given bundle, then each shorter dotted prefix plus "." and
	 * propertisFileName, then the bare name. For a.b.C with the default name this tries a.b.C,
	 * a.b.resources, a.resources, then resources. The first non-null string wins.
	 */
	private String lookupText(ResourceBundle _bundle, String className,
			String key) {
		if (_bundle == null) {
			while (true) {
				int pos = className.lastIndexOf(".");
				if (pos == -1)
					break;
				className = className.substring(0, pos);
				ResourceBundle bundle = loadBundle(className + "."
						+ propertisFileName);
				String result = getBundleString(bundle, key);
				if (result != null)
					return result;
			}
			ResourceBundle bundle = loadBundle(propertisFileName);
			String result = getBundleString(bundle, key);
			if (result != null)
				return result;
			return null;
		} else {
			String result = getBundleString(_bundle, key);
			if (result != null)
				return result;
			while (true) {
				int pos = className.lastIndexOf(".");
				if (pos == -1)
					break;
				className = className.substring(0, pos);
				ResourceBundle bundle = loadBundle(className + "."
						+ propertisFileName);
				result = getBundleString(bundle, key);
				if (result != null)
					return result;
			}
			ResourceBundle bundle = loadBundle(propertisFileName);
			result = getBundleString(bundle, key);
			if (result != null)
				return result;
			return null;
		}
	}

	/**
	 * A null bundle and a missing key both give null, so callers handle them the same way.
	 */
	private String getBundleString(ResourceBundle bundle, String key) {
		if (bundle == null)
			return null;
		else {
			try {
				return bundle.getString(key);
			} catch (MissingResourceException ex) {
				return null;
			}
		}
	}
}
