/*
 * Builds a dom4j XUI view fragment holding a grid bound to one data id, with one column per parsed
 * relation, plus a layout whose place element stretches that grid to full width and height. The
 * constructor takes the data id and relation list from the map. Either generate or generateMobile
 * must run before getResult returns anything, and the setters discard the built document whenever
 * their value really changes. The two generate methods differ only in the grid component path.
 */
package com.callavel.ui.layoutgenerator;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.editors.xui.XuiDataModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

public class GridControlGenerator {
	private XuiDataModel model;
	private String dataId = "";
	private List relationList = new ArrayList();

	/**
	 * Cached output of the last successful generate call; null until then or after a setter resets
	 * it.
	 */
	Document resultDocument = null;

	public GridControlGenerator(XuiDataModel model, Map dataRelation) {
		this.model = model;
		// For a map with several entries, the map's iteration order picks which key is used. An
		// empty map leaves the id as "" and the list empty.
		if (dataRelation.size() > 0) {
			dataId = (String) dataRelation.keySet().iterator().next();
			relationList = (List) dataRelation.get(dataId);
		}
	}

	public String getDataId() {
		return dataId;
	}

	public void setDataId(String dataId) {
		// A null or equal id is ignored, so an existing result is kept.
		if (dataId != null && !this.dataId.equals(dataId)) {
			this.dataId = dataId;
			this.resultDocument = null;
		}
	}

	public List getRelationList() {
		return relationList;
	}

	public void setRelationList(List relationList) {
		// Uses List.equals, so a different list with the same elements in the same order also
		// keeps the cached result.
		if (relationList != null && !this.relationList.equals(relationList)) {
			this.relationList = relationList;
			this.resultDocument = null;
		}
	}

	private Element createGridElement(String id) {
		Element grid = DocumentHelper.createElement(new QName("div", LayoutGenerator.NS_XHTML));
		grid.addAttribute(new QName("component"), "/" + StudioPlugin2.UI + "/system/components/grid.xbl.xml#grid");
		grid.addAttribute(new QName("id"), id);
		grid.addAttribute(new QName("data"), dataId);
		return grid;
	}
	
	private Element createMobileGridElement(String id, String componentName) {
		Element grid = DocumentHelper.createElement(new QName("div", LayoutGenerator.NS_XHTML));
		grid.addAttribute(new QName("component"), "/mobileUI/system/components/mobile/grid.xbl.xml#" + componentName);
		grid.addAttribute(new QName("id"), id);
		grid.addAttribute(new QName("data"), dataId);
		return grid;
	}

	private Element createColumnElement(DataRelation relation) {
		Element column = DocumentHelper.createElement(new QName("column"));
		String name = relation.getAliasName();
		// Putting "".equals first avoids a NullPointerException when the alias is null; either
		// case falls back to the plain name.
		if ("".equals(name) || name == null)
			name = relation.getName();
		column.addAttribute(new QName("ref"), name);
		column.addAttribute(new QName("label"), relation.getLabel());
		// Every column gets the same fixed width and type, whatever the relation.
		column.addAttribute(new QName("width"), "100px");
		column.addAttribute(new QName("type"), "ed");
		return column;
	}

	public boolean generate() {
		try {
			// The local list shadows the field; only the parsed result is iterated, and each
			// element is cast to DataRelation.
			List relationList = LayoutGenerator.parseRelation(this.relationList);
			if (relationList.size() > 0) {
				resultDocument = DocumentHelper.createDocument();
				Element view = DocumentHelper.createElement(new QName("view", LayoutGenerator.NS_XUI));
				Element layout = DocumentHelper.createElement(new QName("layout", LayoutGenerator.NS_XUI));
				// The grid id comes from the model and is shared by the place element's control
				// attribute and the grid's id, which links the two.
				String gridId = model.genaId("grid");
				Element place = DocumentHelper.createElement(new QName("place", LayoutGenerator.NS_XUI));
				place.addAttribute(new QName("control"), gridId);
				place.addAttribute(new QName("style"), "width:100%;height:100%;");
				layout.add(place);

				Element grid = createGridElement(gridId);
				for (int i = 0; i < relationList.size(); i++) {
					grid.add(createColumnElement((DataRelation) relationList.get(i)));
				}

				view.add(grid);

				view.add(layout);
				resultDocument.add(view);
			}
			// An empty parsed list still returns true and leaves any earlier result in place.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean generateMobile(String componentName) {
		try {
			List relationList = LayoutGenerator.parseRelation(this.relationList);
			if (relationList.size() > 0) {
				resultDocument = DocumentHelper.createDocument();
				Element view = DocumentHelper.createElement(new QName("view", LayoutGenerator.NS_XUI));
				Element layout = DocumentHelper.createElement(new QName("layout", LayoutGenerator.NS_XUI));
				String gridId = model.genaId("grid");
				Element place = DocumentHelper.createElement(new QName("place", LayoutGenerator.NS_XUI));
				place.addAttribute(new QName("control"), gridId);
				place.addAttribute(new QName("style"), "width:100%;height:100%;");
				layout.add(place);

				Element grid = createMobileGridElement(gridId, componentName);
				for (int i = 0; i < relationList.size(); i++) {
					grid.add(createColumnElement((DataRelation) relationList.get(i)));
				}

				view.add(grid);

				view.add(layout);
				resultDocument.add(view);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}

	public Element getResult() {
		if (resultDocument != null)
			return resultDocument.getRootElement();
		return null;
	}
}
