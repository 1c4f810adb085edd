/*
 * Opens an editing dialog for one parameter of an action, picked by the parameter's name, and
 * returns the edited value, or null on cancel. Concept, id-column and model parameters use a
 * selector list. Query-fragment parameters are joined into one KSQL string from the action's
 * sibling parameters, edited in the KSQL dialog and written back into those siblings. Any other
 * name gets a plain text dialog. The KSQL path needs the action's dataModel parameter to be set,
 * and it parses both the data and function models before its dialog opens.
 */
package com.callavel.studio.ui.editors.action;

import com.callavel.design.model.Model;
import com.callavel.design.model.ModelParser;
import com.callavel.design.model.element.Action;
import com.callavel.design.model.element.Concept;
import com.callavel.design.model.element.IMElement;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.data.ModelDataSourceManager;
import com.callavel.studio.ui.commonpanel.kql.KSQLMainDialog;
import com.callavel.studio.ui.commonpanel.kql.KSQLUtils;
import com.callavel.studio.ui.commonpanel.kql.model.KSQL;
import com.callavel.studio.ui.commonpanel.kql.model.SelectColumn;
import com.callavel.studio.ui.dialog.CommonSelectorDialog;
import com.callavel.studio.ui.dialog.StyleTextDialog;
import com.callavel.studio.util.StudioConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.w3c.dom.Element;

public class ActionParamValueEditorManager {
	/**
	 * Dispatch is by exact, case-sensitive name. The params and type arguments are not read here,
	 * and value only seeds the KSQL and text dialogs.
	 */
	public static Object openDlg(Action action,Element params,String name,String type,String value){
		if("concept".equals(name)){//调出选择数据模型界面
			return selectConcept(action);
		}else if("idColumn".equals(name)){//调出select页签
			return selectIdColumn(action);
		}else if("dataModel".equals(name)||"fnModel".equals(name)){
			return openModelSelectorDlg();
		}else if("select".equals(name)||"from".equals(name)||"condition".equals(name)||"orderBy".equals(name)||"ksql".equals(name)){
			return openKsqlDlg(action,name,value);
		}else{
			StyleTextDialog styleTextDialog = new StyleTextDialog(StudioPlugin2.getShell());		
			styleTextDialog.setValue(value);
			if(styleTextDialog.open()==Dialog.OK){
				return styleTextDialog.getValue();
			}
			return null;
		}
	}
	
