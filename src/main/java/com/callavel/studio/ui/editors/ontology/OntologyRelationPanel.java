/*
 * Shows the relations of an ontology data model in an editable SWT table, with a toolbar to define
 * or delete relations and a context menu to rename, delete or jump to source. setDataModel must
 * run before the table shows anything: it creates the cell modifier and loads the relation list as
 * input. The label provider reads each cell through that same cell modifier, so what is shown and
 * what is edited come from one source. Each reload also refills the input proposals of the type
 * and inverse-relation columns from the model's concepts and the parent panel's relations.
 */
package com.callavel.studio.ui.editors.ontology;

import com.callavel.design.model.element.Concept;
import com.callavel.design.model.element.HasRelation;
import com.callavel.design.model.element.Relation;
import com.callavel.studio.ui.editors.DataModelChangedEvent;
import com.callavel.studio.ui.editors.util.ImageManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import swing2swt.layout.BorderLayout;

/**
 * 关系面板：本文件中定义的关系
 */
public class OntologyRelationPanel extends Composite {
	// 列的顺序和RelationSorter的排序键一致(排序键为列号+1)
	static final String[] PROPERTIES = new String[] { "label", "name", "dataType", "defaultValueExpr", "size", "scale", "inverseOf",
			"singleValued", "required", "unique" };
	/**
	 * TITLES, WIDTHS, PROPERTIES and the cell editor array are all indexed by column, so they must
	 * keep the same length and order.
	 */
	static final String[] TITLES = new String[] { "名称", "标识", "类型", "默认值", "长度", "精度", "反向关系", "单值", "必填", "唯一" };
	static final int[] WIDTHS = new int[] { 100, 100, 90, 120, 50, 50, 80, 40, 40, 40 };

	private OntologyMainPanel parentPanel;
	private OntologyDataModel dataModel;
	private TableViewer tableViewer;
	/**
	 * Null until setDataModel runs; until then every cell renders as empty text.
	 */
	private OntologyRelationCellModifier cellModifier;
	/**
	 * Kept so initRelationProposals can replace the proposal lists without rebuilding the editors.
	 */
	private SimpleContentProposalProvider typeProposals;
	private SimpleContentProposalProvider inverseProposals;

