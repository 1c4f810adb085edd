/*
 * Contract shared by every element of a model file: tree links to parent, children and owning
 * document, named properties with a per-property modification flag, free user data keyed by
 * string, and storage for unrecognised extension content.
 */
package com.callavel.design.model.element;

import com.callavel.design.model.MDocument;

import java.util.List;

/**
 * 模型元素接口：模型文件(*.m)中的每一个元素都对应一个IMElement
 */
public interface IMElement {

	/**
	 * 按属性名(如"concept"、"hasRelation")加入子元素
	 */
	public void addChild(String propName, IMElement child);

	public void removeChild(IMElement child);

	public List getAllChild();

	public IMElement getParentMElement();

	public void setParentMElement(IMElement parent);

	/**
	 * Detached elements can return null here; HasRelation and Table check for that before they use
	 * the document's model.
	 */
	public MDocument getOwnerMDocument();

	public void setOwnerMDocument(MDocument doc);

	public String getOwnerModelName();

	public String getOwnerFile();

	/**
	 * xml中的标签名，如has-relation
	 */
	public String getTagName();

	public Object getProperty(String name);

	public void setProperty(String name, Object value);

	/**
	 * Reports the modification state kept for the named property.
	 */
	public boolean getPropModifyState(String name);

	public Object getUserData(String key);

	public void setUserData(String key, Object value);

	/**
	 * 保存不认识的子元素(扩展元素)
	 */
	public void addExt(String namespace, String name, String xml, boolean element);
}
