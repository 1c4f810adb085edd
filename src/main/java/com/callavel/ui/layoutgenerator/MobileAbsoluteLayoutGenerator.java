/*
 * Builds an XUI view in which each relation entry becomes a control placed at absolute pixel
 * positions, optionally preceded by a text label, with entries filling a fixed number of columns
 * row by row. The constructors take the first entry of the relations map as the data id and its
 * relation list. Each setter clears the cached document when its value changes, so generate() has
 * to run again before getResult() reflects the change. Each relation array is read at index 0
 * (data column), 1 (control id), 2 (label text) and 4 (control type).
 */
package com.callavel.ui.layoutgenerator;

import com.callavel.studio.ui.editors.xui.XuiDataModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

public class MobileAbsoluteLayoutGenerator {

	// 数据模型XUI模型
	private XuiDataModel dataModel;

	// 当前主数据ID
	private String dataId = "";

	// 数据对应关系
	private List<String[]> relationList = new ArrayList<String[]>();

	// 列数
	private int columnCount = 1;

	// 是否显示标签
	private boolean showLabel = true;

	// 存放结果document
	Document document = null;

	public MobileAbsoluteLayoutGenerator(XuiDataModel dataModel, Map<String, List<String[]>> dataRelations) {
		super();
		this.dataModel = dataModel;

		if (dataRelations.size() > 0) {
			// Only the first key in the map's iteration order is used, and the other entries are
			// ignored; an empty map leaves the empty id and list.
			dataId = dataRelations.keySet().iterator().next();
			relationList = dataRelations.get(dataId);
		}
	}

	public MobileAbsoluteLayoutGenerator(XuiDataModel dataModel, Map<String, List<String[]>> dataRelations, int columnCount) {
		this(dataModel, dataRelations);

		this.setColumnCount(columnCount);
	}

	public MobileAbsoluteLayoutGenerator(XuiDataModel dataModel, Map<String, List<String[]>> dataRelations, int columnCount, boolean showLabel) {
		this(dataModel, dataRelations, columnCount);

		this.setShowLabel(showLabel);
	}

	public String getDataId() {
		return dataId;
	}

	public void setDataId(String dataId) {
		// A null or equal id keeps the current document, while any real change drops it so that
		// stale output cannot be returned.
		if (dataId != null && this.dataId.equals(dataId) == false) {
			this.dataId = dataId;
			document = null;
		}
	}

	public List<String[]> getRelationList() {
		return relationList;
	}

	public void setRelationList(List<String[]> relationList) {
		if (relationList != null && this.relationList.equals(relationList) == false) {
			this.relationList = relationList;
			document = null;
		}
	}

	public int getColumnCount() {
		return columnCount;
	}

	public void setColumnCount(int columnCount) {
		if (this.columnCount != columnCount) {
			this.columnCount = columnCount;
			document = null;
		}
	}

	public boolean getShowLabel() {
		return showLabel;
	}

	public void setShowLabel(boolean showLabel) {
		if (this.showLabel != showLabel) {
			this.showLabel = showLabel;
			document = null;
		}
	}

	// 创建Label element
	private Element createLabelElement(String val, int leftOffset, int topOffset, String forStr) {
		// Offsets are written as bare numbers, for example left 10 and top 18 give
		// "left:10;top:18".
		String styleStr = "font-size:10pt;position: absolute;" + "left:" + String.valueOf(leftOffset) + ";" + "top:" + String.valueOf(topOffset);
		Element labelElement = DocumentHelper.createElement(new QName("place", LayoutGenerator.NS_XUI));
		labelElement.addAttribute(new QName("control-label"), forStr);
		labelElement.addAttribute(new QName("style"), styleStr);
		labelElement.addAttribute(new QName("id"), dataModel.genaId("controlLabel"));
		labelElement.setText(val);
		return labelElement;
	}

	public boolean generate() {
		try {
			if (relationList.size() > 0) {
				document = DocumentHelper.createDocument();
				// 创建view元素
				Element viewEle = DocumentHelper.createElement(new QName("view", LayoutGenerator.NS_XUI));
				// 创建layout元素
				Element layoutEle = DocumentHelper.createElement(new QName("layout", LayoutGenerator.NS_XUI));

				int lStart = 10;
				int tStart = 10;
				int colIndex = 0;
				for (int i = 0; i < relationList.size(); i++) {
					String[] relation = relationList.get(i);
					// 创建控件
					String id = relation[1];
					// A clashing id is replaced by one the model generates from it, and the
					// label's control-label and the place's control then both use that new id.
					if (dataModel.existId(id)) {
						id = dataModel.genaId(id);
					}
					if (showLabel) {
						// 创建Label元素
						Element labelEle = createLabelElement(relation[2], lStart, tStart + 8, id);
						// 把Label元素添加到Layout中
						layoutEle.add(labelEle);
						// The label takes 85 px ahead of its control, so in the first column the
						// label sits at left 10 and the control at left 95.
						lStart = lStart + 85;
					}
					// 创建place元素
					Element placeEle = DocumentHelper.createElement(new QName("place", LayoutGenerator.NS_XUI));
					placeEle.addAttribute(new QName("control"), id);

					// Only these two control types get an explicit 22px height; all other types
					// set only the width.
					if ("outputQ".equals(relation[4]) || "textareaQ".equals(relation[4])) {
						placeEle.addAttribute(new QName("style"), "position: absolute;width: 153px;height: 22px;" + "left:"
								+ String.valueOf(lStart) + ";" + "top:" + String.valueOf(tStart));
					}else{
						placeEle.addAttribute(new QName("style"), "position: absolute;width: 153px;" + "left:"
								+ String.valueOf(lStart) + ";" + "top:" + String.valueOf(tStart));
					}
					layoutEle.add(placeEle);

					Element controlEle = MobileLayoutGenerator.createXformsControl(dataModel, dataId, relation[0], relation[4], true);
					controlEle.addAttribute(new QName("id"), id);
					// 将控件添加到view元素中
					viewEle.add(controlEle);

					// Each column advances 180 px after the label shift: with labels, the second
					// column's label starts at 95 + 180 = 275; without labels, the columns start
					// at 10 and 190.
					lStart = lStart + 180;
					colIndex = colIndex + 1;
					// 单行满足列数 并且 不是最后一行需要换行
					if (colIndex == columnCount && i + 1 < relationList.size()) {
						colIndex = 0;
						lStart = 10;
						tStart = tStart + 30;
					}
				}

				int colCountInTotal = columnCount;
				if (relationList.size() < columnCount) {
					colCountInTotal = relationList.size();
				}
				// With 3 entries, 2 columns and labels shown: 240 * 2 + 1 * 25 + 20 = 525 px wide;
				// two rows leave tStart at 40, giving a height of 70px.
				int layoutWidth = (showLabel ? 240 : 155) * colCountInTotal + (colCountInTotal - 1) * 25 + 20;
				layoutEle.addAttribute(new QName("style"), "height: " + (tStart + 30) + "px;" + "width:" + layoutWidth + "px;");
				layoutEle.addAttribute(new QName("type"), "absolute");
				viewEle.add(layoutEle);

				document.add(viewEle);
			}
			// An empty relation list also returns true and leaves the previous document untouched.
			return true;
		} catch (Exception e) {
			// Any failure is printed and reported as false instead of being thrown to the caller.
			e.printStackTrace();
			return false;
		}

	}

	public Element getResult() {
		if (document != null) {
			return document.getRootElement();
		} else {
			return null;
		}
	}
}
