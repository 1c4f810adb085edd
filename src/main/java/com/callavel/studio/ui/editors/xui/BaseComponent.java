/*
 * Backs a designer component for an XUI element and provides the default behaviour for the
 * IComponent hooks. Painting turns the element's origin XML into a template string through the
 * designer, then calls a JS method on the design panel. Validation hands elements and attributes
 * to XuiFileChecker and resolves relation columns from the XML document. Errors and warnings go to
 * ModelProblemManager with a module-relative path and a line and column. The designer and the
 * element are shared state that must be set before any painting or menu handling runs.
 */
package com.callavel.studio.ui.editors.xui;

import com.callavel.design.model.Model;
import com.callavel.design.model.ModelProblem;
import com.callavel.design.model.ModelProblemManager;
import com.callavel.design.model.kql.QRelation;
import com.callavel.studio.ui.check.XuiFileChecker;
import com.callavel.studio.ui.editors.xui.designpanel.WindowDesignPanel;
import com.callavel.studio.util.StudioConfig;
import com.callavel.studio.util.XPathUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BaseComponent implements IComponent {
	/**
	 * Used without a null check by repaint, paint, refreshNavigatorTree and initItemEnabled, so
	 * setDesigner must run first.
	 */
	private WindowDesignPanel designer = null;
	private XuiElement xuiElement;

	public void setDesigner(WindowDesignPanel designer) {
		this.designer = designer;
	}

	public WindowDesignPanel getDesigner() {
		return this.designer;
	}

	/**
	 * Renders the element's layout into a template, asks the panel script to repaint the component
	 * with that design id, and then refreshes the outline tree so it matches.
	 */
	public void repaint(XuiElement xuiElement) {
		StringBuffer sb = new StringBuffer();
		this.designer.parseLayout(xuiElement.getOriginElement(), sb);
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("template", sb.toString());
		p.put("d_id", xuiElement.getDesignId());
		this.designer.executeJSMethod("0", "repaintComponent", p);
		this.designer.getEditorPart().getTreeViewer().refresh();
	}

	public void remove(XuiElement xuiElement) {
		xuiElement.getXuiDataModel().deleteElement(xuiElement, true);
	}
	
	public void repaint() {
		repaint(this.getXuiElement());
	}
	
	public void paint() {
		paint(this.getXuiElement(), null, new HashMap<String, Object>());
	}
	
	/**
	 * The template always comes from this component's own element, not from the argument. The data
	 * model's dynamic require set goes in as "require" and is cleared after the call, so the next
	 * paint starts with an empty set.
	 */
	public void paint(XuiElement xuiElement, XuiElement beforeElement, Map<String, Object> p) {
		StringBuffer sb = new StringBuffer();
		this.getDesigner().parseLayout(this.xuiElement.getOriginElement(), sb);
		p.put("template", sb.toString());
		p.put("require", xuiElement.getXuiDataModel().getDynRequireSet());
		this.getDesigner().executeJSMethod("0", "paintComponent", p);
		xuiElement.getXuiDataModel().getDynRequireSet().clear();
	}

	public void paintBefore(XuiElement xuiElement) {
		paint(this.getXuiElement(), xuiElement, new HashMap<String, Object>());
	}
	
	// 刷新树
	protected void refreshNavigatorTree() {
		this.designer.getEditorPart().getTreeViewer().refresh();
	}

	public void afterCreate(XuiElement newElement) {
	}

	public boolean setProperty(String name, String value) {
		return true;
	}

	/**
	 * Only items whose "method" data is "genaControlLabel" are changed. They are disabled when the
	 * designer's isInExcel check holds for a one-element list containing this component's element,
	 * and enabled otherwise.
	 */
	public void initItemEnabled(Item it) {
		if ("genaControlLabel".equals(it.getData("method"))) {
			List<XuiElement> list = new ArrayList<XuiElement>();
			list.add(getXuiElement());
			if (designer.isInExcel(list)) {
				setItemEnabled(it, false);
			} else {
				setItemEnabled(it, true);
			}
		}
	}
	
	/**
	 * Items that are neither ToolItem nor MenuItem are left unchanged.
	 */
	public void setItemEnabled(Item it, boolean enabled){
		if(it instanceof ToolItem){
			((ToolItem)it).setEnabled(enabled);
		}else if(it instanceof MenuItem){
			((MenuItem)it).setEnabled(enabled);
		}
	}

	public boolean validate(XuiElement xuiElement) {
		return true;
	}

	public void validateElement(XuiElement xuiElement) {
		XuiDataModel dm = xuiElement.getXuiDataModel();
		// The file path is made relative by removing the UI root path from it.
		XuiFileChecker.checkElement(xuiElement, dm.getModuleName(), dm.getFilePath().replace(StudioConfig.getUIPath(), ""));
	}

	public boolean validateAttribute(XuiElement xuiElement, String attrName) {
		String val = xuiElement.getProperyValue(attrName);
		// An empty value with no attribute on the origin element is treated as never set and
		// passed as null, so the checker can tell it apart from an explicit empty value.
		if ("".equals(val) && !xuiElement.getOriginElement().hasAttribute(attrName)) {// 未设置过
			val = null;
		}
		return XuiFileChecker.checkAttribute(xuiElement, attrName, val);
	}
	
	/**
	 * Returns true when id is among the columns of the node whose id is attrRel, when id is
	 * "rowid" in any case, or when no such node exists.
	 */
	public boolean validateRelation(XuiElement xuiElement, String attrRel, String id) {
		if("rowid".equals(id.toLowerCase()))return true;
		boolean res = true;
		org.w3c.dom.Element context = xuiElement.getOriginElement().getOwnerDocument().getDocumentElement();
		Node relationNode = XPathUtil.selectSingleNode(context, "//*[@id='" + attrRel + "']");
		if (relationNode != null) {
			XuiElement ownerElement = (XuiElement) relationNode.getUserData("owerXuiElement");
			Node colNode = relationNode.getAttributes().getNamedItem("columns");
			String columns = null;
			// When the node has no columns attribute, the owner element's property is used, and it
			// becomes null if it was never set.
			if (colNode == null && ownerElement != null) {
				String exprs = ownerElement.getProperyValue("columns");
				if ("".equals(exprs) && !ownerElement.getOriginElement().hasAttribute("columns")) {// 未设置过
					exprs = null;
				}
				columns = exprs;
			} else if (colNode != null){
				columns = colNode.getTextContent();
			}
			// With no columns known, the list is built from "rowid", then the aliases of the
			// relations of the reader action, then any explicit exprs.
			if (columns == null) {
				Model model =null;
				columns = "rowid";
				String exprs = "";
				Node exprsNode = relationNode.getAttributes().getNamedItem("columns");
				if (exprsNode == null && ownerElement != null) {
					exprs = ownerElement.getProperyValue("columns");
				} else if (exprsNode != null){ 
					exprs = exprsNode.getTextContent().trim();
				}
				if ("".equals(exprs) || exprs == null) {// 未设置过
					exprs=null;
					Node readerNode = XPathUtil.selectSingleNode(relationNode, "*[local-name()='reader']/@action");
					String reader = null;
					if (readerNode == null && ownerElement != null) {
						reader = ownerElement.getProperyValue("reader");
					} else if (readerNode != null) {
						reader = readerNode.getTextContent();
					}
					if(reader !=null){
						// Keeps only the text after the last slash; for example, "a/b/load"
						// becomes "load".
						if(reader.contains("/"))reader= reader.substring(reader.lastIndexOf("/")+1);
						model = XuiFileChecker.getModel(xuiElement.getXuiDataModel().getModuleName());
						// Without a model for the module, the relation cannot be checked and
						// counts as invalid.
						if(model == null){
							return false;
						}
						
						List<QRelation> actionRelations = XuiFileChecker.getActionRelations(model.findAction(reader));
						for(QRelation relat:actionRelations){
							// columns starts as "rowid", so each alias is added after a comma;
							// aliases name and code give "rowid,name,code".
							if (!"".equals(columns))
					    		columns += ",";
					    	columns += relat.getAlias();
							
						}
						
					}
				}
				if(exprs!=null){
					columns += "," + exprs;
				}
			}
			// The id must be followed by a comma, preceded by a comma, or make up the whole list.
			// With columns "rowid,name", the id "name" passes through ",name".
			if (!columns.contains(id + ",") && !columns.contains("," + id) && !columns.equals(id)){
				res = false;		
			}
		}
		return res;
	}

	/**
	 * Turns the file path into one relative to the root and takes the text before the last slash
	 * as the module, so "mod/sub/a.w" gives "mod/sub". The line and column come from "line:col"
	 * position data and stay 0 when none is found.
	 */
	public void addError(XuiElement xuiElement, String message) {
		String filePath = xuiElement.getXuiDataModel().getXuiFilePath();
		filePath = filePath.replace(StudioConfig.getRootPath(filePath), "");
		String module = filePath.substring(0, filePath.lastIndexOf("/"));
		
		int line = 0;
		int column = 0;
		org.w3c.dom.Element originElement = xuiElement.getOriginElement();
		if (originElement != null) {
			String pos = (String) originElement.getUserData("position");
			if (pos != null) {
				// Only a value of exactly two parts is read; a part that is not a number throws
				// NumberFormatException.
				String[] a = pos.split(":");
				if (a.length == 2) {
					line = Integer.parseInt(a[0]);
					column = Integer.parseInt(a[1]);
				}
			} else {
				// If the element has no position, it looks up the node with the same xid in the
				// original document and reads that node's position.
				Document document = xuiElement.getXuiDataModel().getOriginalDoc();
				if (document != null) {
					String xid = originElement.getAttribute("xid");
					if (xid != null) {
						Node node = XPathUtil.selectSingleNode(document.getDocumentElement(), "//*[@xid='" + xid + "']");
						if (node != null) {
							pos = (String) node.getUserData("position");
							if (pos != null) {
								String[] a = pos.split(":");
								if (a.length == 2) {
									line = Integer.parseInt(a[0]);
									column = Integer.parseInt(a[1]);
								}
							}
						}
					}
				}
			}
		}
		ModelProblemManager.addProblem(module, filePath, message, ModelProblem.ERROR, line, column);
	}
	
	/**
	 * Reports the same way as addError, but with WARNING severity.
	 */
	public void addWarning(XuiElement xuiElement, String message) {
		String filePath = xuiElement.getXuiDataModel().getXuiFilePath();
		filePath = filePath.replace(StudioConfig.getRootPath(filePath), "");
		String module = filePath.substring(0, filePath.lastIndexOf("/"));
		
		int line = 0;
		int column = 0;
		org.w3c.dom.Element originElement = xuiElement.getOriginElement();
		if (originElement != null) {
			String pos = (String) originElement.getUserData("position");
			if (pos != null) {
				String[] a = pos.split(":");
				if (a.length == 2) {
					line = Integer.parseInt(a[0]);
					column = Integer.parseInt(a[1]);
				}
			} else {
				Document document = xuiElement.getXuiDataModel().getOriginalDoc();
				if (document != null) {
					String xid = originElement.getAttribute("xid");
					if (xid != null) {
						Node node = XPathUtil.selectSingleNode(document.getDocumentElement(), "//*[@xid='" + xid + "']");
						if (node != null) {
							pos = (String) node.getUserData("position");
							if (pos != null) {
								String[] a = pos.split(":");
								if (a.length == 2) {
									line = Integer.parseInt(a[0]);
									column = Integer.parseInt(a[1]);
								}
							}
						}
					}
				}
			}
		}
		ModelProblemManager.addProblem(module, filePath, message, ModelProblem.WARNING, line, column);
	}

	public void setXuiElement(XuiElement xuiElement) {
		this.xuiElement = xuiElement;
	}

	public XuiElement getXuiElement() {
		return xuiElement;
	}

	/**
	 * These base hooks do nothing or accept everything, so a component that keeps them allows any
	 * property change, toolbar action, removal or copy.
	 */
	@Override
	public void afterSetProperty(String name, String value) {
		
	}

	@Override
	public boolean beforeSetProperty(String name, String value) {
		return true;
	}

	@Override
	public boolean executeCommonToolbarAction(String name, String data) {
		return true;
	}

	public void paint(XuiElement beforeElement, Map<String, Object> p) {
		paint(this.getXuiElement(), beforeElement, p);
	}

	public String getPropDefalutValue(String name) {
		return "";
	}

	public boolean canRemove(XuiElement xuiElement) {
		return true;
	}

	public boolean canCopy(XuiElement xuiElement) {
		return true;
	}

	public void afterAddChild(XuiElement child) {
	}

}
