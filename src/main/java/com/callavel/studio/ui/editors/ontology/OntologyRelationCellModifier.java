/*
 * Bridges a JFace table of ontology relations to the model: getValue turns each relation's fields
 * into cell text or Boolean flags, and modify validates an edited cell and writes it back through
 * setProperty. Rows hold either a Relation, edited directly, or a HasRelation, whose values are
 * read through its relation adapter but written to the HasRelation itself. After an edit that gets
 * past the early returns, modify repaints the row and refreshes the concept panel or the relation
 * panel, whichever this instance was built with. It then calls the changed hook.
 */
package com.callavel.studio.ui.editors.ontology;

import com.callavel.design.model.element.HasRelation;
import com.callavel.design.model.element.Label;
import com.callavel.design.model.element.Relation;
import com.callavel.design.model.element.Tree;

import java.util.List;
import java.util.Locale;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.TableItem;

/**
 * 功能：Relation表格编辑器
 */
public class OntologyRelationCellModifier implements ICellModifier{
	/**
	 * Model used for attribute validation, for marking unsaved changes, and for finding a relation
	 * by name when an inverse link is kept in step.
	 */
	private OntologyDataModel dataModel;
	private TableViewer tableViewer;
	public static String[] defaultvalueitems;
	/**
	 * At most one of conceptPanel and relationPanel is set, depending on the constructor used, and
	 * that choice decides which refresh runs at the end of modify.
	 */
	private OntologyConceptPanel conceptPanel;
	private OntologyRelationPanel relationPanel;
	/**
	 * Supplies the shell for validation dialogs and rebuilds references when a Relation is
	 * renamed.
	 */
	private OntologyMainPanel mainPanel;
	
	/**
	 * Leaves every field null, while modify still dereferences tableViewer and mainPanel, so those
	 * must be set before edits arrive.
	 */
	public OntologyRelationCellModifier(){}
	
	/**
	 * Relation-panel variant: conceptPanel stays null, so after an edit only relationPanel and its
	 * parent tree are refreshed.
	 */
	public OntologyRelationCellModifier(TableViewer tableViewer, OntologyDataModel dataModel, OntologyRelationPanel relationPanel, OntologyMainPanel mainPanel){
		super();
		this.dataModel = dataModel;
		this.tableViewer = tableViewer;
		this.mainPanel = mainPanel;
		this.relationPanel = relationPanel;
	}
	
	/**
	 * Concept-panel variant: relationPanel stays null, so after an edit the concept panel's
	 * proposals and table are rebuilt.
	 */
	public OntologyRelationCellModifier(TableViewer tableViewer, OntologyDataModel dataModel, String[] defaultValueItems, OntologyConceptPanel panel, OntologyMainPanel mainPanel){
		super();
		this.dataModel = dataModel;
		this.tableViewer = tableViewer;
		this.mainPanel = mainPanel;
		this.conceptPanel = panel;
	}
	
	/**
	 * Both branches return true, so every cell of every row is editable, and validation happens
	 * only in modify.
	 */
	public boolean canModify(Object element, String property) {
		if(element instanceof HasRelation){ //元素关系是可编辑的
			return true;
		}else{ //属性元素和有关系的元素是可以编辑的
			return true;
		}	
	}

