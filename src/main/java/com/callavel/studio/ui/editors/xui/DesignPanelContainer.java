/*
 * SWT composite that stacks the window design panel with excel and report design panels in a
 * StackLayout, showing only the top one. The window panel is made in the constructor. Excel and
 * report panels are built on demand and cached in panelsBySrc, keyed by the element's design id
 * or, with no element, by the type string. showDesignePanel looks up a cached panel by src file,
 * then by key, before building a new one. Element lists are forwarded to the current panel and
 * also to the main panel, so window properties follow edits made elsewhere.
 */
package com.callavel.studio.ui.editors.xui;

import com.callavel.studio.ui.editors.xui.designpanel.ExcelDesignPanel;
import com.callavel.studio.ui.editors.xui.designpanel.IDesignPanel;
import com.callavel.studio.ui.editors.xui.designpanel.ReportDesignPanel;
import com.callavel.studio.ui.editors.xui.designpanel.WindowDesignPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DesignPanelContainer extends Composite {
	private IDesignPanel mainPanel;
	/**
	 * Holds only excel and report panels; the main panel is never put here.
	 */
	private java.util.Map<String,IDesignPanel> panelsBySrc = new HashMap<String,IDesignPanel>();  
	private StackLayout stackLayout;
	private IDesignPanel currentPanel;
	private XuiEditorPart editorPart ;
	
	public DesignPanelContainer(Composite parent, int style, XuiEditorPart editor) {
		super(parent, style);
		editorPart = editor;
		stackLayout = new StackLayout();
		this.setLayout(stackLayout);
		mainPanel = new WindowDesignPanel(this, SWT.NONE, editor);
		stackLayout.topControl = (Control) mainPanel;
		this.currentPanel = mainPanel;
		mainPanel.setEditorPart(editor);
		this.layout();
	}

	public IDesignPanel getCurrentDesignPanel() {
		return this.currentPanel;
	}
	
	/**
	 * Only "excel" and "report" build and cache a panel; any other type returns null, which
	 * showDesignePanel turns into the main panel.
	 */
	public IDesignPanel buildDesignePanel(String type, String key) {
		if("excel".equals(type)) {
			IDesignPanel designPanel = new ExcelDesignPanel(this, SWT.NONE);
			panelsBySrc.put(key, designPanel);
			designPanel.setEditorPart(editorPart);
			return designPanel;
		} else if("report".equals(type)) {
			IDesignPanel designPanel = new ReportDesignPanel(this, SWT.NONE);
			panelsBySrc.put(key, designPanel);
			designPanel.setEditorPart(editorPart);
			return designPanel;
		}
		return null;
	}
	
	/**
	 * The first element decides the panel. A "web-designer" view deactivates any open excel or
	 * report client and switches back to the main panel. A child of the excelLayout component
	 * shown in an excel panel is treated as "excel", so that panel stays.
	 */
	public void setXuiElements(List<XuiElement> elements) {
		if(elements != null && elements.size() > 0) {
			XuiElement element = elements.get(0);
			String type = element.getDesignView();
			XuiElement parentElement = element.getParentElement();
			// An element without a parent returns here, so no panel receives the elements.
			if(parentElement== null) return;
			if(currentPanel instanceof ExcelDesignPanel && parentElement.getName().equals("$UI/system/components/callavel/excelLayout/excelLayout")) {
				type = "excel";
			}
			if("web-designer".equals(type)) {
				if(currentPanel instanceof ExcelDesignPanel) {
					((ExcelDesignPanel)currentPanel).deactivateClient(editorPart.getParentEditorPart(), true);
				} else if(currentPanel instanceof ReportDesignPanel) {
					((ReportDesignPanel)currentPanel).deactivateClient(editorPart.getParentEditorPart(), true);
				}
				this.showDesignePanel(type, null);
			}
		}
		//在非窗体设计面板中双击属性时，需要更新窗体设计面板中的属性
		if(currentPanel != mainPanel) {
			mainPanel.setXuiElements(elements);
		}
		currentPanel.setXuiElements(elements);
	}
	
	/**
	 * The key is not used. If the XML editor is dirty the element's model is marked dirty, so
	 * xuiElement must not be null then.
	 */
	public void showDesignePanel(String type, XuiElement xuiElement, String key) {
		showDesignePanel(type, xuiElement);
		if (editorPart.getParentEditorPart().getXmlEditor().isDirty()) {
			xuiElement.getXuiDataModel().setDirty(true);
		}
	}
	
	public void showDesignePanel(String type, XuiElement xuiElement) {
		IDesignPanel designPanel = null;
		// Lookup order: with no element, by type string; with an element, first by its src file
		// among cached panels, then by its design id.
		if(xuiElement == null) {
			designPanel = (IDesignPanel) panelsBySrc.get(type);
		} else {
			designPanel = getDesignPanelByFileName(type, xuiElement);
			if(designPanel == null) {
				designPanel = (IDesignPanel) panelsBySrc.get(xuiElement.getDesignId());
			} 
		}
		//没有已有的面板时新建一个
		if(designPanel == null) {
			// The new panel is cached under the same key the lookup used, so the next call finds
			// it.
			if(xuiElement == null) {
				designPanel = buildDesignePanel(type, type);
			} else {
				designPanel = buildDesignePanel(type, xuiElement.getDesignId());
			}
		}
		if(designPanel == null) {
			designPanel = mainPanel;
		}
		// Only when leaving an excel or report panel that has selected elements for the window
		// panel is initData run.
		if ((currentPanel instanceof ExcelDesignPanel || currentPanel instanceof ReportDesignPanel) && currentPanel != designPanel) {
			List les = currentPanel.getCurrentElements();
			if (les != null && les.size() > 0 && designPanel instanceof WindowDesignPanel) {
				// 需要针对第一次双击window事件时，工具栏的处理
				((WindowDesignPanel) designPanel).initData();
			}
		}
		// StackLayout shows the new top control only after layout() runs.
		currentPanel = designPanel;
		stackLayout.topControl = (Control) currentPanel;
		currentPanel.setEditorPart(editorPart);
		this.layout();
		if(xuiElement != null) {
			List elements = new ArrayList();
			elements.add(xuiElement);
			//如果是切换到其他面板，同样需要把设置的属性更新到窗体设计中
			if(currentPanel != mainPanel) {
				mainPanel.setXuiElements(elements);
			}
			currentPanel.setXuiElements(elements);
		}
		// The palette is rebuilt after every switch, even when the panel did not change.
		editorPart.reInitPallette();
	}

	/**
	 * Both types read the element's src attribute; a blank src returns null. The first cached
	 * panel of the matching class whose getSrc equals it is returned, otherwise null.
	 */
	public IDesignPanel getDesignPanelByFileName(String type, XuiElement xuiElement) {
		String fileName = null;
		if(type.equals("excel")) {
			fileName = xuiElement.getProperyValue("src");
		} else if(type.equals("report")) {
			fileName = xuiElement.getProperyValue("src");
		}
		if(fileName == null || fileName.trim().equals("")) return null;
		
		IDesignPanel result = null;
		for (IDesignPanel dp : panelsBySrc.values()) {
			if(type.equals("excel") && dp instanceof ExcelDesignPanel) {
				ExcelDesignPanel edp = (ExcelDesignPanel) dp;
				String efileName = edp.getSrc();
				if (fileName.equals(efileName)) {
					return edp;
				}
			} else if(type.equals("report") && dp instanceof ReportDesignPanel) {
				ReportDesignPanel rdp = (ReportDesignPanel) dp;
				String rfileName = rdp.getSrc();
				if (fileName.equals(rfileName)) {
					return rdp;
				}
			}
		}
		return result;
	}
	
	public WindowDesignPanel getMainDesignPanel(){
		return (WindowDesignPanel) mainPanel;
	}

	/**
	 * Saves only the cached excel and report panels; the main panel is not saved here.
	 */
	public void doSave() {
		for (IDesignPanel dp : panelsBySrc.values()) {
			if(!(dp instanceof WindowDesignPanel)) {
				dp.doSave();
			}
		}
	}
	
	@Override
	public void dispose() {
		// Disposes cached Composite panels, then the main panel unless already disposed, and only
		// then the container itself.
		currentPanel = null;
		editorPart = null;
		if(panelsBySrc != null) {
			for(String key : panelsBySrc.keySet()) {
				IDesignPanel designPanel = panelsBySrc.get(key);
				if(designPanel instanceof Composite) {
					((Composite) designPanel).dispose();
				}
			}
			panelsBySrc.clear();
			panelsBySrc = null;
		}
		if(mainPanel != null && !((WindowDesignPanel)mainPanel).isDisposed()) {
			((WindowDesignPanel)mainPanel).dispose();
		}
		mainPanel = null;
		stackLayout = null;
		
		super.dispose();
	}

	/**
	 * Deactivates the client of every cached excel or report panel, not just the one shown.
	 */
	public void deactiveExcelPanel() {
		for(IDesignPanel designPanel : panelsBySrc.values()) {
			if(designPanel instanceof ExcelDesignPanel) {
				((ExcelDesignPanel)designPanel).deactivateClient(editorPart.getParentEditorPart(), true);
			} else if(designPanel instanceof ReportDesignPanel) {
				((ReportDesignPanel)designPanel).deactivateClient(editorPart.getParentEditorPart(), true);
			}
		}
	}
}
