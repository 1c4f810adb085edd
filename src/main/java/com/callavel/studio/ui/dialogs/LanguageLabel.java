/*
 * Read-only pair of a language and its label text, used as one row of a multi-language label list.
 */
package com.callavel.studio.ui.dialogs;

/**
 * 一种语言的标签(多语言标签对话框的一行)
 */
public class LanguageLabel {
	private String language;
	private String label;

	public LanguageLabel(String language, String label) {
		this.language = language;
		this.label = label;
	}

	public String getLanguage() {
		return language;
	}

	public String getLabel() {
		return label;
	}
}
