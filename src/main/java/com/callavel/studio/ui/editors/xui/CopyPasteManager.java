/*
 * Singleton holding the copy buffer of the window designer, shared by every caller of getInstance.
 * copy and cut fill two collections: a map from each xid in the copied subtrees to its element
 * name, and a list of maps each holding componentName and templateContent XML. paste reads them
 * back. It first runs parseValidate, which asks the panel's script pasteValidate. It then builds
 * fresh XML with ComponentHelper.buildNewComXmlList and hands it to the undo/redo manager. Layout
 * cells take their own route through the copyCells and pasteCells component methods.
 */
package com.callavel.studio.ui.editors.xui;

import com.callavel.studio.ui.editors.util.ComponentHelper;
import com.callavel.studio.ui.editors.xui.designpanel.WindowDesignPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;

/**
 * 组件的拷贝与粘贴管理类
 * 
 */
public class CopyPasteManager {
	/** 被复制的xid与componentName映射表，用于粘贴时检查id是否冲突 **/
	private Map<String,String> xidNames = new HashMap<String,String>();
	/** 被复制元素的信息，包括componentName、模版内容，用于粘贴 **/
	private List<Map<String,Object>> copiedComponents = new ArrayList<Map<String,Object>>();
	
	/** 单例对象 */
	private static CopyPasteManager instance = new CopyPasteManager();

	/**
	 * 不允许外部创建对象
	 */
	private CopyPasteManager() {
		
	}
	
	/**
	 * 获得唯一的实例对象
	 * 
	 * @return CopyPasteManager对象
	 */
	public static CopyPasteManager getInstance() {
		return instance;
	}
	