	/**
	 * Text columns map null to "" so text editors never receive null, the three flag columns
	 * return a Boolean for checkbox editors, and any unmatched property or element falls through
	 * to "".
	 */
	public Object getValue(Object element, String property) {
		
		if(element instanceof Relation){
			Relation item = (Relation) element;
			if(property.equals("name")){
				return item.getName() == null ? "" : item.getName();
			}else if(property.equals("label")){
				// Labels are matched on the default locale's string form, such as "en_US", so a
				// label in another language shows as empty.
				return item.getLabelByLang(Locale.getDefault().toString()) == null ? "" : item.getLabelByLang(Locale.getDefault().toString()).getText();
			}else if(property.equals("dataType")){
				return item.getDataType() == null ? "" : item.getDataType();
			}else if(property.equals("defaultValueExpr")){
				return item.getDefaultValueExpr() == null ? "" : item.getDefaultValueExpr();
			}else if(property.equals("size")){
				// Unlike the HasRelation branch below, a stored 0 is shown as "0" here; only null
				// becomes "".
				Integer size = item.getSize();
				if (size==null) {
					return "";
				}else {
					return size+"";
				}
			}else if(property.equals("scale")){
				Integer scale = item.getScale();
				if (scale==null) {
					return "";
				}else {
					return scale+"";
				}
			}else if(property.equals("inverseOf")){
				return item.getInverseOf() == null ? "" : item.getInverseOf();
			}else if(property.equals("singleValued")){
				return item.isSingleValued();
			}else if(property.equals("required")){
				return item.isRequired();
			}else if(property.equals("unique")){
				return item.isUnique();
			}
		}else if(element instanceof HasRelation){
			HasRelation item = (HasRelation) element;
			if(property.equals("label")){
				// Guards twice: once for a missing label in this locale and once for a label whose
				// text is null.
				String label = item.getRelationAdapter().getLabelByLang(Locale.getDefault().toString()) == null ? "" : item.getRelationAdapter().getLabelByLang(Locale.getDefault().toString()).getText();
				return label == null ? "" : label;
			}else{
				if(property.equals("relation")){
					return item.getRelation() == null ? "" : item.getRelation();
				}else if(property.equals("localName")){
					return item.getLocalName() == null ? "" : item.getLocalName();
				}else if(property.equals("dataType")){
					return item.getRelationAdapter().getDataType() == null ? "" : item.getRelationAdapter().getDataType();
				}else if(property.equals("defaultValueExpr")){
					return item.getRelationAdapter().getDefaultValueExpr() == null ? "" : item.getRelationAdapter().getDefaultValueExpr();
				}else if(property.equals("size")){
					Integer size = item.getRelationAdapter().getSize();
					// Zero is treated like null here, so a size of 0 shows an empty cell while 12
					// shows "12".
					if (size==null || size==0) {
						return "";
					}else {
						return size+"";
					}
				}else if(property.equals("scale")){
					Integer scale = item.getRelationAdapter().getScale();
					if (scale==null || scale==0) {
						return "";
					}else {
						return scale+"";
					}
				}else if(property.equals("inverseOf")){
					return item.getRelationAdapter().getInverseOf() == null ? "" : item.getRelationAdapter().getInverseOf();
				}else if(property.equals("singleValued")){
					return item.getRelationAdapter().isSingleValued();
				}else if(property.equals("required")){
					return item.getRelationAdapter().isRequired();
				}else if(property.equals("unique")){
					return item.getRelationAdapter().isUnique();
				}else if(property.equals("tree")){
					//如果没有whole part或者tree,树形结构编辑器是不可见的,这里保持和显示控制逻辑一致
					boolean treeVisible = false;
					if(item.getWholePart() != null){
						treeVisible = true;
					}else if(item.getTree() != null){
						treeVisible = true;
					}
					return treeVisible ? "..." : "";
				}else if(property.equals("more")){
					//如果树形结构的属性都为空, "更多"列显示为空
					boolean moreVisible = false;
					if(item.getWholePart() != null && !"".equals(item.getWholePart())){
						moreVisible = true;
					}else if(item.getTree() != null){
						moreVisible = true;
					}else if(!item.getRelation().equals(item.getLocalName())){
						moreVisible = true;
					}
					return moreVisible ? "..." : "";
				}
			}
		}
		return "";
	}

