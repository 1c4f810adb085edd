/*
 * Builds an XUI view whose layout places generated form controls absolutely in a grid. Each
 * relation entry becomes one control from LayoutGenerator.createXformsControl and one place
 * element with pixel coordinates. When labels are shown, a label place comes first. Entries fill
 * columnCount per row. Setters clear the cached result when a value changes, so getResult returns
 * null until generate runs again.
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

public class DataAbsoluteLayoutGenerator {
	private XuiDataModel model;
	private String dataId = "";
	/**
	 * Entry arrays read by generate: indexes 0 and 4 go to createXformsControl, 1 is the control
	 * id and 2 is the label caption.
	 */
	private List<String[]> relationList = new ArrayList<String[]>();
	private int columnCount = 1;
	private boolean showLabel = true;

	/**
	 * Cached output. It is null until generate builds one, and any setter that changes a value
	 * resets it.
	 */
	Document resultDocument = null;

	public DataAbsoluteLayoutGenerator(XuiDataModel model, Map<String, List<String[]>> dataRelation) {
		this.model = model;
		if (dataRelation.size() > 0) {
			// Only one key is used. When the map holds several, its iteration order decides which
			// one.
			dataId = (String) dataRelation.keySet().iterator().next();
			relationList = dataRelation.get(dataId);
		}
	}

	public DataAbsoluteLayoutGenerator(XuiDataModel model, Map<String, List<String[]>> dataRelation, int columnCount) {
		this(model, dataRelation);
		setColumnCount(columnCount);
	}

	public DataAbsoluteLayoutGenerator(XuiDataModel model, Map<String, List<String[]>> dataRelation, int columnCount, boolean showLabel) {
		this(model, dataRelation, columnCount);
		setShowLabel(showLabel);
	}

	public String getDataId() {
		return dataId;
	}

	public void setDataId(String dataId) {
		if (dataId != null && !this.dataId.equals(dataId)) {
			this.dataId = dataId;
			this.resultDocument = null;
		}
	}

	public List<String[]> getRelationList() {
		return relationList;
	}

	public void setRelationList(List<String[]> relationList) {
		// List.equals compares the String[] entries by identity, so a new list holding copied
		// arrays still counts as a change.
		if (relationList != null && !this.relationList.equals(relationList)) {
			this.relationList = relationList;
			this.resultDocument = null;
		}
	}

	public int getColumnCount() {
		return columnCount;
	}

	public void setColumnCount(int columnCount) {
		if (this.columnCount != columnCount) {
			this.columnCount = columnCount;
			this.resultDocument = null;
		}
	}

	public boolean getShowLabel() {
		return showLabel;
	}

	public void setShowLabel(boolean showLabel) {
		if (this.showLabel != showLabel) {
			this.showLabel = showLabel;
			this.resultDocument = null;
		}
	}

	/**
	 * 创建标签占位符。
	 */
	private Element createPlaceElement(String caption, int left, int top, String forId) {
		String style = "font-size:10pt;";
		style   += "position: absolute;";
		style += "left:" + String.valueOf(left) + "px;";
		style += "top:" + String.valueOf(top) + "px";
		Element result = DocumentHelper.createElement(new QName("place", LayoutGenerator.NS_XUI));
		result.addAttribute(new QName("control-label"), forId);
		result.addAttribute(new QName("style"), style);
		// Each label gets its own id from model.genaId.
		result.addAttribute(new QName("id"), model.genaId("controlLabel"));
		result.setText(caption);

		return result;
	}

	public boolean generate() {
		try {
			// With no entries, nothing is built and resultDocument is left as it was, yet generate
			// still returns true.
			if (relationList.size() > 0) {
				resultDocument = DocumentHelper.createDocument();
				Element view = DocumentHelper.createElement(new QName("view", LayoutGenerator.NS_XUI));
				Element layout = DocumentHelper.createElement(new QName("layout", LayoutGenerator.NS_XUI));
				int count = 0;
				int left = 10;
				int top = 10;
				for (int i = 0; i < relationList.size(); i++) {
					String[] rel = relationList.get(i);
					String xid = rel[1];
					// An id that already exists in the model is replaced by model.genaId(xid),
					// both for the control and for its places.
					if (model.existId(xid))
						xid = model.genaId(xid);
					if (showLabel) {
						// 生成标签
						Element label = createPlaceElement(rel[2], left, top + 8, xid);
						layout.add(label);
						// 标签占位宽度85px
						left = left + 85;
					}

					// 生成控件坐标
					Element place = DocumentHelper.createElement(new QName("place", LayoutGenerator.NS_XUI));
					// 关联控件
					place.addAttribute(new QName("control"), xid);
					// Type codes 1 and 7 also get a fixed 22px height. Other types leave the
					// height unset.
					if("1".equals(rel[4]) || "7".equals(rel[4]))
						place.addAttribute(new QName("style"), "position: absolute;width: 153px;height: 22px;left:" + String.valueOf(left) + "px;top:" + String.valueOf(top) + "px");
					else
						place.addAttribute(new QName("style"), "position: absolute;width: 153px;left:" + String.valueOf(left) + "px;top:" + String.valueOf(top) + "px");
					layout.add(place);

					// 生成控件
					Element control = LayoutGenerator.createXformsControl(model, dataId, rel[0], rel[4]);
					control.addAttribute(new QName("id"), xid);
					view.add(control);
					// Each cell advances 180px from the control's left, so a column is 265px wide
					// with labels and 180px without.
					left += 180;
					count++;
					// Wraps after every columnCount entries, but not after the last entry.
					// Example: 5 entries in 2 columns give rows at top 10, 40 and 70.
					if (count == columnCount && i + 1 < relationList.size()) {
						count = 0;
						left = 10;
						top += 30;
					}
				}
				int col = columnCount;
				if (relationList.size() < col)
					col = relationList.size();
				// 控件宽度153 标签占位符宽度 85
				int controlWidth = col * (showLabel ? 240 : 155);
				controlWidth += (col - 1) * 25 + 20; // 加上padding与列间隔
				layout.addAttribute(new QName("style"), "height: " + (top + 30) + "px;width:" + controlWidth + "px;");
				layout.addAttribute(new QName("type"), "absolute");
				view.add(layout);
				resultDocument.add(view);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public Element getResult() {
		// Root view element of the last built document.
		if (resultDocument != null)
			return resultDocument.getRootElement();
		return null;
	}
}
