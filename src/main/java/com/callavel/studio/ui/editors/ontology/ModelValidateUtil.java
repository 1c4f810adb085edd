/*
 * Checks one property value of a model element before an editor applies it. checkElementAttribute
 * returns an error text, or null when the value is valid. The public methods show a non-null
 * error, optionally prefixed, in an information dialog and return false. Only name, localName,
 * dataType, inverseOf and defaultValueExpr are checked; any other property passes.
 */
package com.callavel.studio.ui.editors.ontology;

import com.callavel.design.model.CommonValidator;
import com.callavel.design.model.MDocument;
import com.callavel.design.model.Model;
import com.callavel.design.model.ModelUtil;
import com.callavel.design.model.element.BaseMElement;
import com.callavel.design.model.element.Concept;
import com.callavel.design.model.element.HasRelation;
import com.callavel.design.model.element.IMElement;
import com.callavel.design.model.element.Relation;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * 模型元素属性校验：编辑器修改属性前调用，不合法时提示用户并返回false
 */
public class ModelValidateUtil {

	public static boolean validateElementAttribute(MDocument doc, IMElement element, String propName, Object value, Shell shell) {
		return validateElementAttributeWithMsg(doc, element, propName, value, shell, null);
	}

	/**
	 * @param msg 提示信息前缀(如出错的字段名)
	 */
	public static boolean validateElementAttributeWithMsg(MDocument doc, IMElement element, String propName, Object value, Shell shell,
			String msg) {
		// A null value is checked as the empty string.
		String error = checkElementAttribute(doc, element, propName, value == null ? "" : value.toString());
		if (error == null)
			return true;
		MessageDialog.openInformation(shell, "提示", msg == null ? error : msg + ": " + error);
		return false;
	}

	/**
	 * @return 错误信息，合法时返回null
	 */
	private static String checkElementAttribute(MDocument doc, IMElement element, String propName, String value) {
		if (propName.equals("name")) {
			try {
				// CommonValidator reports a bad name by throwing, and its message becomes the
				// error text.
				CommonValidator.validateElementAttribute(doc, (BaseMElement) element, "name", value);
			} catch (Exception e) {
				return e.getMessage();
			}
			// 概念和关系在整个模型中不能重名
			if (element instanceof Concept || element instanceof Relation) {
				Model model = ownerModel(doc);
				IMElement found = null;
				if (model != null)
					found = element instanceof Concept ? model.findConcept(value) : model.findRelation(value);
				// A clash counts only when the match is a different element in a different file;
				// file paths are compared after unifying slashes.
				if (found != null && found != element && !sameFile(found.getOwnerFile(), doc.getFileName()))
					return (element instanceof Concept ? "概念" : "关系") + value + "已经在文件" + found.getOwnerFile() + "中定义";
			}
		} else if (propName.equals("localName") && element instanceof HasRelation) {
			if (value.equals(""))
				return "别名不能为空";
			// The value must start with a letter or underscore, followed by letters, digits,
			// underscores or hyphens: "a-b_1" passes and "1a" fails.
			if (!value.matches("^[A-Za-z_][\\w\\-]*$"))
				return "别名不合法(只能包含数字、字母、下划线和中划线，且不能以数字开头): " + value;
			IMElement concept = element.getParentMElement();
			if (concept instanceof Concept) {
				// The value is compared with the sibling has-relations of the same concept,
				// skipping the element itself.
				for (HasRelation hr : ((Concept) concept).getHasRelationList()) {
					if (hr != element && value.equals(hr.getLocalName()))
						return "概念中已经有名为" + value + "的关系";
				}
			}
		} else if (propName.equals("dataType") && (element instanceof Relation || element instanceof HasRelation)) {
			if (value.equals(""))
				return element instanceof Relation ? "数据类型不能为空" : null;
			// A base type name, or a concept found in this document or the model, is accepted.
			if (ModelUtil.isBaseType(value) || findConcept(doc, value) != null)
				return null;
			return "数据类型不存在: " + value;
		} else if (propName.equals("inverseOf")) {
			if (value.equals(""))
				return null;
			if (findRelation(doc, value) == null)
				return "反向关系没有定义: " + value;
		} else if (propName.equals("defaultValueExpr")) {
			return CommonValidator.expressionCheck(value, ownerModel(doc));
		}
		return null;
	}

	private static boolean sameFile(String f1, String f2) {
		// Two nulls count as the same file; a single null does not.
		if (f1 == null || f2 == null)
			return f1 == f2;
		return f1.replace("\\", "/").equals(f2.replace("\\", "/"));
	}

	private static Model ownerModel(MDocument doc) {
		try {
			// A failing owner-model lookup is treated as no model, so the checks that need a model
			// are skipped.
			return doc.getOwnerModel();
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static Concept findConcept(MDocument doc, String name) {
		// The current document is searched first, so concepts defined here are found even when the
		// model lacks them.
		for (Concept c : doc.getConceptList()) {
			if (name.equals(c.getName()))
				return c;
		}
		Model model = ownerModel(doc);
		return model == null ? null : model.findConcept(name);
	}

	private static Relation findRelation(MDocument doc, String name) {
		for (Relation r : doc.getRelationList()) {
			if (name.equals(r.getName()))
				return r;
		}
		Model model = ownerModel(doc);
		return model == null ? null : model.findRelation(name);
	}
}
