/*
 * A mutable holder for a JavaScript library entry: a name, several path strings, a doc flag and
 * the dom4j Element it belongs to. Equality and hash code depend only on sourcePath, so two
 * entries with the same source path but different names count as one in sets and maps. Changing
 * sourcePath after putting an entry into a hashed collection leaves it under its old hash.
 */
package com.callavel.studio.widgets;

import org.dom4j.Element;

public class JSLibraryEntity {
	private String name;
	private String path;
	private String parentPath;
	private String localPath;
	private String sourcePath;
	private boolean doc;
	private Element ownerElement;

	public Element getOwenElement() {
		return ownerElement;
	}

	public void setOwenElement(Element ownerElement) {
		this.ownerElement = ownerElement;
	}

	public boolean isDoc() {
		return doc;
	}

	public void setDoc(boolean doc) {
		this.doc = doc;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	/**
	 * Two entries whose sourcePath is null are equal and both hash to 31*1+0 = 31.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((sourcePath == null) ? 0 : sourcePath.hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final JSLibraryEntity other = (JSLibraryEntity) obj;
		if (sourcePath == null) {
			if (other.sourcePath != null)
				return false;
		} else if (!sourcePath.equals(other.sourcePath))
			return false;
		return true;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getParentPath() {
		return parentPath;
	}

	public void setParentPath(String parentPath) {
		this.parentPath = parentPath;
	}
}
