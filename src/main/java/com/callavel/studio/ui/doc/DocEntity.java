/*
 * Holds one documentation entry that DocParser.parse reads from an xdoc comment block: its name,
 * kind, description, return info, example and parameters. Each is kept both as cleaned text and as
 * the raw tag section. The class has no logic beyond getters and setters, and every field stays
 * null until the parser fills it.
 */
package com.callavel.studio.ui.doc;

import java.util.List;

public class DocEntity {

	private String name;
	/**
	 * Each *Item field holds the raw tag section, tag word included, with newlines and tabs
	 * removed. Its paired field holds the same text with the tag prefix stripped.
	 */
	private String nameItem;
	private String kind;
	private String kindItem;
	private String description;
	private String descriptionItem;
	private List<DocEntityParam> params;
	private List<String> paramItems;
	/**
	 * Either "function" or "class", or null when the block has neither tag.
	 */
	private String type;
	private DocReturns returns;
	private String returnsItem;
	private String example;
	private String exampleItem;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getNameItem() {
		return nameItem;
	}

	public void setNameItem(String nameItem) {
		this.nameItem = nameItem;
	}

	public String getKindItem() {
		return kindItem;
	}

	public void setKindItem(String kindItem) {
		this.kindItem = kindItem;
	}

	public String getDescriptionItem() {
		return descriptionItem;
	}

	public void setDescriptionItem(String descriptionItem) {
		this.descriptionItem = descriptionItem;
	}

	public List<String> getParamItems() {
		return paramItems;
	}

	public void setParamItems(List<String> paramItems) {
		this.paramItems = paramItems;
	}

	public String getReturnsItem() {
		return returnsItem;
	}

	public void setReturnsItem(String returnsItem) {
		this.returnsItem = returnsItem;
	}

	public String getExampleItem() {
		return exampleItem;
	}

	public void setExampleItem(String exampleItem) {
		this.exampleItem = exampleItem;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<DocEntityParam> getParams() {
		return params;
	}

	public void setParams(List<DocEntityParam> params) {
		this.params = params;
	}

	public DocReturns getReturns() {
		return returns;
	}

	public void setReturns(DocReturns returns) {
		this.returns = returns;
	}

	public String getExample() {
		return example;
	}

	public void setExample(String example) {
		this.example = example;
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	@Override
	public String toString() {
		return super.toString();
	}

}
