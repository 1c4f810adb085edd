/*
 * Main composite of the ontology design page: a toolbar on top and a stacked container that
 * switches between a normal view and a graphics view created on demand. In the normal view a
 * concept tree sits on the left and a detail stack on the right shows either the concept panel or
 * the relation panel. Edits from the toolbar, the tree menu and the graphics view go through
 * OntologyDataModel, then the tree, both panels and the graphics composite are refreshed to stay
 * in step. Tree selection picks the detail panel and is mirrored to the graphics view; the
 * selecting flag stops the mirror from echoing back. Most operations dereference dataModel, so
 * setDataModel must have run first.
 */
package com.callavel.studio.ui.editors.ontology;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.callavel.design.model.Model;
import com.callavel.design.model.element.Concept;
import com.callavel.design.model.element.HasRelation;
import com.callavel.design.model.element.IMElement;
import com.callavel.design.model.element.Label;
import com.callavel.design.model.element.Relation;
import com.callavel.studio.ui.editors.DataModelChangedEvent;
import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.wizard.D2oWizard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.dialogs.ListSelectionDialog;
import org.eclipse.wst.sse.core.internal.provisional.IndexedRegion;

import swing2swt.layout.BorderLayout;

/**
 * 本体设计页主面板：左边是概念树，右边是概念(含映射、动作)或关系面板，也可以切换到图形视图
 */
public class OntologyMainPanel extends Composite {
	/**
	 * The two fixed root nodes of the tree. They are matched with equals in the selection listener
	 * and the content provider, and toString shows them as the node text.
	 */
	static final String CONCEPT_NODE = "概念";
	static final String RELATION_NODE = "关系";

	private OntologyEditorPart editorPart;
	private OntologyDataModel dataModel;
	private OntologyContainerPanel ontologyContainerPanel;
	private TreeViewer treeViewer;
	private Composite detailComposite;
	private StackLayout detailLayout;
	private OntologyConceptPanel conceptPanel;
	private OntologyRelationPanel relationPanel;
	/**
	 * Created the first time the graphics view is shown and null until then, which is why every
	 * use checks for null.
	 */
	private OntologyGraphicsDesignerComposite graphicsComposite;
	private ToolItem graphicsButton;
	private boolean selecting = false;// 正在同步图形和树的选择
	Control lastFocusControl;// 概念树和关系表格中最近获得焦点的，删除按钮据此决定删除概念还是关系

	public OntologyMainPanel(Composite parent, OntologyEditorPart editorPart, int style) {
		super(parent, style);
		this.editorPart = editorPart;
		setLayout(new BorderLayout(0, 0));
		createToolbar();

		// Constructing the container also creates the tree and both detail panels, assigning the
		// outer fields treeViewer, detailComposite, detailLayout, conceptPanel and relationPanel.
		ontologyContainerPanel = new OntologyContainerPanel(this, SWT.NONE);
		ontologyContainerPanel.setLayoutData(BorderLayout.CENTER);
	}

