/*
 * A tree node wrapping a File, with a parent link and a mutable child list; it holds the filtered
 * tree that applyFilter builds. Equality and hash code depend only on the wrapped File, so two
 * nodes for the same path match each other in list lookups.
 */
package com.callavel.studio.ui.dialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SingleFileSelectFile {
	private SingleFileSelectFile parent;
	private File file;
	/**
	 * The child list starts empty rather than null, so a new node reports no children.
	 */
	private List<SingleFileSelectFile> childs = new ArrayList<SingleFileSelectFile>();

	public SingleFileSelectFile() {
		super();
	}

	public SingleFileSelectFile(File file) {
		super();
		this.file = file;
	}

	public SingleFileSelectFile getParent() {
		return parent;
	}

	public void setParent(SingleFileSelectFile parent) {
		this.parent = parent;
	}

	public List<SingleFileSelectFile> getChilds() {
		return childs;
	}

	public void setChilds(List<SingleFileSelectFile> childs) {
		this.childs = childs;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((file == null) ? 0 : file.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SingleFileSelectFile other = (SingleFileSelectFile) obj;
		if (file == null) {
			if (other.getFile() != null)
				return false;
		} else if (!file.equals(other.getFile()))
			return false;
		return true;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

}
