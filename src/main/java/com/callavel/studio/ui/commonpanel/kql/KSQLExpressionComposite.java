/*
 * Builds a KSQL expression editor with two parts: a relation tree and a function tree side by side
 * on top, and an operator toolbar over a styled text editor below. Text reaches the editor in
 * three ways: double-clicking a tree node, dragging a node onto the editor, or pressing a toolbar
 * item. Each way pads the text with spaces, except the clear item, which empties the editor. The
 * constructor fills the function tree from a doc file and from the function model's Fn list. The
 * relation tree stays empty until setDataSet supplies the data set that getSelectedRelationText
 * and clear read. Subclasses can reshape relation text through addRelation.
 */
package com.callavel.studio.ui.commonpanel.kql;

import com.callavel.design.model.Model;
import com.callavel.design.model.element.Fn;
import com.callavel.design.model.element.Parameter;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.ui.commonpanel.TextFilterComposite;
import com.callavel.studio.ui.doc.DocEntity;
import com.callavel.studio.ui.doc.DocEntityParam;
import com.callavel.studio.ui.doc.DocParser;
import com.callavel.studio.ui.doc.DocReturns;
import com.callavel.studio.ui.exjface.DataSetTreeViewer;
import com.callavel.studio.util.FileHelper;
import com.callavel.studio.util.StudioConfig;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.progress.UIJob;

import swing2swt.layout.BorderLayout;

/**
 * KSQL表达式编辑器，可用于join on 和 having等子句的编辑； 子类可覆盖addRelation方法加工被选中的关系文本
 */
public class KSQLExpressionComposite extends Composite {
	private ToolBar toolBar;
	private DataSetTreeViewer relationViewer;
	private Tree relationTree;
	/**
	 * Stays null until setDataSet runs; relation selection, drag and clear all read it.
	 */
	private DataSet relationDataSet;
	private DataSetTreeViewer funViewer;
	private Tree funTree;
	private DataSet funDataSet;
	private StyledText expressionText;
	private Model model;
	/**
	 * Supplies the in-memory functions; loadFunctions calls getFnList on it during construction,
	 * so it cannot be null there.
	 */
	private Model funModel;
	/**
	 * Appended to the studio app root path and read as UTF-8 by loadFunctions.
	 */
	private static final String FUNCTION_FILE_PATH = "/doc/xdoc/ksql.fun.xdoc";
	private TextFilterComposite funFilter;

