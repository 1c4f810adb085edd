/*
 * Lets the user add operations to a component, chosen from those declared in its config
 * definition. Names already present under the element's "operations" child are left out. The rest
 * are shown in a selector dialog, and each selected record becomes a new "operation" model
 * element. The "operations" parent is created when the first selection needs it.
 */
package com.callavel.studio.ui.editors.xui;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.data.DSUtil;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.ui.dialog.CommonSelectorDialog;
import com.callavel.studio.util.LogUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

/**
 * 新增 operation
 * 
 */
public class OperationComponent extends BaseComponent {
	
	/**
	 * The dataset's column order must match the order of values in each record built below.
	 */
	public void editOperatoions(XuiElement ele){
		Element e = (Element) ele.getConfigElement().element("operations");
		DataSet ds = new DataSet();
		// The selection column comes first, which is why each record starts with false.
		DSUtil.createSelectedColumn(ds);
		ds.addColumn("name", "名称").setSearchField(true);
		ds.addColumn("label", "标签").setSearchField(true);
		ds.addColumn("img-src", "图标");
		ds.addColumn("dis-src", "图标（不可用）");
		ds.addColumn("icon-class", "图标样式");
		ds.addColumn("method", "方法").setVisible(false);
		ds.addColumn("visible", "是否可见");
		ds.addColumn("enable", "是否可用");
		//1.构造当前已有名称
		Set<String> existNames = new HashSet<String>();
		// Finds the existing child by name; the same node is reused later as the parent for new
		// items.
		XuiElement parent = ele.getChildByName("operations");
		if(parent != null)
			for(XuiElement o : parent.getChildren()){
				existNames.add(o.getProperyValue("name"));
			}
		//2.设置数据
		for(Object o : e.elements("operation")){
			if(o instanceof Element){
				// Skips definitions whose name is already added, so picking the same operation
				// twice is not offered.
				if(!existNames.contains(((Element)o).attributeValue("name"))){
					ds.addRecord(new Object[]{false, ((Element)o).attributeValue("name"), ((Element)o).attributeValue("label"), ((Element)o).attributeValue("img-src"), 
							((Element)o).attributeValue("dis-src"), ((Element)o).attributeValue("icon-class"), ((Element)o).attributeValue("method"), 
							((Element)o).attributeValue("visible"), ((Element)o).attributeValue("enable")});
				}
			}
		}
		//3.弹出
		CommonSelectorDialog dlg = new CommonSelectorDialog(StudioPlugin2.getShell(),"添加操作");
		dlg.setDataSet(ds);
		dlg.setInitialSize(580, 600);
		dlg.open();
		//4.设置返回值
		if(dlg.getReturnCode() != 0){
			return;
		}
		try{
			List<DataRecord> rs = dlg.getSelections();
			if(rs.size()>0){
				XuiDataModel model = ele.getXuiDataModel();
				// The parent node is created only when something was selected, so an empty
				// selection adds nothing.
				if(parent == null){
					parent = model.addElement("operations", ele, null);//增加operations节点
				}
				for(DataRecord r : rs){
					XuiElement newItem = model.addElement("operation", parent, "<operation name="+r.getString("name")+"/>");//增加operation节点
					// The name is also written through the model, so it is stored as a property
					// and not only as initial XML.
					model.setPropertyValue(newItem, "name", r.getString("name"));
				}
			}
		}catch (Exception w) {
			LogUtil.error(w.getMessage()+"", w);
			w.printStackTrace();
		}
	}
}