	public OntologyRelationPanel(Composite parent, OntologyMainPanel parentPanel, int style) {
		super(parent, style);
		this.parentPanel = parentPanel;
		setLayout(new BorderLayout(0, 0));

		ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
		toolBar.setLayoutData(BorderLayout.NORTH);
		ToolItem addItem = new ToolItem(toolBar, SWT.PUSH);
		addItem.setText("定义关系");
		addItem.setImage(ImageManager.getIconByFileName("add.gif"));
		addItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addRelation();
			}
		});
		ToolItem deleteItem = new ToolItem(toolBar, SWT.PUSH);
		deleteItem.setText("删除");
		deleteItem.setImage(ImageManager.getIconByFileName("remove.gif"));
		deleteItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				deleteSelectedRelations();
			}
		});

		createTable();
	}

	private void createTable() {
		// MULTI selection lets deleteSelectedRelations act on several rows, while
		// getSelectedRelation uses only the first.
		tableViewer = new TableViewer(this, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		Table table = tableViewer.getTable();
		table.setLayoutData(BorderLayout.CENTER);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		for (int i = 0; i < TITLES.length; i++) {
			final TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(TITLES[i]);
			column.setWidth(WIDTHS[i]);
			// sortKey is the column index plus one; for example, column 2 (dataType) gets key 3
			// and maps to DATA_TYPE_ASC.
			final int sortKey = i + 1;
			column.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					RelationSorter current = (RelationSorter) tableViewer.getSorter();
					RelationSorter sorter = sortKey == 1 ? RelationSorter.LABEL_ASC : sortKey == 2 ? RelationSorter.NAME_ASC
							: sortKey == 3 ? RelationSorter.DATA_TYPE_ASC : sortKey == 4 ? RelationSorter.DEFAULT_VALUE_ASC
									: sortKey == 5 ? RelationSorter.SIZE_ASC : sortKey == 6 ? RelationSorter.SCALE_ASC
											: sortKey == 7 ? RelationSorter.INVERSE_OF_ASC : sortKey == 8 ? RelationSorter.SINGLE_VALUED_ASC
													: sortKey == 9 ? RelationSorter.REQUIRED_ASC : RelationSorter.UNIQUE_ASC;
					// The sorters are compared by identity. First click on label: the current
					// sorter is null, so LABEL_ASC. Second click: it equals LABEL_ASC, so
					// LABEL_DESC. Third click: LABEL_DESC differs from LABEL_ASC, so back to
					// ascending.
					if (current == sorter)
						sorter = sortKey == 1 ? RelationSorter.LABEL_DESC : sortKey == 2 ? RelationSorter.NAME_DESC
								: sortKey == 3 ? RelationSorter.DATA_TYPE_DESC : sortKey == 4 ? RelationSorter.DEFAULT_VALUE_DESC
										: sortKey == 5 ? RelationSorter.SIZE_DESC : sortKey == 6 ? RelationSorter.SCALE_DESC
												: sortKey == 7 ? RelationSorter.INVERSE_OF_DESC
														: sortKey == 8 ? RelationSorter.SINGLE_VALUED_DESC
																: sortKey == 9 ? RelationSorter.REQUIRED_DESC : RelationSorter.UNIQUE_DESC;
					tableViewer.setSorter(sorter);
				}
			});
		}
		// These property names are what the cell modifier and RelationLabelProvider receive for
		// each column index.
		tableViewer.setColumnProperties(PROPERTIES);
		tableViewer.setContentProvider(new ArrayContentProvider());
		tableViewer.setLabelProvider(new RelationLabelProvider());

		TextCellEditor typeEditor = new TextCellEditor(table);
		typeProposals = OntologyConceptPanel.addProposals(typeEditor);
		TextCellEditor inverseEditor = new TextCellEditor(table);
		inverseProposals = OntologyConceptPanel.addProposals(inverseEditor);
		// Order matches PROPERTIES: plain text for label, name, default value, size and scale;
		// proposal-backed text for dataType and inverseOf; checkboxes for the three boolean flags.
		tableViewer.setCellEditors(new CellEditor[] { new TextCellEditor(table), new TextCellEditor(table), typeEditor,
				new TextCellEditor(table), new TextCellEditor(table), new TextCellEditor(table), inverseEditor, new CheckboxCellEditor(table),
				new CheckboxCellEditor(table), new CheckboxCellEditor(table) });

		Menu menu = new Menu(table);
		MenuItem rebuildItem = new MenuItem(menu, SWT.PUSH);
		rebuildItem.setText("命名重构");
		rebuildItem.setImage(ImageManager.getIconByFileName("rebuild.gif"));
		rebuildItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Relation relation = getSelectedRelation();
				// Renaming works on the first selected relation only; it does nothing when the
				// selection is empty.
				if (relation == null)
					return;
				ModelReBuildDialog dialog = new ModelReBuildDialog(getShell(), "关系", relation.getName(), dataModel.getOwnerModelName(),
						parentPanel);
				// The event source is the anonymous listener, not the panel.
				if (dialog.open() == Window.OK)
					dataModel.fireEvent(new DataModelChangedEvent(this, DataModelChangedEvent.SAVECODE));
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
				// The selection is not passed; the parent panel decides what to show.
				parentPanel.gotoSource();
			}
		});
		table.setMenu(menu);
	}

	public OntologyMainPanel getParentPanel() {
		return parentPanel;
	}

	public void setDataModel(OntologyDataModel dataModel) {
		this.dataModel = dataModel;
		// A new cell modifier is made for each model so edits go to the current model.
		cellModifier = new OntologyRelationCellModifier(tableViewer, dataModel, this, parentPanel);
		tableViewer.setCellModifier(cellModifier);
		loadData();
	}

	public void loadData() {
		// Does nothing before setDataModel.
		if (dataModel == null)
			return;
		tableViewer.setInput(dataModel.getRelationList());
		// Run on every reload so newly added concepts and relations appear as proposals.
		initRelationProposals();
	}

	/**
	 * 重新计算数据类型和反向关系的输入提示
	 */
	public void initRelationProposals() {
		// Built-in type names come first, followed by concept names, so a concept can serve as a
		// relation's type; addRelation builds the same list.
		List<String> types = new ArrayList<String>();
		for (String type : new String[] { "String", "Integer", "Float", "Decimal", "Date", "DateTime", "Time", "Text", "Blob", "Boolean" })
			types.add(type);
		for (Concept c : dataModel.getConceptList())
			types.add(c.getName());
		typeProposals.setProposals(types.toArray(new String[types.size()]));
		List<String> relations = new ArrayList<String>();
		// Names come from the parent panel's relation map, not from this table's input.
		for (Relation r : parentPanel.getAllRelations().values())
			relations.add(r.getName());
		inverseProposals.setProposals(relations.toArray(new String[relations.size()]));
	}

	public Relation getSelectedRelation() {
		Object element = ((IStructuredSelection) tableViewer.getSelection()).getFirstElement();
		// Null when nothing is selected or the first element is not a Relation.
		return element instanceof Relation ? (Relation) element : null;
	}

	/**
	 * 定义新关系(不加入概念)
	 */
	private void addRelation() {
		List<String> typeNames = new ArrayList<String>();
		for (String type : new String[] { "String", "Integer", "Float", "Decimal", "Date", "DateTime", "Time", "Text", "Blob", "Boolean" })
			typeNames.add(type);
		for (Concept c : dataModel.getConceptList())
			typeNames.add(c.getName());
		OntologyRelationNewDialog dialog = new OntologyRelationNewDialog(getShell(), typeNames);
		if (dialog.open() != Window.OK)
			return;
		// The name is trimmed before both validation and creation.
		String name = dialog.getRelationname().trim();
		// The throwaway Relation only gives the validator a parent to check the name against; it
		// is never added to the model.
		Relation temp = new Relation();
		temp.setParentMElement(dataModel);
		if (!ModelValidateUtil.validateElementAttribute(dataModel, temp, "name", name, getShell()))
			return;
		dataModel.addRelation(name, dialog.getRelationtype(), dialog.getRelationlabels());
		// Reloads the input and refreshes the proposals so the new relation can be picked as an
		// inverse.
		loadData();
	}

	/**
	 * 删除选中的关系，概念中还在使用的关系不能删除
	 */
	public void deleteSelectedRelations() {
		List selection = ((IStructuredSelection) tableViewer.getSelection()).toList();
		if (selection.size() == 0)
			return;
		// Every selected relation is checked before any is deleted, so deletion is all or nothing.
		// The first relation still held by a HasRelation stops the whole action, and the message
		// names the concept owning its first use.
		for (Object o : selection) {
			Relation relation = (Relation) o;
			List<HasRelation> used = dataModel.findHasRelations(relation.getName());
			if (used.size() > 0) {
				MessageDialog.openInformation(getShell(), "提示", "关系" + relation.getName() + "正在被概念"
						+ ((Concept) used.get(0).getParentMElement()).getName() + "使用，不能删除。");
				return;
			}
		}
		// Confirmation is asked only after all selected relations pass the usage check.
		if (!MessageDialog.openConfirm(getShell(), "提示", "确定删除选中的关系吗？"))
			return;
		for (Object o : selection)
			dataModel.deleteRelation((Relation) o);
		loadData();
	}

	class RelationLabelProvider extends LabelProvider implements ITableLabelProvider {
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			if (cellModifier == null)
				return "";
			// Text comes from the cell modifier's value for the column's property: true booleans
			// show a marker, false shows blank, null shows empty text, and anything else uses
			// toString.
			Object value = cellModifier.getValue(element, PROPERTIES[columnIndex]);
			if (value instanceof Boolean)
				return ((Boolean) value).booleanValue() ? "是" : "";
			return value == null ? "" : value.toString();
		}
	}
}