	/**
	 * 拷贝前的校验
	 * @param list 被拷贝的元素列表
	 * @param panel 设计面板
	 * @return true：允许拷贝；false：不允许拷贝
	 */
	public boolean copyValidate(List<XuiElement> list, WindowDesignPanel panel) {
		for (XuiElement e : list) {
			IComponent xuiComp = e.getComponent();
			String canCopyFlag = e.getConfigElement().attributeValue("canCopy");
			// Returns false at the first element whose component answers canCopy false, or whose
			// config element has canCopy="false"; elements with no component are checked only by
			// the attribute.
			if ((xuiComp != null && !xuiComp.canCopy(e))||"false".equals(canCopyFlag))  {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 粘贴前的校验
	 * @param list 要粘贴到哪个元素列表
	 * @param panel 入参，不能为null
	 * @return true：允许粘贴；false：不允许粘贴
	 */
	public boolean parseValidate(List<XuiElement> list, WindowDesignPanel panel) {
		if (copiedComponents.size() == 0) {
			return false; //没有内容可粘贴
		}

		//组件名数组
		List componentNames = new ArrayList();
		// Concatenating with "" turns a missing componentName into the text "null" instead of
		// failing.
		for (Map m : copiedComponents) {
			componentNames.add(m.get("componentName") + "");
		}
		// Only the first selected element is the paste target, so the list must not be empty;
		// paste checks the size before calling this.
		XuiElement pasteInto = list.get(0);
		
		//若是扩展窗体，在没有id时不能粘贴
		if(panel.getDataModel().isExtend()){
			if(pasteInto.getId()==null||pasteInto.getId().equals("")){
				return false;
			}
		}
		
		//参数
		Map paramJSON = new HashMap();
		paramJSON.put("componentNames", componentNames); //组件名
		paramJSON.put("parentId", pasteInto.getDesignId()); //父组件ID
		paramJSON.put("path", pasteInto.getClientPath());  // 组件的绝对路径
		
		//返回false表示不允许粘贴
		Object result = panel.executeJSMethod("0", "pasteValidate", paramJSON);
		// Only the exact string "false" blocks the paste; null or any other script result allows
		// it.
		if ("false".equals(result)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * 复制组件
	 * @param list 要复制的元素列表
	 * @param panel 设计面板
	 */
	public void copy(List<XuiElement> list, WindowDesignPanel panel) {
		// Clearing first makes each copy replace the buffer rather than add to it.
		xidNames.clear();
		copiedComponents.clear();

		// Only this path filters __id from the template XML; cut and copyCellLayout pass null
		// instead.
		List filterContent = new ArrayList(); //复制到剪贴板后需要过滤掉的属性
		filterContent.add("__id");
		//收集组件id及组件模版内容
		for (XuiElement e : list) {
			// A selected cell copies the cells of its parent layout; selecting two cells of one
			// layout adds two cell entries.
			if (e.getName().equals("cellLayoutCell")) { // 单元格布局
				copyCellLayout(e.getParentElement());
			} else {
				collectXids(e, xidNames);

				//使用模版内容粘贴元素
				Map newFile = new HashMap();
				newFile.put("componentName", e.getName());
				newFile.put("templateContent", W3cDocumentHelper.asXML(e.getOriginElement(), filterContent));
				copiedComponents.add(newFile);
			}
		}
	}
	
	/**
	 *  递归时收集组件id
	 * @param ele 元素
	 * @param xids 收集的组件id映射表
	 */
	private void collectXids(XuiElement ele, Map<String, String> xids) {
		// 记录复制的组件的id，在粘贴时检查是否已经存在相同的id
		String s = ele.getProperyValue("xid");
		// Null or empty xids are skipped; a repeated xid keeps the name of the last element
		// visited.
		if (s != null && !s.equals("")) {
			xids.put(s, ele.getName());
		}
		for (XuiElement c : ele.getChildren()) {
			collectXids(c, xids);
		}
	}

	/**
	 * Runs copyCells on the layout and reads back cellData (the cells' code) and comIds (design
	 * ids of the components inside them). It stores one cellLayoutCell entry whose subComs hold
	 * each inner component's XML. It appends to the buffer without clearing it.
	 */
	public void copyCellLayout(XuiElement parentEle) {
		ComponentDescriber cd = new ComponentDescriber();
		XuiDataModel xdm = parentEle.getXuiDataModel();
		Map param = new HashMap();
		param.put("id", parentEle.getDesignId());
		xdm.getDesigner().excuteCompMethod(parentEle.getDesignId(), "copyCells", param);
		
		// The results come back in the same param map passed to the call, so they are read only
		// after it returns.
		String cellsCode = (String) param.get("cellData");
		List designIds = (List) param.get("comIds");
		List subComs = new ArrayList();
		for (String did : (List<String>) designIds) {
			XuiElement subele = xdm.findElementByDesignId(did);
			collectXids(subele, xidNames);
			Map newFile = new HashMap();
			newFile.put("componentName", subele.getName());
			newFile.put("templateContent", W3cDocumentHelper.asXML(subele.getOriginElement(), null));
			subComs.add(newFile);
		}		
		
		Map newFile = new HashMap();
		newFile.put("componentName", "cellLayoutCell");
		newFile.put("templateContent", cellsCode);
		newFile.put("subComs", subComs);
		copiedComponents.add(newFile);
	}
	
	/**
	 * 粘贴组件
	 * @param list 要粘贴到哪个元素列表
	 * @param panel 入参，不能为null
	 */
	public void paste(List<XuiElement> list, WindowDesignPanel panel) {
		// An empty target list does nothing, without any message.
		if (list.size() > 0) {
			XuiElement pasteInto = list.get(0);

			//粘贴前的校验
			if (!parseValidate(list, panel)) {
				MessageDialog.openError(panel.getShell(), "提示", "当前区域不允许粘贴");
				return;
			}
			
			XuiDataModel xdm = pasteInto.getXuiDataModel();
			//构建新的组件模版内容，新的组件有不同的id（如果有）以避免冲突
			List newFiles = ComponentHelper.buildNewComXmlList(copiedComponents, xidNames, xdm);
			// Only the first buffered entry decides the route; if it is a cell copy, only
			// newFiles.get(0) is pasted and any other entries are ignored.
			if ("cellLayoutCell".equals(copiedComponents.get(0).get("componentName"))) {
				// Cells can be pasted only onto a cell. pasteCells runs on that cell's parent
				// layout with async false, so layout-data can be read from param afterwards.
				if (pasteInto.getName().equals("cellLayoutCell")) {
					Map param = new HashMap();
					param.put("cells", ((Map) newFiles.get(0)).get("templateContent"));
					param.put("async", false);
					xdm.getDesigner().excuteCompMethod(pasteInto.getParentElement().getDesignId(), "pasteCells", param);
					String layoutCode = (String) param.get("layout-data");
					// Without layout-data nothing was pasted, so no undo step is recorded.
					if (layoutCode == null || layoutCode.trim().equals("")) {
						return ;
					}
					List subComs = (List) ((Map) newFiles.get(0)).get("subComs");
					xdm.getUndoRedoManager().pasteCells(pasteInto.getParentElement().getDesignId(), subComs, param);
				} else {
					MessageDialog.openError(panel.getShell(), "提示", "当前区域不允许粘贴");
				}
				return;
			}
			//粘贴时，添加父组件id和组件的绝对路径
			for (Map nf : (List<Map>) newFiles) {
				// Every new component is pasted under the same target, keyed by its design id and
				// client path.
				nf.put("parentElementId", pasteInto.getDesignId());
				nf.put("parentPath", pasteInto.getClientPath());				
			}
			xdm.getUndoRedoManager().paste(newFiles);
		}
	}
	
	/**
	 * 剪切组件
	 * @param list 要剪切的元素列表
	 * @param selections tree的选中索引
	 * @param panel 设计面板
	 */
	public void cut(List<XuiElement> list, List<String> selections, WindowDesignPanel panel) {
		// An empty selection returns before clearing, so the previous buffer stays available.
		if (list.size() == 0) {
			return;
		}

		// Unlike copy, cut treats cells like any other element and keeps __id in the template XML.
		List<String> ids = new ArrayList<String>();  // 收集要删除的组件的id
		xidNames.clear();
		copiedComponents.clear();
		//收集组件id及组件模版内容
		for (XuiElement e : list) {
			ids.add(e.getDesignId());
			collectXids(e, xidNames);
			
			Map newFile = new HashMap();
			newFile.put("componentName", e.getName());
			newFile.put("templateContent", W3cDocumentHelper.asXML(e.getOriginElement(), null));
			copiedComponents.add(newFile);
		}
		
		// The deletes are recorded through the data model of the first element, along with the
		// tree selection indexes.
		XuiDataModel xdm = list.get(0).getXuiDataModel();
		xdm.getUndoRedoManager().deleteComponent(ids, selections);
	}
}
