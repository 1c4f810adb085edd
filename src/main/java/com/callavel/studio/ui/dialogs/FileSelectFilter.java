/*
 * Decides which entries appear in the file tree. A directory passes unless its name starts with a
 * dot, so the tree can be browsed. A file must not be excluded, must have an extension, must match
 * a configured extension when any are set, and must contain the name filter.
 */
package com.callavel.studio.ui.dialogs;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

class FileSelectFilter implements FileFilter {

	/*
	 * 自定义的过滤条件，通过传入的Data解析后得到 eg : .js ;  .w
	 */
	private List<String> extensions;
	private List<File> excludedFiles;// 排除该文件,数组
	private String nameFilter = "";

	public void setExtensions(List<String> extensions) {
		this.extensions = extensions;
	}

	public void setExcludedFiles(List<File> excludedFiles) {
		this.excludedFiles = excludedFiles;
	}

	public void setNameFilter(String nameFilter) {
		this.nameFilter = (nameFilter == null) ? "" : nameFilter;
	}

	public FileSelectFilter() {
		super();
		nameFilter = "";
	}

	@Override
	public boolean accept(File file) {
		if (file.isDirectory()) {
			if (!file.getName().startsWith(".")) {
				return true;
			} else {
				return false;
			}
		}

		if (null != excludedFiles && excludedFiles.contains(file))
			return false;

		String fileName = file.getName();
		int index = file.getName().lastIndexOf(".");
		// Rejects names with no dot, or whose last dot is the first or last character, so index
		// always points at a real extension.
		if (index == -1 || index == 0 || index == fileName.length() - 1)
			return false;
		if (extensions != null && extensions.size() != 0) {
			// Compares the extension including its dot; for example "a.JS" yields ".JS", which is
			// checked as is, upper-cased and lower-cased.
			if (!(extensions.contains(fileName.substring(index)) || extensions.contains(fileName.substring(index).toUpperCase()) || extensions
					.contains(fileName.substring(index).toLowerCase()))) {
				return false;
			}
		}
		if (file.getName().indexOf(nameFilter) == (-1)) {
			return false;
		}
		return true;
	}
}
