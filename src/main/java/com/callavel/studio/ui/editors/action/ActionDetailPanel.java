/*
 * Edits one Action model element: the upper group holds the identifier, localized name, procedure
 * and the global and log flags, and the lower group holds a parameter table backed by a DataSet.
 * setCurrentAction loads the action's non-Label children into records, and each record keeps its
 * parameter element in the hidden "mElement" column. Text commits, cell edits routed through the
 * DataSet change listener, and the add, remove and move tools write back into the Action. Outside
 * standalone mode they also go through ActionDataModel. Bulk reloads suspend DataSet events and
 * dirty tracking so that a reload is not taken for a user edit. Two buttons either generate a
 * procedure definition with a Java stub, or open the Java method behind the chosen procedure.
 */
package com.callavel.studio.ui.editors.action;

import com.callavel.design.model.ModelParser;
import com.callavel.design.model.ModelUtil;
import com.callavel.design.model.element.Action;
import com.callavel.design.model.element.BaseMElement;
import com.callavel.design.model.element.Concept;
import com.callavel.design.model.element.IMElement;
import com.callavel.design.model.element.Parameter;
import com.callavel.design.model.element.Permission;
import com.callavel.design.model.element.Private;
import com.callavel.design.model.element.Procedure;
import com.callavel.design.model.element.Protected;
import com.callavel.design.model.element.Public;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.data.DataSetChangedEvent;
import com.callavel.studio.data.DataSetChangedListener;
import com.callavel.studio.data.ModelDataSourceManager;
import com.callavel.studio.model.ModelManager;
import com.callavel.studio.ui.doc.DocParser;
import com.callavel.studio.ui.editors.DataModelChangedEvent;
import com.callavel.studio.ui.editors.ontology.ExtAttrEditorDialog;
import com.callavel.studio.ui.editors.ontology.ModelValidateUtil;
import com.callavel.studio.ui.editors.ontology.OntologyMultyLanguageEditorDialog;
import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.editors.xui.datasource.StaticListDataSource;
import com.callavel.studio.ui.exjface.DataSetTableViewer;
import com.callavel.studio.ui.exjface.IComboDialogCellEditor;
import com.callavel.studio.util.CommonUtil;
import com.callavel.studio.util.FileHelper;
import com.callavel.studio.util.StudioConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.eclipse.wst.sse.core.internal.provisional.IndexedRegion;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import swing2swt.layout.BorderLayout;

/**
 * Works in one of two modes: embedded under an ActionMainPanel, which is the three-argument
 * constructor, or standalone on a fresh Action with its own data model, which is the four-argument
 * constructor.
 */
public class ActionDetailPanel extends Composite {
	private Text nameText;
	private Text idText;
	private Text procedureText;
	private DataSetTableViewer paramTableViewer;
	private Table paramTable;
	private DataSet paramDataSet;
	/**
	 * Shared with the owning editor when embedded. The widget listeners read it only when they
	 * fire, so it may be assigned after the widgets are built.
	 */
	private ActionDataModel dataModel;
	private Action currentAction;
	/**
	 * Null in standalone mode. Callers of the three-argument constructor may also pass null, which
	 * is why the code null-checks it before use.
	 */
	private ActionMainPanel mainPanel;
	private ToolItem addItem;
	private ToolItem removeItem;
	private ToolItem moveUpItem;
	private ToolItem moveDownItem;
	private MenuItem addMenuItem;
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private boolean menuEnabled;
	private Button multiLangButton;
	Button extAttrButton;

	private Button selectProcedureButton;
	private Button generateButton;
	private Button codeButton;
	private Button globalButton;
	private Button logEnabledButton;

	/**
	 * Set only by the four-argument constructor. When true, setCurrentAction, addParam and
	 * moveParam leave ActionDataModel out of the current-action and reorder bookkeeping.
	 */
	private boolean standalone;

	/**
	 * Supplies the choices of the parameter "type" combo. typeCellEditor reads it lazily, so it
	 * must exist before any cell editor opens.
	 */
	private StaticListDataSource paramTypeDataSource;

	public Action getCurrentAction() {
		return currentAction;
	}

	public boolean isMenuEnabled() {
		return menuEnabled;
	}

	public void setMenuEnabled(boolean menuEnabled) {
		this.menuEnabled = menuEnabled;
	}

	/**
	 * The constructor calls this first, before initParamColumns wires the type editor that reads
	 * the data source.
	 */
	private void createTypeDataSource() {
		paramTypeDataSource = new StaticListDataSource();
		paramTypeDataSource.setDsName("actionParamDataType"); // 加载自定义数据类型
	}

	/**
	 * Converts 4 dialog units to pixels with the parent's font metrics. The result is returned as
	 * (horizontal, vertical) and used as the gap between absolutely placed widgets.
	 */
	public Point getVHPixels(Composite parent) {
		GC gc = new GC(parent);
		FontMetrics fontMetrics = gc.getFontMetrics();
		int vPixles = Dialog.convertVerticalDLUsToPixels(fontMetrics, 4);
		int hPixles = Dialog.convertHorizontalDLUsToPixels(fontMetrics, 4);
		return new Point(hPixles, vPixles);
	}

	/**
	 * 创建一个动作文件编辑器
	 * 
	 * @param parent
	 * @param style
	 * @param modelName
	 *            动作文件名称
	 * @param actionType
	 */
	public ActionDetailPanel(Composite parent, int style, final String modelName, String actionType) {
		// Builds every widget through the main constructor with no main panel, then switches to
		// standalone mode and creates a private data model.
		this(parent, null, style);
		standalone = true;
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		setLayout(layout);
		dataModel = new ActionDataModel(false);
		Action action = new Action();
		action.setOwnerModelName(modelName);
		action.setName("newAction");
		// setCurrentAction skips dataModel.setCurrentAction in standalone mode, so the data model
		// is told about the action here instead.
		dataModel.setCurrentAction(action);
		// Generating and opening code need a saved action file, so standalone mode hides both
		// buttons.
		generateButton.setVisible(false);
		codeButton.setVisible(false);
		// A KSQL action is bound to ksqlQueryProcedure of the given model. The procedure choice is
		// therefore locked, and the action's parameters are copied from that procedure's parameter
		// list.
		if ("KSQLAction".equals(actionType)) {
			selectProcedureButton.setEnabled(false);
			Procedure list = ModelParser.parseModel(StudioConfig.getBIZPath(), modelName).findProcedure("ksqlQueryProcedure");
			if (list != null) {
				action.setProcedure(list.getName());// 设置动作执行方法
				// 设置动作默认生成的参数
				for (Parameter dm : (List<Parameter>) (List) list.getParameterList()) {
					// The procedure's "ksql" and "dataModel" parameters become Private children of
					// the action, and every other parameter becomes a Public child, each keeping
					// its name and type.
					if (!"ksql".equals(dm.getName()) && !"dataModel".equals(dm.getName())) {
						// 生成public的参数
						Public paramElement = new Public();
						paramElement.setName(dm.getName());
						paramElement.setType(dm.getType());
						action.addChild(paramElement);
					} else { // 生成private的参数
						Private private1 = new Private();
						private1.setName(dm.getName());
						private1.setType(dm.getType());
						if ("dataModel".equals(dm.getName())) {
							// 默认数据模型：动作文件上两级目录下的data
							String value = modelName.substring(0, modelName.lastIndexOf("/"));
							value = value.substring(0, value.lastIndexOf("/"));
							value = value + "/data";
							private1.setValue(value);
						}
						action.addChild(private1);
					}
				}
			}
		}
		// Fills the widgets and the table from the prepared action. If the procedure was not
		// found, the action has only its name.
		setCurrentAction(action);
	}