	/**
	 * JFace passes the TableItem rather than the model object, so the row's data is unwrapped
	 * first; any other element type is ignored.
	 */
	public void modify(Object element, String property, Object value) {
		if (!(element instanceof TableItem))
			return;
		Object o = ((TableItem)element).getData();
		if (o instanceof Relation) {
			Relation item = (Relation) o;
			// The old name is captured before any change so it can be handed to the rename
			// rebuild.
			String oldValue = item.getName();
			if(property.equals("name")){
				if(value.equals(item.getName())){ //编辑前后值一样
					return;
				}else if(!ModelValidateUtil.validateElementAttribute(dataModel, item, "name", value, mainPanel.getShell())){
					return;
				}else if(value.equals(oldValue)){
					return;
				} else{
					// Runs before the new name is stored, so the rebuild sees the relation while
					// it still carries oldValue.
					mainPanel.reBuildRelationRefresh(oldValue, value + "");
					item.setProperty("name", value);
				}
			}else if(property.equals("label")){
				// An empty label is refused with an information dialog and the model is left as it
				// was.
				if(value == null || value.equals("")){
					MessageDialog.openInformation(tableViewer.getTable().getShell(), "\u63d0\u793a",
							"\u5173\u7cfb\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a\u3002");
					return;
				}else{
					List labelList = item.getLabelList();
					boolean hasLabel = false;
					// Every label in the default locale is updated. If one already holds the new
					// text, the method returns at once and skips the refreshes below.
					for (int i = 0; i < labelList.size(); i++) {
						if(((Label)labelList.get(i)).getLanguage().equals(Locale.getDefault().toString())){
							hasLabel = true;
							if(((Label)labelList.get(i)).getText() != null && ((Label)labelList.get(i)).getText().equals((value).toString())){
								return;
							}else{
								((Label)labelList.get(i)).setProperty("text", value);
								dataModel.setDirty(true);
							}
							
						}
					}
					// With no label in this locale yet, a new Label child is created, so the first
					// edit in a new locale adds one instead of failing.
					if(!hasLabel){
						Label label = new Label();
						label.setLanguage(Locale.getDefault().toString());
						label.setText(value.toString());
						item.addChild(label);
					}
				}
			}else{
				if(property.equals("dataType")){//类型
					if(ModelValidateUtil.validateElementAttribute(dataModel, item, "dataType", value, mainPanel.getShell())){
						item.setProperty("dataType", value.toString());
					}
				}else if(property.equals("defaultValueExpr")){//默认值
					// Clearing an unset value or re-entering the current one returns early. A null
					// stored value and "" count as equal.
					if((item.getDefaultValueExpr() == null && "".equals(value.toString())) || (item.getDefaultValueExpr() != null && item.getDefaultValueExpr().equals(value.toString()))){
						return;
					}else{
						if(ModelValidateUtil.validateElementAttribute(dataModel, item, "defaultValueExpr", value, mainPanel.getShell())){
							item.setProperty("defaultValueExpr", value);
						}
					}
				}else if(property.equals("size")){//长度
					if(value == null || value.equals("")){
						if(item.getSize() != null){
							item.setProperty("size", null);
							dataModel.setDirty(true);
						}
					}else{
						try {
							// Parsing failures such as "abc" land in the catch block and show a
							// dialog. "12" over a stored 10 sets 12 and marks the model dirty,
							// while "12" over 12 changes nothing.
							int size = Integer.valueOf(value.toString());
							// A size must be at least 1, so "0" and "-3" are refused with a
							// dialog.
							if(size < 1){//长度小于等于零
								MessageDialog.openInformation(tableViewer.getTable().getShell(), "\u63d0\u793a",
									"\u957f\u5ea6\u5fc5\u987b\u5927\u4e8e\u96f6\u3002");
							}else{
								if(item.getSize() == null || item.getSize().intValue() != size){
									item.setProperty("size", size);
									dataModel.setDirty(true);
								}
							}
						} catch (Exception e) {//非法数字
							MessageDialog.openInformation(tableViewer.getTable().getShell(), "\u63d0\u793a",
								"\u957f\u5ea6\u5fc5\u987b\u4e3a\u6570\u5b57\u3002");
						}
					}
				}else if(property.equals("scale")){//精度
					// An empty entry clears the scale, and the model is marked dirty only if a
					// value was actually removed.
					if(value == null || value.equals("")){
						if(item.getScale() != null){
							item.setProperty("scale", null);
							dataModel.setDirty(true);
						}
					}else{
						try {
							int scale = Integer.valueOf(value.toString());
							// Scale may be 0, unlike size; only negative values are refused.
							if(scale < 0){
								MessageDialog.openInformation(tableViewer.getTable().getShell(), "\u63d0\u793a",
									"\u7cbe\u5ea6\u5fc5\u987b\u5927\u4e8e\u7b49\u4e8e\u96f6\u3002");
							}else{
								if(item.getScale() == null || item.getScale().intValue() != scale){
									item.setProperty("scale", scale);
									dataModel.setDirty(true);
								}
							}
						} catch (Exception e) {
							MessageDialog.openInformation(tableViewer.getTable().getShell(), "\u63d0\u793a",
							"\u7cbe\u5ea6\u5fc5\u987b\u4e3a\u6570\u5b57\u3002");
							return;
						}
					}
				}else if(property.equals("inverseOf")){//反向关系
					if((item.getInverseOf() == null && "".equals(value.toString())) || (item.getInverseOf() != null && item.getInverseOf().equals(value.toString()))){
						return;
					}else{
						if(ModelValidateUtil.validateElementAttribute(dataModel, item, "inverseOf", value, mainPanel.getShell())){
							item.setProperty("inverseOf", value);
							
							//同时修改对应反向关系的inverseOf
							Object oppositeRelation = dataModel.findChildByProperty("name", value.toString());
							if(oppositeRelation instanceof Relation && oppositeRelation != item){
								((Relation)oppositeRelation).setProperty("inverseOf", item.getName());
							}
							
						}
					}
				}else if(property.equals("singleValued")){//单值
					// Boolean.valueOf yields true only for "true", ignoring case, so any other
					// text compares as false.
					if(item.isSingleValued() == (Boolean.valueOf(value.toString())).booleanValue()){
						return;
					}else{
						item.setProperty("singleValued", Boolean.valueOf(value.toString()));
						dataModel.setDirty(true);
					}
				}else if(property.equals("required")){//必填
					if(item.isRequired() == (Boolean.valueOf(value.toString())).booleanValue()){
						return;
					}else{
						item.setProperty("required", Boolean.valueOf(value.toString()));
						dataModel.setDirty(true);
					}
				}else if(property.equals("unique")){//唯一
					if(item.isUnique() == (Boolean.valueOf(value.toString())).booleanValue()){
						return;
					}else{
						item.setProperty("unique", Boolean.valueOf(value.toString()));
						dataModel.setDirty(true);
					}
				}
			}
		}else if (o instanceof HasRelation) {
			// Reads go through the relation adapter but writes go to the HasRelation, so a value
			// set here sits on this element rather than on the shared relation.
			HasRelation item = (HasRelation) o;
			if(property.equals("label")){
				if(value == null || value.equals("")){
					return;
				}else{
					List labelList = item.getRelationAdapter().getLabelList();
					boolean hasLabel = false;
					for (int i = 0; i < labelList.size(); i++) {
						// HasRelation labels are matched with getLang, while the Relation branch
						// above uses getLanguage.
						if(((Label)labelList.get(i)).getLang().equals(Locale.getDefault().toString())){
							if(((Label)labelList.get(i)).getText() != null && ((Label)labelList.get(i)).getText().equals((value).toString())){
								return; 
							}else if(((Label)labelList.get(i)).getParentMElement() == item ){
								((Label)labelList.get(i)).setProperty("text", value);
								dataModel.setDirty(true);
								hasLabel = true;
								
							}
						}
					}
					if(!hasLabel){
						Label label = new Label();
						label.setLang(Locale.getDefault().toString());
						label.setText(value.toString());
						item.addChild(label);
					}
				}
			}else{
				// The relation reference is stored as given, with no validation call, and the
				// model is marked dirty.
				if(property.equals("relation")){
					if(item.getRelation().equals(value.toString())){
						return;
					}else{
						item.setProperty("relation", value);
						dataModel.setDirty(true);
					}
				}else if(property.equals("localName")){
					if(value.equals(item.getLocalName())){
						return;
					}else{
						if(ModelValidateUtil.validateElementAttribute(dataModel, item, "localName", value, mainPanel.getShell())){
							item.setProperty("localName", value);
						}
					}
				}else if(property.equals("dataType")){
					// A null value is ignored, while "" clears a stored dataType.
					if(value == null){
						return;
					}else if(value.equals("")){
						if(item.getDataType() != null){
							item.setProperty("dataType", null);
						}
					}else{
						// Validation runs before the equality check, so an invalid entry shows its
						// dialog even if it matches the current value.
						if(ModelValidateUtil.validateElementAttribute(dataModel, item, "dataType", value, mainPanel.getShell())){
							String dataType = item.getRelationAdapter().getDataType();
							if((dataType == null && "".equals(value.toString())) || (dataType != null && dataType.equals(value.toString()))){
								return;
							}else{
								item.setProperty("dataType", value.toString());
							}
						}
					}
				}else if(property.equals("defaultValueExpr")){
					String defaultValueExpr = item.getRelationAdapter().getDefaultValueExpr();
					if((defaultValueExpr == null && "".equals(value.toString())) || (defaultValueExpr != null && defaultValueExpr.equals(value.toString()))){
						return;
					}else{
						if(ModelValidateUtil.validateElementAttribute(dataModel, item, "defaultValueExpr", value, mainPanel.getShell())){
							item.setProperty("defaultValueExpr", value);
						}
					}
				}else if(property.equals("size")){
					// As with Relation, size must be at least 1 to be stored, and the comparison
					// is made against the adapter's value.
					if (value==null || "".equals(value)) {
						if(item.getSize() != null){
							item.setProperty("size", null);
							dataModel.setDirty(true);
						}
					}
					else {
						try {
							int size = Integer.valueOf(value.toString());
							if(size < 1){//长度小于等于零
								MessageDialog.openInformation(tableViewer.getTable().getShell(), "\u63d0\u793a",
									"\u957f\u5ea6\u5fc5\u987b\u5927\u4e8e\u96f6\u3002");
							}else{
								if(item.getRelationAdapter().getSize() == null || item.getRelationAdapter().getSize().intValue() != size){
									item.setProperty("size", size);
									dataModel.setDirty(true);
								}
							}
						} catch (Exception e) {
							MessageDialog.openInformation(tableViewer.getTable().getShell(), "\u63d0\u793a",
								"\u957f\u5ea6\u5fc5\u987b\u4e3a\u6570\u5b57\u3002");
						}
					}
				}else if(property.equals("scale")){
					if (value==null || "".equals(value)) {
						if(item.getScale() != null){
							item.setProperty("scale", null);
							dataModel.setDirty(true);
						}
					}
					else {
						try {
							int scale = Integer.valueOf(value.toString());
							if(scale < 0){//精度小于零
								MessageDialog.openInformation(tableViewer.getTable().getShell(), "\u63d0\u793a",
									"\u7cbe\u5ea6\u5fc5\u987b\u5927\u4e8e\u7b49\u4e8e\u96f6\u3002");
							}else{
								// Compares with the adapter's scale, so re-entering an inherited
								// value does not copy it onto the item.
								if(item.getRelationAdapter().getScale() == null || item.getRelationAdapter().getScale().intValue() != scale){
									item.setProperty("scale", scale);
									dataModel.setDirty(true);
								}
							}
						} catch (Exception e) {
							MessageDialog.openInformation(tableViewer.getTable().getShell(), "\u63d0\u793a",
								"\u7cbe\u5ea6\u5fc5\u987b\u4e3a\u6570\u5b57\u3002");
							return;
						}
					}
				}else if(property.equals("inverseOf")){
					String inverseOf = item.getRelationAdapter().getInverseOf();
					if((inverseOf == null && "".equals(value.toString())) || (inverseOf != null && inverseOf.equals(value.toString()))){
						return;
					}else{
						if(ModelValidateUtil.validateElementAttribute(dataModel, item, "inverseOf", value, mainPanel.getShell())){
							item.setProperty("inverseOf", value);
						}
					}
				}else if(property.equals("singleValued")){
					// A null value would fail on toString here; only the unique column below
					// guards against null.
					boolean isSingleValued = Boolean.valueOf(value.toString());
					if(item.getRelationAdapter().isSingleValued() == isSingleValued){
						return;
					}else{
						item.setProperty("singleValued", isSingleValued);
						dataModel.setDirty(true);
					}
				}else if(property.equals("required")){
					boolean isRequired = Boolean.valueOf(value.toString());
					if(item.getRelationAdapter().isRequired() == isRequired){
						return;
					}else{
						item.setProperty("required", isRequired);
						dataModel.setDirty(true);
					}
				}else if(property.equals("unique")){
					if(value != null){
						boolean isUnique = Boolean.valueOf(value.toString());
						if(item.getRelationAdapter().isUnique() == isUnique){
							return;
						}else{
							item.setProperty("unique", isUnique);
							dataModel.setDirty(true);
						}
					}
				}else if(property.equals("tree")){
					// Expected text is "wholePart;pathRelation;pathSeperator". Without any
					// semicolon the edit is ignored entirely.
					String newValue = (String)value; //格式:wholePart;pathRelation;pathSeperator
					if(newValue == null || newValue.indexOf(";") == -1){
						return;
					}else{
						int wholePartEndIndex = newValue.indexOf(";");
						String wholePartStr = newValue.substring(0, wholePartEndIndex);
						if(wholePartStr.equals("")){ //wholePart清空(tree不用改变)
							item.setProperty("wholePart", null);
						}else if(wholePartStr.equals("composition") || wholePartStr.equals("aggregation")){
							if(!wholePartStr.equals(item.getWholePart())){ //和原来不一样才设置
								item.setProperty("wholePart", wholePartStr);
							}
						}
						
						// Without a second semicolon the Tree is untouched, so "aggregation;"
						// updates only wholePart. "composition;parent;/" gives pathRelation
						// "parent" and separator "/".
						int pathRelationEndIndex = newValue.indexOf(";", wholePartEndIndex+1);
						if(pathRelationEndIndex != -1){
							String pathRelation = newValue.substring(wholePartEndIndex+1, pathRelationEndIndex) ;
							String pathSeperator = newValue.substring(pathRelationEndIndex+1, newValue.length());
							
							Tree tree = item.getTree();
							// An empty pathRelation, as in ";;", removes an existing Tree child
							// and leaves wholePart to the first segment.
							if(pathRelation.equals("")){ //清空(wholePart不用管)
								if(tree != null){
									item.removeChild(tree);
									dataModel.setDirty(true);
								}
							}else{ //新建或改变属性值
								// A missing Tree is created with both properties set before it is
								// attached to the item.
								if(tree == null){
									tree = new Tree();
									tree.setProperty("pathRelation", pathRelation);
									tree.setProperty("pathSeperator", pathSeperator);
									item.addChild(tree);
									dataModel.setDirty(true);
								}else{
									if(!tree.getPathRelation().equals(pathRelation)){
										tree.setProperty("pathRelation", pathRelation);
										dataModel.setDirty(true);
									}
									if(tree.getPathSeperator() == null || !tree.getPathSeperator().equals(pathSeperator)){
										tree.setProperty("pathSeperator", pathSeperator);
										dataModel.setDirty(true);
									}
								}
							}
						}
					}
				}
			}
		}
		// Reached only when no early return fired, so unchanged or rejected edits skip the
		// repaint, the panel refreshes and the changed hook.
		tableViewer.update(o,null);
		//同时修改概念面板另外一个表格中其它概念对这个关系的描述
		if(conceptPanel != null){
			conceptPanel.initRelationProposals();
			conceptPanel.getTableViewer().refresh();
		}
		if(relationPanel != null){
			relationPanel.initRelationProposals();
			// The parent tree is refreshed only when the relation panel is nested in a parent
			// panel.
			if(relationPanel.getParentPanel() != null){
				relationPanel.getParentPanel().getTreeViewer().refresh();
			}
		}
		// Empty here, and called last, after the model and views are updated, so a subclass sees
		// the final state.
		changed(element, property, value);
	}
	
	/**
	 * 描述：被继承。
	 * @param element
	 * @param property
	 * @param value
	 */
	public void changed(Object element, String property, Object value){};

}
