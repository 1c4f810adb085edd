/*
 * Hides tree elements whose resource name fully matches one of the active wildcard patterns. The
 * active set is the selected filter types, or the defaults when the preference flag is not set,
 * plus the custom patterns when the flag is set. Each pattern is compiled once to a regex in
 * setPatterns, and select tests every element name against the compiled list.
 */
package com.callavel.studio.ui.views.filter;

import com.callavel.studio.preference.config.FilterConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * 模型资源过滤：按名称模式(支持*和?)隐藏资源管理器中的资源。
 * 选中的过滤类型和自定义过滤保存在首选项中(见FilterConfig)
 */
public class ResourcePatternFilter extends ViewerFilter {

	// 可选的过滤类型
	private static final String[] PATTERNS = new String[] { ".*", "*.class", "classes", "dclasses", "lib", "*.jar", "*.bak",
			"*.log", "*.tmp" };

	// 未设置过过滤时默认选中的过滤类型
	private static final String[] DEFAULT_PATTERNS = new String[] { ".*", "*.class", "classes", "dclasses" };

	/**
	 * Replaced as a whole by setPatterns; select reads only this array.
	 */
	private Pattern[] matchers;

	public ResourcePatternFilter() {
		List<String> list = new ArrayList<String>();
		String[] selected = getSelectedParrerns();
		for (int i = 0; i < selected.length; i++) {
			list.add(selected[i]);
		}
		// Custom filters count only when the configuration flag is set.
		if (FilterConfig.ps.getBoolean(FilterConfig.CONFIG_FLAG)) {
			String[] custom = split(FilterConfig.getCostomFilters());
			for (int i = 0; i < custom.length; i++) {
				list.add(custom[i]);
			}
		}
		setPatterns(list.toArray(new String[list.size()]));
	}

	/**
	 * 可选的过滤类型
	 */
	public String[] getPatterns() {
		// Returns the static array itself, not a copy.
		return PATTERNS;
	}

	/**
	 * 当前选中的过滤类型(不含自定义过滤)
	 */
	public String[] getSelectedParrerns() {
		// Without the flag, the defaults apply whatever the stored list holds.
		if (!FilterConfig.ps.getBoolean(FilterConfig.CONFIG_FLAG)) {
			return DEFAULT_PATTERNS;
		}
		return split(FilterConfig.ps.getString(FilterConfig.FILTERS));
	}

	/**
	 * 设置生效的过滤(选中的类型和自定义过滤)
	 */
	public void setPatterns(String[] newPatterns) {
		matchers = new Pattern[newPatterns.length];
		for (int i = 0; i < newPatterns.length; i++) {
			// Each pattern is trimmed; an empty pattern compiles to a regex that matches only an
			// empty name.
			matchers[i] = toRegex(newPatterns[i].trim());
		}
	}

	public boolean select(Viewer viewer, Object parentElement, Object element) {
		String name = null;
		if (element instanceof IJavaElement) {
			IResource resource = ((IJavaElement) element).getResource();
			// The resource name is preferred, so a compilation unit is matched as A.java. Elements
			// without a resource fall back to their element name.
			name = resource != null ? resource.getName() : ((IJavaElement) element).getElementName();
		} else if (element instanceof IResource) {
			name = ((IResource) element).getName();
		}
		// Elements that are neither Java elements nor resources are always shown.
		if (name == null || matchers == null) {
			return true;
		}
		for (int i = 0; i < matchers.length; i++) {
			// matches() requires a full match: *.class hides A.class but not A.classes.
			if (matchers[i].matcher(name).matches()) {
				return false;
			}
		}
		return true;
	}

	private static String[] split(String value) {
		List<String> list = new ArrayList<String>();
		if (value != null) {
			// The value is split on commas, each part is trimmed and blanks are dropped; " a, ,b "
			// gives a and b.
			String[] arr = value.split(",");
			for (int i = 0; i < arr.length; i++) {
				if (arr[i].trim().length() > 0) {
					list.add(arr[i].trim());
				}
			}
		}
		return list.toArray(new String[list.size()]);
	}

	// 名称模式转正则：*任意个字符，?一个字符
	private static Pattern toRegex(String pattern) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '*') {
				sb.append(".*");
			} else if (c == '?') {
				sb.append('.');
			} else {
				// Every other character is quoted, so ".*" means a literal dot followed by
				// anything, which hides every name starting with a dot.
				sb.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(sb.toString());
	}
}
