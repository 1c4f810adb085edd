/*
 * Checks a parsed XUI element tree against the property definitions of each element's component,
 * and records problems through ModelProblemManager with a row and column taken from position user
 * data on the DOM. check parses the file, clears the per-run model cache and walks the tree with
 * checkElement. For each element, checkElement runs the component's own validate and then sends
 * each property through checkDependentProperty, which validates a property's dependOn property
 * first and uses that outcome to decide whether the dependent is checked at all. checkAttribute
 * then applies the property rules in a fixed order, mostly only while earlier rules passed. Model
 * references are resolved against business models parsed from the BIZ path and cached by module
 * name in a static map that every call shares.
 */
package com.callavel.studio.ui.check;

import com.callavel.design.model.Model;
import com.callavel.design.model.ModelParser;
import com.callavel.design.model.ModelProblem;
import com.callavel.design.model.ModelProblemManager;
import com.callavel.design.model.element.Action;
import com.callavel.design.model.element.BusinessActivity;
import com.callavel.design.model.element.Concept;
import com.callavel.design.model.element.HasRelation;
import com.callavel.design.model.element.StaticActivity;
import com.callavel.design.model.kql.QConcept;
import com.callavel.design.model.kql.QRelation;
import com.callavel.studio.ui.editors.xui.IComponent;
import com.callavel.studio.ui.editors.xui.PropertyItem;
import com.callavel.studio.ui.editors.xui.W3cDocumentHelper;
import com.callavel.studio.ui.editors.xui.XuiDataModel;
import com.callavel.studio.ui.editors.xui.XuiElement;
import com.callavel.studio.util.CommonUtil;
import com.callavel.studio.util.StudioConfig;
import com.callavel.studio.util.XPathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XuiFileChecker {
	
	/**
	 * Parsed business models, keyed by module name. check clears the map at the start of each run,
	 * so a file is checked against the models as they are on disk at that time. A null result is
	 * stored as well, but get returns null either way, so a module whose parse failed is parsed
	 * again on its next lookup.
	 */
	private static Map<String, Model> modelCache = new HashMap<String, Model>();
	/**
	 * Units accepted after a number in length-valued style entries. They are compared exactly,
	 * after isUnsupportedCssUnit cuts the unit at its first space.
	 */
	private static List<String> cssUnits = new ArrayList<String>();
	/**
	 * Matches a signed number whose first digit is 1-9, with an optional fraction, e.g. "-10.5". A
	 * leading zero, as in "0px" or "05px", never gives a match at position 0, so such values are
	 * not unit-checked.
	 */
	private static Pattern numberPattern = Pattern.compile("[+-]?[1-9]+[0-9]*(\\.[0-9]+)?");
	
	static {
		cssUnits.add("px");
		cssUnits.add("%");
		cssUnits.add("pt");
		cssUnits.add("in");
		cssUnits.add("cm");
		cssUnits.add("mm");
		cssUnits.add("pc");
		cssUnits.add("em");
		cssUnits.add("ex");
	}
	
	public static void clearModelCache() {
		modelCache.clear();
	}

	/**
	 * Returns the cached model for the module, or parses it from the BIZ path. Any parse exception
	 * yields null, and the reference checks in this class then return false without recording a
	 * problem.
	 */
	public static Model getModel(String moduleName) {
		Model model = modelCache.get(moduleName);
		if(model == null){
			try {
				model = ModelParser.parseModel(StudioConfig.getBIZPath(), moduleName);
			} catch (Exception e) {
				model = null;
			} 
			modelCache.put(moduleName, model);
		}
		
		return model;
	}

	/**
	 * Resets the model cache before parsing so that references resolve against current models,
	 * then builds the XuiDataModel over the parsed DOM. The path passed down is made relative by
	 * removing the studio root path, e.g. root "/ws" and "/ws/UI/a.xui" give "/UI/a.xui".
	 */
	public static void check(String xuiFile) {
		Map namespaceMap = new HashMap();
		
		clearModelCache();
		
		Document doc = XuiFileParser.parse(xuiFile);
		XuiDataModel dataModel = new XuiDataModel(xuiFile);
		dataModel.setXmlDocument(doc);
		
		// Each root attribute is looked up by name in namespaceMap. A problem is reported at 1:1
		// only when a non-empty required value exists and differs from the attribute's value.
		NamedNodeMap nodeMap  = doc.getDocumentElement().getAttributes();
		for (int i = 0; i < nodeMap.getLength(); i++) {
			Node attribute = nodeMap.item(i);
			String requiredValue = (String)namespaceMap.get(attribute.getNodeName());
			if(requiredValue != null && !"".equals(requiredValue) && !requiredValue.equals(attribute.getNodeValue())){
				ModelProblemManager.addProblem("", xuiFile, "命名空间:" + attribute.getNodeValue() + "不正确，应该为：" + requiredValue, ModelProblem.ERROR, 1, 1);
			}
		}
		
		String rootPath = StudioConfig.getRootPath(dataModel.getXuiFilePath());
		String xuiPath = dataModel.getXuiFilePath().replace(rootPath, "");
		checkElement(dataModel.getRootElement(), dataModel.getModuleName(), xuiPath);
	}

	/**
	 * Validates one element and then recurses depth-first; a null element ends the branch.
	 */
	public static void checkElement(XuiElement element, String moduleName, String filePath){
		if (element != null) {
			boolean validateCondition = true;
			// An element-level checkup condition is an XPath expression evaluated as a boolean
			// against the element's DOM node. When it is false or gives no result, the component
			// and property checks are skipped, but the children are still visited.
			String condition = element.getCheckupCondition();
			if(condition != null && !"".equals(condition)){
				Element originElement = element.getOriginElement();
				Object value = XPathUtil.selectSingleNode(originElement, condition, XPathConstants.BOOLEAN);
				if(value == null || Boolean.FALSE.equals(value)){
					validateCondition = false;
				}
			}
			if(validateCondition){
				IComponent component = element.getComponent();
				if (component != null) {
					component.validate(element);
				}
				// Holds each property's outcome. A property already validated as another
				// property's dependency is then not checked or reported twice, and dependents can
				// read its result.
				Map<String,Boolean> validatedPropertyMap = new HashMap<String,Boolean>();
				List<PropertyItem> propertyList = element.getPropertyList();
				for (PropertyItem propertyItem : propertyList) {
					String name = propertyItem.getName();
					if(validatedPropertyMap.containsKey(name) || "component-name".equals(name)){
						continue;
					}
					// An empty original value counts as absent (null) unless the attribute really
					// exists on the DOM element. A missing attribute therefore skips the non-null
					// rules in checkAttribute, while an explicitly empty one is tested against
					// allowEmpty.
					String value = propertyItem.getOriginalValue();
					if("".equals(value) && !element.getOriginElement().hasAttribute(name)){
						value = null;
					}
					boolean newValue = checkDependentProperty(element, name, value, validatedPropertyMap, moduleName, filePath);
					validatedPropertyMap.put(name, newValue);
				}
			}
			for (XuiElement child : element.getChildren()) {
				// Inner-component children are visited only when this element asks for it;
				// ordinary children always are, whether or not this element's own condition held.
				boolean checkInnerComponent = element.getValidateInnerComponent();
				if (checkInnerComponent || !child.isInnerComponent()) {
					checkElement(child, moduleName, filePath);
				}
			}
		}
	}
	/**
	 * Accepts a name whose first character is a letter, underscore or hyphen and whose other
	 * characters are word characters or hyphens. "_a-1" passes; "1a" and "a.b" fail. An empty
	 * string fails because the first character is required.
	 */
	public static boolean namingCheck(String naming){
		return naming.matches("^[A-Za-z_-](-|\\w)*$");
	}
	
	private static boolean checkReference(XuiElement element, PropertyItem propertyItem, String moduleName, String filePath,
			String type, String value, int row, int column) {
		// Dispatches on the prefix of the reference type. "ActionPath" must be tested before
		// "Action", because it also starts with "Action". An unknown type passes.
		boolean flag = true;
		if(type.startsWith("ActionPath")){
			boolean valid = false;
			String[] paths = value.split("/");
			Model model = getModel(moduleName);
			if(model == null){
				return false;
			}
			// The last path segment is the action id. The value is valid only if the owner model
			// name plus "/" plus that id rebuilds it exactly: for an action act owned by mod,
			// "mod/act" passes and "other/act" fails.
			String actionId = paths[paths.length - 1];
			Action action = model.findAction(actionId);
			if (action != null && (action.getOwnerModelName() + "/" + actionId).equals(value)) {
				valid = true;
			}
			if (!valid) {
				ModelProblemManager.addProblem(moduleName, filePath, "找不到Action: " + value, ModelProblem.ERROR, row, column);
			}
			flag = valid;
		} else if(type.startsWith("Action")){
			Model model = getModel(moduleName);
			if(model == null){
				return false;
			}
			Action action = model.findAction(value);
			if(action == null){
				ModelProblemManager.addProblem(moduleName, filePath, "找不到Action: " + value, ModelProblem.ERROR, row, column);
				flag = false;
			}
		} else if(type.startsWith("Concept")){
			Model model = getModel(moduleName);
			if(model == null){
				return false;
			}
			// With a reference context, the text before the first "/" names a property. It is
			// searched for on this element and then on each ancestor, and the nearest holder
			// supplies the action.
			String property = propertyItem.getRefContext();
			//如果设置了动作作为上下文, 则按照动作的主概念来判断
			if (property != null) {
				String contextName = property;
				if(contextName.indexOf("/")>=0){
					contextName = contextName.substring(0, contextName.indexOf("/"));
				}
				String actionId = null;
				XuiElement currentElement = element;
				while(currentElement != null){
					if(currentElement.hasProperty(contextName)){
						actionId = currentElement.getProperyValue(contextName);
						break;
					}
					currentElement = currentElement.getParentElement();
				}
				// After any path prefix is cut from the action id, the value must equal that
				// action's main concept name. When no element holds the property or the action is
				// not found, the value is accepted.
				if(actionId != null){
					if(actionId.contains("/")){
						actionId = actionId.substring(actionId.lastIndexOf("/") + 1);
					}
					Action action = model.findAction(actionId);
					if (action != null) {
						QConcept keyQConcept = action.getMainQConcept();
						if(!(value.equals(keyQConcept.getName()))){
							ModelProblemManager.addProblem(moduleName, filePath, "找不到Concept: " + value, ModelProblem.ERROR, row, column);
							return false;
						}
					}
				}
			} else {
				Concept concept = model.findConcept(value);
				if(concept == null){
					ModelProblemManager.addProblem(moduleName, filePath, "找不到Concept: " + value, ModelProblem.ERROR, row, column);
					flag = false;
				}
			}
		} else if(type.startsWith("Relation")){
			flag = checkRelationReference(element, propertyItem, moduleName, filePath, type, value, row, column);
		} else if(type.startsWith("Mapping")){
			Model model = getModel(moduleName);
			if(model == null){
				return false;
			}
			if(model.findMapping(value) == null){
				ModelProblemManager.addProblem(moduleName, filePath, "找不到Mapping: " + value, ModelProblem.ERROR, row, column);
				flag = false;
			}
		} else if(type.startsWith("Process")){
			Model model = getModel(moduleName);
			if(model == null){
				return false;
			}
			com.callavel.design.model.element.Process process = model.findProcess(value);
			if(process == null){
				ModelProblemManager.addProblem(moduleName, filePath, "找不到Process: " + value, ModelProblem.ERROR, row, column);
				flag = false;
			}
		} else if(type.startsWith("Activity")){
			flag = checkActivityReference(element, propertyItem, moduleName, filePath, type, value, row, column);
		}
		
		return flag;
	}

	private static boolean checkActivityReference(XuiElement element, PropertyItem propertyItem, String moduleName,
			String filePath, String type, String value, int row, int column) {
		// Without a reference context the value is accepted. Otherwise the process id comes from
		// the nearest element, starting with this one, that has the context property. The value
		// must name one of that process's static or business activities.
		boolean flag = true;
		// 如果设置了依赖的流程，则按照流程中的活动名称来判断
		String property = propertyItem.getRefContext();
		if (property != null) {
			String contextName = property;
			if (contextName.indexOf("/") >= 0) {
				contextName = contextName.substring(0, contextName.indexOf("/"));
			}
			String activities = "";
			Model model = getModel(moduleName);
			if (model == null) {
				return false;
			}
			String processId = null;
			XuiElement currentElement = element;
			while (currentElement != null) {
				if (currentElement.hasProperty(contextName)) {
					processId = currentElement.getProperyValue(contextName);
					break;
				}
				currentElement = currentElement.getParentElement();
			}
			
			// If no process is found, the name list stays empty and splits into a single empty
			// name, so every non-empty value is reported.
			com.callavel.design.model.element.Process process = model.findProcess(processId);
			if (process != null) {
				for (StaticActivity staticActivity : (List<StaticActivity>) (List) process.getStaticActivityList()) {
					String name = staticActivity.getName();
					if (!"".equals(activities)) {
						activities += ",";
					}
					activities += name;
				}
				for (BusinessActivity businessActivity : (List<BusinessActivity>) (List) process.getBusinessActivityList()) {
					String name = businessActivity.getName();
					if (!"".equals(activities)) {
						activities += ",";
					}
					activities += name;
				}
			}
			
			String[] usedActivities = activities.split(",");
			// A "/m" flag in the type makes the value a comma list that is checked name by name,
			// with each missing name recorded separately. Names are not trimmed, so "a, b" looks
			// up " b".
			if (type.contains("/m")) {
				String[] values = value.split(",");
				for (String val : values) {
					if (!containsString(usedActivities, val)) {
						ModelProblemManager.addProblem(moduleName, filePath, "找不到Activity: " + val, ModelProblem.ERROR, row, column);
						flag = false;
					}
				}
			} else {
				if (!containsString(usedActivities, value)) {
					ModelProblemManager.addProblem(moduleName, filePath, "找不到Activity: " + value, ModelProblem.ERROR, row, column);
					flag = false;
				}
			}
		}
		
		return flag;
	}

	private static boolean checkRelationReference(XuiElement element, PropertyItem propertyItem, String moduleName, String filePath,
			String type, String value, int row, int column) {
		// Builds a comma-joined list of permitted relation names from the reference context, then
		// checks the value against it the same way checkActivityReference does. The flag after "/"
		// in the context decides where the names come from. Without a context the value is
		// accepted.
		boolean flag = true;
		// 如果设置了依赖的数据，则按照数据中的关系信息来判断
		String property = propertyItem.getRefContext();
		if (property != null) {
			String dataId = property;
			if (dataId.indexOf("/") >= 0) {
				dataId = dataId.substring(0, dataId.indexOf("/"));
			}
			String relations = "";
			Model model = getModel(moduleName);
			if (model == null) {
				return false;
			}
			// With "/c", the nearest holder of the context property gives a concept name, and that
			// concept's declared has-relations are allowed.
			if(property.contains("/c")){
				String conceptName = null;
				XuiElement currentElement = element;
				while(currentElement != null){
					if(currentElement.hasProperty(dataId)){
						conceptName = currentElement.getProperyValue(dataId);
						break;
					}
					currentElement = currentElement.getParentElement();
				}
				Concept concept = model.findConcept(conceptName);
				if (concept != null) {
					for (HasRelation hasRelation : (List<HasRelation>) (List) concept.getHasRelationList()) {
						String name = hasRelation.getRelation();
						if (!"".equals(relations)) {
							relations += ",";
						}
						relations += name;
					}
				}
			} else if(property.contains("/d")){
				// With "/d", the nearest holder gives the id of a data element in this same
				// document, and that element's declaration supplies the names.
				String actionName = null;
				XuiElement currentElement = element;
				while(currentElement != null){
					if(currentElement.hasProperty(dataId)){
						actionName = currentElement.getProperyValue(dataId);
						break;
					}
					currentElement = currentElement.getParentElement();
				}
				Element originElement = element.getOriginElement();
				Document doc = originElement.getOwnerDocument();
				Node ele = XPathUtil.selectSingleNode(doc.getDocumentElement(), "//*[@id='" + actionName + "']");
				if(ele != null){
					Node columnNode = ele.getAttributes().getNamedItem("columns");
					// Without a columns attribute, rowid and rowID are always allowed, plus the
					// list in the relations attribute; e.g. relations="a,b" gives
					// "rowid,rowID,a,b". If that attribute is empty, the aliases from the reader
					// child's action are added instead.
					if(columnNode == null){
						relations = "rowid,rowID";
						Node relationNode = ele.getAttributes().getNamedItem("relations");
						String rel = "";
						if(relationNode != null){
							rel = relationNode.getTextContent().trim();
						}
						if("".equals(rel)){
							Node readerNode = XPathUtil.selectSingleNode(ele, "*[local-name()='reader']/@action");
							if(readerNode != null){
								actionName = readerNode.getTextContent();
								if(actionName.contains("/")){
									actionName = actionName.substring(actionName.lastIndexOf("/")+1);
								}
								Action action = model.findAction(actionName);
								if(action != null){
									List<QRelation> relationList = getActionRelations(action);
									for (QRelation qRelation : relationList) {
										if(!"".equals(relations)){
											relations += ",";
										}
										relations += qRelation.getAlias();
									}
								}
							}
						} else {
							relations += "," + rel;
						}
					} else {
						// A columns attribute replaces the list entirely, rowid included.
						String tt = columnNode.getTextContent();
						relations = tt;
					}
					// Relations named by calculate-relation children are allowed in both cases
					// above.
					List<Node> sss = XPathUtil.selectNodes(ele, "*[local-name()='calculate-relation']");
					for (int i=0;i < sss.size();i++) {
						Node n = sss.get(i);
						Node attr = n.getAttributes().getNamedItem("relation");
						if(attr != null){
							if(!"".equals(relations)){
								relations += ",";
							}
							relations += attr.getTextContent();
						}
					}
				}
			} else {
				// Otherwise the nearest holder names an action, and the aliases of every relation
				// in its query are allowed.
				String actionName = null;
				XuiElement currentElement = element;
				while(currentElement != null){
					if(currentElement.hasProperty(dataId)){
						actionName = currentElement.getProperyValue(dataId);
						break;
					}
					currentElement = currentElement.getParentElement();
				}
				if(actionName != null){
					if(actionName.contains("/")){
						actionName = actionName.substring(actionName.lastIndexOf("/") + 1);
					}
					Action action = model.findAction(actionName);
					if (action != null) {
						List<QRelation> relationList = getActionRelations(action);
						for (QRelation qRelation : relationList) {
							if(!"".equals(relations)){
								relations += ",";
							}
							relations += qRelation.getAlias();
						}
					}
				}
			}
			
			String[] usedRelations = relations.split(",");
			if (type.contains("/m")) {
				String[] values = value.split(",");
				for (String val : values) {
					if (!containsString(usedRelations, val)) {
						ModelProblemManager.addProblem(moduleName, filePath, "找不到Relation: " + val, ModelProblem.ERROR, row, column);
						flag = false;
					}
				}
			} else {
				if (!containsString(usedRelations, value)) {
					ModelProblemManager.addProblem(moduleName, filePath, "找不到Relation: " + value, ModelProblem.ERROR, row, column);
					flag = false;
				}
			}
		}
		
		return flag;
	}

	private static boolean checkUniqueness(XuiElement element, PropertyItem propertyItem, String moduleName,
			String filePath, String propertyName, String value, int row, int column) {
		// Counts the elements whose attribute of this name equals the value. The element itself is
		// one of them, so more than one match means a duplicate. Global scope applies to
		// properties flagged unique in global and always to xid. With neither uniqueness flag set,
		// the check is skipped.
		boolean flag = true;
		Element e = null;
		if(propertyItem.isUniqueInGlobal() || "xid".equals(propertyName)){
			e = element.getOriginElement().getOwnerDocument().getDocumentElement();
		} else if(propertyItem.isUniqueInParent()){
			XuiElement parentElement = element.getParentElement();
			e = parentElement.getOriginElement();
		}
		if(e != null){
			List<Element> answer = XPathUtil.selectElementNodes(e, "//*[@" + propertyName + "='" + value + "']");
			if (answer.size() > 1) {
				ModelProblemManager.addProblem(moduleName, filePath, propertyName + " 重复: " + value, ModelProblem.ERROR, row, column);
				flag = false;
			}
		}
		return flag;
	}
	
	/**
	 * Returns the value attribute of the static-data entry in the property's list editor config,
	 * or "" when there is no config or no entry.
	 */
	private static String getStaticDataValue(PropertyItem propertyItem){
		String staticDataValue = "";
		org.dom4j.Element configElement = propertyItem.getListEditorConfig();
		propertyItem.getDlgEditorConfig();
		if (configElement != null) {
			org.dom4j.Element staticDataElement = 
				(org.dom4j.Element)configElement.selectSingleNode("static-data");
			if(staticDataElement != null){
				staticDataValue = staticDataElement.attributeValue("value");
			}
		}
		return staticDataValue;
	}

	private static boolean checkEnumValue(PropertyItem propertyItem, String moduleName, String filePath,
			String enumType, String value, int row, int column) {
		// The enum type has the form list/flags, e.g. "a:Alpha,b:Beta/m". An empty list part, or a
		// type starting with "/", takes the list from static data instead. A null list skips the
		// check.
		boolean flag = true;
		
		String enumValue = null;
		if("".equals(enumType.trim()) || enumType.trim().startsWith("/")){
			enumValue = getStaticDataValue(propertyItem);
		} else {
			if(enumType.contains("/")){
				enumValue =  enumType.substring(0, enumType.indexOf("/")).trim();
			} else {
				enumValue =  enumType.trim();
			}
		}
		
		if(enumValue != null){
			boolean enumFlag = false;
			// Each entry's text before ":" is the allowed value, and {comma} and {semicolon} are
			// turned back into "," and ":" only after the list is split. The "/i" flag lowercases
			// both sides.
			String enumVal = value;
			if(enumType.contains("/i")){
				enumValue = enumValue.toLowerCase();
				enumVal = enumVal.toLowerCase();
			}
			boolean multiFlag = false;
			if(enumType.contains("/m")){
				multiFlag = true;
			}
			// Every listed value must match an entry: with entries a and b, "a,b" passes, while
			// "a,c" stops at c and fails. Input items are compared untrimmed against trimmed
			// entries.
			if(multiFlag){
				String[] values = enumValue.split(",");
				String[] enumVals = enumVal.split(",");
				for (String v : enumVals) {
					enumFlag = false;
					for (int i = 0; i < values.length; i++) {
						String ev = values[i];
						if(ev.contains(":")){
							ev = ev.substring(0, ev.indexOf(":"));
						}
						ev = ev.replaceAll("\\{comma\\}", ",");
						ev = ev.replaceAll("\\{semicolon\\}", ":");
						if(ev.trim().equals(v)){
							enumFlag = true;
							break;
						}
					}
					if(!enumFlag){
						break;
					}
				}
			} else {
				String[] values = enumValue.split(",");
				// Any layout-type value containing "excel" is accepted without consulting the
				// list.
				if (propertyItem.getName().equals("layout-type") && enumVal.contains("excel")) {
					enumFlag = true;
				} else {
					for (String v : values) {
						if(v.contains(":")){
							v = v.substring(0, v.indexOf(":"));
						}
						v = v.replaceAll("\\{comma\\}", ",");
						v = v.replaceAll("\\{semicolon\\}", ":");
						if(v.trim().equals(enumVal)){
							enumFlag = true;
							break;
						}
					}
				}
			}
			
			if(!enumFlag){
				ModelProblemManager.addProblem(moduleName, filePath, propertyItem.getRealPropName() + "取值错误: " + value, ModelProblem.ERROR, row, column);
			}
			flag = enumFlag;
		}
		
		return flag;
	}
	
	/**
	 * Accepts every value, so data-bound properties never fail at this step.
	 */
	private static boolean checkAlwaysValid(XuiElement element, PropertyItem propertyItem, String moduleName, String filePath, String value,
			int i, int j) {
		return true;
	}

	/**
	 * Flattens the relations of every concept in the action's query, in concept order; a null
	 * action gives an empty list.
	 */
	public static List<QRelation> getActionRelations(Action action){
		List<QRelation> relations = new ArrayList<QRelation>();
		if(action != null){
			List<QConcept> qConcepts = action.getKql().getQConceptList();
			for (QConcept qConcept : qConcepts) {
				List<QRelation> qRelations = qConcept.getQRelationList();
				relations.addAll(qRelations);
			}
		}
		return relations;
	}
	
	private static boolean checkValueType(String moduleName, String filePath,
			String dataType, String propertyName, String value, int row, int column) {
		// Only the integer and boolean types are enforced; any other type passes. Integer uses
		// Integer.valueOf, so "12" passes while "12.5" and "3000000000" (beyond int range) fail.
		// Boolean accepts exactly "true" or "false", so "True" fails.
		boolean flag = true;
		if("integer".equals(dataType)){
			try {
				Integer.valueOf(value);
			} catch (Exception e) {
				ModelProblemManager.addProblem(moduleName, filePath, "属性值必须是整型: " + propertyName, ModelProblem.ERROR, row, column);
				flag = false;
			}
		} else if("boolean".equals(dataType)){
			if(!"true".equals(value) && !"false".equals(value) ){
				ModelProblemManager.addProblem(moduleName, filePath, "属性值必须是布尔型: " + propertyName, ModelProblem.ERROR, row, column);
				flag = false;
			}
		}
		return flag;
	}
	
	private static String getValuePosition(Element e, PropertyItem propertyItem){
		String path = propertyItem.getPath();
		if(path != null && !"".equals(path) && !"text()".equals(path) && !"tagName()".equals(path)){
			String[] paths = path.split("/");
			Element currEle = e;
			for (String p : paths) {
				if(p.startsWith("@")){
					String attrName = p.substring(1);
					String result = (String)currEle.getUserData(attrName + "_position");
					if(result != null){
						return result;
					} else {
						return (String)currEle.getUserData("position");
					}
				} else if("text()".equals(p) || "tagName()".equals(p)){
					return (String)currEle.getUserData("position");
				} else {
					int tt = p.indexOf(":");
					if(tt != -1){
						p = p.substring(tt+1);
					}
					Element ee = W3cDocumentHelper.getFirstChildXmlElementByTag(currEle,p);
					if(ee != null){
						XuiElement xe = (XuiElement)ee.getUserData("owerXuiElement");
						if(xe != null){
							ee = xe.getOriginElement();
						}
					}
					currEle = ee;
					if(currEle == null){
						break;
					}
				}
			}
		}
		// Reached when there is no usable path, a child is missing, or the path ends without an
		// attribute or text step. The property's own attribute position on e is used, and then e's
		// position.
		String realName = propertyItem.getRealPropName();
		String result = (String)e.getUserData(realName + "_position");
		if(result != null){
			return result;
		}
		return (String)e.getUserData("position");
	}
	
	private static boolean attributeExists(Element element, String condition){
		int lastIndex = condition.lastIndexOf("@");
		int lastEqual = condition.lastIndexOf("=");
		if(lastIndex != -1 && lastEqual != -1){
			String attName = condition.substring(lastIndex + 1, lastEqual).trim();
			if(element.hasAttribute(attName)){
				return true;
			}else{
				return false;
			}
		}else{
			return true;
		}
	}

	/**
	 * Returns whether the property passed; a property that was skipped counts as passed. Its
	 * dependOn property is validated first, recursively and memoized in validatedPropertyMap, and
	 * a failed dependency skips this property. The dependency is checked with its current property
	 * value, while the main loop passes the original value.
	 */
	private static boolean checkDependentProperty(XuiElement element, String propertyName, String propertyValue, Map<String, Boolean> validatedPropertyMap, String moduleName, String filePath) {
		boolean flag = true;
		PropertyItem propertyItem = element.getPropertyItem(propertyName);
		if(propertyItem != null){
			Element originElement = element.getOriginElement();
			boolean validateCondition = true;
			String dependentPropertyName = propertyItem.getDependOn();
			if(dependentPropertyName != null && !"".equals(dependentPropertyName.trim())){
				dependentPropertyName = dependentPropertyName.trim();
				if(validatedPropertyMap.containsKey(dependentPropertyName)){
					validateCondition = validatedPropertyMap.get(dependentPropertyName);
				} else {
					validateCondition = checkDependentProperty(element, dependentPropertyName, element.getProperyValue(dependentPropertyName), validatedPropertyMap, moduleName, filePath);
					validatedPropertyMap.put(dependentPropertyName, validateCondition);
				}
			}
			if(validateCondition){
				// The property's checkup condition is an XPath boolean on the DOM element; false
				// or no result skips the checks.
				String condition = propertyItem.getCheckupCondition();
				if(condition != null && !"".equals(condition.trim())){
					Object value = XPathUtil.selectSingleNode(originElement, condition, XPathConstants.BOOLEAN);
					if(value == null || Boolean.FALSE.equals(value)){
						validateCondition = false;
					}
				}
			}
			if (validateCondition) {
				// An enabled condition that evaluates to "false" or to nothing disables the
				// property. The exception is when the attribute it tests is absent from the
				// element and the same expression, applied to the component config's default-value
				// element, gives a first result whose string form is "true".
				String enabledCondition = propertyItem.getEnabledCondition();
				if(enabledCondition != null && !"".equals(enabledCondition.trim())){
					Object value = XPathUtil.selectSingleNode(originElement, enabledCondition, null);
					if("false".equals(value) || value == null){
						validateCondition = false;
						if(!attributeExists(originElement,enabledCondition)){
							org.dom4j.Element defaultElement = (org.dom4j.Element)element.getConfigElement().selectSingleNode("default-value");
							if(defaultElement != null){
								List tmp = defaultElement.selectNodes(enabledCondition);
								if(tmp.size()>0){
									if("true".equals(""+(tmp.get(0)))){
										validateCondition = true;
									}
								}
							}
						}
					}
				}
			}

			if(validateCondition){
				flag = checkAttribute(element, propertyName, propertyValue);
			}
		}
		return flag;
	}
	
	public static boolean checkAttribute(XuiElement element, String propertyName, String propertyValue) {
		// Applies the property rules in order, each only while every earlier one passed, and
		// returns the overall result. The style check runs regardless, and its result replaces the
		// earlier outcome. Problems are reported against the data model's file path made relative
		// to the studio root.
		boolean flag = true;
		PropertyItem propertyItem = element.getPropertyItem(propertyName);
		if(propertyItem != null){
			XuiDataModel dataModel = element.getXuiDataModel();
			String moduleName = dataModel.getModuleName();
			String xuiFilePath = dataModel.getXuiFilePath();
			String rootPath = StudioConfig.getRootPath(xuiFilePath);
			String filePath = dataModel.getFilePath();
			filePath = filePath.replace(rootPath, "");
			Element originElement = element.getOriginElement();

			
			//获取行号和列号，从元素的位置信息中取
			int row = 0;
			// Row and column stay 0 when no two-part position is found. The position is looked up
			// on the working element first, then on the element with the same xid in the original
			// document.
			int column = 0;
			String position = getValuePosition(originElement, propertyItem);
			if(position != null){
				String[] tt = position.split(":");
				if(tt.length == 2){
					row = Integer.parseInt(tt[0]);
					column = Integer.parseInt(tt[1]);
				}
			} else {
				Document originalDoc = element.getXuiDataModel().getOriginalDoc();
				if(originalDoc != null){
					String xid = originElement.getAttribute("xid");
					if(xid != null){
						Node ee = XPathUtil.selectSingleNode(originalDoc.getDocumentElement(), "//*[@xid='" + xid + "']");
						if(ee != null){
							position = getValuePosition((Element)ee, propertyItem);
							if(position != null){
								String[] tt = position.split(":");
								if(tt.length == 2){
									row = Integer.parseInt(tt[0]);
									column = Integer.parseInt(tt[1]);
								}
							}
						}
					}
				}
			}
			//判断非空属性
			String realName = propertyItem.getRealPropName();
			// A required property that is absent or empty fails, which stops the later rules and
			// skips any property that depends on it. An optional property fails only when it is
			// explicitly empty and empty values are not allowed.
			if(propertyItem.isRequired()){
				if(propertyValue == null || propertyValue.equals("")){
					flag = false;
				} else if(!propertyItem.allowEmpty() && "".equals(propertyValue)){
					ModelProblemManager.addProblem(moduleName, filePath, "属性值不允许为空: " + realName + "(" + element.getOriginalTagName() + ")", ModelProblem.ERROR, row, column);
					flag = false;
				}
			} else if(!propertyItem.allowEmpty() && "".equals(propertyValue)){
				ModelProblemManager.addProblem(moduleName, filePath, "属性值不允许为空: " + realName + "(" + element.getOriginalTagName() + ")", ModelProblem.ERROR, row, column);
				flag = false;
			}
			//判断命名
			if(flag && propertyItem.isName() && propertyValue != null){
				if(!namingCheck(propertyValue)){
					ModelProblemManager.addProblem(moduleName, filePath, "非法的命名(只能包含数字、字母、下划线和中划线，且不能以数字开头): " + propertyValue + "(" + element.getOriginalTagName() + ")", ModelProblem.ERROR, row, column);
					flag = false;
				}
			}

			//判断数据类型
			String dataType = propertyItem.getDataType();
			if(flag && dataType != null && propertyValue != null && !"".equals(propertyValue.trim())){
				flag = checkValueType(moduleName, filePath, dataType, propertyName, propertyValue, row, column);
			}
			
			//判断枚举类型
			String enumValue = propertyItem.getEnumValue();
			if(flag && enumValue != null && propertyValue != null){
				flag = checkEnumValue(propertyItem, moduleName, filePath, enumValue, propertyValue, row, column);
			}
			//判断外键
			if(flag && propertyItem.isIdRef() && propertyValue != null){
				Document doc = element.getOriginElement().getOwnerDocument();
				Element docE = doc.getDocumentElement();
				String[] values = propertyValue.split(",");
				for (String v : values) {
					v = v.trim();
					if("".equals(v)){
						continue;
					}
					Node node = XPathUtil.selectSingleNode(docE, "//*[@xid='" + v + "']");
					if(node == null){
						ModelProblemManager.addProblem(moduleName, filePath, "引用的对象不存在: " + v + "(" + element.getOriginalTagName() + ")", ModelProblem.ERROR, row, column);
						flag = false;
					}
				}
			}
			
			// The model reference and data binding checks run only when the module's directory
			// exists under the BIZ path.
			boolean modelExists = new File(StudioConfig.getBIZPath() + moduleName).exists();
			//判断引用
			String refType = propertyItem.getRefType();
			if(flag && refType != null && propertyValue != null && modelExists){
				flag = checkReference(element, propertyItem, moduleName, filePath, refType, propertyValue, row, column);
			}
			//判断数据绑定
			if(flag && propertyItem.isDataRef() && propertyValue != null && modelExists){
				flag = checkAlwaysValid(element, propertyItem, moduleName, filePath, propertyValue, row, column);
			}
			if(flag && propertyItem.isExpr()){
			}
			
			// Uniqueness is checked for any non-null value, within the scope rules of
			// checkUniqueness.
			if(flag && propertyValue != null){
				flag = checkUniqueness(element, propertyItem, moduleName, filePath, propertyName, propertyValue, row, column);
			}

			if(propertyName.equals("style")){
				flag = checkStyle(element, propertyItem, moduleName, filePath, propertyName, propertyValue, row, column);
			}
		}
		return flag;
	}

	/**
	 * Style names whose values must carry a unit.
	 */
	private static boolean isLengthAttribute(String name){
		return name.equals("right") || name.equals("top") || name.equals("left") || 
			name.equals("width") || name.equals("height") || name.equals("border") || name.equals("font-size");
	}
	
	/**
	 * Looks only at the text up to the first space. So "px 5px", left over from border "10px 5px",
	 * is checked as px, while "10 px" leaves " px" and thus an empty unit, which is rejected.
	 */
	private static boolean isUnsupportedCssUnit(String unit){
		int index = unit.indexOf(" ");
		if(index != -1){
			unit = unit.substring(0, index);
		}
		return !cssUnits.contains(unit);
	}

	/**
	 * Splits the style into ";"-separated name:value pairs and checks only the length-valued
	 * names, skipping font-weight and entries without ":". A bare number such as "10.5" is
	 * reported as lacking a unit. When a number starts the value, the rest must be a listed unit:
	 * "-10px" passes, "10rem" is reported, and "auto" is not checked. Every bad entry is reported,
	 * and an empty style passes.
	 */
	private static boolean checkStyle(XuiElement element, PropertyItem propertyItem, String moduleName, String filePath, String realName,
			String styleText, int row, int column) {
		boolean flag = true;
		if (!CommonUtil.isEmpty(styleText)) {
			String[] styles = styleText.split(";");
			for (String style : styles) {
				style = style.trim();
				if (!CommonUtil.isEmpty(style)) {
					String[] arr = style.split(":");
					if(arr.length > 1){
						if(!"font-weight".equals(arr[0].trim())){
							String name = arr[0].trim();
							String value = arr[1].trim();
							if (isLengthAttribute(name)) {
								// 禁止使用没有单位的数值, 如 10.5
								if (value.matches("[+-]?[1-9]+[0-9]*(\\.[0-9]+)?")) {
									flag = false;
									ModelProblemManager.addProblem(moduleName, filePath, "css属性" + name + "没有单位", ModelProblem.ERROR, row, column);
								} else {
									Matcher matcher = numberPattern.matcher(value);
									if(matcher.find()){
										if(matcher.start() == 0){
											String unit = value.replaceFirst(Pattern.quote(matcher.group(0)), "");
											if(isUnsupportedCssUnit(unit)){
												flag = false;
												ModelProblemManager.addProblem(moduleName, filePath, "css属性" + name + "单位错误\"" + unit + "\"", ModelProblem.ERROR, row, column);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return flag;
	}

	/**
	 * Exact, case-sensitive membership test. A list split from an empty string holds one empty
	 * entry, so only "" matches it.
	 */
	private static boolean containsString(String[] tt, String str){
		boolean flag = false;
		for (String t : tt) {
			if(t.equals(str)){
				flag = true;
				break;
			}
		}
		return flag;
	}

}
