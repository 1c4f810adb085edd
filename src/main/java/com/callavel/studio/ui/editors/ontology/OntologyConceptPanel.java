/*
 * Concept editing panel. A header holds the identifier, the current-locale label and a
 * multi-language button; a bottom tab folder holds the concept's has-relation table, its mapping
 * panel and its action panel. setDataModel must be called before setCurrentConcept, which fills
 * the header and table and, on first use, builds the mapping and action models from paths derived
 * from the ontology file name. Renames and deletions of concepts and relations are passed on to
 * those models, and save writes whichever of the two files is dirty.
 */
package com.callavel.studio.ui.editors.ontology;

import com.callavel.design.model.element.Concept;
import com.callavel.design.model.element.HasRelation;
import com.callavel.design.model.element.Label;
import com.callavel.design.model.element.Relation;
import com.callavel.studio.model.ModelManager;
import com.callavel.studio.ui.editors.action.ActionDataModel;
import com.callavel.studio.ui.editors.action.ActionMainPanel;
import com.callavel.studio.ui.editors.mapping.MappingDataModel;
import com.callavel.studio.ui.editors.mapping.MappingDetailPanel;
import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.util.FileModifiedTimeChecker;
import com.callavel.studio.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import swing2swt.layout.BorderLayout;

/**
 * 概念面板：概念的名称、所具有的关系，以及同一模块中该概念的映射(mapping文件)和动作(action文件)
 */
public class OntologyConceptPanel extends Composite {
	/**
	 * PROPERTIES, TITLES, WIDTHS and the cell editor array in createRelationTable are parallel and
	 * indexed by column; a column added to one must be added to all.
	 */
	static final String[] PROPERTIES = new String[] { "label", "relation", "dataType", "size", "scale", "inverseOf", "singleValued",
			"required", "unique", "defaultValueExpr", "more" };
	static final String[] TITLES = new String[] { "名称", "关系", "类型", "长度", "精度", "反向关系", "单值", "必填", "唯一", "默认值", "更多" };
	static final int[] WIDTHS = new int[] { 100, 100, 90, 50, 50, 80, 40, 40, 40, 120, 40 };

	private OntologyMainPanel mainPanel;
	private OntologyDataModel dataModel;
	private Concept currentConcept;

	private Text nameText;
	private Text labelText;
	private CTabFolder tabFolder;
	TableViewer tableViewer;
	private OntologyRelationCellModifier cellModifier;
	private SimpleContentProposalProvider typeProposals;
	private SimpleContentProposalProvider relationProposals;
	private SimpleContentProposalProvider inverseProposals;

	private MappingDetailPanel mappingPanel;
	private MappingDataModel mappingDataModel;
	private FileModifiedTimeChecker mappingChecker;
	/**
	 * The concept currently shown in the mapping panel; loadMappingData compares against it to
	 * skip redundant reloads.
	 */
	private Concept mappingConcept;

	private ActionMainPanel actionPanel;
	private ActionDataModel actionDataModel;
	private FileModifiedTimeChecker actionChecker;

	public OntologyConceptPanel(Composite parent, OntologyMainPanel mainPanel, int style) {
		super(parent, style);
		this.mainPanel = mainPanel;
		setLayout(new BorderLayout(0, 0));
		createConceptInfo();

		tabFolder = new CTabFolder(this, SWT.BORDER | SWT.BOTTOM);
		tabFolder.setLayoutData(BorderLayout.CENTER);

		CTabItem relationItem = new CTabItem(tabFolder, SWT.NONE);
		relationItem.setText(" 关 系 ");
		relationItem.setControl(createRelationTable(tabFolder));

		CTabItem mappingItem = new CTabItem(tabFolder, SWT.NONE);
		mappingItem.setText(" 映 射 ");
		mappingPanel = new MappingDetailPanel(tabFolder, SWT.NONE);
		mappingItem.setControl(mappingPanel);

		CTabItem actionItem = new CTabItem(tabFolder, SWT.NONE);
		actionItem.setText(" 动 作 ");
		actionPanel = new ActionMainPanel(tabFolder, SWT.NONE);
		actionPanel.setActionFile(false);
		actionPanel.setMainPanel(mainPanel);
		actionItem.setControl(actionPanel);

		// The relations tab, at index 0, is shown first; selectRelations uses the same index.
		tabFolder.setSelection(0);
	}