	/**
	 * Lays out the basic-info group with absolute bounds and the parameter group with a border
	 * layout. paramDataSet is created inside initParamColumns, so nothing may touch it before that
	 * call.
	 */
	public ActionDetailPanel(Composite parent, ActionMainPanel mainPanel, int style) {
		super(parent, style);
		this.mainPanel = mainPanel;
		createTypeDataSource();
		GridLayout layout = new GridLayout(1, false);
		setLayout(layout);
		Group group = new Group(this, SWT.NONE);
		group.setText("基本信息");
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// The spacing unit between labels, fields and buttons.
		Point vh = this.getVHPixels(this);
		// The basic-info group has no layout manager. Each row r sits at y + (text height + vh.y)
		// * r, starting from the pixel origin given here, and the label column is labelWidth wide.
		int x = 10;
		int y = 23;
		int labelWidth = 75;
		int textWidth = 210;
		Label nameLabel = new Label(group, SWT.NONE);
		Point pt = nameLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		nameLabel.setBounds(x, y, labelWidth, pt.y);
		nameLabel.setText("名称");
		nameText = new Text(group, SWT.BORDER);
		Point size = nameText.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// Centres a field on its label. With a 15 px label and a 21 px text, offset is 3, so the
		// text starts 3 px above the label's top.
		int offset = (size.y - pt.y) / 2;
		addTextListeners(nameText);
		nameText.setBounds(x + labelWidth + +vh.x, y - offset, textWidth, size.y);
		multiLangButton = new Button(group, SWT.NONE);
		Point buttonSize = multiLangButton.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		int buttonOffset = (buttonSize.y - pt.y) / 2;
		multiLangButton.setBounds(x + labelWidth + textWidth + 2 * vh.x, y - buttonOffset, 90, buttonSize.y);
		multiLangButton.setText("多语言设置...");

		Label idLabel = new Label(group, SWT.NONE);
		idLabel.setBounds(x, y + size.y + vh.y, labelWidth, pt.y);
		idLabel.setText("标识(*)");

		idText = new Text(group, SWT.BORDER);
		idText.setBounds(x + labelWidth + vh.x, y + size.y + vh.y - offset, textWidth, size.y);
		addTextListeners(idText);

		multiLangButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// After the language dialog has changed the labels, the name field is reloaded
				// from the action's local label.
				if (currentAction != null) {
					editOtherLanguage();
					nameText.setText(currentAction.getLocalLabelText());
				}
			}
		});

		// 拓展属性按钮
		extAttrButton = new Button(group, SWT.NONE);
		extAttrButton.setBounds(x + labelWidth + textWidth + 2 * vh.x + 100, y - buttonOffset, 90, buttonSize.y);
		extAttrButton.setText("扩展属性...");
		extAttrButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Action actionRef = (Action) dataModel.getCurrentAction();
				ExtAttrEditorDialog dlg = new ExtAttrEditorDialog(getShell(), actionRef);
				dlg.open();
			}
		});

		Label procedureLabel = new Label(group, SWT.NONE);
		procedureLabel.setBounds(x, y + (size.y + vh.y) * 2, labelWidth, pt.y);
		procedureLabel.setText("procedure(*)");
		procedureText = new Text(group, SWT.BORDER);
		// Read-only because the procedure is set only through the selection dialog or by
		// generation. It still gets the commit listeners, which validate the value.
		procedureText.setEditable(false);
		procedureText.setBounds(x + labelWidth + +vh.x, y + (size.y + vh.y) * 2 - offset, textWidth, size.y);
		addTextListeners(procedureText);

		selectProcedureButton = new Button(group, SWT.NONE);
		selectProcedureButton.setBounds(x + labelWidth + textWidth + 2 * vh.x, y + (size.y + vh.y) * 2 - buttonOffset, 60, buttonSize.y);
		selectProcedureButton.setText("选择...");

		selectProcedureButton.addSelectionListener(new SelectionAdapter() {
			// Lets the user pick a procedure of the action's own model. When the dialog asks to
			// override the parameters, all non-label children are rebuilt from the procedure's
			// parameters.
			public void widgetSelected(SelectionEvent e) {
				if (currentAction == null)
					return;
				String modelName = currentAction.getOwnerModelName();
				SelectProcedureDialog dialog = new SelectProcedureDialog(getShell(), false, "选择Procedure");
				DataSet procedureDataSet = ModelDataSourceManager.getProcedureDataSet(modelName);
				dialog.setDataSet(procedureDataSet);
				if (dialog.open() == Window.OK) {
					Procedure ele = dialog.getValue("name");
					procedureText.setText(ele.getName());
					currentAction.setProcedure(ele.getName());
					// Overriding clears the table and the action first. The remove, move-up and
					// move-down tools are disabled because nothing stays selected.
					if (dialog.isOverrideActionParams()) {
						paramDataSet.removeAll();
						disableParamButtons(false);
						// 删除当前所有节点
						List l = currentAction.getAllChild();
						List<com.callavel.design.model.element.Label> labels = new ArrayList<com.callavel.design.model.element.Label>();
						// Removes the first child and re-reads the list until it is empty, which
						// avoids editing a list while it is being walked. Labels are collected
						// along the way and put back below, before the new parameters are
						// appended.
						while (l.size() > 0) {
							IMElement e1 = (IMElement) l.get(0);
							currentAction.removeChild(e1);
							if (e1 instanceof com.callavel.design.model.element.Label) {
								labels.add((com.callavel.design.model.element.Label) e1);
							}
							l = currentAction.getAllChild();
						}

						for (int i = 0; i < labels.size(); i++) {
							// 不对label处理
							currentAction.addChild(labels.get(i));
						}

						String name = ele.getName();
						// 执行动作的方法为ksqlQueryProcedure，默认参数为ksql和dataModel
						boolean isKsqlQueryProcedure = false;
						// For ksqlQueryProcedure, its "ksql" and "dataModel" parameters always
						// become private. This matches the standalone KSQL setup in the
						// constructor.
						if ("ksqlQueryProcedure".equals(name)) {
							isKsqlQueryProcedure = true;
						}

						// 加入参数
						for (Parameter p : (List<Parameter>) (List) ele.getParameterList()) {
							// Each record array below follows the column order range, name, type,
							// value, mElement, required, which is set in initParamColumns.
							String paramName = (String) p.getProperty("name");
							// KSQLAction的参数处理
							boolean __isKsqlQueryProcedureDefaultParams = isKsqlQueryProcedure && ("ksql".equalsIgnoreCase(paramName) || "dataModel".equalsIgnoreCase(paramName));// 判断是否为默认参数
							if (__isKsqlQueryProcedureDefaultParams) {
								// 默认参数，生成private参数
								Private private1 = new Private();
								private1.setName(paramName);
								private1.setType((String) p.getProperty("type"));
								currentAction.addChild(private1);
								paramDataSet.addRecord(new Object[] { "private", p.getProperty("name"), p.getProperty("type"), "", private1, "" });
								continue;
							}

							// Parameters default to public. Only for the three biz procedures does
							// the parameter name pick the range. For example, "concept" gives
							// private, "condition" gives protected, "updateRange" gives
							// permission, and "orderBy" stays public. matches() needs the whole
							// name to equal one alternative.
							String paramRange = "public";
							if (name.equals("bizQueryProcedure") || name.equals("bizSaveProcedure") || name.equals("bizCreateProcedure")) {
								if (p.getName().matches("\\b(concept|select|from|aggregate|dataModel|fnModel)\\b")) {
									paramRange = "private";
								} else if (p.getName().matches("\\b(condition|readOnly|notNull)\\b")) {
									paramRange = "protected";
								} else if (p.getName().matches("\\b(range|insertRange|deleteRange|updateRange)\\b")) {
									paramRange = "permission";
								}
							}

							// Each branch creates the element class for its range, adds it to the
							// action, and adds a record that points to that element.
							if (paramRange.equals("private")) {
								Private p1 = new Private();
								p1.setName((String) p.getProperty("name"));
								p1.setType((String) p.getProperty("type"));
								currentAction.addChild(p1);
								paramDataSet.addRecord(new Object[] { paramRange, p.getProperty("name"), p.getProperty("type"), "", p1, "" });
							} else if (paramRange.equals("protected")) {
								Protected p1 = new Protected();
								p1.setName((String) p.getProperty("name"));
								p1.setType((String) p.getProperty("type"));
								currentAction.addChild(p1);
								paramDataSet.addRecord(new Object[] { paramRange, p.getProperty("name"), p.getProperty("type"), "", p1, "" });
							} else if (paramRange.equals("permission")) {
								Permission p1 = new Permission();
								p1.setName((String) p.getProperty("name"));
								p1.setType((String) p.getProperty("type"));
								currentAction.addChild(p1);
								paramDataSet.addRecord(new Object[] { paramRange, p.getProperty("name"), p.getProperty("type"), "", p1, "" });
							} else {
								Public p1 = new Public();
								p1.setName((String) p.getProperty("name"));
								p1.setType((String) p.getProperty("type"));
								currentAction.addChild(p1);
								paramDataSet.addRecord(new Object[] { paramRange, p.getProperty("name"), p.getProperty("type"), "", p1, "" });
							}

						}
						// The records were added while the viewer was already bound, so it is
						// redrawn once after the loop.
						paramTableViewer.refresh();
					}

				}
			}

		});

		// The label stays hidden because the check box shows the same text itself.
		Label globalLabel = new Label(group, SWT.NONE);
		globalLabel.setBounds(x, y + (size.y + vh.y) * 3, labelWidth, pt.y);
		globalLabel.setText("是否是全局");
		globalLabel.setVisible(false);
		globalButton = new Button(group, SWT.CHECK);
		globalButton.setText("是否是全局");
		Point checkSize = globalButton.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		int checkOffset = (checkSize.y - pt.y) / 2;
		globalButton.setBounds(x + labelWidth + +vh.x, y + (size.y + vh.y) * 3 - checkOffset, checkSize.x, checkSize.y);

		globalButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Writes straight into the action on every toggle, with no validation.
				currentAction.setGlobal(globalButton.getSelection());
			}

		});
		Label logLabel = new Label(group, SWT.NONE);
		// The log check box sits at a fixed x of 200 on the same row as the global box, not in the
		// label column.
		logLabel.setBounds(200, y + (size.y + vh.y) * 3, 60, pt.y);
		logLabel.setText("启用日志");
		logLabel.setVisible(false);
		logEnabledButton = new Button(group, SWT.CHECK);
		logEnabledButton.setText("启用日志");
		logEnabledButton.setBounds(200 + 34, y + (size.y + vh.y) * 3 - checkOffset, checkSize.x, checkSize.y);
		logEnabledButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Stored as a Boolean property under "logEnabled", which setCurrentAction reads
				// back through isLogEnabled.
				currentAction.setProperty("logEnabled", logEnabledButton.getSelection());
			}

		});

		generateButton = new Button(group, SWT.NONE);
		generateButton.setText("生成...");
		generateButton.setBounds(x + labelWidth + textWidth + 60 + 3 * vh.x, y + (size.y + vh.y) * 2 - buttonOffset, 60, buttonSize.y);

		generateButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (dataModel.getCurrentAction() != null) {
					// Generation reads the action file's path and saved content, so it is refused
					// while the data model is dirty.
					if (dataModel.isDirty()) {
						MessageDialog.openInformation(getShell(), "提示", "请先保存动作文件！");
					} else {
						generateProcedure();
					}
				}
			}

		});

		codeButton = new Button(group, SWT.NONE);
		codeButton.setText("代码");
		codeButton.setBounds(x + labelWidth + textWidth + 120 + 4 * vh.x, y + (size.y + vh.y) * 2 - buttonOffset, 60, buttonSize.y);

		codeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Opens the Java method behind the action's procedure in an editor. It does
				// nothing without an action or a procedure name.
				if (currentAction == null || currentAction.getProcedure() == null || "".equals(currentAction.getProcedure()))
					return;
				String procedureAttr = currentAction.getProcedure();
				Procedure procedure = ModelManager.parseModel(StudioConfig.getBIZPath(), currentAction.getOwnerModelName()).findProcedure(procedureAttr);
				if (procedure == null) {
					MessageDialog.openError(getShell(), "提示", "没有关于Procedure：" + procedureAttr + "的定义！");
					return;
				}
				// code has the form "qualified.Class.method". For example, "pkg.Orders.query"
				// gives the file path "pkg/Orders" and the method "query".
				String codeModelRelativePath = procedure.getCodeModel();
				String codeModelPath = "/" + StudioPlugin2.BIZ + codeModelRelativePath;
				String code = procedure.getCode();
				String javaFilePath = code.substring(0, code.lastIndexOf(".")).replace(".", "/");
				String fullPath = null;
				// The Java file is looked up first under "dsrc" and then under "src" of the code
				// model. Actions in the extension space resolve that path through
				// ModelParser.getRealPath instead of using it directly.
				if (!ModelManager.isInExtSpace(currentAction.getOwnerFile())) {
					// -- 标准空间
					fullPath = codeModelPath + "/dsrc/" + javaFilePath + ".java";
				} else {
					// -- 扩展空间
					String tarPath = codeModelPath.replace("BIZ/", "") + "/dsrc/" + javaFilePath + ".java";
					// Turns the extension-space relative path into a real path and back into a
					// path relative to the BIZ tree, which is then prefixed with "/BIZ".
					String targetPath = ModelParser.getRealPath(StudioConfig.getBIZPath(), tarPath, false, true);
					targetPath = ModelUtil.getRelativePath(targetPath);
					fullPath = "/BIZ" + targetPath;
				}
				IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
				// findMember returns null when no resource exists at the path, and that null
				// triggers the "src" fallback.
				IFile javaFile = (IFile) root.findMember(fullPath);
				if (javaFile == null) {
					// 找不到则找源代码目录
					if (!ModelManager.isInExtSpace(currentAction.getOwnerFile())) {
						// -- 标准空间
						fullPath = codeModelPath + "/src/" + javaFilePath + ".java";
					} else {
						// -- 扩展空间
						String tarPath = codeModelPath.replace("BIZ/", "") + "/src/" + javaFilePath + ".java";
						String targetPath = ModelParser.getRealPath(StudioConfig.getBIZPath(), tarPath, false, true);
						targetPath = ModelUtil.getRelativePath(targetPath);
						fullPath = "/BIZ" + targetPath;
					}
					javaFile = (IFile) root.findMember(fullPath);
					if (javaFile == null) {
						MessageDialog.openError(getShell(), "提示", fullPath + "不存在！");
						return;
					}
				}

				// Uses the active workbench page. The editor is assumed to be an
				// AbstractTextEditor so that its document can be read and edited.
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				AbstractTextEditor editor;
				try {
					editor = (AbstractTextEditor) IDE.openEditor(page, javaFile, true);
					IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
					String javaFileText = document.get();
					String javaMethodName = code.substring(code.lastIndexOf(".") + 1, code.length());
					// The pattern is built from DocParser's prefix and suffix around the method
					// name. Group 2 marks where the search for the body's opening brace begins.
					Pattern p = Pattern.compile(DocParser.JAVAMETHOD_BEFORE + " " + javaMethodName + DocParser.JAVAMETHOD_AFTER);
					Matcher m = p.matcher(javaFileText);
					int index = 0;
					int index2 = 0;
					if (m.find()) {
						// 方法体开始的位置
						index2 = m.end(2);
						// index is the method's "{". The checks below make an empty body "{}" into
						// "{\n\t\t\n\t}", one character at a time: the newline, the first and
						// second tab, the newline before "}", and the tab before it. The caret
						// then lands at index+4, at the end of the indented empty line.
						index = javaFileText.indexOf("{", index2);
						boolean modify = false;
						// 保证方法体内有一个空行可以定位光标
						if (javaFileText.charAt(index + 1) != '\n' && javaFileText.charAt(index + 1) != '\r') {
							javaFileText = javaFileText.substring(0, index + 1) + "\n" + javaFileText.substring(index + 1, javaFileText.length());
							modify = true;
						}
						if (javaFileText.charAt(index + 2) != '\t' && javaFileText.charAt(index + 2) != '\n') {
							javaFileText = javaFileText.substring(0, index + 2) + "\t" + javaFileText.substring(index + 2, javaFileText.length());
							modify = true;
						}
						if (javaFileText.charAt(index + 3) != '\t') {
							javaFileText = javaFileText.substring(0, index + 3) + "\t" + javaFileText.substring(index + 3, javaFileText.length());
							modify = true;
						}
						if (javaFileText.charAt(index + 4) == '}') {
							javaFileText = javaFileText.substring(0, index + 4) + "\n" + javaFileText.substring(index + 4, javaFileText.length());
							modify = true;
						}
						if (javaFileText.charAt(index + 5) == '}') {
							javaFileText = javaFileText.substring(0, index + 5) + "\t" + javaFileText.substring(index + 5, javaFileText.length());
							modify = true;
						}
						// The document is replaced and saved only when at least one character was
						// inserted, so opening an already-formatted method leaves the file
						// untouched.
						if (modify) {
							document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
							document.set(javaFileText);
							editor.doSave(null);
						}
						// Falls back to the end of group 2 when no opening brace was found after
						// it.
						editor.selectAndReveal(index == -1 ? index2 : index + 4, 0);
					}
				} catch (PartInitException ex) {
					ex.printStackTrace();
				}

			}

		});

		// The parameter group uses a border layout: the toolbar is placed "North" and the table
		// "Center".
		Group group1 = new Group(this, SWT.NONE);
		group1.setLayout(new BorderLayout(0, 0));
		group1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		group1.setText("参数列表");
		final ToolBar controlPanel = new ToolBar(group1, SWT.FLAT | SWT.RIGHT);
		controlPanel.setLayoutData("North");
		addItem = new ToolItem(controlPanel, SWT.PUSH);
		addItem.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				addParam();
			}
		});
		addItem.setImage(ImageManager.getIconByFileName("add.gif"));
		addItem.setText("添加");

		removeItem = new ToolItem(controlPanel, SWT.PUSH);
		removeItem.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				removeParam();
			}
		});
		removeItem.setText("删除");
		removeItem.setImage(ImageManager.getIconByFileName("remove.gif"));

		moveUpItem = new ToolItem(controlPanel, SWT.PUSH);
		moveUpItem.setText("上移");
		moveUpItem.setImage(ImageManager.getIconByFileName("move_up.gif"));
		moveUpItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				moveParam(true);
			}
		});

		moveDownItem = new ToolItem(controlPanel, SWT.PUSH);
		moveDownItem.setText("下移");
		moveDownItem.setImage(ImageManager.getIconByFileName("move_down.gif"));
		moveDownItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				moveParam(false);
			}
		});

		// Multi-select is allowed, so removing and moving work on every selected record.
		paramTableViewer = new DataSetTableViewer(group1, SWT.FULL_SELECTION | SWT.BORDER | SWT.MULTI);

		paramTableViewer.getTable().setHeaderVisible(true);
		paramTableViewer.getTable().setLinesVisible(true);
		paramTableViewer.getTable().setLayoutData("Center");
		// Creates paramDataSet and its columns, so it has to run before setDataSet.
		initParamColumns();
		paramTableViewer.setDataSet(paramDataSet);
		paramTable = paramTableViewer.getTable();

		paramTable.addMouseListener(new MouseListener() {

			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}

			@Override
			public void mouseUp(MouseEvent e) {
			}

			@Override
			public void mouseDown(MouseEvent e) {
				// On every mouse press a new context menu is built from the first selected row, or
				// without row actions when nothing is selected.
				Object obj = null;
				Item item = null;
				TableItem[] items = paramTable.getSelection();
				if (items != null && items.length > 0) {
					item = items[0];
					obj = item.getData();
				}
				Menu menu = createContextMenu(obj, null, true, item);

				if (menu != null) {
					paramTable.setMenu(menu);
				}
			}
		});
		paramTable.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Enables remove as soon as any row is selected. Moving depends on where the
				// selection sits, which upDownButtonEnabled works out.
				if (paramTable.getSelection().length != 0)
					removeItem.setEnabled(true);
				upDownButtonEnabled();
			}
		});
	}

	/**
	 * Moving up is enabled only when the first selected index is above 0, and moving down only
	 * when the last one is below the final row. For example, with 5 rows and [0, 2] selected, up
	 * is disabled and down is enabled because 2 < 4.
	 */
	protected void upDownButtonEnabled() {
		int count = paramTable.getItems().length; // item的总个数
		int[] selectedIndex = paramTable.getSelectionIndices(); // 当前选择的item所在的索引值，可能存在多个
		if (count == 0 || selectedIndex.length == 0) {
			moveUpItem.setEnabled(false);
			moveDownItem.setEnabled(false);
			return;
		}
		if (selectedIndex[0] == 0) {
			moveUpItem.setEnabled(false);
		} else {
			moveUpItem.setEnabled(true);
		}
		if (selectedIndex[selectedIndex.length - 1] >= (count - 1)) {
			moveDownItem.setEnabled(false);
		} else {
			moveDownItem.setEnabled(true);
		}

	}

	public void setMainPanel(ActionMainPanel mainPanel) {
		this.mainPanel = mainPanel;
	}

	/**
	 * When newMenu is true, builds a pop-up for the table, or a drop-down under the given menu;
	 * when it is false, fills the given menu. addMenuItem is replaced on each call, so
	 * getAddAction returns the item from the latest menu.
	 */
	private Menu createContextMenu(Object datarecord, Menu menu, boolean newMenu, Item item) {
		Menu target = null;
		boolean enabled = (datarecord != null);

		if (newMenu) {
			if (menu == null)
				target = new Menu(paramTable);
			else
				target = new Menu(menu);
		} else {
			target = menu;
		}

		addMenuItem = new MenuItem(target, SWT.NONE);
		addMenuItem.setImage(ImageManager.getIconByFileName("add.gif"));
		addMenuItem.setText("添加");
		addMenuItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addParam();
			}
		});

		// Remove and go-to-source appear only when a row was under the selection. Go-to-source
		// also needs an embedded panel whose main panel reports an action file.
		if (datarecord != null) {
			MenuItem removeAction = new MenuItem(target, SWT.NONE);
			removeAction.setImage(ImageManager.getIconByFileName("remove.gif"));
			removeAction.setText("删除");
			removeAction.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					removeParam();
				}
			});

			if (!standalone && mainPanel.isActionFile()) {
				new MenuItem(target, SWT.SEPARATOR);
				MenuItem gotoSource = new MenuItem(target, SWT.NONE);
				gotoSource.setImage(ImageManager.getIconByFileName("element.gif"));
				gotoSource.setText("跳转到源码");
				gotoSource.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						gotoSource();
					}

				});
				gotoSource.setEnabled(enabled);
			}
		}

		return target;
	}

	/**
	 * Jumps the source view to the first selected parameter's XML node, using the start offset of
	 * the element's "ownerElement" user data, which is cast to IndexedRegion.
	 */
	private void gotoSource() {
		TableItem[] selections = paramTable.getSelection();
		if (selections.length < 1)
			return;
		TableItem selection = selections[0];
		IndexedRegion region = (IndexedRegion) ((IMElement) ((DataRecord) selection.getData()).getValue("mElement")).getUserData("ownerElement");
		int startOffset = region.getStartOffset();
		// The data model relays the offset to its listeners as a DataModelChangedEvent sent from
		// this panel.
		dataModel.fireEvent(new DataModelChangedEvent(this, startOffset, 6));
	}

	/**
	 * Moves each selected parameter one row in the table and one slot among the action's children.
	 * Moving up goes through the selection from first to last, and moving down from last to first,
	 * so a moved row never jumps over another selected row.
	 */
	private void moveParam(boolean isUp) {
		List selection = paramDataSet.getSelectedRecord();
		List index = new ArrayList();
		if (isUp) {
			int size = selection.size();
			for (int i = 0; i < size; i++) {
				DataRecord dr = (DataRecord) selection.get(i);
				List dataList = paramDataSet.getData();
				// If any selected record is missing, or already at the top edge, the whole method
				// returns at once, including any rows it has already moved.
				int index1 = paramDataSet.indexOfRecord(dr);
				if (index1 == -1 || (index1 == 0 && isUp)) {
					return;
				}
				paramDataSet.removeRecord(index1);
				IMElement modelElement = (IMElement) dr.getValue("mElement");
				// Edits the list returned by getAllChild directly, so the model order is changed
				// in place.
				currentAction.getAllChild().remove(modelElement);
				index1 -= 1; // 要插入的位置
				// The record found at the target position becomes the anchor, and the moved
				// element is inserted in front of it among the children. When no record is there,
				// the element is appended. For example, moving C up in [A, B, C] removes it, finds
				// B at index 1, and gives [A, C, B].
				IMElement insertAfterElement = null;
				if (index1 <= dataList.size() - 1) {
					DataRecord insertAfterRecord = (DataRecord) dataList.get(index1);
					insertAfterElement = (IMElement) insertAfterRecord.getValue("mElement");
				}
				paramDataSet.addRecord(index1, dr);
				currentAction.getAllChild().add(insertAfterElement == null ? currentAction.getAllChild().size() : currentAction.getAllChild().indexOf(insertAfterElement), modelElement);
				// When embedded, the data model repeats the same move so that its own view of the
				// document stays in step.
				if (!standalone) {
					dataModel.moveElement((IMElement) dr.getValue("mElement"), insertAfterElement);
				}
				index.add(index1);
			}
		} else {
			int size = selection.size();
			for (int i = size - 1; i >= 0; i--) {
				DataRecord dr = (DataRecord) selection.get(i);
				List dataList = paramDataSet.getData();
				int index1 = paramDataSet.indexOfRecord(dr);
				// Moving down stops at the last row. Taking B down in [A, B, C] leaves [A, C] with
				// a target of 2, finds no anchor, and appends B.
				if (index1 == -1 || (index1 == dataList.size() - 1 && !isUp)) {
					return;
				}
				paramDataSet.removeRecord(index1);
				IMElement modelElement = (IMElement) dr.getValue("mElement");
				currentAction.getAllChild().remove(modelElement);
				index1 += 1; // 要插入的位置
				IMElement insertAfterElement = null;
				// The anchor is looked up through dataList, which the code reads after the record
				// has been removed and before it is re-added.
				if (index1 <= dataList.size() - 1) {
					DataRecord insertAfterRecord = (DataRecord) dataList.get(index1);
					insertAfterElement = (IMElement) insertAfterRecord.getValue("mElement");
				}
				paramDataSet.addRecord(index1, dr);
				currentAction.getAllChild().add(insertAfterElement == null ? currentAction.getAllChild().size() : currentAction.getAllChild().indexOf(insertAfterElement), modelElement);
				if (!standalone) {
					dataModel.moveElement((IMElement) dr.getValue("mElement"), insertAfterElement);
				}
				index.add(index1);
			}
		}

		// Redraws, clears the viewer selection and reselects each moved row at its new index, so
		// that repeated clicks keep moving the same rows.
		paramTableViewer.refresh();
		paramTableViewer.getTable().setFocus();
		paramTableViewer.setSelection(null);
		for (Iterator iter = index.iterator(); iter.hasNext();) {
			Integer element = (Integer) iter.next();
			paramTableViewer.getTable().select(element.intValue());
		}

		upDownButtonEnabled();
	}

	/**
	 * Removes each selected parameter from the action and from the table, then selects the row
	 * that took the place of the first removed one, or the new last row if the end of the table
	 * was removed.
	 */
	private void removeParam() {
		List selections = paramDataSet.getSelectedRecord();
		int selectedIndex = -1;
		// 先标识待删除数据的标识
		for (Iterator iterator = selections.iterator(); iterator.hasNext();) {
			DataRecord record = (DataRecord) iterator.next();
			int i = -1;
			for (int j = 0; j < paramDataSet.getData().size(); j++) {
				// Records are matched by identity, and a record whose mElement is already cleared
				// is skipped, so the same child is never removed twice.
				if ((DataRecord) paramDataSet.getData().get(j) == record && record.getValue("mElement") != null) {
					currentAction.removeChild((IMElement) record.getValue("mElement"));
					// The change listener returns early for "mElement" edits, so clearing it does
					// not write back to the model.
					record.setValue("mElement", null);
					paramDataSet.remove(record);
					// Only the position of the first removed record is kept; later removals do not
					// change it.
					selectedIndex = (selectedIndex == -1) ? j : selectedIndex;
					break;
				}
			}

		}

		paramTableViewer.refresh();

		if (paramDataSet.getData().size() == 0) {
			disableParamButtons(false);
		} else {
			if (selectedIndex != -1) {
				// Clamps to the new last row. Removing row 3 of 4 leaves 3 rows, so selection
				// moves to index 2.
				if (selectedIndex > paramDataSet.getData().size() - 1) {
					selectedIndex = paramDataSet.getData().size() - 1;
				}
				paramTableViewer.getTable().select(selectedIndex);
				List l = new ArrayList();
				l.add(paramDataSet.getData().get(selectedIndex));
				paramDataSet.setSelectedRecord(l);
			}
		}

		upDownButtonEnabled();
	}

	private void addParam() {
		// An embedded panel adds nothing while no action is loaded. A standalone panel always has
		// its own action.
		if (!this.isStandalone()) {
			if (dataModel.getCurrentAction() == null)
				return;
		}
		// The data model creates the public String parameter with an empty name and value. The
		// record starts with the same defaults and points to the returned element.
		IMElement element = dataModel.addActionChild("public", "", "String", "");
		DataRecord newRecord = paramDataSet.addRecord(new Object[] { "public", "", "String", "", element, "" });
		paramTableViewer.refresh();
		paramTableViewer.setSelection(null);
		// The new record is last, so the last table row and the DataSet's selected record both
		// point to it.
		paramTableViewer.getTable().select(paramTable.getItemCount() - 1);
		List l = new ArrayList();
		l.add(newRecord);
		paramDataSet.setSelectedRecord(l);
		removeItem.setEnabled(true);

		upDownButtonEnabled();
	}

	/**
	 * A text field commits on focus loss and on either Enter key, so leaving a field by mouse or
	 * by keyboard both reach commitTextValue.
	 */
	private void addTextListeners(final Text text) {
		text.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
			}

			@Override
			public void focusLost(FocusEvent e) {
				commitTextValue((Text) e.widget);
			}

		});

		text.addKeyListener(new KeyListener() {

			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
					commitTextValue((Text) e.widget);
				}
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}

		});
	}

	/**
	 * 编辑本模型的多语言
	 */
	public void editOtherLanguage() {
		// Opens the language dialog on the current action's label list. When confirmed, the labels
		// are written back to the action and the table is redrawn.
		OntologyMultyLanguageEditorDialog dialog = new OntologyMultyLanguageEditorDialog(StudioPlugin2.getShell(), getDataModel().getCurrentAction().getLabelList()) {

			@Override
			public void okAction(List<com.callavel.design.model.element.Label> labels) {
				// 保存设置的多语言信息
				updateIMElementLabel(ActionDetailPanel.this.getDataModel().getCurrentAction(), labels);
				paramTableViewer.refresh();
			}
		};
		dialog.open();
	}

	/**
	 * Writes one field back into currentAction, chosen by which text widget fired. Unchanged
	 * values are skipped. The identifier and the procedure are validated first and reset to the
	 * model value if rejected.
	 */
	private void commitTextValue(Text text) {
		String value = text.getText();

		if (text == idText) {
			if (!value.equals(currentAction.getName())) {
				if (ModelValidateUtil.validateElementAttribute(dataModel, currentAction, "name", value, getShell())) {
					currentAction.setName(value);
				} else {
					text.setText(currentAction.getName());
				}
			}
			// Embedded panels also refresh the concept tree's action property panel, so that the
			// new identifier shows there.
			if (mainPanel != null) {
				mainPanel.getConceptTree().refreshActionPropPanel();
			}

		} else if (text == nameText) {
			if (!value.equals(currentAction.getLocalLabelText())) {
				// 设置当前默认语言
				com.callavel.design.model.element.Label label = currentAction.getLocalLabel();
				// With no label for the current locale yet, a new Label is added whose language is
				// Locale.getDefault().toString(), such as "en_US".
				if (label == null) {
					label = new com.callavel.design.model.element.Label();
					currentAction.addChild(label);
					label.setLang(Locale.getDefault().toString());
					label.setText(value);
				} else {
					label.setText(value);
				}
			}

		} else if (text == procedureText) {
			// A rejected procedure reverts the field to the stored procedure, or to "" when none
			// is stored.
			if (!value.equals(currentAction.getProcedure())) {
				if (ModelValidateUtil.validateElementAttribute(dataModel, currentAction, "procedure", value, getShell())) {
					currentAction.setProcedure(value);
				} else {
					text.setText(currentAction.getProcedure() == null ? "" : currentAction.getProcedure());
				}
			}
		}
	}

	/**
	 * Builds paramDataSet and its columns in the order range, name, type, value, mElement,
	 * required. Every record array in this class depends on that order. The combo editors report
	 * per-row behaviour through getType and isEditable, and -1 stands for no row.
	 */
	private void initParamColumns() {
		paramDataSet = new DataSet(true);

		// The range combo offers the four parameter kinds. A change is handled by the change
		// listener, which calls dataModel.updateRangeType.
		IComboDialogCellEditor rangeCellEditor = new IComboDialogCellEditor() {

			public int getType(int rowNum) {
				return 0;
			}

			public void openDialog(int rowNum) {
			}

			public List<String[]> getItems(int rowNum) {
				List<String[]> result = new ArrayList<String[]>();
				result.add(new String[] { "private", "private" });
				result.add(new String[] { "protected", "protected" });
				result.add(new String[] { "permission", "permission"});
				result.add(new String[] { "public", "public" });

				return result;
			}

			public boolean isEditable(int rowNum) {
				return false;
			}
		};
		Map<String, Object> rangeParam = new HashMap<String, Object>();
		rangeParam.put("editor", rangeCellEditor);
		paramDataSet.addColumn("range", "范围(*)", "string")
				.setEditor("ComboDialogCellEditor").setDsParams(rangeParam);

		paramDataSet.addColumn("name", "名称(*)", "string").setLength(150)
				.setEditor("TextCellEditor");

		IComboDialogCellEditor typeCellEditor = new IComboDialogCellEditor() {

			public int getType(int rowNum) {
				return 0;
			}

			public void openDialog(int rowNum) {
			}

			public List<String[]> getItems(int rowNum) {
				List<String[]> result = new ArrayList<String[]>();
				// Builds the type choices on every opening from the data source's current value
				// items, each used as both value and text.
				for (Object val : paramTypeDataSource.getValueItems()) {
					result.add(new String[] { val.toString(), val.toString() });
				}
				return result;
			}

			public boolean isEditable(int rowNum) {
				return false;
			}
		};
		Map<String, Object> typeParam = new HashMap<String, Object>();
		typeParam.put("editor", typeCellEditor);
		paramDataSet.addColumn("type", "类型(*)", "string")
				.setEditor("ComboDialogCellEditor").setDsParams(typeParam);

		IComboDialogCellEditor valueCellEditor = new IComboDialogCellEditor() {

			// Returns 0 for the "distinct" parameter and 2 for any other. As a side effect it
			// stores on the action whether the owning file is in the extension space.
			public int getType(int rowNum) {
				if (rowNum == -1)
					return rowNum;
				String nameParam = ((DataRecord) paramDataSet.getData().get(rowNum)).getString("name");
				String ownerFile = "";
				if (mainPanel != null) {
					Concept concept = mainPanel.getCurrentConcept();
					if (concept != null) {
						ownerFile = concept.getOwnerFile();
					} else if (currentAction != null) {
						ownerFile = currentAction.getOwnerFile();
					}
					// The owner file comes from the main panel's current concept when there is
					// one, otherwise from the action itself. The flag is then set as the action's
					// "extSpace" user data.
					currentAction.setUserData("extSpace", ModelManager.isInExtSpace(ownerFile));
				}
				if ("distinct".equals(nameParam)) {
					return 0;
				} else {
					return 2;
				}
			}

			// Opens the value editor for one parameter, passing the action, the parameter's XML
			// node, its name, type and current value. A null result means the dialog was
			// cancelled.
			public void openDialog(int rowNum) {
				if (rowNum == -1)
					return;
				DataRecord record = (DataRecord) paramDataSet.getData().get(rowNum);
				String name = record.getString("name");
				String type = record.getString("type");
				IMElement mElement = (IMElement) record.getValue("mElement");
				// 取到mElement对于用户定义节点
				Object ownerElement = mElement.getUserData("ownerElement");
				Object result = ActionParamValueEditorManager.openDlg(currentAction, (Element) ownerElement, name, type, record.getString("value"));
				Object _tmp = mElement.getProperty("value");
				if (result != null) {
					// Changing one of these parameters can change other attributes of the action,
					// so the whole panel is reloaded and the same row is reselected.
					if ("select".equals(name) || "from".equals(name)
							|| "condition".equals(name) || "orderBy".equals(name)
							|| "ksql".equals(name)) { // 上述节点的改变会导致节点的其他属性的变化，刷新下整个面板
						paramTableViewer.setSelection(null);
						setCurrentAction(currentAction);
						paramTableViewer.getTable().select(rowNum);
						paramTableViewer.getTable().forceFocus();
					} else {
						// Any other parameter is written only when the value changed. For example,
						// a null old value with a "" result is no change, but "a" over "b" is
						// written to both the element and the record.
						if ((_tmp == null && !result.equals("")) ||
								(_tmp != null && !result.equals(_tmp))) {
							mElement.setProperty("value", result);
							record.setValue("value", result);
							paramTableViewer.refresh();
						}
					}
				}
			}

			// Only "distinct" values are locked. With no row (-1), the value counts as editable.
			public boolean isEditable(int rowNum) {
				if (rowNum == -1) {
					return true;
				} else {
					if ("distinct".equals(((DataRecord) paramDataSet.getData().get(rowNum)).getString("name"))) {
						return false;
					} else {
						return true;
					}
				}
			}
		};
		Map<String, Object> valueParam = new HashMap<String, Object>();
		valueParam.put("editor", valueCellEditor);
		paramDataSet.addColumn("value", "值", "string")
				.setEditor("ComboDialogCellEditor").setDsParams(valueParam);

		// Holds the parameter element behind each row. It is hidden, and the change listener
		// ignores edits to it.
		paramDataSet.addColumn("mElement", "mElement").setVisible(false);

		IComboDialogCellEditor requiredCellEditor = new IComboDialogCellEditor() {

			// Only public parameters get an active "required" editor (0). Other ranges return 3,
			// which the code marks as not editable. A record without an element returns -1.
			public int getType(int rowNum) {
				if (rowNum == -1)
					return rowNum;
				DataRecord datarecord = (DataRecord) paramDataSet.getData().get(rowNum);
				IMElement mElement = (IMElement) datarecord.getValue("mElement");

				if (mElement == null) {
					return -1;
				}
				String nodeName;
				// Without a source XML node, the range column's value decides whether the
				// parameter counts as public.
				if (((Element) mElement.getUserData("ownerElement")) == null) {
					nodeName = datarecord.getString("range");
				} else
					nodeName = ((Element) mElement.getUserData("ownerElement")).getNodeName();
				if (nodeName.equals("public")) {
					return 0;
				} else {
					return 3; // 不可编辑
				}
			}

			public void openDialog(int rowNum) {
			}

			public List<String[]> getItems(int rowNum) {
				List<String[]> result = new ArrayList<String[]>();
				result.add(new String[] { "true", "是" });
				result.add(new String[] { "false", "否" });
				return result;
			}

			public boolean isEditable(int rowNum) {
				return false;
			}
		};
		Map<String, Object> requiredCellParam = new HashMap<String, Object>();
		requiredCellParam.put("editor", requiredCellEditor);
		paramDataSet.addColumn("required", "必须", "string")
				.setEditor("ComboDialogCellEditor").setDsParams(requiredCellParam);

		// Turns cell edits into model changes. Only events of type 2 are handled. A rejected value
		// is put back into the record with setValue(..., false) instead of reaching the element.
		paramDataSet.addDataSetChangedListener(new DataSetChangedListener() {
			public void dataSetChanged(DataSetChangedEvent event) {
				if (event.getEventType() == 2) {
					String fieldName = event.getFieldName();
					DataRecord datarecord = event.getDatarecord();
					IMElement parameterElement = (IMElement) datarecord.getValue("mElement");
					Object newValue = event.getNewValue();
					// A cleared cell arrives as null and is treated as "".
					if (newValue == null) {
						newValue = "";
					}

					if (fieldName.equals("range")) {
						// updateRangeType edits the record itself, so events stay suspended around
						// it to keep those edits from coming back through this listener.
						paramDataSet.suspendEvent();
						dataModel.updateRangeType(datarecord, parameterElement, newValue.toString());
						paramDataSet.resumeEvents();
					} else if (fieldName.equals("mElement")) {
						return;
					} else if (fieldName.equals("required")) {
						// "required" is written only for parameters whose XML node is "public" or
						// that have no node yet. It is stored as a Boolean that is true only for
						// the text "true".
						if (((Element) parameterElement.getUserData("ownerElement")) != null && !((Element) parameterElement.getUserData("ownerElement")).getNodeName().equals("public"))
							return;
						parameterElement.setProperty(fieldName, newValue.equals("true"));
					} else if (fieldName.equals("value")) {
						// For an Integer parameter, the new value must parse to a whole number of
						// zero or more. "5" is accepted, while "-3" and "abc" both restore the old
						// value.
						if (((Element) parameterElement.getUserData("ownerElement")) != null) { // type=Integer,value不能为负数!
							if (((Element) parameterElement.getUserData("ownerElement")).getAttribute("type").equals("Integer")) {
								boolean b = false;
								try {
									if (Integer.parseInt(event.getNewValue().toString()) >= 0) {
										b = true;
									} else {
										b = false;
									}
								} catch (Exception e) {
									b = false;
								}
								if (!b) {
									datarecord.setValue(fieldName, event.getOldValue(), false);
									return;
								}
							}
						}

						// Elements backed by XML must already have the property and must pass
						// validation. Elements without XML take the value into both the record and
						// the element.
						if (((Element) parameterElement.getUserData("ownerElement")) != null) {
							if (!((BaseMElement) parameterElement).hasProperty(fieldName))
								return;
							if (ModelValidateUtil.validateElementAttribute(dataModel, parameterElement, fieldName, newValue, getShell())) {
								parameterElement.setProperty(fieldName, newValue);
							} else {
								datarecord.setValue(fieldName, event.getOldValue(), false);
							}
						} else {
							datarecord.setValue(fieldName, newValue, false);
							parameterElement.setProperty(fieldName, newValue);
						}
					} else if (fieldName.equals("type")) {
						// After a valid type change, the element children of the parameter's XML
						// node are removed, because that content belonged to the old type.
						if (!((BaseMElement) parameterElement).hasProperty(fieldName))
							return;
						if (ModelValidateUtil.validateElementAttribute(dataModel, parameterElement, fieldName, newValue, getShell())) {
							parameterElement.setProperty(fieldName, newValue);
							Element element = (Element) parameterElement.getUserData("ownerElement");
							if (element != null) {
								// 删除子节点
								NodeList nodeList = element.getChildNodes();
								for (int i = 0; i < nodeList.getLength(); i++) {
									if (nodeList.item(i).getNodeType() == Element.ELEMENT_NODE) {
										element.removeChild(nodeList.item(i));
									}
								}
							}
						} else {
							datarecord.setValue(fieldName, event.getOldValue(), false);
						}
					} else {
						// Any other column follows the same rule: it needs an existing property
						// and must pass validation, or the old value is restored.
						if (!((BaseMElement) parameterElement).hasProperty(fieldName))
							return;
						if (ModelValidateUtil.validateElementAttribute(dataModel, parameterElement, fieldName, newValue, getShell())) {
							parameterElement.setProperty(fieldName, newValue);
						} else {
							datarecord.setValue(fieldName, event.getOldValue(), false);
						}
					}
				}
			}
		});

	}

	/**
	 * 处理参数type为map或list的子节点
	 */
	protected void actionParamSubNode(Element paramElement, SuperElement mElement) {
		// Delegates handling of map or list child nodes to ActionMapOrListEditDialog.
		ActionMapOrListEditDialog.actionParamSubNode(paramElement, mElement);
	}

	public DataSet getDataSet() {
		return paramDataSet;
	}

	/**
	 * Empties the fields and the table, with DataSet events and dirty tracking suspended. The
	 * finally block resumes both even if clearing fails.
	 */
	public void clearData() {
		paramDataSet.suspendEvent();
		if (dataModel == null)
			return;
		// The clearing below is not a user edit and must not make the editor dirty.
		dataModel.suspendDirtyChanged();
		try {
			nameText.setText("");
			idText.setText("");
			procedureText.setText("");
			paramDataSet.removeAll();
			paramTableViewer.refresh();
		} finally {
			paramDataSet.resumeEvents();
			dataModel.resumeDirtyChanged();
		}

	}

	private boolean isStandalone() {
		return standalone;
	}

	/**
	 * Loads an action into the panel, and clears the panel when given null. Events and, when
	 * embedded, dirty tracking are suspended during the load and resumed in the finally block.
	 */
	public void setCurrentAction(Action newAction) {
		if (newAction == null) {
			clearData();
			return;
		}

		paramDataSet.suspendEvent();
		if (!isStandalone()) {
			dataModel.suspendDirtyChanged();
		}
		// Old records drop their element reference before they are removed, so no table record
		// keeps pointing to the previous action's children.
		for (DataRecord record : paramDataSet.getData()) {
			// 提前取消对mElement的引用
			record.setValue("mElement", null);
		}
		paramDataSet.removeAll();
		currentAction = newAction;
		// In standalone mode the data model is set up by the constructor instead.
		if (!isStandalone()) {
			dataModel.setCurrentAction(newAction);
		}
		try {
			idText.setText(newAction.getName());
			nameText.setText(newAction.getLocalLabelText() == null ? "" : newAction.getLocalLabelText());
			procedureText.setText(newAction.getProcedure() != null ? newAction.getProcedure() : "");
			// Comparing the text form accepts a boolean or an object result. Anything other than
			// "true", including "null", leaves the box unchecked.
			globalButton.setSelection("true".equals(newAction.isGlobal() + ""));
			logEnabledButton.setSelection("true".equals(newAction.isLogEnabled() + ""));
			List mElements = newAction.getAllChild();
			boolean flag = false;
			for (Iterator<IMElement> iterator = mElements.iterator(); iterator.hasNext();) {
				IMElement mElement = (IMElement) iterator.next();
				// 排除多语言label
				if (mElement instanceof com.callavel.design.model.element.Label) {
					continue;
				}

				// The range is the XML node name turned into its XML form. Without a node, the
				// element's tag name is used. "required" comes from the node's attribute, and
				// stays "" without a node.
				Element element = (Element) mElement.getUserData("ownerElement");
				String require = "";
				String range = "";
				if (element != null) {
					require = element.getAttribute("required");
					range = ModelUtil.javaNameToXmlName(element.getNodeName());
				}
				if (CommonUtil.isEmpty(range)) {
					range = ModelUtil.javaNameToXmlName(mElement.getTagName());
				}

				// Missing name, type or value properties are shown as "", and other values as
				// their string form.
				paramDataSet.addRecord(new Object[]{range, mElement.getProperty("name") == null ? "" : mElement.getProperty("name") + "",
						mElement.getProperty("type") == null ? "" : mElement.getProperty("type") + "", mElement.getProperty("value") == null ? "" : mElement.getProperty("value") + "", mElement, require == null ? "" : require});
			}
			paramTableViewer.refresh();
			// A fresh load has no selection, so remove and the move tools start disabled.
			disableParamButtons(flag);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			paramDataSet.resumeEvents();
			if (!isStandalone()) {
				dataModel.resumeDirtyChanged();
			}
		}
	}

	/**
	 * Disables the remove, move-up and move-down tools whatever argument is passed.
	 */
	private void disableParamButtons(boolean isShowMoveUpAndDownButton) {
		removeItem.setEnabled(false);
		moveUpItem.setEnabled(false);
		moveDownItem.setEnabled(false);
	}

	public ActionDataModel getDataModel() {
		return dataModel;
	}

	public void setDataModel(ActionDataModel dataModel) {
		this.dataModel = dataModel;
	}

	/**
	 * Disabling turns off every control. Enabling leaves remove and move as they were, because
	 * those depend on the table selection.
	 */
	public void enableButton(boolean enable) {
		idText.setEnabled(enable);
		multiLangButton.setEnabled(enable);
		extAttrButton.setEnabled(enable);
		nameText.setEnabled(enable);
		procedureText.setEnabled(enable);
		selectProcedureButton.setEnabled(enable);
		globalButton.setEnabled(enable);
		logEnabledButton.setEnabled(enable);
		generateButton.setEnabled(enable);
		codeButton.setEnabled(enable);
		addItem.setEnabled(enable);
		if (!enable) {
			removeItem.setEnabled(enable);
			moveUpItem.setEnabled(enable);
			moveDownItem.setEnabled(enable);
		}
	}

	/**
	 * Clears what the widgets show without touching currentAction or paramDataSet. clearAll only
	 * blanks the existing table items.
	 */
	public void cleanText() {
		idText.setText("");
		nameText.setText("");
		procedureText.setText("");
		globalButton.setSelection(false);
		logEnabledButton.setSelection(false);
		paramTableViewer.getTable().clearAll();

	}

	/**
	 * Renames references to a concept: any non-Label child of any action whose "name" field is
	 * "concept" and whose "value" field equals oldName gets newName as its value.
	 */
	public void updateConceptName(String oldName, String newName) {
		try {
			Iterator actionIter = getDataModel().getActionList().iterator();
			while (actionIter.hasNext()) {
				Action action = (Action) actionIter.next();
				Iterator allChildIter = action.getAllChild().iterator();
				while (allChildIter.hasNext()) {
					IMElement allChild = (IMElement) allChildIter.next();
					Class allChildClass = allChild.getClass();
					if (allChildClass == com.callavel.design.model.element.Label.class) {
						continue;
					}
					// getDeclaredField looks only at the child's own class. If a child lacks
					// either field, NoSuchFieldException ends the whole walk, and the table is not
					// refreshed.
					Field fieldname = allChildClass.getDeclaredField("name");
					Field fieldvalue = allChildClass.getDeclaredField("value");
					fieldvalue.setAccessible(true);
					fieldname.setAccessible(true);
					if ("concept".equals(fieldname.get(allChild))) {
						if (oldName.equals((fieldvalue.get(allChild)))) {
							((BaseMElement) allChild).setProperty("value", newName);
						}
					}
				}
			}
			paramTableViewer.refresh();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}

	public MenuItem getAddAction() {
		return addMenuItem;
	}

	/**
	 * Writes a procedure entry for the current action into the matching ".procedure.m" file, and
	 * adds or updates a static Java method in the code model's dsrc folder. The procedure name is
	 * then stored on the action. It works only for action files stored in a "/logic/action"
	 * folder.
	 */
	private void generateProcedure() {
		try {
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			String procedureModelRelativePath = "";
			String procedureName = "";
			String className = "";
			String javaPath = "";
			// The action file's absolute path, made relative to the BIZ path and prefixed with "/"
			// plus StudioPlugin2.BIZ, gives its workspace path.
			String actionPath = currentAction.getOwnerMDocument().getFileName();
			String basePath = actionPath.replace(StudioConfig.getBIZPath(), "");
			String path = "/" + StudioPlugin2.BIZ + basePath;
			String containerPath = path.substring(0, path.lastIndexOf("/"));
			IContainer container;
			if (containerPath.endsWith("/logic/action")) {
				// A trailing "Action" is replaced by "Procedure" and is dropped to form the Java
				// method name. For example, "saveOrderAction" gives "saveOrderProcedure" and the
				// method "saveOrder", while "audit" gives "auditProcedure" and "audit".
				procedureName = currentAction.getName().endsWith("Action") ? (currentAction.getName().substring(0, currentAction.getName().length() - 6) + "Procedure") : (currentAction.getName() + "Procedure");
				String method = currentAction.getName().endsWith("Action") ? currentAction.getName().substring(0, currentAction.getName().length() - 6) : currentAction.getName();
				javaPath = method;
				// The code model is the sibling "/logic/code" folder relative to BIZ. For
				// "/sales/order/logic/action", the code model is "/sales/order/logic/code", and
				// the class name comes from the segment before it, giving "Order" here.
				String filePath = containerPath.replace("/logic/action", "/logic/code").replaceFirst("/" + StudioPlugin2.BIZ, "");
				procedureModelRelativePath = filePath;
				filePath = filePath.replace("/logic/code", "");
				className = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
				className = className.substring(0, 1).toUpperCase() + className.substring(1, className.length());
				container = (IContainer) root.findMember(new Path(containerPath));
			} else {
				return;
			}

			// 打开.procedure.m文件，定义关于Procedure的描述
			String fileName = path.substring(path.lastIndexOf("/") + 1, path.length());
			// "orders.action.m" pairs with "orders.procedure.m" in the same folder. A missing file
			// is created from the empty model template.
			fileName = fileName.replace("action.m", "procedure.m");
			IFile file = (IFile) container.getFile(new Path(fileName));
			if (!file.exists()) {
				file.create(openProcedureContentStream(), true, null);
				file.refreshLocal(IResource.DEPTH_ZERO, null);
			}

			Document document = FileHelper.getDocumentByPath(file);

			org.dom4j.Element root2 = document.getRootElement();
			List elements = root2.elements("procedure");
			org.dom4j.Element e = null;
			// Reuses the procedure element with the same name if one exists, so generating twice
			// updates the entry instead of duplicating it.
			for (int i = 0; i < elements.size(); i++) {
				org.dom4j.Element candidate = (org.dom4j.Element) elements.get(i);

				if (candidate.attribute("name").getValue().equals(procedureName)) {
					e = candidate;
					break;
				}
			}
			if (e == null) {
				e = root2.addElement("procedure");
			}

			e.addAttribute("name", procedureName);
			e.addAttribute("code-model", procedureModelRelativePath);
			e.addAttribute("code", className + "." + javaPath);

			Procedure mProcedure = new Procedure();
			mProcedure.setName(procedureName);
			mProcedure.setCodeModel(procedureModelRelativePath);
			mProcedure.setCode(className + "." + javaPath);

			// 删除原有的parameter参数
			List paramters = e.elements();// Parameter of Procedure
			// Every child of the procedure element is removed, so its parameter list always
			// mirrors the action's current parameters.
			for (Iterator iterator = paramters.iterator(); iterator.hasNext();) {
				org.dom4j.Element parameterElement = (org.dom4j.Element) iterator.next();
				e.remove(parameterElement);
			}

			// 循环加入动作的参数
			List allChild = currentAction.getAllChild();
			for (Iterator itpmm = allChild.iterator(); itpmm.hasNext();) {
				IMElement element = (IMElement) itpmm.next();
				if ((element instanceof Public) || (element instanceof Private) || (element instanceof Protected) || (element instanceof Permission)) {
					// A parameter without a name stops generation with a message, before the
					// procedure XML or the Java file is written.
					if ((String) element.getProperty("name") != null && !"".equals((String) element.getProperty("name"))) {
						org.dom4j.Element element1 = e.addElement("parameter");
						element1.addAttribute("name", (String) element.getProperty("name"));
						element1.addAttribute("type", (String) element.getProperty("type"));
					} else {
						MessageDialog.openError(getShell(), "提示", "参数必须设置名称！");
						return;
					}

				}
			}

			// The preview dialog shows the procedure and the action's children. Cancelling leaves
			// the edited XML document unsaved.
			ProcedureViewDialog pvp = new ProcedureViewDialog(getShell(), mProcedure, currentAction.getAllChild());
			if (pvp.open() == Window.CANCEL) {
				return;
			}

			FileHelper.writeformatXMLFile(file.getLocation().toString(), document, "utf-8");
			file.refreshLocal(IResource.DEPTH_ZERO, null);
			// 获取当前项目的dsrc目录的Java文件路径
			String codeModelPath = "/" + StudioPlugin2.BIZ + procedureModelRelativePath;
			// The Java class lives directly under the code model's "dsrc" folder, as "<code
			// model>/dsrc/<Class>.java".
			String javaFilePath = "/" + StudioPlugin2.BIZ + procedureModelRelativePath + "/dsrc/" + className + ".java";
			String javaDirPath = javaFilePath.substring(0, javaFilePath.lastIndexOf("/"));
			File f = new File(StudioConfig.getBIZPath() + procedureModelRelativePath + "/dsrc/" + className + ".java");
			File pF = f.getParentFile();
			// A missing folder is created on disk, and the code model is refreshed so that
			// findMember can find the new folder in the workspace.
			if (!pF.exists()) {
				pF.mkdirs();
				container = (IContainer) root.findMember(codeModelPath);
				container.refreshLocal(IResource.DEPTH_INFINITE, null);
			}
			container = (IContainer) root.findMember(javaDirPath);

			String fileName2 = javaFilePath.substring(javaFilePath.lastIndexOf("/") + 1, javaFilePath.length());
			file = (IFile) container.getFile(new Path(fileName2));
			if (!file.exists()) {
				file.create(openJavaContentStream(className), true, null);

				file.refreshLocal(IResource.DEPTH_ZERO, null);
			}

			// Reads the whole Java file with "\n" line breaks and looks for the method with the
			// same pattern shape that the code button uses.
			String content = FileHelper.readFileAsStr(file.getLocation().toString(), "\n", false, "utf-8");
			Pattern p = Pattern.compile(DocParser.JAVAMETHOD_BEFORE + " " + javaPath + DocParser.JAVAMETHOD_AFTER);
			Matcher m = p.matcher(content);
			int index = 0;
			int index2 = 0;
			// An existing method keeps its body. The text between the first and last characters of
			// group 2 is replaced by the new parameter list, written as "Type name" pairs joined
			// with ",".
			if (m.find()) {
				// 已存在方法，替换参数列表
				index2 = m.start(2);
				index = m.end(2);

				StringBuffer sb = new StringBuffer();
				List paramList = new ArrayList();
				for (int i = 0; i < allChild.size(); i++) {
					IMElement element = (IMElement) allChild.get(i);
					if ((element instanceof Public) || (element instanceof Private) || (element instanceof Protected) || (element instanceof Permission))
						paramList.add(element);
				}
				for (int i = 0; i < paramList.size(); i++) {
					sb.append(toJavaType((String) ((IMElement) paramList.get(i)).getProperty("type"))).append(" ").append((String) ((IMElement) paramList.get(i)).getProperty("name"));
					if (i < paramList.size() - 1)
						sb.append(",");
				}

				content = content.substring(0, index2 + 1) + sb.toString() + content.subSequence(index - 1, content.length());
			} else {
				// 在本文件最后添加方法
				StringBuffer sb = new StringBuffer();
				// A missing method is appended as "public static void method(params){...}" with an
				// empty indented body, using the same type mapping as the existing-method case.
				sb.append("\n\n\t").append("public static void " + javaPath + "(");

				List paramList = new ArrayList();
				for (int i = 0; i < allChild.size(); i++) {
					IMElement element = (IMElement) allChild.get(i);
					if ((element instanceof Public) || (element instanceof Private) || (element instanceof Protected) || (element instanceof Permission))
						paramList.add(element);
				}
				for (int i = 0; i < paramList.size(); i++) {
					sb.append(toJavaType((String) ((IMElement) paramList.get(i)).getProperty("type"))).append(" ").append((String) ((IMElement) paramList.get(i)).getProperty("name"));
					if (i < paramList.size() - 1)
						sb.append(",");
				}
				sb.append("){\n\t\t\n\t}\n");
				// The new method goes just before the class's last "}". The character in front of
				// that brace is dropped, which is the newline in the template's "{\n\n}".
				int index3 = content.lastIndexOf("}");
				content = content.substring(0, index3 - 1) + sb.toString() + content.substring(index3, content.length());
			}

			FileHelper.saveFile(file.getLocation().toString(), content, "utf-8");
			file.refreshLocal(IResource.DEPTH_ZERO, null);

			// The action now refers to the generated procedure. Saving it is left to the editor.
			procedureText.setText(procedureName); // 在procedure文本框显示procedure的名称
			currentAction.setProcedure(procedureName);
			MessageDialog.openInformation(getShell(), "提示", "生成" + "Procedure成功");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps model type names to the Java types that the class template's imports make usable. For
	 * example, "DateTime" becomes "Timestamp", "Xml" becomes "Document", and names with no
	 * mapping, such as "String", pass through unchanged.
	 */
	private String toJavaType(String type) {
		String javaType = type;
		if (type.equals("DateTime")) {
			javaType = "Timestamp";
		} else if (type.equals("Decimal")) {
			javaType = "BigDecimal";
		} else if (type.equals("Text")) {
			javaType = "String";
		} else if (type.equals("Xml")) {
			javaType = "Document";
		} else if (type.equals("Date")) {
			// Written out in full because java.sql.* and java.util.* are both imported into the
			// generated class, and a bare Date would be ambiguous.
			javaType = "java.sql.Date";
		}
		return javaType;

	}

	/**
	 * Returns the content for a new procedure model file: an XML declaration and an empty model
	 * root that generateProcedure then fills with procedure elements.
	 */
	public InputStream openProcedureContentStream() throws CoreException {
		StringBuffer _result = new StringBuffer();
		_result.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		_result.append("<model xmlns=\"http://www.studio.example/model\" xmlns:m=\"http://www.studio.example/model\">\n");
		_result.append("</model>");
		return new ByteArrayInputStream(_result.toString().getBytes());
	}

	/**
	 * Returns the content for a new Java class: the wildcard imports that the mapped parameter
	 * types need, and an empty class body. There is no package line, which matches the class being
	 * placed directly under dsrc.
	 */
	public InputStream openJavaContentStream(String className) throws CoreException {
		StringBuffer _result = new StringBuffer();
		_result.append("import java.math.*;\n");
		_result.append("import java.sql.*;\n");
		_result.append("import java.util.*;\n");
		_result.append("import org.dom4j.*;\n");
		_result.append("import com.callavel.system.data.*;\n");
		_result.append("\n");

		_result.append("public class " + className + " {\n\n");
		_result.append("}");
		return new ByteArrayInputStream(_result.toString().getBytes());
	}

	/**
	 * Returns the identifier field (idText), not nameText.
	 */
	public Text getNameText1() {
		return idText;
	}
}