	public KSQLExpressionComposite(Composite parent, int style, Model model,
			Model funModel) {
		super(parent, style);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		setLayout(gridLayout);

		this.model = model;
		this.funModel = funModel;

		SashForm sashForm = new SashForm(this, SWT.NONE);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
				1, 1));
		sashForm.setOrientation(SWT.VERTICAL);

		Composite composite = new Composite(sashForm, SWT.NONE);
		FillLayout fillLayout = new FillLayout(SWT.HORIZONTAL);
		composite.setLayout(fillLayout);
		SashForm sashForm_1 = new SashForm(composite, SWT.NONE);

		// 组件的左边（可选关系包括- 左，右关系树）
		Group grpOn = new Group(sashForm_1, SWT.NONE);
		grpOn.setLayout(new FillLayout());
		grpOn.setText("可选关系（双击或拖拽添加）");

		Composite composite_2 = new Composite(grpOn, SWT.NONE);
		composite_2.setLayout(new GridLayout());

		Composite composite_4 = new Composite(composite_2, SWT.NONE);
		composite_4.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		GridLayout gl_composite_4 = new GridLayout(1, false);
		gl_composite_4.horizontalSpacing = 0;
		gl_composite_4.marginHeight = 0;
		gl_composite_4.marginWidth = 0;
		composite_4.setLayout(gl_composite_4);

		// Only forwards to relationViewer, which is assigned further down; it is read only when
		// filtering happens, after construction has finished.
		TextFilterComposite relationFilter = new TextFilterComposite(
				composite_4, SWT.NONE, true) {
			@Override
			public void doFilter(String filterText) {
				relationViewer.filter(filterText);
			}
		};
		relationFilter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));

		relationViewer = new DataSetTreeViewer(composite_2, SWT.BORDER);
		relationViewer.setOnlyDisplayTree(true);
		relationTree = relationViewer.getTree();
		relationTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
				1, 1));

		// 组件的右边（函数树）
		Group grpFunctions = new Group(sashForm_1, SWT.NONE);
		grpFunctions.setLayout(new FillLayout());
		grpFunctions.setText("函数（双击或拖拽添加）");

		Composite composite_3 = new Composite(grpFunctions, SWT.NONE);
		composite_3.setLayout(new GridLayout());

		Composite composite_5 = new Composite(composite_3, SWT.NONE);
		composite_5.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		GridLayout gl_composite_5 = new GridLayout(1, false);
		gl_composite_5.marginHeight = 0;
		gl_composite_5.horizontalSpacing = 0;
		gl_composite_5.marginWidth = 0;
		composite_5.setLayout(gl_composite_5);
		
		// Filters with funFilter.getFilterText() rather than the argument; an empty argument also
		// schedules CollapseTreeJob 200 ms later.
		funFilter = new TextFilterComposite(composite_5, SWT.NONE, true) {
			@Override
			public void doFilter(String filterText) {
				funViewer.filter(funFilter.getFilterText());
				if(filterText.equals("")){
					//如果清空了查找项，则产生一个延迟操作，恢复默认折叠的树 
					UIJob uiJob =  new CollapseTreeJob(funViewer, "afterCancelFilter");
					uiJob.schedule(200);
				}
			}
		};
		funFilter.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		funViewer = new DataSetTreeViewer(composite_3, SWT.BORDER);
		funViewer.setOnlyDisplayTree(true);
		funTree = funViewer.getTree();
		funTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1,
				1));
		// Equal weights split the relation and function groups evenly.
		sashForm_1.setWeights(new int[] { 1, 1 });

		// 组件的第二部分(上面的工具栏+编辑窗)
		Composite composite_1 = new Composite(sashForm, SWT.NONE);
		composite_1.setLayout(new BorderLayout(0, 0));

		toolBar = new ToolBar(composite_1, SWT.FLAT | SWT.RIGHT);
		toolBar.setLayoutData(BorderLayout.NORTH);

		// handleToolItem dispatches on each item's label, so the labels here are the inserted
		// text; "isNull", "isNotNull", "清空" and "插入子查询..." must match the strings tested there.
		ToolItem tltmAdd = new ToolItem(toolBar, SWT.PUSH);
		tltmAdd.setText("+");

		ToolItem tltmSubtract = new ToolItem(toolBar, SWT.PUSH);
		tltmSubtract.setText("-");

		ToolItem tltmMultiplication = new ToolItem(toolBar, SWT.PUSH);
		tltmMultiplication.setText("*");

		ToolItem tltmDivide = new ToolItem(toolBar, SWT.PUSH);
		tltmDivide.setText("/");

		ToolItem tltmEquals = new ToolItem(toolBar, SWT.PUSH);
		tltmEquals.setText("=");

		ToolItem tltmVs = new ToolItem(toolBar, SWT.PUSH);
		tltmVs.setText("<>");

		ToolItem tltmLt = new ToolItem(toolBar, SWT.PUSH);
		tltmLt.setText("<");

		ToolItem tltmGt = new ToolItem(toolBar, SWT.PUSH);
		// The label, not the variable name, decides what is inserted: this item inserts " <= ".
		tltmGt.setText("<=");

		ToolItem tltmlt = new ToolItem(toolBar, SWT.PUSH);
		tltmlt.setText(">=");

		ToolItem tltmGe = new ToolItem(toolBar, SWT.PUSH);
		tltmGe.setText(">");

		ToolItem tltmLeftParenthesis = new ToolItem(toolBar, SWT.PUSH);
		tltmLeftParenthesis.setText("(");

		ToolItem tltmRightParenthesis = new ToolItem(toolBar, SWT.PUSH);
		tltmRightParenthesis.setText(")");

		ToolItem tltmLike = new ToolItem(toolBar, SWT.PUSH);
		tltmLike.setText("like");

		ToolItem tltmIn = new ToolItem(toolBar, SWT.PUSH);
		tltmIn.setText("in");

		ToolItem tltmIsNull = new ToolItem(toolBar, SWT.PUSH);
		tltmIsNull.setText("isNull");

		ToolItem tltmIsNotNull = new ToolItem(toolBar, SWT.PUSH);
		tltmIsNotNull.setText("isNotNull");

		ToolItem tltmAnd = new ToolItem(toolBar, SWT.PUSH);
		tltmAnd.setText("and");

		ToolItem tltmOr = new ToolItem(toolBar, SWT.PUSH);
		tltmOr.setText("or");

		ToolItem tltmSubcell = new ToolItem(toolBar, SWT.PUSH);
		tltmSubcell.setText("插入子查询...");

		ToolItem tltmClear = new ToolItem(toolBar, SWT.PUSH);
		tltmClear.setImage(ResourceManager.getPluginImage(
				StudioPlugin2.getDefault(), "icons/image/delete.png"));
		tltmClear.setText("清空");

		expressionText = new StyledText(composite_1, SWT.BORDER | SWT.V_SCROLL
				| SWT.WRAP);
		expressionText.setFont(SWTResourceManager.getFont("Arial", 10, SWT.NORMAL));
		// Highlighting reruns on every change, including setText calls from setExpressionText and
		// clear.
		expressionText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent m) {
				KSQLUtils.highLight(expressionText, 0, 0);
			}
		});
		expressionText.forceFocus();
		// 241:115 gives the trees about two thirds of the height (241/356 ≈ 0.68).
		sashForm.setWeights(new int[] { 241, 115 });

		// Runs after every widget exists, because it attaches to both trees, the editor and all
		// toolbar items.
		setupListeners();// 监听器

		// The data set must exist before loadFunctions, which clears and adds records to it;
		// expandToLevel(2) opens the two top folders so their catalogs show.
		funDataSet = createDataSet();
		loadFunctions();
		funViewer.setDataset(funDataSet);
		funViewer.expandToLevel(2);
	}

	private void setupListeners() {
		// A function drag carries the "text" column, while double-click inserts "ksqlText";
		// loadFunctions fills both columns with the same compact call form.
		DragSource source = new DragSource(funTree, DND.DROP_MOVE);
		source.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		source.addDragListener(new DragSourceAdapter() {
			public void dragSetData(DragSourceEvent event) {
				// With no selection, or with a folder ("dir") selected, the drag sends the
				// "{null}" marker, which the drop listener discards.
				if (funDataSet.getSelectedRecord().size() == 0) {
					event.data = "{null}";
					return;
				}
				DataRecord r = (DataRecord) funDataSet.getSelectedRecord()
						.get(0);
				if ("dir".equals(r.getString("type"))) {
					event.data = "{null}";
				} else {
					event.data = r.getString("text");
				}
			}
		});

		DragSource source1 = new DragSource(relationTree, DND.DROP_MOVE);
		source1.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		source1.addDragListener(new DragSourceAdapter() {
			public void dragSetData(DragSourceEvent event) {
				String s = getSelectedRelationText();
				if (s == null) {
					event.data = "{null}";
				} else {
					event.data = s;
				}
			}
		});

		DropTarget target = new DropTarget(expressionText, DND.DROP_MOVE);
		target.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		target.addDropListener(new DropTargetAdapter() {
			public void drop(DropTargetEvent event) {
				if (event.data == null
						|| event.data.toString().equals("{null}"))
					return;
				// The drop text goes at the start of the current selection with length 0, so no
				// selected text is replaced.
				Point p = expressionText.getSelection();
				expressionText.replaceTextRange(p.x, 0, " "
						+ (String) event.data + " ");
			}
		});

		relationViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				insertSelectedRelation();
			}
		});
		funViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				insertSelectedFun();
			}
		});

		funTree.addMouseMoveListener(new MouseMoveListener() {
			public void mouseMove(MouseEvent e) {
				updateToolTip(e);
			}

		});

		// Each listener captures its own item so that handleToolItem can dispatch on that item's
		// label.
		for (final ToolItem item : toolBar.getItems()) {
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					handleToolItem(item);
				}
			});
		}
	}

	private void insertSelectedFun() {
		DataRecord record = KSQLUtils.getSingleSelectedRecord(funDataSet);
		// Only "exp" or "fun" records insert anything; folder records are ignored.
		if (record != null && ( record.getString("type").equals("exp") || record.getString("type").equals("fun"))) {
			insertText(" " + record.getString("ksqlText") + " ");
		}
	}

	/*
	 * 插入被选中的关系到编辑器中
	 */
	private void insertSelectedRelation() {
		String text = getSelectedRelationText();
		if (text != null) {
			insertText(" " + text + " ");
		}
	}

	/*
	 * 获取被选中的关系文本
	 */
	private String getSelectedRelationText() {
		// Builds the text from the relation record and its parent. The parent's "name" is the KSQL
		// alias, and its "alias" is the caption, which falls back to the name when empty. Example:
		// parent name "t1", alias "orders", column "amount" gives "orders.amount"; a column named
		// "t1" gives just "orders". Anything other than a single "relation" record yields null.
		DataRecord record = KSQLUtils.getSingleSelectedRecord(relationDataSet);
		if (record != null && record.getString("type").equals("relation")) {
			String ksqlAlias = record.getParent().getString("name");
			String caption = record.getParent().getString("alias");
			if(caption == null || caption.equals("")){
				caption = ksqlAlias;
			}
			String colName = record.getString("name");
			String text = "";
			if (ksqlAlias.equals(colName)) {
				text = caption;
			} else {
				text = caption + "." + colName;
			}
			// Both double-click and drag pass through this hook, so an override changes both
			// paths.
			return addRelation(text);
		} else {
			return null;
		}
	}

	/*
	 * 子类可覆盖此方法，对被选中的关系文本进行加工，默认原样返回
	 */
	protected String addRelation(String oldRelationText) {
		return oldRelationText;
	}

	/*
	 * 更新函数提示窗
	 */
	private void updateToolTip(MouseEvent e) {

		// Finds the node under the pointer and shows its "disp" column as the whole tree's
		// tooltip; folder records are built without a disp value.
		TreeItem item = funViewer.getTree().getItem(new Point(e.x, e.y));
		if (item != null) {
			DataRecord record = (DataRecord) item.getData();
			ViewerCell cell = funViewer.getCell(new Point(e.x, e.y));
			// When the pointer is not over a cell, the tooltip is left unchanged.
			if (cell == null) {
				return;
			}
			// 取得函数提示窗文本
			String tooltipText = record.getString("disp");
			// 给函数树设置文本
			cell.getControl().setToolTipText(tooltipText);
		}

	}

	/*
	 * 处理工具条功能
	 */
	private void handleToolItem(ToolItem item) {
		// Translates labels into KSQL. "isNull" becomes "is null", and "清空" clears the editor and
		// returns without inserting. The subquery item needs a model, opens a KSQLMainDialog with
		// empty text and wraps its result in parentheses. Cancelling that dialog leaves text as
		// "", so two spaces are still inserted. Any other label is inserted as is, e.g. "<>" gives
		// " <> ".
		String text = item.getText();
		if (text.equals("isNull")) {
			text = "is null";
		} else if (text.equals("isNotNull")) {
			text = "is not null";
		} else if (text.equals("清空")) {
			expressionText.setText("");
			return;
		} else if (text.equals("插入子查询...")) {
			if(this.model == null){
				MessageDialog.openInformation(this.getShell(), "提示", "model为空");
				return;
			}
			KSQLMainDialog dialog = new KSQLMainDialog(getShell(), this.model, this.funModel, "") {
				@Override
				protected void configureShell(Shell newShell) {
			         super.configureShell(newShell);
			         newShell.setText("子查询");
			    }
			};
			if( dialog.open() == Dialog.OK){
				text = "(" + dialog.getKSQL().getString(false) + ")";
			}else{
				text = "";
			}
		}
		insertText(" " + text + " ");
	}

	/*
	 * 在CursorPosition处插入text(并设置光标在插入文本的后面)
	 */
	private void insertText(String text) {
		// insert replaces the current selection, and getSelection().x is then the start of the new
		// text. Adding its length puts the caret after it; e.g. caret 5 and " and " (5 chars)
		// leave the caret at 10.
		expressionText.insert(text);
		expressionText.setSelection(expressionText.getSelection().x
				+ text.length());
	}

	/*
	 * 设置可选关系树的数据集
	 */
	public void setDataSet(DataSet set) {
		// Keeps the reference for selection lookups and clear, and shows the set in the relation
		// tree.
		this.relationDataSet = set;
		relationViewer.setDataset(set);
	}

	/*
	 * 返回当前KSQL表达式文本
	 */
	public String getExpressionText() {
		return expressionText.getText();
	}

	/*
	 * 初始化KSQL表达式
	 */
	public void setExpressionText(String source) {
		// Replaces the whole editor text, which triggers the highlight listener.
		expressionText.setText(source);
	}

	/*
	 * 加载函数列表
	 */
	private void loadFunctions() {
		// Clearing first lets setFunModel reload without duplicating nodes.
		funDataSet.removeAll();

		// 读取配置形成DataSet
		String content = "";
		try {
			content = FileHelper.readFileAsStr(StudioConfig
					.getStudioAppRootPath() + KSQLExpressionComposite.FUNCTION_FILE_PATH,
					"\n", false, "utf-8");
		} catch (Exception e) {
			// A read failure is only printed, and content stays "", which is still passed to
			// DocParser.parse.
			e.printStackTrace();
		}

		@SuppressWarnings("unchecked")
		Map<String, DocEntity> docEntityMap = DocParser.parse(content);
		Set<String> setNames = docEntityMap.keySet();

		Map<String, DataRecord> catalog = new HashMap<String, DataRecord>();
		// Both top folders share the name "KSQL函数" and differ by display text. Doc functions go
		// under the first, model functions under the second.
		DataRecord kql = funDataSet.addRecord(new Object[] { "KSQL函数", "KSQL函数",
				"dir", "folder.gif" });
		DataRecord fn = funDataSet.addRecord(new Object[] { "KSQL函数", "内存函数",
				"dir", "folder.gif" });

		for (String fun : setNames) {
			DocEntity docEntity = docEntityMap.get(fun);
			// 取得函数目录
			String catalogName = docEntity.getKind();

			// 相应的目录记录不存在则创建之
			DataRecord procedureDataRecord = catalog.get(catalogName);
			if (procedureDataRecord == null) {
				procedureDataRecord = new DataRecord(new Object[] {
						catalogName, catalogName, "dir", "folder.gif" }, kql);
				catalog.put(catalogName, procedureDataRecord);
			}

			// 创建函数压缩形式的函数标记字符串
			String compactProcedureTxt = fun + "(";

			@SuppressWarnings("unchecked")
			List<DocEntityParam> paramObjs = docEntity.getParams();
			String desc = "函数说明:" + docEntity.getDescription();
			for (int i = 0; i < paramObjs.size(); i++) {
				DocEntityParam param = paramObjs.get(i);
				String paramName = param.getName();
				if (i > 0) {
					compactProcedureTxt = compactProcedureTxt + ",";
				}
				compactProcedureTxt = compactProcedureTxt + paramName;

				String paramDesc = param.getDescription();
				desc += "\n" + "参数:" + paramName + " 类型:" + param.getType()
						+ ((paramDesc == null || paramDesc.trim().equals("")) ? ""
								: (" 描述:" + paramDesc));

			}
			// 形式:Fun(arg1,arg2);
			compactProcedureTxt += ")";

			// 添加返回类型
			DocReturns returns = docEntity.getReturns();
			if (returns != null) {
				String retDesc = returns.getDescription();
				// The return line is added only when returns is present; its description is
				// appended unless it is null.
				desc += "\n" + "返回值:" + returns.getType()
						+ ((retDesc == null) ? "" : (" 描述:" + retDesc));
			}

			// 函数提示：完整的参数信息，以及返回值信息和函数说明
			String dispText = compactProcedureTxt + "\n" + desc;

			// 添加到树控件，并和树节点相关联！
			new DataRecord(new Object[] { fun, compactProcedureTxt,
					"fun", "function.gif", compactProcedureTxt, dispText }, procedureDataRecord);// 直接指定节点图标和类型和扩展附加！！！
		}

		// 将函数模型中的函数加入到内存函数目录下
		Map<String, DataRecord> catalog2 = new HashMap<String, DataRecord>();
		@SuppressWarnings("unchecked")
		List<Fn> fnList = funModel.getFnList();
		for (Fn fn1 : fnList) {
			String name = fn1.getName();
			String returnType = fn1.getType();
			// Model functions are prefixed with ":"; Fn "calc" with params a and b becomes
			// ":calc(a,b)". Every parameter line ends in "\n", and a non-empty return type adds a
			// final line.
			String compactFnTxt = ":" + name + "(";
			String desc = "";
			List<?> paraList = fn1.getParameterList();
			for (int i = 0; i < paraList.size(); i++) {
				Parameter para = (Parameter) paraList.get(i);
				String paramName = para.getName();
				if (i > 0) {
					compactFnTxt = compactFnTxt + ",";
				}
				compactFnTxt = compactFnTxt + paramName;
				desc = desc + ("参数:" + paramName + " 类型:" + para.getType()) + "\n";
			}
			if (returnType != null && !returnType.equals("")) {
				desc += "返回值:" + returnType;
			}
			compactFnTxt = compactFnTxt + ")";

			String catalog3 = fn1.getCategory();
			// Groups model functions by getCategory, with one folder per category under the second
			// top folder.
			DataRecord procedureDataRecord = catalog2.get(catalog3);
			if (procedureDataRecord == null) {
				procedureDataRecord = new DataRecord(new Object[] { catalog3,
						catalog3, "dir", "folder.gif" }, fn);
				catalog2.put(catalog3, procedureDataRecord);
			}
			// 处理函数提示：完整的参数信息，以及返回值信息
			String dispText = compactFnTxt + "\n" + desc;
			new DataRecord(new Object[] { name, compactFnTxt, "fun", "function.gif",
					compactFnTxt, dispText }, procedureDataRecord);
		}

	}

	/*
	 * 创建并返回一个数据集DataSet
	 */
	private DataSet createDataSet() {
		// The column order set here fixes the positions of the Object[] values built in
		// loadFunctions.
		DataSet set = new DataSet();
		set.setFireDataChangedEvent(false);
		set.setDisplayStyle(1);
		// 名称（如函数名）
		set.addColumn("name", "name", "string").setVisible(false).setSearchField(
				true);
		// 显示文字
		set.addColumn("text", "text", "string").setTreeColumn(true).setSearchField(
				true).setLength(330);// 该列作为树形控件的第一列，在界面提示搜索
		// 类型（目录或函数）
		set.addColumn("type", "type", "string").setVisible(false);
		set.addColumn("image").setVisible(false);
		// 插入到编辑器中的KSQL文本
		set.addColumn("ksqlText", "ksqlText", "string").setVisible(false);
		// 设置函数提示窗内容
		set.addColumn("disp", "disp", "string").setVisible(false);

		return set;
	}

	/*
	 * 清空数据集和编辑器内容
	 */
	public void clear() {
		// Requires setDataSet to have run first; it empties the set, keeps the same instance and
		// clears the editor.
		relationDataSet.removeAll();
		relationViewer.refresh();
		expressionText.setText("");
	}

	/*
	 * 刷新关系树并全部展开
	 */
	public void refreshDataSet() {
		// For use after callers change relationDataSet directly; the tree is re-read and every
		// level expanded.
		relationViewer.refresh();
		relationViewer.expandAll();
	}

	public DataSetTreeViewer getTreeViewer() {
		return relationViewer;
	}

	/**
	 * Rebuilds the function records from the new model through loadFunctions.
	 */
	public void setFunModel(Model funModel) {
		this.funModel = funModel;
		loadFunctions();
	}

}