	private void createConceptInfo() {
		Composite info = new Composite(this, SWT.NONE);
		info.setLayoutData(BorderLayout.NORTH);
		info.setLayout(new GridLayout(5, false));

		new org.eclipse.swt.widgets.Label(info, SWT.NONE).setText("概念标识：");
		nameText = new Text(info, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Both Enter and focus loss commit the name. commitName returns early when the text is
		// unchanged, so the second trigger does nothing.
		nameText.addSelectionListener(new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				commitName();
			}
		});
		nameText.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				commitName();
			}
		});

		new org.eclipse.swt.widgets.Label(info, SWT.NONE).setText("概念名称：");
		labelText = new Text(info, SWT.BORDER);
		labelText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		labelText.addSelectionListener(new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				commitLabel();
			}
		});
		labelText.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				commitLabel();
			}
		});

		Button langButton = new Button(info, SWT.PUSH);
		langButton.setText("多语言设置...");
		langButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (currentConcept == null)
					return;
				// okAction stores the edited labels, then refreshes the header and the concept's
				// tree node.
				new OntologyMultyLanguageEditorDialog(getShell(), currentConcept.getLabelList()) {
					public void okAction(List<Label> labels) {
						updateIMElementLabel(currentConcept, labels);
						updateConceptInfo();
						mainPanel.getTreeViewer().refresh(currentConcept);
					}
				}.open();
			}
		});
	}

	/**
	 * 修改概念标识：校验后在本文件中重命名
	 */
	private void commitName() {
		if (currentConcept == null)
			return;
		String oldName = currentConcept.getName();
		String newName = nameText.getText().trim();
		// The text is trimmed before comparing, so " A " counts as the unchanged name "A".
		if (newName.equals(oldName))
			return;
		if (!ModelValidateUtil.validateElementAttribute(dataModel, currentConcept, "name", newName, getShell())) {
			// An invalid name is put back into the field after the dialog closes.
			nameText.setText(oldName);
			return;
		}
		// The rename itself is delegated to mainPanel.
		mainPanel.reBuildConceptRefresh(oldName, newName);
	}

	/**
	 * 修改当前语言的概念名称
	 */
	private void commitLabel() {
		if (currentConcept == null)
			return;
		String text = labelText.getText().trim();
		// Labels are keyed by the JVM default locale string, for example "zh_CN".
		String lang = Locale.getDefault().toString();
		Label label = currentConcept.getLabelByLang(lang);
		// A missing label is created only for non-empty text and a differing label is updated;
		// otherwise the method returns without marking the model dirty.
		if (label == null) {
			if (text.equals(""))
				return;
			currentConcept.addChild(new Label(lang, text));
		} else if (!text.equals(label.getText())) {
			label.setProperty("text", text);
		} else {
			return;
		}
		dataModel.setDirty(true);
		mainPanel.getTreeViewer().refresh(currentConcept);
	}

	private Control createRelationTable(Composite parent) {
		tableViewer = new TableViewer(parent, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		final Table table = tableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		for (int i = 0; i < TITLES.length; i++) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(TITLES[i]);
			column.setWidth(WIDTHS[i]);
		}
		tableViewer.setColumnProperties(PROPERTIES);
		tableViewer.setContentProvider(new ArrayContentProvider());
		tableViewer.setLabelProvider(new RelationLabelProvider());

		TextCellEditor typeEditor = new TextCellEditor(table);
		typeProposals = addProposals(typeEditor);
		TextCellEditor relationEditor = new TextCellEditor(table);
		relationProposals = addProposals(relationEditor);
		TextCellEditor inverseEditor = new TextCellEditor(table);
		inverseProposals = addProposals(inverseEditor);
		// The order follows PROPERTIES: label, relation, dataType, size, scale, inverseOf,
		// checkboxes for singleValued, required and unique, defaultValueExpr, then the More
		// dialog.
		tableViewer.setCellEditors(new CellEditor[] { new TextCellEditor(table), relationEditor, typeEditor, new TextCellEditor(table),
				new TextCellEditor(table), inverseEditor, new CheckboxCellEditor(table), new CheckboxCellEditor(table),
				new CheckboxCellEditor(table), new TextCellEditor(table), new MoreCellEditor(table) });

		table.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				// Recorded so that hasSelectedRelations can tell whether this table was the
				// control last focused.
				mainPanel.lastFocusControl = table;
			}
		});

		Menu menu = new Menu(table);
		MenuItem langItem = new MenuItem(menu, SWT.PUSH);
		langItem.setText("多语言设置...");
		langItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				HasRelation hasRelation = getSelectedHasRelation();
				if (hasRelation != null)
					new OntologyLabelEditorDialog(OntologyConceptPanel.this, hasRelation, getShell(), hasRelation.getRelationAdapter()
							.getLabelList()).open();
			}
		});
		MenuItem deleteItem = new MenuItem(menu, SWT.PUSH);
		deleteItem.setText("删除关系");
		deleteItem.setImage(ImageManager.getIconByFileName("remove.gif"));
		deleteItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				deleteSelectedRelations();
			}
		});
		MenuItem sourceItem = new MenuItem(menu, SWT.PUSH);
		sourceItem.setText("跳转到源码");
		sourceItem.setImage(ImageManager.getIconByFileName("element.gif"));
		sourceItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				mainPanel.gotoSource();
			}
		});
		table.setMenu(menu);
		return table;
	}

	/**
	 * 给文本单元格编辑器加上输入提示
	 */
	static SimpleContentProposalProvider addProposals(TextCellEditor editor) {
		// Proposals start empty and are filled by initRelationProposals; filtering narrows the
		// list to what has been typed.
		SimpleContentProposalProvider provider = new SimpleContentProposalProvider(new String[0]);
		provider.setFiltering(true);
		ContentProposalAdapter adapter = new ContentProposalAdapter(editor.getControl(), new TextContentAdapter(), provider, null, null);
		// Accepting a proposal replaces the whole cell text.
		adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
		adapter.setAutoActivationDelay(300);
		return provider;
	}

	/**
	 * 重新计算数据类型和关系名的输入提示
	 */
	public void initRelationProposals() {
		if (dataModel == null)
			return;
		List<String> types = new ArrayList<String>();
		// Built-in type names come first, followed by every concept name in this document.
		for (String type : new String[] { "String", "Integer", "Float", "Decimal", "Date", "DateTime", "Time", "Text", "Blob", "Boolean" })
			types.add(type);
		for (Concept c : dataModel.getConceptList())
			types.add(c.getName());
		typeProposals.setProposals(types.toArray(new String[types.size()]));
		List<String> relations = new ArrayList<String>();
		// Relation names come from mainPanel.getAllRelations, and inverseOf offers the same list.
		for (Relation r : mainPanel.getAllRelations().values())
			relations.add(r.getName());
		relationProposals.setProposals(relations.toArray(new String[relations.size()]));
		inverseProposals.setProposals(relations.toArray(new String[relations.size()]));
	}

	public TableViewer getTableViewer() {
		return tableViewer;
	}

	public void setDataModel(OntologyDataModel dataModel) {
		this.dataModel = dataModel;
		// A new cell modifier is built for each data model. The label provider reads cell text
		// through it, so rows show empty until this runs.
		cellModifier = new OntologyRelationCellModifier(tableViewer, dataModel, null, this, mainPanel);
		tableViewer.setCellModifier(cellModifier);
		initRelationProposals();
	}

	public Concept getCurrentConcept() {
		return currentConcept;
	}

	public void setCurrentConcept(Concept concept) {
		this.currentConcept = concept;
		updateConceptInfo();
		// A null concept shows an empty table.
		tableViewer.setInput(concept == null ? new ArrayList<HasRelation>() : concept.getHasRelationList());
		// The mapping and action models are built on the first concept set, since their paths
		// depend on the data model's file name.
		if (mappingDataModel == null) {
			initMappingDataModel();
			initMapping();
		}
		loadMappingData(false);
		if (actionDataModel == null) {
			initActionDataModel();
			initAction();
		}
		loadActionData();
	}

	private void updateConceptInfo() {
		nameText.setEnabled(currentConcept != null);
		labelText.setEnabled(currentConcept != null);
		nameText.setText(currentConcept == null ? "" : currentConcept.getName());
		Label label = currentConcept == null ? null : currentConcept.getLabelByLang(Locale.getDefault().toString());
		// Shows the label for the default locale, or empty text when there is none.
		labelText.setText(label == null || label.getText() == null ? "" : label.getText());
	}

	/**
	 * 图形中修改了概念名
	 */
	public void setConceptNameInUI(String newName) {
		nameText.setText(newName == null ? "" : newName);
	}

	public HasRelation getSelectedHasRelation() {
		Object element = ((IStructuredSelection) tableViewer.getSelection()).getFirstElement();
		// Only the first selected element is used.
		return element instanceof HasRelation ? (HasRelation) element : null;
	}

	/**
	 * 关系表格最近获得过焦点且有选中的关系
	 */
	boolean hasSelectedRelations() {
		// The table must be the control last recorded in mainPanel.lastFocusControl, and its
		// selection must be non-empty.
		return mainPanel.lastFocusControl == tableViewer.getTable() && !tableViewer.getSelection().isEmpty();
	}

	public void selectRelations(List<String> localNames) {
		if (currentConcept == null)
			return;
		List<HasRelation> selection = new ArrayList<HasRelation>();
		for (String name : localNames) {
			HasRelation hr = currentConcept.getHasRelation(name);
			// Local names with no matching has-relation are ignored.
			if (hr != null)
				selection.add(hr);
		}
		// The relations tab is brought to the front so the revealed selection is visible.
		tabFolder.setSelection(0);
		tableViewer.setSelection(new StructuredSelection(selection), true);
	}

	public void deleteSelectedRelations() {
		List selection = ((IStructuredSelection) tableViewer.getSelection()).toList();
		// Nothing happens for an empty selection or when the user cancels the confirmation.
		if (selection.size() == 0 || !MessageDialog.openConfirm(getShell(), "提示", "确定删除选中的关系吗？"))
			return;
		for (Object o : selection) {
			HasRelation hr = (HasRelation) o;
			// When a mapping model exists, the mapping entry of each relation is removed along
			// with it.
			if (mappingDataModel != null)
				mappingDataModel.deleteMappingRelation(currentConcept.getName(), hr.getLocalName());
			dataModel.deleteHasRelation(hr);
		}
		tableViewer.refresh();
		// The relation panel is reloaded as well after the deletions.
		mainPanel.getRelationPanel().loadData();
	}

	/*------------------------- 映射和动作 -------------------------*/

	private String getMappingFilePath() {
		File f = new File(dataModel.getFileName());
		// The mapping file sits in a "data" folder beside the ontology folder, with "ontology.m"
		// replaced by "mapping.m": "/m/ontology/a.ontology.m" gives "/m/data/a.mapping.m".
		return f.getParentFile().getParent().replace("\\", "/") + "/data/" + f.getName().replace("ontology.m", "mapping.m");
	}

	private String getActionFilePath() {
		// "/m/ontology/a.ontology.m" becomes "/m/logic/action/a.action.m". Backslashes are turned
		// into slashes first so the folder replacement also matches Windows paths.
		return dataModel.getFileName().replace("\\", "/").replace("/ontology/", "/logic/action/").replace(".ontology.m", ".action.m");
	}

	public void initMappingDataModel() {
		String path = getMappingFilePath();
		mappingDataModel = new MappingDataModel(path, ModelManager.isInExtSpace(path));
		// The checker tracks this path for mappingActionFileIsChanged, and save updates it after
		// writing.
		mappingChecker = new FileModifiedTimeChecker(new File(path));
		// Cleared so that the next loadMappingData shows the concept again.
		mappingConcept = null;
	}

	public MappingDataModel getMappingDataModel() {
		return mappingDataModel;
	}

	public void initMapping() {
		mappingPanel.setDataModel(mappingDataModel);
	}

	/**
	 * 显示当前概念的映射
	 * @param reload 概念没变时也重新加载
	 */
	public void loadMappingData(boolean reload) {
		if (currentConcept == null) {
			mappingConcept = null;
			mappingPanel.cleanData();
			return;
		}
		// Without reload, showing the same concept again is skipped.
		if (!reload && currentConcept == mappingConcept)
			return;
		mappingConcept = currentConcept;
		mappingPanel.setCurrentConcept(currentConcept);
	}

	public void initActionDataModel() {
		String path = getActionFilePath();
		actionDataModel = new ActionDataModel(path, ModelManager.isInExtSpace(path));
		actionChecker = new FileModifiedTimeChecker(new File(path));
	}

	public void initAction() {
		actionPanel.setDataModel(actionDataModel);
	}

	public void loadActionData() {
		// The dirty flag is kept across loadContent, so reloading the panel does not by itself
		// change whether the action file needs saving.
		boolean dirty = actionDataModel.isDirty();
		actionPanel.loadContent(actionDataModel);
		actionDataModel.setDirty(dirty);
		if (currentConcept != null)
			actionPanel.setConcept(currentConcept);
		// Adding actions is allowed only while a concept is selected.
		actionPanel.enabledAddButton(currentConcept != null);
	}

	/**
	 * 映射、动作文件是否在外部被修改：0没有，1映射文件，2动作文件，3都被修改
	 */
	public int mappingActionFileIsChanged() {
		// Mapping adds 1 and action adds 2, so a change to both files gives 3.
		int result = 0;
		if (mappingChecker != null && mappingChecker.isChanged())
			result += 1;
		if (actionChecker != null && actionChecker.isChanged())
			result += 2;
		return result;
	}

	public boolean isDirty() {
		return (mappingDataModel != null && mappingDataModel.isDirty()) || (actionDataModel != null && actionDataModel.isDirty());
	}

	/**
	 * 保存修改过的映射、动作文件
	 */
	public void save() {
		if (mappingDataModel != null && mappingDataModel.isDirty()) {
			writeXml(mappingDataModel.getXmlDocument(), mappingDataModel.getFileName());
			mappingDataModel.setDirty(false);
			// The checker is updated after the write, so the file just saved is the new reference
			// point.
			mappingChecker.save();
		}
		if (actionDataModel != null && actionDataModel.isDirty()) {
			writeXml(actionDataModel.getXmlDocument(), actionDataModel.getFileName());
			actionDataModel.setDirty(false);
			actionChecker.save();
		}
	}

	private void writeXml(org.w3c.dom.Document doc, String filePath) {
		try {
			File file = new File(filePath);
			// Missing parent folders are created, for example the data folder for a first mapping
			// file.
			file.getParentFile().mkdirs();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// Failures are only logged and printed; save goes on to clear the dirty flag.
			transformer.transform(new DOMSource(doc), new StreamResult(file));
		} catch (Exception e) {
			LogUtil.debug("本体设计器：" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * 概念被删除后删除它的映射
	 */
	void conceptDeleted(String name) {
		if (mappingDataModel != null)
			mappingDataModel.deleteMapping(name);
		// currentConcept is cleared only when it is the deleted concept; the UI is not refreshed
		// here.
		if (currentConcept != null && name.equals(currentConcept.getName()))
			currentConcept = null;
	}

	/**
	 * 概念改名后修改映射和动作
	 */
	void conceptRenamed(String oldName, String newName) {
		if (mappingDataModel != null) {
			mappingDataModel.modifyMappingName(oldName, newName);
			// Both the mapping names and the model's store are updated for the new name.
			mappingDataModel.updateStore(oldName, newName);
		}
		if (actionDataModel != null)
			actionPanel.updateConceptName(oldName, newName);
		// The header is refreshed only when the current concept already carries the new name.
		if (currentConcept != null && newName.equals(currentConcept.getName()))
			setConceptNameInUI(newName);
	}

	/**
	 * 关系改名后修改映射
	 */
	void relationRenamed(String oldName, String newName) {
		if (mappingDataModel != null)
			mappingDataModel.modifyRelationName(oldName, newName);
	}

	/*------------------------- 表格 -------------------------*/

	class RelationLabelProvider extends LabelProvider implements ITableLabelProvider {
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			if (cellModifier == null)
				return "";
			// Cell text comes from the cell modifier, so display and editing read the same values;
			// a Boolean true shows "是" and false shows empty.
			Object value = cellModifier.getValue(element, PROPERTIES[columnIndex]);
			if (value instanceof Boolean)
				return ((Boolean) value).booleanValue() ? "是" : "";
			return value == null ? "" : value.toString();
		}
	}

	/**
	 * "更多"列：别名、整体部分关系和树形设置
	 */
	class MoreCellEditor extends DialogCellEditor {
		MoreCellEditor(Composite parent) {
			super(parent);
		}

		protected Object openDialogBox(Control cellEditorWindow) {
			// The row being edited is taken from the table selection.
			TableItem[] items = tableViewer.getTable().getSelection();
			if (items.length == 0 || !(items[0].getData() instanceof HasRelation))
				return null;
			HasRelation hasRelation = (HasRelation) items[0].getData();
			OntologyRelationTreeDialog dialog = new OntologyRelationTreeDialog(getShell(), hasRelation, currentConcept.getHasRelationList(),
					dataModel);
			if (dialog.open() != Window.OK)
				return null;
			Map<String, String> result = dialog.getResultValue();
			if (result == null)
				return null;
			// localName is written only when the dialog returned a different value.
			if (!result.get("localName").equals(hasRelation.getLocalName()))
				cellModifier.modify(items[0], "localName", result.get("localName"));
			// pathRelation is kept only when isTree is "true"; otherwise that part is empty.
			String pathRelation = "true".equals(result.get("isTree")) ? result.get("pathRelation") : "";
			// The tree setting is encoded as "wholePart;pathRelation;pathSeperator" and applied
			// through the cell modifier.
			cellModifier.modify(items[0], "tree", result.get("wholePart") + ";" + pathRelation + ";" + result.get("pathSeperator"));
			// Returning null leaves the cell value itself untouched, since the changes were
			// already applied through the modifier.
			return null;
		}
	}
}
