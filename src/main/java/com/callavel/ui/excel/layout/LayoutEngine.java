/*
 * Builds a spreadsheet XML form layout from a DataSet. The constructor loads the template
 * workbook, fillWorksheet appends Column and Row nodes to the template's Table element, and run
 * writes the document to a target path. The number of columns is the larger of two per data column
 * and the widest repeat1 child span (at least 8), plus two. Each top-level record becomes one Row
 * built from its child records, and the record's type decides whether each child gets a label
 * cell, a placeholder cell, or both. The loaded document is changed in place, so a second run on
 * the same engine adds to what the first one appended.
 */
package com.callavel.ui.excel.layout;

import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.util.DocumentUtil;
import com.callavel.studio.util.FileHelper;
import com.callavel.studio.util.StudioConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 表格表单布局引擎。
 *
 */
public class LayoutEngine {
	/**
	 * 布局方式：水平。
	 */
	public static String LAYOUT_HORIZONTAL = "horizontal";
	/**
	 * 布局方式：垂直，按标题。
	 */
	public static String LAYOUT_VERTICAL_LABEL = "vertical_label";
	/**
	 * 布局方式：垂直，按控件。
	 */
	public static String LAYOUT_VERTICAL_CONTROL = "vertical_control";
	
	
	/**
	 * Declares the ss prefix used by the generated Column, Row and Cell fragments. It is passed to
	 * DocumentUtil with each fragment.
	 */
	public static String[] NAMESPACE = new String[] { "xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\"" };
	
	/**
	 * Template path read by every new engine. Because the field is static, it is built from
	 * StudioConfig once, when the class is initialized.
	 */
	public static String filePath = StudioConfig.getStudioConfigBasePath() + "/excel.layout.xls";
	
	/**
	 * Template document loaded by the constructor, filled by fillWorksheet and serialized by run.
	 */
	Document document = null;
	
	public LayoutEngine(){
		document = FileHelper.getXmlDocument(filePath);
	}
	
	/**
	 * 得到workbook下的WorkSheet节点
	 * @return
	 */
	public Element getWorksheet() {		
		// local-name() finds the Worksheet child whatever its namespace. selectSingleNode returns
		// null when nothing matches.
		return (Element) document.selectSingleNode("Workbook/*[local-name(.)='Worksheet']");
	}
	
	/**
	 * 得到WorkSheet下的Table节点
	 * @return
	 */
	public Element getWorksheetTable() {
		// The // axis returns the first Table at any depth under Workbook. fillWorksheet expects
		// it to exist and to already carry ExpandedColumnCount and ExpandedRowCount attributes,
		// because it only sets their values.
		return (Element)document.selectSingleNode("Workbook//*[local-name(.)='Table']");	
	}
	
	/**
	 * 执行布局函数
	 * @param dataSet 数据集
	 * @param layoutPath 生成的布局文件路径
	 * @param hideTitle 为true时不生成标题行
	 */
	public void run(DataSet dataSet, String layoutPath,boolean hideTitle) {
		fillWorksheet(dataSet,hideTitle);
		try{
			// An empty target file is created first. An IOException here is only printed, and the
			// write below still runs.
			File file = new File(layoutPath);
			if (!file.exists())
				file.createNewFile();
		}catch(IOException e){
			e.printStackTrace();
		}
		// Serializes the whole document as UTF-8 and removes every xmlns="" text from the output.
		FileHelper.writeFile(layoutPath, document.asXML().replace("xmlns=\"\"", ""), "UTF-8");
	}

