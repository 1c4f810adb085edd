/*
 * Builds detached dom4j elements for form controls bound to a column of a data source, and parses
 * relation strings into DataRelation objects. createXformsControl maps a type code to one of eight
 * private builders. Each builder returns a new element whose ref attribute points at
 * data('<dataId>')/<colName>. Builders that add child elements take an id for each child from
 * genaId on the given XuiDataModel, so they depend on that model for the ids. parseRelation is
 * independent of the control builders.
 */
package com.callavel.ui.layoutgenerator;

import com.callavel.studio.ui.editors.xui.XuiDataModel;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class LayoutGenerator {
 
	// 命名空间
	public final static Namespace NS_XHTML = new Namespace("xhtml", "http://www.w3.org/1999/xhtml");
	public final static Namespace NS_XUI = new Namespace("xui", "http://www.callavel.com/xui");
	/**
	 * Prefix for most control elements built here; the grid and tree selects instead use an XHTML
	 * div as their outer element.
	 */
	public final static Namespace NS_XFORMS = new Namespace("xforms", "http://www.callavel.com/xforms");
	/**
	 * Used only for the event attribute on the trigger's action element.
	 */
	public final static Namespace NS_EVENT = new Namespace("ev", "http://www.w3.org/2001/xml-events");

	/**
	 * Type codes: "0" input, "1" output, "2" grid select, "3" tree select, "4" select1, "5"
	 * select, "6" trigger, "7" textarea. Any other code, including null, falls through to return
	 * null, so callers must check the result. dataModel is only read by builders that create
	 * children; input, output and textarea ignore it.
	 */
	public static Element createXformsControl(XuiDataModel dataModel, String dataId, String colName, String type) {

		if ("0".equals(type)) {
			return createInputControl(dataModel, dataId, colName);
		}
		if ("1".equals(type)) {
			return createOutputControl(dataModel, dataId, colName);
		}
		if ("2".equals(type)) {
			return createGridSelectControl(dataModel, dataId, colName);
		}
		if ("3".equals(type)) {
			return createTreeSelectControl(dataModel, dataId, colName);
		}
		if ("4".equals(type)) {
			return createSelect1Control(dataModel, dataId, colName);
		}
		if ("5".equals(type)) {
			return createSelectControl(dataModel, dataId, colName);
		}
		if ("6".equals(type)) {
			return createTriggerControl(dataModel, dataId, colName);
		}
		if ("7".equals(type)) {
			return createTextareaControl(dataModel, dataId, colName);
		}
		return null;
	}

	private static Element createInputControl(XuiDataModel dataModel, String dataId, String colName) {
		Element inputElement = DocumentHelper.createElement(new QName("input", NS_XFORMS));
		// The ref is plain string concatenation, e.g. dataId "main" and colName "fName" give
		// data('main')/fName.
		inputElement.addAttribute(new QName("ref"), "data('" + dataId + "')/" + colName);
		return inputElement;
	}

	private static Element createOutputControl(XuiDataModel dataModel, String dataId, String colName) {
		Element outputElement = DocumentHelper.createElement(new QName("output", NS_XFORMS));
		outputElement.addAttribute(new QName("ref"), "data('" + dataId + "')/" + colName);
		return outputElement;
	}

	private static Element createGridSelectControl(XuiDataModel dataModel, String dataId, String colName) {
		Element gridSelectElement = DocumentHelper.createElement(new QName("div", NS_XHTML));
		// The component attribute selects the gridSelect definition; the children below are added
		// in the order label, value, itemset.
		gridSelectElement.addAttribute(new QName("component"), "/UI/system/components/select.xbl.xml#gridSelect");
		gridSelectElement.addAttribute(new QName("ref"), "data('" + dataId + "')/" + colName);
		Element labelElement = DocumentHelper.createElement(new QName("label", NS_XFORMS));
		// Each child id comes from genaId with a prefix: "xuiLabel" for the label, "default" for
		// value and itemset, so one call makes three genaId requests.
		labelElement.addAttribute(new QName("id"), dataModel.genaId("xuiLabel"));
		gridSelectElement.add(labelElement);
		Element valueElement = DocumentHelper.createElement(new QName("value", NS_XFORMS));
		valueElement.addAttribute(new QName("id"), dataModel.genaId("default"));
		gridSelectElement.add(valueElement);
		Element itemsetElement = DocumentHelper.createElement(new QName("itemset", NS_XFORMS));
		itemsetElement.addAttribute(new QName("id"), dataModel.genaId("default"));
		gridSelectElement.add(itemsetElement);
		
		return gridSelectElement;
	}

	private static Element createTreeSelectControl(XuiDataModel dataModel, String dataId, String colName) {
		Element treeSelectElement = DocumentHelper.createElement(new QName("div", NS_XHTML));
		// Same structure as the grid select; only the component fragment differs.
		treeSelectElement.addAttribute(new QName("component"), "/UI/system/components/select.xbl.xml#treeSelect");
		treeSelectElement.addAttribute(new QName("ref"), "data('" + dataId + "')/" + colName);
		Element labelElement = DocumentHelper.createElement(new QName("label", NS_XFORMS));
		labelElement.addAttribute(new QName("id"), dataModel.genaId("xuiLabel"));
		treeSelectElement.add(labelElement);
		Element valueElement = DocumentHelper.createElement(new QName("value", NS_XFORMS));
		valueElement.addAttribute(new QName("id"), dataModel.genaId("default"));
		treeSelectElement.add(valueElement);
		Element itemsetElement = DocumentHelper.createElement(new QName("itemset", NS_XFORMS));
		itemsetElement.addAttribute(new QName("id"), dataModel.genaId("default"));
		treeSelectElement.add(itemsetElement);
		return treeSelectElement;
	}

	private static Element createSelect1Control(XuiDataModel dataModel, String dataId, String colName) {
		Element select1Element = DocumentHelper.createElement(new QName("select1", NS_XFORMS));
		select1Element.addAttribute(new QName("ref"), "data('" + dataId + "')/" + colName);
		// Two sample items are added, each with identical label and value text ("item1", then
		// "item2"). Every item, label and value gets its own genaId id, six calls in total.
		Element itemElement = DocumentHelper.createElement(new QName("item", NS_XFORMS));
		itemElement.addAttribute(new QName("id"), dataModel.genaId("selectItem"));
		Element itemLabelElement = DocumentHelper.createElement(new QName("label", NS_XFORMS));
		itemLabelElement.addAttribute(new QName("id"), dataModel.genaId("xuiLabel"));
		itemLabelElement.setText("item1");
		itemElement.add(itemLabelElement);
		Element itemValueElement = DocumentHelper.createElement(new QName("value", NS_XFORMS));
		itemValueElement.addAttribute(new QName("id"), dataModel.genaId("default"));
		itemValueElement.setText("item1");
		itemElement.add(itemValueElement);
		select1Element.add(itemElement);

		// The second item repeats the first with "item2" text, so the select starts with two
		// entries in that order.
		Element itemElement2 = DocumentHelper.createElement(new QName("item", NS_XFORMS));
		itemElement2.addAttribute(new QName("id"), dataModel.genaId("selectItem"));
		Element itemLabelElement2 = DocumentHelper.createElement(new QName("label", NS_XFORMS));
		itemLabelElement2.addAttribute(new QName("id"), dataModel.genaId("xuiLabel"));
		itemLabelElement2.setText("item2");
		itemElement2.add(itemLabelElement2);
		Element itemValueElement2 = DocumentHelper.createElement(new QName("value", NS_XFORMS));
		itemValueElement2.addAttribute(new QName("id"), dataModel.genaId("default"));
		itemValueElement2.setText("item2");
		itemElement2.add(itemValueElement2);
		select1Element.add(itemElement2);
		return select1Element;
	}

	private static Element createSelectControl(XuiDataModel dataModel, String dataId, String colName) {
		// Built exactly like select1, with the same two sample items; only the element name
		// differs.
		Element selectElement = DocumentHelper.createElement(new QName("select", NS_XFORMS));
		selectElement.addAttribute(new QName("ref"), "data('" + dataId + "')/" + colName);
		Element itemElement = DocumentHelper.createElement(new QName("item", NS_XFORMS));
		itemElement.addAttribute(new QName("id"), dataModel.genaId("selectItem"));
		Element itemLabelElement = DocumentHelper.createElement(new QName("label", NS_XFORMS));
		itemLabelElement.addAttribute(new QName("id"), dataModel.genaId("xuiLabel"));
		itemLabelElement.setText("item1");
		itemElement.add(itemLabelElement);
		Element itemValueElement = DocumentHelper.createElement(new QName("value", NS_XFORMS));
		itemValueElement.addAttribute(new QName("id"), dataModel.genaId("default"));
		itemValueElement.setText("item1");
		itemElement.add(itemValueElement);
		selectElement.add(itemElement);

		Element itemElement2 = DocumentHelper.createElement(new QName("item", NS_XFORMS));
		itemElement2.addAttribute(new QName("id"), dataModel.genaId("selectItem"));
		Element itemLabelElement2 = DocumentHelper.createElement(new QName("label", NS_XFORMS));
		itemLabelElement2.addAttribute(new QName("id"), dataModel.genaId("xuiLabel"));
		itemLabelElement2.setText("item2");
		itemElement2.add(itemLabelElement2);
		Element itemValueElement2 = DocumentHelper.createElement(new QName("value", NS_XFORMS));
		itemValueElement2.addAttribute(new QName("id"), dataModel.genaId("default"));
		itemValueElement2.setText("item2");
		itemElement2.add(itemValueElement2);
		selectElement.add(itemElement2);
		return selectElement;
	}

	private static Element createTriggerControl(XuiDataModel dataModel, String dataId, String colName) {
		Element triggerElement = DocumentHelper.createElement(new QName("trigger", NS_XFORMS));
		triggerElement.addAttribute(new QName("ref"), "data('" + dataId + "')/" + colName);
		Element labelElement = DocumentHelper.createElement(new QName("label", NS_XFORMS));
		labelElement.addAttribute(new QName("id"), dataModel.genaId("xuiLabel"));
		// The visible label text is fixed to "trigger".
		labelElement.setText("trigger");
		triggerElement.add(labelElement);
		// The action is created empty, with only an id and its event binding, and is added after
		// the label.
		Element actionElement = DocumentHelper.createElement(new QName("action", NS_XFORMS));
		actionElement.addAttribute(new QName("id"), dataModel.genaId("action"));
		// Placed in the ev namespace so DOMActivate follows the XML Events convention of binding
		// the action to activation of the trigger.
		actionElement.addAttribute(new QName("event", NS_EVENT), "DOMActivate");
		triggerElement.add(actionElement);
		return triggerElement;
	}

	private static Element createTextareaControl(XuiDataModel dataModel, String dataId, String colName) {
		// Like input and output, textarea has no children and needs no ids from the model.
		Element textareaElement = DocumentHelper.createElement(new QName("textarea", NS_XFORMS));
		textareaElement.addAttribute(new QName("ref"), "data('" + dataId + "')/" + colName);
		return textareaElement;
	}

	// 每项为逗号分隔的四段文本
	public static List parseRelation(List list) {
		// The list is raw, so each entry is cast to String; a non-String entry throws
		// ClassCastException, and an empty list returns an empty result.
		List<DataRelation> relationList = new ArrayList<DataRelation>();
		if (list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				String str = (String) list.get(i);
				// The limit of -1 keeps trailing empty fields, so "a,b,," yields four fields ("a",
				// "b", "", "") instead of two.
				String[] relation1 = str.split(",", -1);
				// Fields map by position, e.g. "a,b,c,d" gives DataRelation("a","b","c","d"). An
				// entry with fewer than four fields throws ArrayIndexOutOfBoundsException, and
				// fields past the fourth are ignored.
				DataRelation dataRelation1 = new DataRelation(relation1[0], relation1[1], relation1[2], relation1[3]);
				relationList.add(dataRelation1);
			}
		}
		// Output keeps the input order, one DataRelation per entry.
		return relationList;
	}

}
