/*
 * Builds one detached dom4j element in the XHTML namespace that stands for a single form control
 * in a generated layout. createXformsControl picks a builder by control type, and each builder
 * follows the same three steps. First it sets id, class and component, with isQuick choosing
 * between the quick variant (id prefix plus "Q", a /UI/.../quick component path) and the mobile
 * variant (/mobileUI/.../mobile path). Then it sets data, ref and a fixed type attribute. The only
 * outside state touched is the model, whose genaId supplies each id, and the caller must attach
 * the returned element to a document.
 */
package com.callavel.ui.layoutgenerator;

import com.callavel.studio.ui.editors.xui.XuiDataModel;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class MobileLayoutGenerator {

	/** 命名空间 */
	public static final Namespace NS_XHTML = new Namespace("xhtml", "http://www.w3.org/1999/xhtml");
	public static final Namespace NS_XUI = new Namespace("xui", "http://www.callavel.com/xui");
	public static final Namespace NS_XFORMS = new Namespace("xforms", "http://www.callavel.com/xforms");
	public static final Namespace NS_EVENT = new Namespace("ev", "http://www.w3.org/2001/xml-events");
	
	/** 组件控件ID前缀*/
	private static final String INPUT_PREFIX = "input";
	private static final String OUTPUT_PREFIX = "output";
	private static final String SELECT_PREFIX = "select";
	private static final String RADIO_PREFIX = "radio";
	private static final String CHECKBOX_PREFIX = "checkbox";	
	private static final String TEXTAREA_PREFIX = "textarea";
	
	/**
	 * The match is exact and case-sensitive, so "Input", an unknown type or a null controlType all
	 * return null and the caller must check for it. The accepted strings are the same as
	 * IComponentName's first six MOBILEUI_ constants.
	 */
	public static org.dom4j.Element createXformsControl(XuiDataModel model, String data, String ref, String controlType,boolean isQuick){
		if("input".equals(controlType))
			return createInput(model, data, ref, isQuick);
		else if("output".equals(controlType))
			return createOutput(model, data, ref, isQuick);
		else if("select".equals(controlType))
			return createSelect(model, data, ref, isQuick);
		else if("radio".equals(controlType))
			return createRadio(model, data, ref, isQuick);
		else if("checkbox".equals(controlType))
			return createCheckbox(model, data, ref, isQuick);
		else if("textarea".equals(controlType))
			return createTextarea(model, data, ref, isQuick);
		else 
			return null;
	}
	
	
	private static org.dom4j.Element createInput(XuiDataModel model, String data, String ref, boolean isQuick){
		// An input is rendered as an xhtml div, not an input element.
		org.dom4j.Element result = DocumentHelper.createElement(new QName("div", NS_XHTML));
		if(isQuick){
			result.addAttribute(new QName("id"), model.genaId(INPUT_PREFIX+"Q"))
			.addAttribute(new QName("class"), "xui-input").addAttribute(new QName("component"), "/UI/system/components/quick/input.xbl.xml#inputQ");
		}else{
			result.addAttribute(new QName("id"), model.genaId(INPUT_PREFIX))
			.addAttribute(new QName("class"), "xui-input-m").addAttribute(new QName("component"), "/mobileUI/system/components/mobile/input.xbl.xml#input");
		}
		// dom4j's addAttribute skips or removes an attribute whose value is null, so a null data
		// or ref leaves that attribute off. The type is "inputQ" in both branches.
		result.addAttribute(new QName("data"), data)
		.addAttribute(new QName("ref"), ref)
		.addAttribute(new QName("type"), "inputQ");

		return result;
	}
	
	private static org.dom4j.Element createOutput(XuiDataModel model, String data, String ref, boolean isQuick){
		// An output is a span, and it is the only control given a fixed inline style,
		// "width:157px;".
		org.dom4j.Element result = DocumentHelper.createElement(new QName("span", NS_XHTML));
		if(isQuick){
			result.addAttribute(new QName("id"), model.genaId(OUTPUT_PREFIX+"Q"))
			.addAttribute(new QName("class"), "xui-outpu").addAttribute(new QName("component"), "/UI/system/components/quick/output.xbl.xml#outputQ");
		}else{
			result.addAttribute(new QName("id"), model.genaId(OUTPUT_PREFIX))
			.addAttribute(new QName("class"), "xui-outpu-m").addAttribute(new QName("component"), "/mobileUI/system/components/mobile/output.xbl.xml#output");
		}
		result.addAttribute(new QName("data"), data)
		.addAttribute(new QName("ref"), ref).addAttribute(new QName("style"), "width:157px;")
		.addAttribute(new QName("type"), "outputQ");

		return result;
	}
	
	private static org.dom4j.Element createSelect(XuiDataModel model, String data, String ref, boolean isQuick){
		// A select uses a real xhtml select element.
		org.dom4j.Element result = DocumentHelper.createElement(new QName("select", NS_XHTML));
		if(isQuick){
			result.addAttribute(new QName("id"), model.genaId(SELECT_PREFIX+"Q"))
			.addAttribute(new QName("class"), "xui-select").addAttribute(new QName("component"), "/UI/system/components/quick/select.xbl.xml#selectQ");
		}else{
			result.addAttribute(new QName("id"), model.genaId(SELECT_PREFIX))
			.addAttribute(new QName("class"), "xui-select-m").addAttribute(new QName("component"), "/mobileUI/system/components/mobile/select.xbl.xml#select");
		}
		result.addAttribute(new QName("data"), data)
		.addAttribute(new QName("ref"), ref)
		.addAttribute(new QName("type"), "selectQ");

		return result;
	}
	
	private static org.dom4j.Element createRadio(XuiDataModel model, String data, String ref, boolean isQuick){
		// Radio and checkbox get no class attribute, and both point at select.xbl.xml, differing
		// only in the fragment after "#".
		org.dom4j.Element result = DocumentHelper.createElement(new QName("div", NS_XHTML));
		if(isQuick){
			result.addAttribute(new QName("id"), model.genaId(RADIO_PREFIX+"Q"))
			.addAttribute(new QName("component"), "/UI/system/components/quick/select.xbl.xml#radioQ");
		}else{
			result.addAttribute(new QName("id"), model.genaId(RADIO_PREFIX))
			.addAttribute(new QName("component"), "/mobileUI/system/components/mobile/select.xbl.xml#radio");
		}
		result.addAttribute(new QName("data"), data)
		.addAttribute(new QName("ref"), ref)
		.addAttribute(new QName("type"), "radioQ");

		return result;
	}
	
	private static org.dom4j.Element createCheckbox(XuiDataModel model, String data, String ref, boolean isQuick){
		org.dom4j.Element result = DocumentHelper.createElement(new QName("div", NS_XHTML));
		if(isQuick){
			result.addAttribute(new QName("id"), model.genaId(CHECKBOX_PREFIX+"Q"))
			.addAttribute(new QName("component"), "/UI/system/components/quick/select.xbl.xml#checkboxQ");
		}else{
			result.addAttribute(new QName("id"), model.genaId(CHECKBOX_PREFIX))
			.addAttribute(new QName("component"), "/mobileUI/system/components/mobile/select.xbl.xml#checkbox");
		}
		result.addAttribute(new QName("data"), data)
		.addAttribute(new QName("ref"), ref)
		.addAttribute(new QName("type"), "checkboxQ");

		return result;
	}
	
		private static org.dom4j.Element createTextarea(XuiDataModel model, String data, String ref, boolean isQuick){
		org.dom4j.Element result = DocumentHelper.createElement(new QName("textarea", NS_XHTML));
		// The branch below writes component again for the same QName, and dom4j replaces the value
		// of an existing attribute. So the non-quick textarea ends up with the mobile path, and
		// this line only holds for the quick case.
		result.addAttribute(new QName("component"), "/UI/system/components/quick/textarea.xbl.xml#textareaQ");
		if(isQuick){
			result.addAttribute(new QName("id"), model.genaId(TEXTAREA_PREFIX+"Q"))
			.addAttribute(new QName("class"), "xui-textarea")
			.addAttribute(new QName("component"), "/UI/system/components/quick/textarea.xbl.xml#textareaQ");
		}else{
			result.addAttribute(new QName("id"), model.genaId(TEXTAREA_PREFIX))
			.addAttribute(new QName("class"), "xui-textarea-m")
			.addAttribute(new QName("component"), "/mobileUI/system/components/mobile/textarea.xbl.xml#textarea");
		}
		result.addAttribute(new QName("data"), data)
		.addAttribute(new QName("ref"), ref)
		.addAttribute(new QName("type"), "textareaQ");

		return result;
	}
}
