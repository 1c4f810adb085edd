/*
 * Undoable command that sets CSS style entries on one or more designer elements, where
 * styles.get(i) holds the name/value pairs for designIds.get(i). The first execute saves each
 * element's current value for every key it will set into undoStyles, then applies the new values.
 * Later executes (redo) reuse that saved copy, and undo applies it back. Both paths go through
 * applyStyles, which writes through the data model, refreshes the first element's style editor and
 * fires one ComponentStyleChangedEvent for all elements found.
 */
package com.callavel.studio.ui.editors.xui.opt.impl;

import com.callavel.studio.ui.editors.xui.PropertyItem;
import com.callavel.studio.ui.editors.xui.XuiDataModel;
import com.callavel.studio.ui.editors.xui.XuiElement;
import com.callavel.studio.ui.editors.xui.designpanel.ComponentStyleChangedEvent;
import com.callavel.studio.ui.editors.xui.opt.AbstractOpt;
import com.callavel.studio.ui.editors.xui.opt.UndoRedoManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModifyStyle extends AbstractOpt {

	/**
	 * Parallel to styles: every constructor keeps both lists the same length, so index i of one
	 * matches index i of the other.
	 */
	private List<String> designIds = null;
	/**
	 * Stays empty until the first execute; execute uses its emptiness to tell a first run from a
	 * redo.
	 */
	private List<Map<String, String>> undoStyles = new ArrayList<Map<String,String>>();
	private List<Map<String, String>> styles = null;

	public ModifyStyle(UndoRedoManager manager, List<String> designIds,
			List<Map<String, String>> styles) {
		this.manager = manager;
		this.styles = styles;
		this.designIds = designIds;
	}

	/**
	 * Each element gets its own one-entry map, e.g. three elements with cssName "color" give three
	 * maps {color=cssValue}.
	 */
	public ModifyStyle(UndoRedoManager manager, List<XuiElement> elements,
			String cssName, String cssValue) {
		this.manager = manager;
		styles = new ArrayList<Map<String, String>>();
		designIds = new ArrayList<String>();
		for (XuiElement element : elements) {
			designIds.add(element.getDesignId());
			Map<String, String> style = new HashMap<String, String>();
			style.put(cssName, cssValue);
			styles.add(style);
		}
	}

	public ModifyStyle(UndoRedoManager manager, String designId,
			String cssName, String cssValue) {
		this.manager = manager;
		designIds = new ArrayList<String>();
		designIds.add(designId);
		styles = new ArrayList<Map<String, String>>();
		Map<String, String> style = new HashMap<String, String>();
		style.put(cssName, cssValue);
		styles.add(style);
	}
	
	public ModifyStyle(UndoRedoManager manager, String designId, Map<String, String> style) {
		designIds = new ArrayList<String>();
		designIds.add(designId);
		this.manager = manager;
		styles = new ArrayList<Map<String, String>>();
		styles.add(style);
	}

	public Object execute() {
		if (undoStyles.size() == 0){
			for (int i = 0; i < designIds.size(); i++){
				XuiElement element = this.getDesigner().getDataModel()
					.findElementByDesignId(null, designIds.get(i));
				Set<String> keys = styles.get(i).keySet();
				Map<String, String> style = new HashMap<String, String>();
				for(String key : keys){
					// Only the keys this command changes are saved, so undo leaves the element's
					// other style entries alone.
					style.put(key, element.getCssStyle(key));
				}
				undoStyles.add(style);
			}
			this.applyStyles(this.styles);
		}else{
			this.applyStyles(this.styles);
		}
		
		return null;
	}

	public void undo() {
		this.applyStyles(this.undoStyles);
	}

	
	private void applyStyles(List<Map<String, String>> stylesList){
		XuiDataModel dataModel = this.getDesigner().getDataModel();
		List<XuiElement> elements = new ArrayList<XuiElement>();
		// A missing element is skipped, but stylesList is still read at the same index i, so the
		// lists stay aligned.
		for (int i = 0; i < designIds.size(); i++) {
			XuiElement element = this.getDesigner().getDataModel()
					.findElementByDesignId(null, designIds.get(i));
			if (element != null){
				elements.add(element);
			}else{
				continue;
			}
			Map<String, String> style = stylesList.get(i);
			Set<String> itKeys = style.keySet();
			for(String key : itKeys){
				dataModel.setCssStyle(element, key, style.get(key));
			}
			
		}
		// 触发事件
		if (elements.size() > 0){
			PropertyItem pi = elements.get(0).getPropertyItem("style");
			if (pi != null){
				pi.updateCellEditorValue();	
			}
			// The event carries the whole stylesList, including entries for skipped elements.
			this.getDesigner().fireComponentStyleChangedEvent(new ComponentStyleChangedEvent(this.getDesigner(), elements, stylesList));
		}
	}
}