	private void createToolbar() {
		ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
		toolBar.setLayoutData(BorderLayout.NORTH);

		ToolItem addConceptItem = new ToolItem(toolBar, SWT.PUSH);
		addConceptItem.setText("添加概念");
		addConceptItem.setImage(ImageManager.getIconByFileName("add.gif"));
		addConceptItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addConcept(false);
			}
		});

		ToolItem addRelationItem = new ToolItem(toolBar, SWT.PUSH);
		addRelationItem.setText("添加关系");
		addRelationItem.setImage(ImageManager.getIconByFileName("add.gif"));
		addRelationItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addHasRelation();
			}
		});

		ToolItem addRefItem = new ToolItem(toolBar, SWT.PUSH);
		addRefItem.setText("从已定义关系中添加");
		addRefItem.setImage(ImageManager.getIconByFileName("add.gif"));
		addRefItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addRelationRefByChoose();
			}
		});

		ToolItem deleteItem = new ToolItem(toolBar, SWT.PUSH);
		deleteItem.setText("删除");
		deleteItem.setImage(ImageManager.getIconByFileName("remove.gif"));
		deleteItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				deleteButtonHandler();
			}
		});

		ToolItem d2oItem = new ToolItem(toolBar, SWT.PUSH);
		d2oItem.setText("从数据库表导入");
		d2oItem.setImage(ImageManager.getIconByFileName("add.gif"));
		d2oItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				openD2oWizard();
			}
		});

		// 图形视图(BrowseComposite上的IE控件)
		graphicsButton = new ToolItem(toolBar, SWT.CHECK);
		graphicsButton.setText("图形视图");
		graphicsButton.setImage(ImageManager.getIconByFileName("concept.gif"));
		graphicsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The check button's new state is passed straight through; setShowGraphicsDesigner
				// also writes the state back to the button.
				ontologyContainerPanel.setShowGraphicsDesigner(graphicsButton.getSelection());
			}
		});
	}

	/**
	 * D2O：从数据库表生成概念、关系和映射，加到本文件和对应的mapping文件
	 */
	public void openD2oWizard() {
		// The wizard works on this model and the concept panel's mapping model. Only on OK are the
		// tree, the mapping data and the graphics view reloaded.
		D2oWizard wizard = new D2oWizard(dataModel.getFileName(), dataModel, conceptPanel.getMappingDataModel());
		if (new WizardDialog(getShell(), wizard).open() == Window.OK) {
			refreshTree();
			conceptPanel.loadMappingData(true);
			if (graphicsComposite != null)
				graphicsComposite.initData();
		}
	}

	/**
	 * 普通视图和图形视图的容器
	 */
	public class OntologyContainerPanel extends Composite {
		/**
		 * Top control is either normalView or the graphics composite's parent, never the graphics
		 * composite itself.
		 */
		private StackLayout stackLayout = new StackLayout();
		private SashForm normalView;

		public OntologyContainerPanel(Composite parent, int style) {
			super(parent, style);
			setLayout(stackLayout);
			normalView = new SashForm(this, SWT.NONE);
			createConceptTree(normalView);

			detailComposite = new Composite(normalView, SWT.NONE);
			detailLayout = new StackLayout();
			detailComposite.setLayout(detailLayout);
			conceptPanel = new OntologyConceptPanel(detailComposite, OntologyMainPanel.this, SWT.NONE);
			relationPanel = new OntologyRelationPanel(detailComposite, OntologyMainPanel.this, SWT.NONE);
			detailLayout.topControl = conceptPanel;

			// The tree gets 22 parts and the detail area 78 parts of the width.
			normalView.setWeights(new int[] { 22, 78 });
			stackLayout.topControl = normalView;
		}

		/**
		 * The first show creates the graphics composite inside a FillLayout parent. Later shows
		 * only reload its data with initData. Syncing the button keeps the toolbar correct when
		 * this is called from code such as selectConceptNormalView.
		 */
		public void setShowGraphicsDesigner(boolean show) {
			if (show) {
				if (graphicsComposite == null) {
					Composite graphicsParent = new Composite(this, SWT.NONE);
					graphicsParent.setLayout(new FillLayout());
					graphicsComposite = new OntologyGraphicsDesignerComposite(graphicsParent, SWT.NONE);
					graphicsComposite.setMainPanel(OntologyMainPanel.this);
					// With no model yet, the graphics composite receives one later from
					// setDataModel.
					if (dataModel != null)
						graphicsComposite.setDataModel(dataModel);
				} else {
					graphicsComposite.initData();
				}
				stackLayout.topControl = graphicsComposite.getParent();
			} else {
				stackLayout.topControl = normalView;
			}
			if (graphicsButton != null)
				graphicsButton.setSelection(show);
			layout();
		}

		public boolean isShowGraphicsDesigner() {
			return graphicsComposite != null && stackLayout.topControl == graphicsComposite.getParent();
		}
	}

	private void createConceptTree(Composite parent) {
		treeViewer = new TreeViewer(parent, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		treeViewer.setContentProvider(new ConceptTreeContentProvider());
		treeViewer.setLabelProvider(new ConceptTreeLabelProvider());
		// Only the first selected element chooses the detail panel. A concept shows the concept
		// panel for that concept, the relation root reloads and shows the relation panel, and the
		// concept root shows the concept panel with no concept.
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
				if (element instanceof Concept) {
					conceptPanel.setCurrentConcept((Concept) element);
					showDetail(conceptPanel);
				} else if (RELATION_NODE.equals(element)) {
					relationPanel.loadData();
					showDetail(relationPanel);
				} else if (CONCEPT_NODE.equals(element)) {
					conceptPanel.setCurrentConcept(null);
					showDetail(conceptPanel);
				}
				// selecting is true only while selectConceptTreeItems applies a selection coming
				// from the graphics view; skipping the update there avoids sending that selection
				// straight back.
				if (!selecting)
					updateFigureSelections();
			}
		});
		treeViewer.getTree().addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				lastFocusControl = treeViewer.getTree();
			}
		});
		final Menu menu = new Menu(treeViewer.getTree());
		// Items are disposed and rebuilt on every show, so the menu matches the selection at the
		// moment it opens.
		menu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				for (MenuItem item : menu.getItems())
					item.dispose();
				fillTreeMenu(menu);
			}
		});
		treeViewer.getTree().setMenu(menu);
	}

	private void fillTreeMenu(Menu menu) {
		final Concept concept = getCurrentConcept();
		MenuItem addItem = new MenuItem(menu, SWT.PUSH);
		addItem.setText("添加概念");
		addItem.setImage(ImageManager.getIconByFileName("add.gif"));
		addItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addConcept(false);
			}
		});
		// With a root node selected, or nothing selected, only the add item is offered.
		if (concept == null)
			return;
		MenuItem rebuildItem = new MenuItem(menu, SWT.PUSH);
		rebuildItem.setText("命名重构");
		rebuildItem.setImage(ImageManager.getIconByFileName("rebuild.gif"));
		rebuildItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ModelReBuildDialog dialog = new ModelReBuildDialog(getShell(), "概念", concept.getName(), dataModel.getOwnerModelName(),
						OntologyMainPanel.this);
				if (dialog.open() == Window.OK)
					dataModel.fireEvent(new DataModelChangedEvent(this, DataModelChangedEvent.SAVECODE));
			}
		});
		MenuItem deleteItem = new MenuItem(menu, SWT.PUSH);
		deleteItem.setText("删除概念");
		deleteItem.setImage(ImageManager.getIconByFileName("remove.gif"));
		deleteItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Deletes every selected concept, not only the first one.
				deleteConcepts(getSelectedConcepts());
			}
		});
		new MenuItem(menu, SWT.SEPARATOR);
		MenuItem sourceItem = new MenuItem(menu, SWT.PUSH);
		sourceItem.setText("跳转到源码");
		sourceItem.setImage(ImageManager.getIconByFileName("element.gif"));
		sourceItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				gotoSource();
			}
		});
	}

	private void showDetail(Composite panel) {
		detailLayout.topControl = panel;
		detailComposite.layout();
	}

	/*------------------------- 数据 -------------------------*/

	public OntologyDataModel getDataModel() {
		return dataModel;
	}

	/**
	 * The selected concept is remembered by name before the swap. Afterwards the concept with the
	 * same name in the new model is reselected, otherwise the first concept is selected, otherwise
	 * the concept panel is cleared. For example, if "Order" was selected and the rebuilt model
	 * still has "Order", it stays selected; if it was renamed in the source, the first concept is
	 * selected instead.
	 */
	public void setDataModel(OntologyDataModel dataModel) {
		String selected = getCurrentConcept() == null ? null : getCurrentConcept().getName();
		this.dataModel = dataModel;
		conceptPanel.setDataModel(dataModel);
		relationPanel.setDataModel(dataModel);
		treeViewer.setInput(dataModel);
		treeViewer.expandAll();
		Concept concept = selected == null ? null : dataModel.findConcept(selected);
		if (concept == null && dataModel.getConceptList().size() > 0)
			concept = dataModel.getConceptList().get(0);
		if (concept != null)
			treeViewer.setSelection(new StructuredSelection(concept), true);
		else
			conceptPanel.setCurrentConcept(null);
		if (graphicsComposite != null)
			graphicsComposite.setDataModel(dataModel);
	}

	/**
	 * 概念面板，其中包括概念的关系、映射和动作
	 */
	public OntologyConceptPanel getContainerPanel() {
		return conceptPanel;
	}

	public OntologyContainerPanel getOntologyContainerPanel() {
		return ontologyContainerPanel;
	}

	public OntologyRelationPanel getRelationPanel() {
		return relationPanel;
	}

	public TreeViewer getTreeViewer() {
		return treeViewer;
	}

	public Concept getCurrentConcept() {
		// Only the first selected element counts; a root node yields null.
		Object element = ((IStructuredSelection) treeViewer.getSelection()).getFirstElement();
		return element instanceof Concept ? (Concept) element : null;
	}

	private List<Concept> getSelectedConcepts() {
		List<Concept> result = new ArrayList<Concept>();
		// Root nodes in a multi-selection are skipped, so the list holds only concepts.
		for (Object o : ((IStructuredSelection) treeViewer.getSelection()).toList()) {
			if (o instanceof Concept)
				result.add((Concept) o);
		}
		return result;
	}

	/**
	 * 文件在外部被修改时询问是否重新加载
	 */
	public boolean messageDialog(String fileKind) {
		return MessageDialog.openConfirm(getShell(), "提示", fileKind + "已被修改，是否重新加载？");
	}

	/**
	 * 保存一起编辑的mapping、action文件和图形样式
	 */
	public void save() {
		conceptPanel.save();
		// Graphics styles are saved only if the graphics view was opened at least once.
		if (graphicsComposite != null)
			graphicsComposite.save();
	}

	public void refreshTree() {
		treeViewer.refresh();
		treeViewer.expandAll();
	}

	/*------------------------- 编辑操作 -------------------------*/

	/**
	 * 添加概念：先输入名称(标签)，再输入标识
	 */
	public void addConcept(boolean fromGraphics) {
		InputDialog labelDialog = new InputDialog(getShell(), "添加概念", "概念名称：", "", null);
		if (labelDialog.open() != Window.OK)
			return;
		// An empty label is accepted; the concept is then created without a Label child.
		String label = labelDialog.getValue().trim();
		String suggest = "";
		if (label.length() > 0) {
			// The suggested name for a Chinese label is PinyinUtil's result in upper case. For any
			// other label the first letter is capitalised, so "order" becomes "Order".
			suggest = PinyinUtil.hasChineseChar(label) ? PinyinUtil.translateStringFirst(label).toUpperCase() : label.substring(0, 1)
					.toUpperCase() + label.substring(1);
		}
		final Concept temp = new Concept();
		// The temporary concept is parented to the model but never added to it; it only gives the
		// name validation its context.
		temp.setParentMElement(dataModel);
		temp.setOwnerMDocument(dataModel);
		InputDialog nameDialog = new InputDialog(getShell(), "添加概念", "概念标识：", suggest, new IInputValidator() {
			public String isValid(String newText) {
				return newText.trim().equals("") ? "概念标识不能为空" : null;
			}
		});
		String name;
		// The name dialog reopens until the validation accepts the name; Cancel abandons the whole
		// add.
		do {
			if (nameDialog.open() != Window.OK)
				return;
			name = nameDialog.getValue().trim();
		} while (!ModelValidateUtil.validateElementAttribute(dataModel, temp, "name", name, getShell()));

		Concept concept = dataModel.addConcept(name, label);
		refreshTree();
		treeViewer.setSelection(new StructuredSelection(concept), true);
		if (graphicsComposite != null)
			graphicsComposite.initData();
	}

	/**
	 * 所有可用的数据类型：基本类型和概念
	 */
	private List<String> getTypeNames() {
		List<String> typeNames = new ArrayList<String>();
		// The list holds the ten built-in types, then this file's concepts in order without
		// removing duplicates, then owner-model concepts not already listed.
		for (String type : new String[] { "String", "Integer", "Float", "Decimal", "Date", "DateTime", "Time", "Text", "Blob", "Boolean" })
			typeNames.add(type);
		for (Concept c : dataModel.getConceptList())
			typeNames.add(c.getName());
		Model model = getOwnerModel();
		if (model != null) {
			for (Concept c : model.getConceptList()) {
				if (!typeNames.contains(c.getName()))
					typeNames.add(c.getName());
			}
		}
		return typeNames;
	}

	Model getOwnerModel() {
		try {
			return dataModel.getOwnerModel();
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * 本文件和模型中定义的所有关系(本文件优先)
	 */
	Map<String, Relation> getAllRelations() {
		// LinkedHashMap keeps insertion order. This file's relations go in first and win on a name
		// clash with the owner model. A repeated name within the file keeps its first position but
		// takes the later value.
		Map<String, Relation> relations = new LinkedHashMap<String, Relation>();
		for (Relation r : dataModel.getRelationList())
			relations.put(r.getName(), r);
		Model model = getOwnerModel();
		if (model != null) {
			for (Relation r : model.getRelationList()) {
				if (!relations.containsKey(r.getName()))
					relations.put(r.getName(), r);
			}
		}
		return relations;
	}

	private boolean checkCurrentConcept() {
		if (conceptPanel.getCurrentConcept() == null) {
			MessageDialog.openInformation(getShell(), "提示", "请先选择概念。");
			return false;
		}
		return true;
	}

	/**
	 * 给当前概念添加新关系，关系没有定义时同时定义它
	 */
	public void addHasRelation() {
		if (!checkCurrentConcept())
			return;
		Concept concept = conceptPanel.getCurrentConcept();
		OntologyRelationNewDialog dialog = new OntologyRelationNewDialog(getShell(), getTypeNames());
		if (dialog.open() != Window.OK)
			return;
		String name = dialog.getRelationname().trim();
		String type = dialog.getRelationtype();
		// A link whose name the concept already has is rejected before anything is defined or
		// added.
		if (concept.getHasRelation(name) != null) {
			MessageDialog.openInformation(getShell(), "提示", "概念" + concept.getName() + "中已经有关系" + name + "。");
			return;
		}
		Relation relation = getAllRelations().get(name);
		// The relation is unknown in both this file and the owner model, so after the name passes
		// validation it is defined here with the dialog's type and labels.
		if (relation == null) {
			Relation temp = new Relation();
			temp.setParentMElement(dataModel);
			if (!ModelValidateUtil.validateElementAttribute(dataModel, temp, "name", name, getShell()))
				return;
			dataModel.addRelation(name, type, dialog.getRelationlabels());
		}
		HasRelation hasRelation = dataModel.addHasRelation(concept, name);
		// A link overrides the data type only when it reuses an existing relation with a different
		// type. For example, relation "owner" defined as "String" and chosen as "Person" gives the
		// link dataType="Person". A newly defined relation already carries the chosen type, and
		// relation is null in that case.
		if (relation != null && type != null && !type.equals(relation.getDataType()))
			hasRelation.setProperty("dataType", type);
		afterHasRelationChanged();
	}

	/**
	 * 从已定义的关系中选择，加入当前概念
	 */
	public void addRelationRefByChoose() {
		if (!checkCurrentConcept())
			return;
		Concept concept = conceptPanel.getCurrentConcept();
		List<Relation> candidates = new ArrayList<Relation>();
		// Relations the concept already links to are left out of the candidates.
		for (Relation r : getAllRelations().values()) {
			if (concept.getHasRelation(r.getName()) == null)
				candidates.add(r);
		}
		ListSelectionDialog dialog = new ListSelectionDialog(getShell(), candidates, new ArrayContentProvider(), new LabelProvider() {
			public String getText(Object element) {
				Relation r = (Relation) element;
				// Each candidate shows as "name - local label [data type]".
				return r.getName() + " - " + r.getLocalLabelText() + " [" + r.getDataType() + "]";
			}
		}, "选择要加入概念" + concept.getName() + "的关系：");
		dialog.setTitle("从已定义关系中添加");
		if (dialog.open() != Window.OK)
			return;
		for (Object o : dialog.getResult())
			dataModel.addHasRelation(concept, ((Relation) o).getName());
		afterHasRelationChanged();
	}

	/**
	 * The tree is not refreshed, because it lists concepts only.
	 */
	private void afterHasRelationChanged() {
		conceptPanel.initRelationProposals();
		conceptPanel.getTableViewer().refresh();
		relationPanel.loadData();
		if (graphicsComposite != null)
			graphicsComposite.initData();
	}

	/**
	 * 删除：图形视图中的选中项、关系面板中选中的关系、概念面板中选中的关系或树中选中的概念
	 */
	public void deleteButtonHandler() {
		// Delete targets are checked in this order: graphics-view selections, all relations when
		// the relation panel is showing, relations selected in the concept panel, and finally
		// concepts selected in the tree.
		if (ontologyContainerPanel.isShowGraphicsDesigner()) {
			List<Concept> concepts = new ArrayList<Concept>();
			List<HasRelation> hasRelations = new ArrayList<HasRelation>();
			for (ConceptGraphicsObject selection : graphicsComposite.getSelections()) {
				if (ConceptGraphicsObject.CONCEPT.equals(selection.getType())) {
					Concept c = dataModel.findConcept(selection.getName());
					if (c != null)
						concepts.add(c);
				} else if ("HasRelation".equals(selection.getType())) {
					// A link figure's name has the form "concept|relation". The pipe is escaped
					// because split takes a regex, so "Order|owner" gives concept "Order" and
					// relation "owner". A name without a second part is ignored.
					String[] names = selection.getName().split("\\|");
					Concept c = dataModel.findConcept(names[0]);
					if (c != null && names.length > 1 && c.getHasRelation(names[1]) != null)
						hasRelations.add(c.getHasRelation(names[1]));
				}
			}
			// Links and concepts are confirmed separately; declining the link deletion still leads
			// to the concept confirmation.
			if (hasRelations.size() > 0 && MessageDialog.openConfirm(getShell(), "提示", "确定删除选中的关系吗？")) {
				for (HasRelation hr : hasRelations)
					dataModel.deleteHasRelation(hr);
				afterHasRelationChanged();
			}
			deleteConcepts(concepts);
		} else if (detailLayout.topControl == relationPanel) {
			relationPanel.deleteSelectedRelations();
		} else if (conceptPanel.hasSelectedRelations()) {
			conceptPanel.deleteSelectedRelations();
		} else {
			deleteConcepts(getSelectedConcepts());
		}
	}

	private void deleteConcepts(List<Concept> concepts) {
		if (concepts.size() == 0)
			return;
		StringBuffer names = new StringBuffer();
		for (Concept c : concepts)
			names.append(names.length() > 0 ? "," : "").append(c.getName());
		if (!MessageDialog.openConfirm(getShell(), "提示", "确定删除概念" + names + "吗？"))
			return;
		for (Concept c : concepts) {
			// The concept panel is told about each removed name after the model drops it.
			dataModel.deleteConcept(c.getName());
			conceptPanel.conceptDeleted(c.getName());
		}
		refreshTree();
		// After deletion the first remaining concept is selected, or the panel is cleared when
		// none remain.
		if (dataModel.getConceptList().size() > 0)
			treeViewer.setSelection(new StructuredSelection(dataModel.getConceptList().get(0)), true);
		else
			conceptPanel.setCurrentConcept(null);
		if (graphicsComposite != null)
			graphicsComposite.initData();
	}

	/*------------------------- 图形视图同步 -------------------------*/

	public void selectConceptTreeItems(List<String> conceptNames) {
		List<Concept> concepts = new ArrayList<Concept>();
		for (String name : conceptNames) {
			Concept c = dataModel.findConcept(name);
			if (c != null)
				concepts.add(c);
		}
		// The flag stops the tree's selection listener from pushing this selection back to the
		// graphics view; the finally block resets it even if setSelection throws. Names without a
		// matching concept are skipped.
		selecting = true;
		try {
			treeViewer.setSelection(new StructuredSelection(concepts), true);
		} finally {
			selecting = false;
		}
	}

	public void selectRelationItems(List<String> relationNames) {
		conceptPanel.selectRelations(relationNames);
	}

	public void selectConceptNormalView() {
		ontologyContainerPanel.setShowGraphicsDesigner(false);
	}

	/**
	 * 树中选中的概念在图形中也选中
	 */
	public void updateFigureSelections() {
		if (graphicsComposite == null)
			return;
		JSONArray selections = new JSONArray();
		// Each selected concept becomes a {type, name} JSON object; root nodes are never included.
		for (Concept c : getSelectedConcepts()) {
			JSONObject selection = new JSONObject();
			selection.put("type", ConceptGraphicsObject.CONCEPT);
			selection.put("name", c.getName());
			selections.add(selection);
		}
		graphicsComposite.updateFigureSelections(selections);
	}

	/**
	 * 图形中修改了概念名
	 */
	public void updateConceptRefresh(String name, String newName) {
		Concept concept = dataModel.findConcept(name);
		// Nothing happens for an unknown concept, a null new name or an unchanged name.
		if (concept == null || newName == null || newName.equals(name))
			return;
		if (!ModelValidateUtil.validateElementAttribute(dataModel, concept, "name", newName, getShell())) {
			// Reloading the graphics data drops the rejected name the figure was showing.
			graphicsComposite.initData();
			return;
		}
		reBuildConceptRefresh(name, newName);
	}

	/*------------------------- 重命名 -------------------------*/

	/**
	 * 概念改名后更新本文件中对它的引用以及映射、动作
	 */
	public void reBuildConceptRefresh(String oldName, String newName) {
		// Besides the concept's own name, the rename rewrites every relation dataType and every
		// link dataType override that names the old concept. The event carries the concept names
		// and leaves the relation slots null.
		Concept concept = dataModel.findConcept(oldName);
		if (concept != null)
			concept.setProperty("name", newName);
		for (Relation r : dataModel.getRelationList()) {
			if (oldName.equals(r.getDataType()))
				r.setProperty("dataType", newName);
		}
		for (Concept c : dataModel.getConceptList()) {
			for (HasRelation hr : c.getHasRelationList()) {
				if (oldName.equals(hr.getDataType()))
					hr.setProperty("dataType", newName);
			}
		}
		conceptPanel.conceptRenamed(oldName, newName);
		refreshTree();
		if (graphicsComposite != null)
			graphicsComposite.initData();
		dataModel.fireEvent(new DataModelChangedEvent(this, oldName, newName, null, null, DataModelChangedEvent.DATACHANGED));
	}

	/**
	 * 关系改名后更新本文件中对它的引用以及映射
	 */
	public void reBuildRelationRefresh(String oldName, String newName) {
		Relation relation = dataModel.findRelation(oldName);
		if (relation != null)
			relation.setProperty("name", newName);
		for (Relation r : dataModel.getRelationList()) {
			// Both relation definitions and links may refer to the old name through inverseOf, so
			// both places are rewritten along with each link's relation reference.
			if (oldName.equals(r.getInverseOf()))
				r.setProperty("inverseOf", newName);
		}
		for (Concept c : dataModel.getConceptList()) {
			for (HasRelation hr : c.getHasRelationList()) {
				if (oldName.equals(hr.getRelation()))
					hr.setProperty("relation", newName);
				if (oldName.equals(hr.getInverseOf()))
					hr.setProperty("inverseOf", newName);
			}
		}
		conceptPanel.relationRenamed(oldName, newName);
		conceptPanel.getTableViewer().refresh();
		relationPanel.loadData();
		if (graphicsComposite != null)
			graphicsComposite.initData();
		// The relation names travel in the third and fourth slots, and the concept slots stay
		// null.
		dataModel.fireEvent(new DataModelChangedEvent(this, null, null, oldName, newName, DataModelChangedEvent.DATACHANGED));
	}

	/**
	 * 跳转到选中元素的源码
	 */
	public void gotoSource() {
		IMElement element = null;
		// The source target is chosen by priority: the selected relation while the relation panel
		// is showing, then the concept panel's selected link, then the current tree concept, then
		// the first graphics selection whose concept part resolves to a concept.
		if (detailLayout.topControl == relationPanel)
			element = relationPanel.getSelectedRelation();
		if (element == null)
			element = conceptPanel.getSelectedHasRelation();
		if (element == null)
			element = getCurrentConcept();
		if (element == null && ontologyContainerPanel.isShowGraphicsDesigner()) {
			for (ConceptGraphicsObject selection : graphicsComposite.getSelections()) {
				element = dataModel.findConcept(selection.getName().split("\\|")[0]);
				if (element != null)
					break;
			}
		}
		// A jump happens only when the element's user data under OWNER_ELEMENT_KEY is an
		// IndexedRegion; its start offset is sent as the source position.
		if (element == null || !(element.getUserData(OntologyDataModel.OWNER_ELEMENT_KEY) instanceof IndexedRegion))
			return;
		int position = ((IndexedRegion) element.getUserData(OntologyDataModel.OWNER_ELEMENT_KEY)).getStartOffset();
		dataModel.fireEvent(new DataModelChangedEvent(this, position, DataModelChangedEvent.GOTOSOURCECODE));
	}

	/*------------------------- 概念树 -------------------------*/

	class ConceptTreeContentProvider implements ITreeContentProvider {
		public Object[] getElements(Object inputElement) {
			// The roots are the same two nodes whatever the input is.
			return new Object[] { CONCEPT_NODE, RELATION_NODE };
		}

		public Object[] getChildren(Object parentElement) {
			// Only the concept root has children. The relation root is always empty, and relations
			// appear in the relation panel instead.
			if (CONCEPT_NODE.equals(parentElement) && dataModel != null)
				return dataModel.getConceptList().toArray();
			return new Object[0];
		}

		public Object getParent(Object element) {
			// Concepts report the concept root as parent, which reveal and expand rely on.
			return element instanceof Concept ? CONCEPT_NODE : null;
		}

		public boolean hasChildren(Object element) {
			return getChildren(element).length > 0;
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	class ConceptTreeLabelProvider extends LabelProvider {
		public String getText(Object element) {
			if (element instanceof Concept) {
				Concept c = (Concept) element;
				Label label = c.getLabelByLang(Locale.getDefault().toString());
				// A concept shows as "label(name)" using the label for the default locale, for
				// example "Purchase(Order)", and falls back to the bare name when that label is
				// missing or empty.
				if (label == null || label.getText() == null || label.getText().equals(""))
					return c.getName();
				return label.getText() + "(" + c.getName() + ")";
			}
			return element.toString();
		}

		public Image getImage(Object element) {
			if (element instanceof Concept)
				return ImageManager.getIconByFileName("concept.gif");
			return ImageManager.getIconByFileName("element.gif");
		}
	}
}