	/**
	 * Offers each concept alias and each selected column as a row (unchecked flag, key, alias) and
	 * returns the alias of the first chosen row.
	 */
	private static Object selectIdColumn(Action action){
		//获取ksql信息
		DataSet idColumnList = ModelDataSourceManager.createIdColumnDataSet();	
		try {
			
			String ksql = buildKsql(action);
			KSQL k = KSQLUtils.string2Obj(ksql);
			// Concept aliases and column names share one key space, so a column name equal to an
			// alias key overwrites that row; HashMap gives the rows no fixed order.
			Map<String,String> map = new HashMap<String,String>();
			map.putAll(k.getConceptAliasMap());
			for(SelectColumn col:k.getSelectColumnList()){
				// For example, a column "o.*" with no alias becomes key "o" mapped to "o", and a
				// column "o.name" aliased "n" maps "o.name" to "n".
				String c = col.getName().replace(".*", "");
				String t = col.getAlias();
				t = (t == null || t.equals(""))?c:t;				
				map.put(c, t);
			}
			for(Map.Entry<String, String> e:map.entrySet()){
				idColumnList.addRecord(new Object[]{false,e.getKey(),e.getValue()});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		CommonSelectorDialog dialog = new CommonSelectorDialog(StudioPlugin2.getShell(),false,false,"IdColumn选择");
		dialog.setDataSet(idColumnList);
		if(dialog.open()==Dialog.OK){
			Object inputRecord;// 当前处理的行对象	    	
			// Only the first selection is used, because the loop returns on its first pass; an
			// empty selection falls through to null.
			Iterator it = dialog.getSelections().iterator();
			while (it.hasNext()) {
				inputRecord = it.next();									
				return (String)((DataRecord)inputRecord).getValue("alias");				
			}			
		}
		return null;
	}
	
	private static Object selectConcept(Action action){
		CommonSelectorDialog dialog = new CommonSelectorDialog(StudioPlugin2.getShell(),false,false,"概念选择");
		String modelName = "";
		// The model name comes from the owning document when there is one, else from the action
		// itself; the document, possibly null, is also passed to the concept data set.
		if(action.getOwnerMDocument()!=null){
			modelName = action.getOwnerMDocument().getOwnerModelName();
		}else{
			modelName = action.getOwnerModelName();
		}
		dialog.setDataSet(ModelDataSourceManager.getConceptDataSet(modelName,action.getOwnerMDocument()));
		if(dialog.open()==Dialog.OK){
			Object inputRecord;// 当前处理的行对象	    	
			Iterator it = dialog.getSelections().iterator();
			while (it.hasNext()) {
				inputRecord = it.next();									
				return (String)((DataRecord)inputRecord).getValue("name");				
			}			
		}
		return null;
	}
	
	public static Object openModelSelectorDlg(){//选择fnModel或者dataModel
		// Lists the model tree and returns the name of the first selected record, or null on
		// cancel or an empty selection.
		CommonSelectorDialog dialog = new CommonSelectorDialog(StudioPlugin2.getDefault().getShell(),false,true,"选择模型");
		dialog.setDataSet(ModelDataSourceManager.getModelTreeDataSet(null));
		if(dialog.open()==Dialog.OK){
			Object inputRecord;// 当前处理的行对象	    	
			Iterator it = dialog.getSelections().iterator();
			while (it.hasNext()) {
				inputRecord = it.next();									
				return (String)((DataRecord)inputRecord).getValue("name");				
			}	
		}
		return null;
	}	
	
	/**
	 * Joins the trimmed select, from, condition and orderBy values (null counts as empty) into one
	 * KSQL string, with distinct added only after a non-empty select. For example, select
	 * "a.name", from "A a" and condition "a.id>1" give "select a.name from A a where a.id>1 " with
	 * a trailing space. If a name repeats, its last value wins.
	 */
	private static String buildKsql(Action action){//building Ksql from Action obj's 'select,from,condition,orderBy,distinct'
		String select = "";
		String from = "";
		String condition ="";
		String orderBy = "";
		boolean distinct = false;
		
		List<IMElement> params =action.getAllChild();
				
		for(IMElement p:params){
			if("select".equals(p.getProperty("name"))){
				select = p.getProperty("value")==null?"":p.getProperty("value").toString().trim();
			}else if("from".equals(p.getProperty("name"))){
				from = p.getProperty("value")==null?"":p.getProperty("value").toString().trim();
			}else if("condition".equals(p.getProperty("name"))){
				condition = p.getProperty("value")==null?"":p.getProperty("value").toString().trim();
			}else if("orderBy".equals(p.getProperty("name"))){
				orderBy = p.getProperty("value")==null?"":p.getProperty("value").toString().trim();
			}else if("distinct".equals(p.getProperty("name"))){
				// The raw value is compared with the string "true", so only that exact lowercase
				// text turns distinct on.
				distinct = ("true".equals(p.getProperty("value")));
			}
		}
		
		StringBuffer sb = new StringBuffer();
		if(select!=null && !"".equals(select.toString())){
			sb.append("select ");
			if(distinct){
				sb.append("distinct ");
			}
			sb.append(select+" ");					
		}
		
		if(from != null && !"".equals(from.toString())){
			sb.append("from ");
			sb.append(from+" ");					
		}
		
		if(condition != null && !"".equals(condition.toString())){
			sb.append("where ");
			sb.append(condition+" ");					
		}
		
		if(orderBy != null && !"".equals(orderBy.toString())){
			sb.append("order by ");
			sb.append(orderBy);					
		}	
		
		//* 特殊处理ksql，因为可以ksql属性可以本身包含(select,from,where,orderBy,distinct)的片段
		if(sb.length()<=0){
			for(IMElement p:params){
				if("ksql".equals(p.getProperty("name"))){
					sb.append(p.getProperty("value")==null?"":p.getProperty("value").toString().trim());
				}
			}
		}
		System.out.println(sb.toString());
		return sb.toString();
	}		
	
	/**
	 * Returns the trimmed value of the first child whose name matches, or an empty string when
	 * none matches or its value is null.
	 */
	private static String getPropertyValue(Action action,String name){
		List<IMElement> params =action.getAllChild();
		String value="";
		for(IMElement p:params){
			if(name.equals(p.getProperty("name"))){
				value = p.getProperty("value")==null?"":p.getProperty("value").toString().trim();
				break;
			}
		}
		return value;
	}
	
	private static Object openKsqlDlg(Action action,String name,String value){
		String ksql = buildKsql(action);
		String dataModelName = getPropertyValue(action,"dataModel");

		// With no data model nothing can be parsed, so the user is told and null is returned
		// before any editor opens.
		if(dataModelName.equals("")){
			MessageDialog.openInformation(StudioPlugin2.getShell(), "提示", "请先设置dataModel");
			return null;
		}
		
		String fnModelName = getPropertyValue(action,"fnModel");
		
		if(fnModelName.equals("")){
			// An unset fnModel falls back to this function model path.
			fnModelName = "/system/logic/fn";
		}
		
		// Boolean.parseBoolean ignores case, so user data whose text is "TRUE" or "true" enables
		// extSpace, and anything else leaves it false.
		boolean extSpace = false;
		Object extSpaceObj = action.getUserData("extSpace");
		if(extSpaceObj != null)
			extSpace = Boolean.parseBoolean(extSpaceObj.toString());
		
		List dims = new ArrayList();
		Concept concept = null;
		// When the action carries a current concept, the concept's file and the action's file are
		// passed to the parser as dims, and both documents are added to each parsed model.
		Object obj = action.getUserData("currentConcept");
		if(obj!=null){
			concept = (Concept)obj;
			dims.add(concept.getOwnerFile());
			dims.add(action.getOwnerFile());
		}
		
		Model _dataModel = ModelParser.parseModel(StudioConfig.getBIZPath(), dataModelName, new HashMap(), true, true, true, dims,extSpace);
		Model _fnModel = ModelParser.parseModel(StudioConfig.getBIZPath(), fnModelName, new HashMap(), true, true, true, dims,extSpace);
		
		if(concept!=null){
			_dataModel.addMDocument(concept.getOwnerFile(), concept.getOwnerMDocument());
			_dataModel.addMDocument(action.getOwnerFile(), action.getOwnerMDocument());
			
			_fnModel.addMDocument(concept.getOwnerFile(), concept.getOwnerMDocument());
			_fnModel.addMDocument(action.getOwnerFile(), action.getOwnerMDocument());
		}
		
		KSQLMainDialog d = new KSQLMainDialog(StudioPlugin2.getShell(),_dataModel,_fnModel,ksql);
		
		// Tab 0 serves select and from, tab 1 condition and tab 2 orderBy; the ksql name keeps tab
		// 0.
		int tabIndex = 0;
		if("select".equals(name)||"from".equals(name)){
			tabIndex = 0;
		}else if("condition".equals(name)){
			tabIndex = 1;
		}else if("orderBy".equals(name)){
			tabIndex = 2;
		}
		
		d.setTabActive(tabIndex);
		
		if(d.open()==Dialog.OK){
			KSQL k = d.getKSQL();
			//如果不包含select属性的话，默认将整个ksql直接存放到ksql属性中
			IMElement select_element = action.findChildByProperty("name", "select");
			if(select_element != null){
				select_element.setProperty("value", k.getSelectString());
				
				IMElement from_element =action.findChildByProperty("name", "from");
				if(from_element != null){
					from_element.setProperty("value", k.getFromString(false));
				}
				
				IMElement condition_element=action.findChildByProperty("name", "condition");
				if(condition_element != null){
					condition_element.setProperty("value", k.getWhereString(false));
				}
				
				IMElement orderBy_element=action.findChildByProperty("name", "orderBy");
				if(orderBy_element != null){
					orderBy_element.setProperty("value", k.getOrderString(false));
				}
				
				IMElement distinct_element=action.findChildByProperty("name", "distinct");
				if(distinct_element != null){
					distinct_element.setProperty("value",k.isDistinct()+"");
				}
			}else{
				IMElement element_ksql= action.findChildByProperty("name", "ksql");
				element_ksql.setProperty("value", k.getString(false));
			}

			// Returns the fragment for the edited name, or the whole query's toString for ksql.
			if("select".equals(name)){
				return k.getSelectString();
			}else if("from".equals(name)){
				return k.getFromString(false);
			}else if("condition".equals(name)){
				return k.getWhereString(false);
			}else if("orderBy".equals(name)){
				return k.getOrderString(false);
			}else{
				return k.toString();
			}
		}
		return null;
	}	
}