	/**
	 * Same as the three-argument run, with the title row included.
	 */
	public void run(DataSet dataSet, String layoutPath) {
		run(dataSet,layoutPath,false);
	}
	/**
	 * 表单标题
	 */
	private String getFormTitle(){
		// Fixed caption used as the text of the title row.
		return "表单标题";
	}
	/**
	 * 填充Table
	 */
	private void fillWorksheet(DataSet dataSet,boolean hideTitle) {
		//得到最大合并列数,用于后面合并标题
		int columnCount2 = getMaxChildSpan(dataSet);
		//每个数据列占两列
		int columnCount1=dataSet.getDataColumns().size()*2;
		// Example: 3 data columns give 6, and a repeat1 record with 10 children gives 20, so 20 is
		// used. With no repeat1 record wider than 8, the result is at least 8.
		int columnCount=Math.max(columnCount1, columnCount2);
		
		
		Element table = this.getWorksheetTable();
		List<DataRecord> datas = dataSet.getData();
		int size = datas.size();
		// 设置列数
		table.attribute("ExpandedColumnCount").setValue(String.valueOf(columnCount+2));
		// 设置行数
		table.attribute("ExpandedRowCount").setValue(String.valueOf(size+2));

		// 增加列定义，总共有columnCount+2列
		int n=columnCount+2;
		// Every column gets style s21 and width 60.
		for (int i = 0; i < n; i++) {
			appendColumn(table, "s21", "60");
		}
		
		if(!hideTitle){
			List<String> titleStrs=new ArrayList<String>();
			String formTitle=getFormTitle();
			// A MergeAcross of columnCount-1 makes the title cover columnCount cells, starting at
			// the first.
			titleStrs.add(this.buildCellXml(String.valueOf(columnCount-1), "s37", formTitle));
			appendRow(table, "25", titleStrs);
		}
		
		
		for (DataRecord rec : datas) {
			// The parent's type decides how every child in this row is rendered.
			String controlType=rec.getString("type");
			List<DataRecord> childRecs=rec.getChildList();
			
			//一行中的字段数，至少为1
			int childCount=getChildCount(childRecs);
		
			List<String> cells = new ArrayList<String>();
			
			// A record without children still adds a Row, with no cells.
			int childNum=childRecs.size();
			//k/v结构或者表格结构的数据
			for(int p=0;p<childNum;p++){
				DataRecord rec1=childRecs.get(p);
				String child_controlType=rec1.getString("type");
				String label = rec1.getString("label");
				String controlPlaceholder = rec1.getString("controlPath");
				// Example: columnCount 8 and 2 children give 8/2-2=2, which is written as
				// MergeAcross 1. A view child gets columnCount, written as columnCount-1. A value
				// of 1 stays 1, and 0 leaves the attribute out.
				int mergeAcross=getMergeAcross(childCount,columnCount, rec1);
				String mergeAcrossStr="";
				if(mergeAcross!=0)
					mergeAcrossStr=String.valueOf(mergeAcross>1?mergeAcross-1:mergeAcross);
				
				final String styleId=this.getStyleId(rec1);
				
				// repeat1 rows show only child labels in style s32, and repeat2 rows show only
				// placeholders in each child's style. Both merge one extra cell per child.
				if (controlType.equals("repeat1")) {
					cells.add(this.buildCellXml("1","s32",label));
				} else if (controlType.equals("repeat2")) {
					cells.add(this.buildCellXml("1",styleId,controlPlaceholder));
				} else{
					// In any other row, a view child gets only its placeholder cell. Every other
					// child gets a label cell followed by a placeholder cell.
					if(child_controlType.equals("view")){
						cells.add(this.buildCellXml(mergeAcrossStr,styleId,controlPlaceholder));
					}else{
						cells.add(this.buildCellXml("1","s32",label));
						cells.add(this.buildCellXml(mergeAcrossStr,styleId,controlPlaceholder));
					}
				}
			}
			String height = rec.getString("height");
			// A missing or empty height falls back to 20.
			if (height == null || height.equals("")) {
				height = "20";
			}
			appendRow(table, height, cells);
		}
	}
	

	/**
	 * k/v结构数据,一行中的字段数，没有子记录时为1
	 */
	private int getChildCount(List<DataRecord> childRecs){
		int childCount = childRecs.size();
		// Keeps the divisor used by getMergeAcross at least 1.
		if (childCount == 0) 
			childCount = 1;
		return childCount;
	}
	
	/**
	 * 得到样式Id
	 * @param rec
	 * @return
	 */
	private String getStyleId(DataRecord rec){
		// s33 is the fallback for any type not matched below. input, output and view share one
		// style.
		String styleID="s33";
		String controlType = rec.getString("type");
		if(controlType.equals("checkbox")){
			styleID="s34";
		}else if(controlType.equals("input")||controlType.equals("output")||controlType.equals("view")){
			styleID="m158080416";
		}else if(controlType.equals("textarea")){
			styleID="m158077730";
		}else if(controlType.equals("staticText")){
			styleID="m158077568";
		}
		return styleID;
	}
	
