/*
 * Shows an ontology model as a diagram in an embedded script page, talking to it only through
 * named script functions. setDataModel calls initData, which sends the page one JSON payload: the
 * concepts and their relations, plus a layout read from a ".diagram" file beside the model file,
 * or a default grid when that file is empty. save asks the page for its layout and writes it back
 * to that file. afterUpdate reads each page event and passes it on to the main panel, which must
 * be set through setMainPanel before setDataModel is called.
 */
package com.callavel.studio.ui.editors.ontology;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.callavel.design.model.element.Concept;
import com.callavel.design.model.element.HasRelation;
import com.callavel.design.model.element.IMElement;
import com.callavel.studio.ui.commonpanel.BrowseComposite;
import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.util.CommonUtil;
import com.callavel.studio.util.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.ole.win32.OleControlSite;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.progress.UIJob;

public class OntologyGraphicsDesignerComposite extends BrowseComposite
		implements SelectionListener {
	private OntologyDataModel dataModel;// 控件所对应的数据模型
	private OntologyMainPanel mainPanel;
	/**
	 * Names of relation target types that are neither built-in types nor concepts of the model;
	 * these are drawn as external concepts and get no relation menu items. Rebuilt on every
	 * initData.
	 */
	private Set<String> extConcepts = new HashSet<String>();

	public OntologyGraphicsDesignerComposite(Composite parent, int style) {
		super(parent, style);
		createToolbar();
	}

	public void save() {

		// Only the layout JSON from the page is written here; the ontology model itself is not
		// saved by this method.
		String style = callJsFunction("getGraphicsStyle", null);
		FileHelper.writeFile(getDiagramFilePath(), style, "UTF-8");
	}

	public void setDataModel(OntologyDataModel dataModel) {
		// Passing the model that is already set is a no-op, so the page is not reloaded.
		if (dataModel == this.dataModel)
			return;
		this.dataModel = dataModel;
		initData();
		mainPanel.updateFigureSelections();
	}

	public void updateFigureSelections(JSONArray selections) {
		callJsFunctionWithStrParams("setSelections", selections.toString());
	}

	public void updateFigureAdd(JSONArray selections) {
		// Of the update methods, only this one skips the call when no model is set.
		if (dataModel == null){
			return;
		}
		callJsFunctionWithStrParams("addFigure", selections.toString());
	}
	
	public void updateConceptRefresh(JSONArray selections){
		callJsFunctionWithStrParams("repaintConcept", selections.toString());
	}

	public void updateFigureDelete(JSONArray selections) {
		callJsFunctionWithStrParams("deleteFigures", selections.toString());
	}

	public void initData() {
		if (dataModel == null)
			return;
		callJsFunctionWithStrParams("initData", buildInitDataJson());
	}

	@SuppressWarnings("unchecked")
	private String buildInitDataJson() {
		JSONArray modelData = new JSONArray();
		List<Concept> conceptList = dataModel.getConceptList();
		// Cleared so that external names from a previously shown model do not carry over.
		extConcepts.clear();
		// One counter numbers model concepts and external placeholders alike, in the order they
		// are met. For example, concept A gets concept1; if A has a relation to an unknown type X,
		// X gets concept2, and the next concept B gets concept3.
		int count = 1;
		for (int i = 0; i < conceptList.size(); i++) {
			Concept concept = conceptList.get(i);
			String id = "concept" + count++;

			JSONObject modelConcept = new JSONObject();

			// 设置concept的数据模型Id
			concept.setUserData("id", id);

			modelConcept.put("id", id);
			modelConcept.put("name", concept.getName());
			modelConcept.put("label", concept.getLocalLabelText());
			// At this point the set holds only names found in relations of concepts handled
			// earlier in this loop.
			if (extConcepts.contains(concept.getName())) {
				modelConcept.put("isExtConcept", true);
			}

			List<HasRelation> hasRelationList = (List<HasRelation>) (List) concept.getHasRelationList();
			JSONArray ars = new JSONArray();
			for (HasRelation r : hasRelationList) {
				JSONObject hasRelationObject = new JSONObject();
				String dataType = r.getRelationAdapter().getDataType();
				hasRelationObject.put("relation", r.getRelation());
				hasRelationObject.put("localName", r.getLocalName());
				hasRelationObject.put("dataType", dataType);
				hasRelationObject.put("inverseOf", r.getRelationAdapter()
						.getInverseOf());
				hasRelationObject.put("label", r.getRelationAdapter()
						.getLocalLabelText());

				ars.add(hasRelationObject);

				// The regex must match the whole type name, so only these exact built-in names
				// count as data types. Any other type that is not a model concept and not yet
				// recorded becomes a placeholder with empty relations, and it is added to
				// modelData before the concept that refers to it.
				if (!dataType
						.matches("String|Float|Integer|Boolean|DateTime|Date|Time|Decimal|Blob|Text")
						&& dataModel.findConcept(dataType) == null && !extConcepts.contains(dataType)) {

					JSONObject token = new JSONObject();
					token.put("id", "concept" + (count++));
					token.put("name", dataType);
					token.put("isExtConcept", true);
					token.put("hasRelations", "");
					modelData.add(token);
					extConcepts.add(dataType);
				}

			}

			modelConcept.put("hasRelations", ars);

			modelData.add(modelConcept);
		}

		String styleData = FileHelper.readFileAsStr(getDiagramFilePath(), "",
				false);
		// With no saved layout, a default grid is built from model concept names only, so external
		// placeholders get no bound entry here.
		if (CommonUtil.isEmpty(styleData)) {
			StringBuffer tempData = new StringBuffer();
			tempData.append("{");
			for (int i = 0; i < conceptList.size(); i++) {
				String conceptName = conceptList.get(i).getName();
				if (i > 0)
					tempData.append(",");

				tempData.append("\"").append(conceptName).append("\":")
						.append("{\"bound\":{\"x\":");

				// Three boxes per row, 200 apart horizontally and 150 vertically, offset by 20.
				// For example, i = 4 gives x = 4 % 3 * 200 + 20 = 220 and y = 4 / 3 * 150 + 20 =
				// 170.
				tempData.append(i % 3 * 200 + 20).append(",\"y\":");
				tempData.append(i / 3 * 150 + 20);
				if (extConcepts.contains(conceptName)) {
					tempData.append(",\"w\":140,\"h\":18").append("}}");
				} else {
					tempData.append(",\"w\":140,\"h\":100").append("}}");
				}
			}

			tempData.append("}");
			styleData = tempData.toString();
		}
		// The payload has the form {"modelData":[...],"styleData":{...}}, and styleData is
		// inserted as raw text.
		return "{\"modelData\":" + modelData.toString() + ",\"styleData\":"
				+ styleData + "}";
	}

	/**
	 * Builds the path from the same directory and the file name cut at its first dot. For example,
	 * /a/onto.model.xml gives /a/onto.diagram. The name must contain a dot, or substring gets an
	 * index of -1.
	 */
	private String getDiagramFilePath() {
		File dataFile = new File(dataModel.getFileName());
		return dataFile.getParent()
				+ "/"
				+ dataFile.getName().substring(0,
						dataFile.getName().indexOf(".")) + ".diagram";
	}

	public OntologyDataModel getDataModel() {
		return dataModel;
	}

	public void createToolbar() {
		// Disposes the inherited tool composite, so this designer shows no toolbar.
		this.getToolComposite().dispose();
	}

	public void updateEditor(IMElement element) {
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}

	public void widgetSelected(SelectionEvent e) {
	}

	public static void main(String[] args) {

	}

	@Override
	public void afterUpdate() {
		// The page stores its last event, and this method fetches it and dispatches on eventType.
		super.afterUpdate();
		String c = callJsFunction("getEventData", null);
		JSONObject eventData = JSONObject.parseObject(c);

		String type = eventData.getString("eventType");
		if ("styleChanged".equals(type)) {
			// A layout change only marks the model dirty; the layout is written later by save.
			dataModel.setDirty(true);
		} else if ("selectionchange".equals(type)) {
			String s = callJsFunction("getSelections", null);
			JSONArray selections = JSONArray.parseArray(s);
			// Only selected figures of type Concept are passed to the concept tree; relation
			// figures are dropped.
			final List<String> conceptNames = new ArrayList<String>();
			for (int i = 0; i < selections.size(); i++) {
				JSONObject selection = selections.getJSONObject(i);
				if ("Concept".equals(selection.getString("type"))) {
					conceptNames.add(selection.getString("name"));
				}
			}
			UIJob job = new UIJob("selectionchange") {
				public IStatus runInUIThread(IProgressMonitor monitor) {

					mainPanel.selectConceptTreeItems(conceptNames);
					return Status.OK_STATUS;
				}
			};
			// Runs the tree selection on the UI thread after 500 ms. conceptNames is final so that
			// the job can capture it.
			job.schedule(500);

		} else if ("contextmenu".equals(type)) {
			showContextMenu(eventData);
		} else if ("deleteselections".equals(type)) {
			mainPanel.deleteButtonHandler();
		} else if ("updateconcept".equals(type)) {
			String name = eventData.getString("name");
			String newName = eventData.getString("newName");

			// A rename from the page is passed to the main panel, and the new name is shown in the
			// container panel.
			mainPanel.updateConceptRefresh(name,newName);
			mainPanel.getContainerPanel().setConceptNameInUI(newName);
		}
	}

	/**
	 * Converts each selected JSON object into a ConceptGraphicsObject. An object that fails to
	 * convert is printed and skipped, so the list can be shorter than the page's selection.
	 */
	public List<ConceptGraphicsObject> getSelections() {
		String s = callJsFunction("getSelections", null);
		List selections = new ArrayList();
		JSONArray jSelections = JSONArray.parseArray(s);
		for (int i = 0; i < jSelections.size(); i++) {
			JSONObject jSelection = jSelections.getJSONObject(i);
			ConceptGraphicsObject selection;
			try {
				selection = (ConceptGraphicsObject) JSONObject.toJavaObject(
						jSelection, ConceptGraphicsObject.class);
				selections.add(selection);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return selections;
	}

	/**
	 * The items depend on the selection. With nothing selected, it offers adding a concept. With
	 * exactly one non-external Concept selected, it offers both relation-adding items. With a
	 * non-empty selection whose first item is not a connection, it offers delete. The two
	 * view-switching items are always added last.
	 */
	private Menu buildContextMenu(OleControlSite control) {
		List<ConceptGraphicsObject> selections = this.getSelections();
		Menu menu = new Menu(control);

		if (selections.size() == 0) {
			MenuItem operItem = new MenuItem(menu, SWT.PUSH);
			operItem.setText("添加概念");
			operItem.setData("menuId", "addConcept");
			operItem.setImage(ImageManager
					.getIconByFileName("/icons/xui_icons/add.gif"));
			operItem.addSelectionListener(menuListener);
		}
		if (selections.size() == 1) {
			ConceptGraphicsObject selection = selections.get(0);
			String type = selection.getType();
			if (type.equals("Concept")) {
				if (extConcepts.contains(selection.getName())) {
					// A single selected external concept returns the menu at once with no items,
					// not even the view-switching ones.
					return menu;
				}
				MenuItem operItem = new MenuItem(menu, SWT.PUSH);
				operItem.setText("添加关系");
				operItem.setData("menuId", "addHasRelation");
				operItem.setImage(ImageManager
						.getIconByFileName("/icons/xui_icons/add.gif"));
				operItem.addSelectionListener(menuListener);

				MenuItem operItem2 = new MenuItem(menu, SWT.PUSH);
				operItem2.setText("从已定义关系中添加");
				operItem2.setData("menuId", "addHasRelationFromPublic");
				operItem2.setImage(ImageManager
						.getIconByFileName("/icons/xui_icons/add.gif"));
				operItem2.addSelectionListener(menuListener);
			} else if (type.equals("HasRelationConnection")) {
			}
		}

		if (selections.size() > 0
				&& !selections.get(0).getType().equals("HasRelationConnection")) {
			MenuItem operItem = new MenuItem(menu, SWT.PUSH);
			operItem.setText("删除");
			operItem.setData("menuId", "del");
			operItem.setImage(ImageManager
					.getIconByFileName("/icons/xui_icons/remove.gif"));
			operItem.addSelectionListener(menuListener);
		}

		// The separator is added only when items exist above it, so the menu never starts with
		// one.
		if (menu.getItemCount() > 0) {
			MenuItem separorItem = new MenuItem(menu, SWT.SEPARATOR);
		}

		MenuItem toNormalView = new MenuItem(menu, SWT.PUSH);
		toNormalView.setText("切换到普通视图");
		toNormalView.setData("menuId", "toNormalView");
		toNormalView.setImage(ImageManager
				.getIconByFileName("/icons/xui_icons/element.gif"));
		toNormalView.addSelectionListener(menuListener);

		MenuItem toXmlView = new MenuItem(menu, SWT.PUSH);
		toXmlView.setText("跳转到源码");
		toXmlView.setData("menuId", "toSource");
		toXmlView.setImage(ImageManager
				.getIconByFileName("/icons/xui_icons/element.gif"));
		toXmlView.addSelectionListener(menuListener);
		return menu;
	}

	/**
	 * Shared by all context menu items, which it tells apart by the "menuId" stored in each item's
	 * data.
	 */
	SelectionListener menuListener = new SelectionListener() {
		public void widgetDefaultSelected(SelectionEvent e) {
		}

		public void widgetSelected(SelectionEvent evt) {
			Item item = (Item) evt.getSource();
			String menuId = (String) item.getData("menuId");
			if ("addConcept".equals(menuId)) {
				mainPanel.addConcept(true);
			} else if ("addHasRelation".equals(menuId)) {
				mainPanel.addHasRelation();
			} else if ("addHasRelationFromPublic".equals(menuId)) {
				mainPanel.addRelationRefByChoose();
			} else if ("toNormalView".equals(menuId)) {
				mainPanel.selectConceptNormalView();

				// Selection names of relations and connections have the form "concept|relation",
				// for example "Person|age". These are gathered so that the normal view can select
				// that concept and its relations.
				List<ConceptGraphicsObject> selections = getSelections();
				String conceptName = "";
				List<String> conceptRelations = new ArrayList<String>();
				for (ConceptGraphicsObject selection : selections) {
					if (!selection.getType().equals("HasRelation")
							&& !selection.getType().equals(
									"HasRelationConnection"))
						continue;
					String[] temp = selection.getName().split("\\|");
					if ("".equals(conceptName) || conceptName.equals(temp[0])) {
						conceptName = temp[0];
						conceptRelations.add(temp[1]);
					} else if (!conceptName.equals("")
							&& !conceptName.equals(temp[0])) {
						// Relations from different concepts cannot be shown together, so the
						// method stops without selecting anything.
						return;
					}
				}
				// If no relation figure was selected, nothing is selected in the normal view.
				if (conceptName.equals(""))
					return;

				List<String> conceptNames = new ArrayList<String>();
				conceptNames.add(conceptName);
				mainPanel.selectConceptTreeItems(conceptNames);
				mainPanel.selectRelationItems(conceptRelations);
			} else if ("toSource".equals(menuId)) {
				mainPanel.gotoSource();
			} else if ("del".equals(menuId)) {
				mainPanel.deleteButtonHandler();
			} else if ("inversePaint".equals(menuId)) {
				callJsFunctionWithStrParams(
						"inverseSelectedRelationConnection", "");
			}
		}
	};

	private void showContextMenu(JSONObject eventData) {
		// The menu is attached to the OLE control before it is shown, so that it appears over the
		// diagram.
		OleControlSite control = getOleControlSite();
		Menu menu = buildContextMenu(control);
		if (menu != null) {
			control.setMenu(menu);
			menu.setVisible(true);
		}
	}

	public void setMainPanel(OntologyMainPanel mainPanel) {
		this.mainPanel = mainPanel;
	}
}
