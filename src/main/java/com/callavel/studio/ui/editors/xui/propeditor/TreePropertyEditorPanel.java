/*
 * Property panel that, before showing a single selected designer element, makes its xid property
 * read-only or editable and its style property hidden or visible. Both depend on the current
 * design panel and on whether the element is inside a cell. The same design panel decides which
 * style-group items pass initPropEditorItemValidate. setDesignPanelContainer must be called first,
 * since both methods dereference the container.
 */
package com.callavel.studio.ui.editors.xui.propeditor;

import com.callavel.studio.ui.editors.IDesignerElement;
import com.callavel.studio.ui.editors.util.LayoutUtils;
import com.callavel.studio.ui.editors.xui.BasePropertyEditorPanel;
import com.callavel.studio.ui.editors.xui.DesignPanelContainer;
import com.callavel.studio.ui.editors.xui.PropertyItem;
import com.callavel.studio.ui.editors.xui.XuiElement;
import com.callavel.studio.ui.editors.xui.designpanel.ExcelDesignPanel;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class TreePropertyEditorPanel extends BasePropertyEditorPanel {
	
	private DesignPanelContainer designPanelContainer;

	public TreePropertyEditorPanel(Composite parent, int style) {
		super(parent, style);
	}
	
	public void setDesignPanelContainer(DesignPanelContainer designPanelContainer) {
		this.designPanelContainer = designPanelContainer;
	}
	
	@Override
	public void setXuiElements(List<?> eleList) {
		// Only a one-element selection is shown; a null, empty or multiple selection clears the
		// previous editors.
		if (eleList == null || eleList.size() == 0 || eleList.size() > 1){
			clearLastEditorList();
			return;
		}
		
		//防止重复设置
		if (eleList.get(eleList.size() - 1) == getCurrentElement())
			return;
		
		Class<?> designPanelClass = designPanelContainer.getCurrentDesignPanel().getClass();
		for (int i = 0; i < eleList.size(); ++i) {
			IDesignerElement element = (IDesignerElement) eleList.get(i);
			// nonCell starts false inside an Excel layout. Otherwise the loop turns it false at
			// the first "view" ancestor with a cell layout, and an exception stops the walk.
			boolean nonCell = !LayoutUtils.isInExcelLayout((XuiElement) element);
			IDesignerElement parent = element.getParentElement();
			while (parent != null && nonCell) {
				try {
					if ("view".equals((parent.getName())) && LayoutUtils.isCellLayout((XuiElement) parent)) {
						nonCell = false;
						break;
					}
					parent = parent.getParentElement();
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
			for (PropertyItem p : element.getPropertyList()) {
				if (p.getName().equals("xid")) {
					// E.g. an element under a cell-layout view in a panel other than
					// ExcelDesignPanel gets a read-only xid and a hidden style. In
					// ExcelDesignPanel or outside a cell, both are reset.
					if (designPanelClass != ExcelDesignPanel.class && !nonCell) {
						p.setReadonly(true);
					} else {
						p.setReadonly(false);
					}
				} else if (p.getName().equals("style") || p.getName().equals("xid")) {
					if (designPanelClass != ExcelDesignPanel.class && !nonCell) {
						p.setVisible(false);
					} else {
						p.setVisible(true);
					}
				}
			}
		}
		super.setXuiElements(eleList);
		((XuiElement) eleList.get(0)).refreshPropertyCellEditor();
	}

	@Override
	public boolean initPropEditorItemValidate(PropertyItem para) {
		boolean valit = true;
		if ("style".equals(para.getGroupName())){
			// Under an ExcelDesignPanel every style-group item is rejected; other items pass.
			if (designPanelContainer.getCurrentDesignPanel() instanceof ExcelDesignPanel) {
				return false;
			} else {
				IDesignerElement element = getCurrentElement();
				XuiElement xuiEle = (XuiElement)element;
				
				valit = true;
			}
		}
		return valit;
	}

	@Override
	public void dispose() {
		designPanelContainer = null;
		super.dispose();
	}
	
}
