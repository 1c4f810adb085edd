/*
 * Shows a process's activities as a tree beside the process designer, in one of two modes. In
 * normal mode the toolbar adds a static activity or opens a template dialog, and tree selection,
 * right click and Delete are passed to the designer through the editor part stored in the data
 * model under "editorPart". In list mode the tree shows the processes of a reference model, and
 * selecting a node sends an activity reference to the designer instead. setDataModel must be
 * called before use: it registers the panel as a model listener and fills the tree through
 * initTreeData, which refreshTreeItem and remove depend on.
 */
package com.callavel.ui.editors.process;

import com.alibaba.fastjson.JSONObject;
import com.callavel.design.model.element.AndActivity;
import com.callavel.design.model.element.AutoActivity;
import com.callavel.design.model.element.BaseMElement;
import com.callavel.design.model.element.BusinessActivity;
import com.callavel.design.model.element.ConditionActivity;
import com.callavel.design.model.element.IfElseActivity;
import com.callavel.design.model.element.Place;
import com.callavel.design.model.element.Process;
import com.callavel.design.model.element.StaticActivity;
import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.ui.editors.process.dialog.NewTemplateDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wst.xml.ui.internal.tabletree.IDesignViewer;

/**
 * 流程活动树。
 * 
 * 
 */
public class ProcessTreePanel extends Composite implements
		ProcessDataModelChangedListener, IDesignViewer {

	private ProcessDataModel dataModel;
	/**
	 * Set and read only in list mode, where it supplies the processes the tree shows.
	 */
	private ProcessDataModel referenceDataModel;
	private TreeViewer treeViewer;
	private Tree tree;
	/**
	 * Copy of a model's process list used as the viewer input; it stays null until initTreeData
	 * runs, and until then refreshTreeItem and remove do nothing.
	 */
	private List<Process> processes;
	private boolean listMode;// 是否是环节清单。

	public ProcessTreePanel(Composite parent, int style, boolean listMode) {
		super(parent, style);
		// listMode is fixed for the panel's lifetime and decides both the toolbar content and what
		// the tree shows.
		this.listMode = listMode;
		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		setLayout(gridLayout);

		// The toolbar fills the width but not the height, leaving the remaining space to the tree.
		ToolBar bar = new ToolBar(this, SWT.RIGHT | SWT.FLAT);
		bar
				.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		if (!this.listMode) {
			ToolItem add = new ToolItem(bar, SWT.PUSH);
			add.setText("增加静态环节");
			add.setToolTipText("增加静态环节");
			add.setImage(ImageManager.getIconByFileName("add.gif"));
			add.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// Static activities are always added to the first process; with no process the
					// button does nothing.
					List<Process> pList = dataModel.getProcessList();
					if (pList.size() > 0) {
						Process process = pList.get(0);
						String name = "";
						// Takes the first free name staticActivity1, staticActivity2 and so on,
						// asking the process for a child with that name; for example if
						// staticActivity1 and staticActivity2 exist, the loop stops at
						// staticActivity3.
						for (int i = 1; i < 9999; i++) {
							name = "staticActivity" + String.valueOf(i);
							if (process.findChildByProperty("name", name) == null) {
								break;
							}
						}

						StaticActivity activity = new StaticActivity();
						activity.setName(name);
						process.addChild(activity);
						// The tree must be refreshed before select, because select searches the
						// existing tree items for the new name.
						refreshTreeItem();
						select(name);

						// Marks the new activity selected in the model and the designer and
						// updates the property editor, the same steps taken when a static activity
						// is selected in the tree.
						Map<String, String> datas = new HashMap<String, String>();
						datas.put("selected", name);
						dataModel.setSelectedFigureName(name);
						dataModel.setSelectedStaticActivity(true);
						ProcessMutiPageEditorPart editorPart = (ProcessMutiPageEditorPart) dataModel
								.getUserData("editorPart");
						editorPart.getEditorPart().getDesigner()
								.callJsFunction(
										"selectStaticActivity",
										datas);
						// 触发属性编辑器的更新
						editorPart.getEditorPart().getDesigner().updateEditor(
								activity, true);
					}
				}
			});

			ToolItem createTemplate = new ToolItem(bar, SWT.PUSH);
			createTemplate.setText("创建流程模板");
			createTemplate.setToolTipText("创建流程模板");
			createTemplate.setImage(ImageManager.getIconByFileName("add.gif"));
			createTemplate.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					new NewTemplateDialog(getShell(), dataModel.getFileName())
							.open();
				}
			});
		} else {
			// In list mode the toolbar holds only a caption item with no listener.
			ToolItem label = new ToolItem(bar, SWT.PUSH);
			label.setText("环节列表");
		}

		// SWT.VIRTUAL lets the tree create its items lazily as they are shown.
		treeViewer = new TreeViewer(this, SWT.VIRTUAL | SWT.BORDER);
		tree = treeViewer.getTree();
		tree
				.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		this.addTreeListeners();

		// Both providers are inner classes that read listMode and dataModel from this panel.
		treeViewer.setLabelProvider(new ProcessTreeLabelProvider());
		treeViewer.setContentProvider(new ProcessTreeContentProvider());

	}

	/**
	 * 为树添加事件
	 */
	private void addTreeListeners() {

		tree.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {

			}

			public void widgetSelected(SelectionEvent e) {
				// In list mode a selection does not select a figure; it sends the designer a
				// reference made of the node's label, its name for a business activity, and a type
				// key.
				if (listMode) {// 如果是需要引用过来的
					TreeSelection selection = (TreeSelection) treeViewer
							.getSelection();
					Object node = selection.getFirstElement();
					Map datas = new HashMap();
					BaseMElement element = (BaseMElement) node;
					datas.put("LABEL", element.getLocalLabelText());
					if (element instanceof BusinessActivity) {
						datas.put("ref", element
								.getProperty("name"));
					}
					// Maps the element tag to the designer's type key, e.g. "and-activity" becomes
					// "and"; a tag not listed is sent unchanged.
					String type = element.getTagName();
					if ("and-activity".equals(type)) {
						type = "and";
					} else if ("xor-activity".equals(type)) {
						type = "xor";
					} else if ("business-activity".equals(type)) {
						type = "businessActivity";
					} else if ("if-else-activity".equals(type)) {
						type = "conditionBranch";
					} else if ("condition-activity".equals(type)) {
						type = "conditionActivity";
					} else if ("auto-activity".equals(type)) {
						type = "autoActivity";
					}
					datas.put("type", type);
					((ProcessMutiPageEditorPart) dataModel
							.getUserData("editorPart"))
							.getEditorPart().getDesigner().callJsFunction(
									"addActirityRef",
									datas);
				} else {
					TreeItem[] items = tree.getSelection();
					if (items.length > 0) {
						// 触发流图的选择变化
						ProcessMutiPageEditorPart editorPart = (ProcessMutiPageEditorPart) dataModel
								.getUserData("editorPart");
						Map<String, String> datas = new HashMap<String, String>();
						// Child items are activities; a top-level item is a process and selects
						// the whole process in the designer with an empty data map.
						if (items[0].getParentItem() != null) {
							String name = items[0].getText();
							// Item text has the form name(label), so the text before the first
							// parenthesis is the element name; e.g. "task1(Approve)" gives
							// "task1".
							if (name.contains("(")) {
								name = name.substring(0, name.indexOf("("));
							}
							datas.put("selected", name);
							dataModel.setSelectedFigureName(name);
							// 选中静态环节
							Object data = items[0].getData();
							// Figure types are selected by name, while a static activity also sets
							// the model's static flag and updates the property editor.
							if (data instanceof Place
									|| data instanceof AndActivity
									|| data instanceof BusinessActivity
									|| data instanceof IfElseActivity
									|| data instanceof AutoActivity
									|| data instanceof ConditionActivity) {
								editorPart.getEditorPart().getDesigner().callJsFunction(
										"selectFigureByName",
										datas);
							} else if (data instanceof StaticActivity) {
								dataModel.setSelectedStaticActivity(true);
								editorPart.getEditorPart().getDesigner().callJsFunction(
										"selectStaticActivity",
										datas);
								// 触发属性编辑器的更新
								editorPart.getEditorPart().getDesigner().updateEditor(
										(StaticActivity) data, true);
							}
						} else {
							editorPart.getEditorPart().getDesigner().callJsFunction(
									"selectProcess",
									datas);
						}
					}
				}
			}
		});
		tree.addMouseListener(new MouseListener() {

			public void mouseDoubleClick(MouseEvent e) {
			}

			public void mouseDown(MouseEvent e) {
				if (listMode) {
					return;
				}
				TreeItem[] items = tree.getSelection();
				if (items.length > 0) {
					Object data = items[0].getData();
					// Button 3 is the right mouse button; the menu is shown only if the editor
					// part returns one, and the second flag is false for process nodes.
					if (e.button == 3) {// 触发右键菜单的提示事件
						ProcessMutiPageEditorPart editorPart = (ProcessMutiPageEditorPart) dataModel
								.getUserData("editorPart");
						Menu menu = editorPart.getEditorPart().getContextMenu(
								tree, !(data instanceof Process), true);
						if (menu != null) {
							tree.setMenu(menu);
							menu.setVisible(true);
						}
					}
				}
			}

			public void mouseUp(MouseEvent e) {
			}

		});

		tree.addKeyListener(new KeyListener() {

			public void keyPressed(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {
				if (e.keyCode == SWT.DEL) {
					if (listMode) {
						return;
					}
					ProcessMutiPageEditorPart editorPart = (ProcessMutiPageEditorPart) dataModel
							.getUserData("editorPart");

					// A selected static activity is removed from the first process as a
					// figureRemoved event naming the selected figure, after which the process is
					// selected; any other selection is left to the designer's removeSelections.
					if (dataModel.isStaticActivitySelected()) {
						List<Process> pList = dataModel.getProcessList();
						if (pList.size() > 0) {
							JSONObject data = new JSONObject();
							data.put("eventType", "figureRemoved");
							data.put("jsFunc", "");
							// String.valueOf turns a null selected name into the text "null".
							data.put("removeids", String.valueOf(dataModel
									.getSelectedFigureName()));
							data.put("types", "DojoRectangle");
							data.put("styles", "");
							editorPart.getEditorPart().getDesigner()
									.removeFigure(pList.get(0), data);
							Map<String, String> datas = new HashMap<String, String>();
							editorPart
									.getEditorPart()
									.getDesigner()
									.callJsFunction(
											"selectProcess",
											datas);
						}
 
					} else {
						editorPart.getEditorPart().getDesigner().callJsFunction(
								"removeSelections",
								null);
					}

				}
			}
		});

	}

	/**
	 * 初始化环节树。
	 */
	public void initTreeData() {
		// The list is copied, so remove changes only the tree's input and not the model; list mode
		// reads the reference model, which setDataModel must set first.
		processes = new ArrayList<Process>(listMode ? referenceDataModel
				.getProcessList() : dataModel.getProcessList());
		// Three levels expand on input, enough to show every process and its activity children.
		treeViewer.setAutoExpandLevel(3);
		treeViewer.setInput(processes);
		if (tree.getItemCount() > 0) {
			tree.select(tree.getItem(0));
		}

	}

	/**
	 * 选中名称的环节
	 * 
	 * @param name
	 */
	public void select(String name) {
		// Does nothing in list mode. An empty name selects the top item; otherwise the first child
		// of the top item whose text equals the name or starts with name( is selected, so "task1"
		// does not match "task10(Review)".
		if (listMode) {
			return;
		}
		TreeItem rootItem = tree.getTopItem();
		if (rootItem != null) {
			if (!"".equals(name)) {
				int count = rootItem.getItemCount();
				for (int i = 0; i < count; i++) {
					TreeItem sub = rootItem.getItem(i);
					if (sub.getText().startsWith(name + "(")||sub.getText().equals(name)) {
						tree.select(sub);
						break;
					}
				}
			} else {
				tree.select(rootItem);
			}
		}
	}

	/**
	 * 刷新树中的元素。
	 */
	public void refreshTreeItem() {
		// Before initTreeData has run there is no input, so the refresh is skipped.
		if (processes != null) {
			treeViewer.refresh();
		}

	};

	/**
	 * 移除元素
	 * 
	 * @param name
	 */
	public void remove(String name) {
		// Only top-level entries (processes) are compared by name, and only the first match is
		// removed from the copied list.
		if (processes != null) {
			int size = processes.size();
			for (int i = 0; i < size; i++) {
				BaseMElement element = processes.get(i);
				if (name.equals(element.getProperty("name"))) {
					processes.remove(i);
					break;
				}
			}

			treeViewer.refresh();
		}
	}

	/**
	 * initTreeData runs last because it needs dataModel, and in list mode referenceDataModel,
	 * already set; the change listener is added to processDataModel only.
	 */
	public void setDataModel(ProcessDataModel processDataModel,
			ProcessDataModel refManagedModel) {

		dataModel = processDataModel;
		if (listMode) {
			referenceDataModel = refManagedModel;
		}
		dataModel.addProcessDataChangedListener(this);
		initTreeData();
	}

	class ProcessTreeLabelProvider extends LabelProvider implements
			IColorProvider, ILabelProvider {

		@Override
		public String getText(Object element) {
			// Shows name(label), or only the name when the local label is empty; select and the
			// selection handler read this form back.
			BaseMElement bm = (BaseMElement) element;
			String name = bm.getProperty("name")
					.toString();
			String label = bm.getLocalLabelText();
			if ("".equals(label)) {
				return name;
			}
			return name + "(" + label + ")";
		}

		@Override
		public Image getImage(Object element) {
			if (element instanceof Process) {
				return ImageManager
						.getIconByFileName("./icons/process_icons/activities.gif");
			} else if (element instanceof BusinessActivity) {
				return ImageManager
						.getIconByFileName("./icons/process_icons/biz.png");
			} else if (element instanceof IfElseActivity) {
				return ImageManager
						.getIconByFileName("./icons/process_icons/fork.png");
			} else if (element instanceof ConditionActivity) {
				return ImageManager
						.getIconByFileName("./icons/process_icons/cond.png");
			} else if (element instanceof AndActivity) {
				return ImageManager
						.getIconByFileName("./icons/process_icons/and.png");
			} else if (element instanceof Place) {
				// A place's icon depends on whether its name is the first process's start or end;
				// with no processes the method reaches the final null.
				List<Process> pList = dataModel.getProcessList();
				if (pList.size() > 0) {
					Process process = pList.get(0);
					String start = process.getStart();
					String end = process.getEnd();
					String name = ((Place) element).getName();
					if (name.equals(start)) {
						return ImageManager
								.getIconByFileName("./icons/process_icons/start.png");
					} else if (name.equals(end)) {
						return ImageManager
								.getIconByFileName("./icons/process_icons/end.png");
					} else {
						return ImageManager
								.getIconByFileName("./icons/process_icons/xor.png");
					}
				}
			} else if (element instanceof StaticActivity) {
				return ImageManager
						.getIconByFileName("./icons/process_icons/staticActivity.gif");
			} else if (element instanceof AutoActivity) {
				return ImageManager
						.getIconByFileName("./icons/process_icons/autoactivity.png");
			}
			return null;
		}

		/**
		 * Returning null for both colors leaves the tree's default colors.
		 */
		public Color getBackground(Object element) {
			return null;
		}

		public Color getForeground(Object element) {
			return null;
		}
	}

	/**
	 * 树的内容提供者
	 * 
	 * 
	 */
	class ProcessTreeContentProvider implements IStructuredContentProvider,
			ITreeContentProvider {

		/**
		 * The input is the processes list, so its entries become the root nodes; any other input
		 * gives an empty tree.
		 */
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof List) {
				return ((List) inputElement).toArray();
			} else {
				return new Object[0];
			}
		}

		public void dispose() {

		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

		}

		/**
		 * List mode keeps only the five activity kinds as children, while normal mode also keeps
		 * places and static activities; filtering runs backwards so removing by index skips no
		 * element.
		 */
		public Object[] getChildren(Object parentElement) {
			if (listMode && parentElement instanceof Process) {
				Process process = (Process) parentElement;
				List<BaseMElement> ret = new ArrayList<BaseMElement>(process
						.getAllChild());
				for (int i = ret.size() - 1; i >= 0; i--) {
					BaseMElement element = ret.get(i);
					if (element instanceof AndActivity
							|| element instanceof BusinessActivity
							|| element instanceof IfElseActivity
							|| element instanceof AutoActivity
							|| element instanceof ConditionActivity) {
					} else {
						ret.remove(i);
					}
				}
				return ret.toArray();
			} else if (parentElement instanceof Process) {
				Process process = (Process) parentElement;
				List<BaseMElement> ret = new ArrayList<BaseMElement>(process
						.getAllChild());
				for (int i = ret.size() - 1; i >= 0; i--) {
					BaseMElement element = ret.get(i);
					if (element instanceof Place
							|| element instanceof AndActivity
							|| element instanceof BusinessActivity
							|| element instanceof IfElseActivity
							|| element instanceof AutoActivity
							|| element instanceof ConditionActivity
							|| element instanceof StaticActivity) {
					} else {
						ret.remove(i);
					}
				}
				return ret.toArray();
			} else {
				return new Object[0];
			}
		}

		/**
		 * Parents are not tracked, so the viewer cannot walk up from a child.
		 */
		public Object getParent(Object element) {
			return null;
		}

		/**
		 * Only processes can expand; every activity and place is a leaf.
		 */
		public boolean hasChildren(Object element) {
			if (element instanceof Process) {
				return true;
			}
			return false;
		}

	}

	public void processDataModelChanged(ProcessDataModelChangedEvent event) {
		// Only event type 3 rebuilds the tree from the model; types 1 and 2 change nothing.
		if (event.getEventType() == 3) {
			this.initTreeData();
		} else if (event.getEventType() == 1) {
		} else if (event.getEventType() == 2) {
		}
	}

	/**
	 * The IDesignViewer methods return null or do nothing in this panel.
	 */
	public Control getControl() {
		return null;
	}

	public void setDocument(IDocument document) {
	}

	public ISelectionProvider getSelectionProvider() {
		return null;
	}

	public String getTitle() {
		return null;
	}

}