	/**
	 * 该方法适用于key/value数据，不适用于表格数据
	 */
	private int getMergeAcross(int childCount,int columnCount,DataRecord table){
		int mergeAcross=1;
		String controlType = table.getString("type");
		// fillWorksheet adjusts the returned count before writing it as a MergeAcross value.
		if(controlType.equals("view")){
			mergeAcross=columnCount;
		}else{
			mergeAcross=columnCount/childCount-2;
		}
		return mergeAcross;
	}
	
	/**
	 * 得到子记录所占列数，每条记录占两列
	 * @param parent
	 * @return
	 */
	private int getChildSpan(DataRecord parent) {
		int span=0;
		List<DataRecord> subRecs=parent.getChildList();
		// Only the number of children matters: each one adds 2, so 4 children give 8.
		for(DataRecord rec:subRecs){
			span+=2;
		}
		return span;
	}
	
	/**
	 * 得到所有repeat1记录的子记录所占列数的最大值，作为表格所占列数。
	 * @param dataSet
	 * @return
	 */
	private int getMaxChildSpan(DataSet dataSet) {
		//默认8列
		int maxChildSpan=8;
		List<DataRecord> rs = dataSet.getData();
		for(DataRecord rec:rs){
			String controlType = rec.getString("type");
			System.out.println(controlType);
			// Only repeat1 records can widen the table. The child counts of other records do not
			// affect it.
			if(controlType.equals("repeat1")){
				int tempColumnSpan=this.getChildSpan(rec);
				if(tempColumnSpan>maxChildSpan)
					maxChildSpan=tempColumnSpan;
			}
		}
		return maxChildSpan;
	}

	
	private void appendColumn(Element table, String styleID, String width) {
		String script = buildColumnXml(styleID, width);
		// Hands the fragment text, NAMESPACE and the element name to DocumentUtil, which appends
		// it under table.
		DocumentUtil.appendChildByText(NAMESPACE, table, script, "Column");
	}

	/**
	 * Rows are appended in call order after all columns, so the title row comes before the record
	 * rows.
	 */
	private void appendRow(Element table, String height, List<String> cells) {
		String script = buildRowXml(height, cells);
		DocumentUtil.appendChildByText(NAMESPACE, table, script, "Row");
	}
	
	/**
	 * 构建Column节点定义
	 * @param styleID
	 * @param width
	 * @return
	 */
	private String buildColumnXml(String styleID, String width) {
		// AutoFitWidth 0 keeps the given fixed width.
		String script = "<Column ss:StyleID=\"" + styleID + "\" ss:AutoFitWidth=\"0\" ss:Width=\"" + width + "\"/>";
		return script;
	}
	
	/**
	 * 构建Row节点定义
	 * @param height
	 * @param cells
	 * @return
	 */
	private String buildRowXml(String height, List<String> cells) {
		String script = "";
		// AutoFitHeight 0 keeps the given height. Cells are joined in as ready-made XML strings.
		script += "<Row ss:AutoFitHeight=\"0\" ss:Height=\"" + height + "\">";
		for (String cell:cells) {
			script += cell;
		}
		script += "</Row>";
		return script;
	}
	
	/**
	 * 构建Cell节点定义
	 * @param mergeAcross
	 * @param styleID
	 * @param text
	 * @return
	 */
	private String buildCellXml(String mergeAcross, String styleID, String text ) {
		String script = "";
		script += "<Cell ";				
		// An empty mergeAcross leaves the attribute out, so the cell covers a single column.
		script	+= mergeAcross.equals("") ? "" : "ss:MergeAcross=\"" + mergeAcross + "\" ";
		script	+= "ss:StyleID=\"" + styleID + "\">";
		// Text is inserted as-is, without escaping.
		script	+= "<Data ss:Type=\"String\">" + text + "</Data>";
		script	+= "</Cell>";
		return script;
	}
	
}
