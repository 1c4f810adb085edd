/*
 * Maps model paths between a standard module directory and its stacked extension directories,
 * where each level adds one _X suffix to the module segment. Paths are first reduced to a
 * slash-led form relative to base. The module segment sits at getModuleIndex()+1 because splitting
 * keeps the empty segment before the leading slash. getSourcePath strips the suffixes, getLevel
 * counts them, and getRealPath probes the disk from the highest existing extension directory down
 * to the standard one.
 */
package com.callavel.filesystem;

import java.io.File;

/**
 * 扩展空间文件系统：模块目录"m"可以有扩展目录"m_X"(第1层)、"m_X_X"(第2层)...，
 * 扩展目录中的文件覆盖原始(标准空间)目录中的同名文件。
 * 路径可以是base下的绝对路径，也可以是相对于base的路径(以"/"开头)。
 */
public class ExtFileSystemProvider {
	public static final String EXT_SUFFIX = "_X";

	protected String base;

	public ExtFileSystemProvider(String base) {
		setBase(base);
	}

	public void setBase(String base) {
		// Backslashes become slashes and a trailing slash is dropped, so base plus a relative path
		// joins with exactly one slash.
		this.base = normalize(base);
		if (this.base.endsWith("/")) {
			this.base = this.base.substring(0, this.base.length() - 1);
		}
	}

	/**
	 * 路径所在的扩展空间层次，0表示标准空间
	 * @param path 路径
	 * @param retainAlias true:按路径中扩展目录名(别名)的后缀计算；false:按文件实际所在的层计算
	 */
	public int getLevel(String path, boolean retainAlias) {
		String relative = toRelativePath(path);
		String[] segs = relative.split("/", -1);
		int index = getModuleIndex() + 1;
		// A path ending before the module segment, e.g. /UI2 in the UI variant, is treated as
		// standard space.
		if (segs.length <= index) {
			return 0;
		}
		// The level is read from the name, e.g. /m_X_X/a.xml gives 2.
		int level = countSuffix(segs[index]);
		if (!retainAlias) {
			// 从该层开始向下找实际存在的文件
			String source = toSourcePath(segs, index);
			while (level > 0 && !new File(base + toLevelPath(source, level)).exists()) {
				level--;
			}
		}
		return level;
	}

	/**
	 * 取得路径在标准空间中的原始路径(去掉模块目录的扩展后缀)，形式与传入的路径相同
	 * @param retainAlias 为false时，结果总是相对于base的路径
	 */
	public String getSourcePath(String path, boolean retainAlias) {
		String relative = toRelativePath(path);
		String[] segs = relative.split("/", -1);
		int index = getModuleIndex() + 1;
		String source = segs.length <= index ? relative : toSourcePath(segs, index);
		// Only an absolute input with retainAlias true gets base prepended again; a relative input
		// stays relative either way.
		if (retainAlias && isAbsolute(path)) {
			return base + source;
		}
		return source;
	}

	/**
	 * 取得原始路径对应的实际文件路径：从最高的扩展层开始找，找到存在的文件为止，都不存在时为标准空间中的路径
	 * @param srcPath 原始路径
	 * @param retainAlias true:返回绝对路径；false:返回相对于base的路径
	 */
	public String getRealPath(String srcPath, boolean retainAlias) {
		String source = getSourcePath(srcPath, false);
		int level = getMaxLevel(source);
		// Level 0 is the fallback result, returned even when the standard file itself does not
		// exist.
		String result = toLevelPath(source, 0);
		// Searching from the top makes the highest extension holding the file win; with m_X and
		// m_X_X present but the file only under m_X, the result is /m_X/...
		for (int i = level; i > 0; i--) {
			String p = toLevelPath(source, i);
			if (new File(base + p).exists()) {
				result = p;
				break;
			}
		}
		return retainAlias ? base + result : result;
	}

	/**
	 * 模块目录在相对路径中的位置(不含开头的空段)：标准为第0段
	 */
	protected int getModuleIndex() {
		return 0;
	}

	// 模块目录现有的最高扩展层
	private int getMaxLevel(String source) {
		String[] segs = source.split("/", -1);
		int index = getModuleIndex() + 1;
		if (segs.length <= index) {
			return 0;
		}
		int level = 0;
		String prefix = joinSegments(segs, 0, index);
		String module = segs[index];
		// Levels count only while each next directory exists, so a gap (m_X missing, m_X_X
		// present) stops the count at 0.
		while (new File(base + prefix + "/" + module + repeat(level + 1)).isDirectory()) {
			level++;
		}
		return level;
	}

	// 把原始路径转为第level层的路径
	private String toLevelPath(String source, int level) {
		String[] segs = source.split("/", -1);
		int index = getModuleIndex() + 1;
		if (segs.length <= index) {
			return source;
		}
		segs[index] = segs[index] + repeat(level);
		return joinSegments(segs, 0, segs.length);
	}

	private String toSourcePath(String[] segs, int index) {
		// Works on a copy so the caller's segment array keeps the extended name.
		String[] copy = segs.clone();
		String module = copy[index];
		while (module.endsWith(EXT_SUFFIX)) {
			module = module.substring(0, module.length() - EXT_SUFFIX.length());
		}
		copy[index] = module;
		return joinSegments(copy, 0, copy.length);
	}

	private static int countSuffix(String name) {
		int count = 0;
		while (name.endsWith(EXT_SUFFIX)) {
			name = name.substring(0, name.length() - EXT_SUFFIX.length());
			count++;
		}
		return count;
	}

	private static String repeat(int level) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < level; i++) {
			sb.append(EXT_SUFFIX);
		}
		return sb.toString();
	}

	private static String joinSegments(String[] segs, int from, int to) {
		StringBuffer sb = new StringBuffer();
		for (int i = from; i < to; i++) {
			if (i > from) {
				sb.append("/");
			}
			sb.append(segs[i]);
		}
		return sb.toString();
	}

	private boolean isAbsolute(String path) {
		String p = normalize(path);
		// The prefix test ignores case and needs the separator, so base itself or a sibling such
		// as base2 does not count as absolute.
		return p.toLowerCase().startsWith(base.toLowerCase() + "/");
	}

	/**
	 * 转为相对于base的路径(以"/"开头)
	 */
	protected String toRelativePath(String path) {
		String p = normalize(path);
		if (isAbsolute(p)) {
			// Cutting base's length keeps the slash that followed it, giving /m/a.xml.
			p = p.substring(base.length());
		}
		if (!p.startsWith("/")) {
			p = "/" + p;
		}
		return p;
	}

	private static String normalize(String path) {
		return path.replace('\\', '/');
	}
}
