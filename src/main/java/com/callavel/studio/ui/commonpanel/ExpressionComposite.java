/*
 * Builds an SWT panel for composing an expression from functions described in XML definition
 * files, with a category tree, a parameter table, a help pane and a text editor. Function files
 * are found through the model path, and each becomes a child record under a category record.
 * Selecting a function fills the parameter table and help pane from the function's schema and its
 * companion doc text, and records its name in functionName. Double-click, the add button or a drag
 * then turns that name and the entered values into a call such as fn('a',1) and inserts it into
 * the editor. The check button validates the editor text against the parsed model.
 */
package com.callavel.studio.ui.commonpanel;

import com.callavel.design.model.CommonValidator;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.data.DataColumn;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.data.ModelDataSourceManager;
import com.callavel.studio.model.ModelManager;
import com.callavel.studio.ui.dialog.CommonSelectorDialog;
import com.callavel.studio.ui.dialogs.ExpressionParamDialog;
import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.exjface.DataSetTableViewer;
import com.callavel.studio.ui.exjface.DataSetTreeViewer;
import com.callavel.studio.ui.exjface.IComboDialogCellEditor;
import com.callavel.studio.util.CommonUtil;
import com.callavel.studio.util.FileHelper;
import com.callavel.studio.util.StudioConfig;
import com.swtdesigner.ResourceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.draw2d.BorderLayout;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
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
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * A composite whose widgets are actually created on the parent passed to the constructor, inside a
 * holder with BorderLayout.CENTER layout data.
 */
public class ExpressionComposite extends Composite {
	private StyledText exprText;
	private Table paramTable;
	private StyledText helpText;
	private Tree functionTree;
	private DataSetTreeViewer treeViewer;
	private DataSetTableViewer paramViewer;
	/**
	 * The text given at construction or by setExpression; typing in the editor does not change it,
	 * so read getExpressionValue for the live text.
	 */
	private String expression = "";
	private DataSet functionDataSet, paramDataSet;
	private ToolItem clearItem;
	private ToolItem addItem;
	// 连接符号
	private String connector;
	/**
	 * Name of the function whose parameters are shown; empty after a category is selected, and
	 * buildFunctionCall returns null while it is null or empty.
	 */
	private String functionName;
	private ToolItem falseItem;
	private ToolItem trueItem;
	private ToolItem rightParenItem;
	private ToolItem leftParenItem;
	private ToolItem orItem;
	private ToolItem andItem;
	private ToolItem divideItem;
	private ToolItem multiplyItem;
	private ToolItem minusItem;
	private ToolItem plusItem;
	private ToolItem checkItem;
	/**
	 * Passed to ModelManager both to find the function definition files and to parse the model
	 * used by the expression check.
	 */
	private String modelPath;
	private TextFilterComposite filterComposite;
	
	/**
	 * The expression stays empty and modelPath stays null with this constructor.
	 */
	public ExpressionComposite(Composite parent, int style) {
		super(parent, style);
		createControls(parent);
	}
	
	public ExpressionComposite(Composite parent, int style, String expression, String modelPath) {
		super(parent, style);
		this.expression = expression;
		this.modelPath = modelPath;
		createControls(parent);
	}

	/**
	 * Order matters: every widget must exist before addListeners wires them, and exprText must
	 * exist before initFunctionData writes the initial expression into it.
	 */
	private void createControls(Composite parent) {
		Composite holder = new Composite(parent, SWT.NONE);
		holder.setLayoutData(BorderLayout.CENTER);
		GridLayout holderLayout = new GridLayout(1, false);
		// The margins are 7 dialog units converted to pixels through this GC's font metrics, so
		// they scale with the system font.
		FontMetrics fmh = new GC(holder).getFontMetrics();
		int margin = Dialog.convertVerticalDLUsToPixels(fmh, 7);
		holderLayout.marginHeight = margin;
		margin = Dialog.convertHorizontalDLUsToPixels(fmh, 7);
		holderLayout.marginWidth = margin;
		holder.setLayout(holderLayout);
		
		// 外层的sashForm，上部为函数列表、参数和帮助，下部为表达式编辑区
		SashForm sashForm = new SashForm(holder, SWT.VERTICAL);
		GridData gdata = new GridData(SWT.FILL, SWT.FILL, true, true);
		sashForm.setLayoutData(gdata);
		
		// 上面的sashForm，包含函数列表、参数和帮助信息
		SashForm topSashForm = new SashForm(sashForm, SWT.NONE);

		// 函数列表的holder
		Group treeArea = new Group(topSashForm, SWT.NONE);
		treeArea.setText("函数列表");
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		treeArea.setLayout(layout);
		
		ToolBar tb = new ToolBar(treeArea, SWT.FLAT | SWT.RIGHT);
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		tb.setLayoutData(gd);
		
		// Despite its name, this item only collapses the whole tree.
		final ToolItem expandItem = new ToolItem(tb, SWT.FLAT);
		expandItem.setToolTipText("全部折叠");
		expandItem.setImage(ImageManager.getIconByFileName("collapseall.gif"));
		expandItem.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				treeViewer.collapseAll();
			}
		});

		// The tooltip text doubles as the sort state; the data is loaded ascending, so the first
		// click sorts descending and each later click toggles.
		final ToolItem sortItem = new ToolItem(tb, SWT.PUSH);
		sortItem.setToolTipText("升序");
		sortItem.setImage(ImageManager.getIconByFileName("sort-ascend.gif"));
		sortItem.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				// Only the children inside each category are reordered; the categories themselves
				// keep their load order.
				if (sortItem.getToolTipText().equals("升序")) {
					sortItem.setToolTipText("降序");
					sortItem.setImage(ImageManager.getIconByFileName("sort-descend.gif"));
					List<DataRecord> recordList = functionDataSet.getDataRecords();
					sortRecords(recordList, false); // 降序排序
				} else {
					sortItem.setToolTipText("升序");
					sortItem.setImage(ImageManager.getIconByFileName("sort-ascend.gif"));
					List<DataRecord> recordList = functionDataSet.getDataRecords();
					sortRecords(recordList, true); // 升序排序
				}
			}
		});
		
		// Each filter request passes the filter text on to the tree viewer.
		filterComposite = new TextFilterComposite(treeArea, SWT.NONE, true) {
			@Override
			public void doFilter(String filter) {
				treeViewer.filter(filterComposite.getFilterText());
			}
		};
		filterComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// 创建DataSet表TreeViewer
		treeViewer = new DataSetTreeViewer(treeArea, SWT.BORDER);
		treeViewer.setOnlyDisplayTree(true);

		functionTree = treeViewer.getTree();
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalSpan = 2;
		functionTree.setLayoutData(gd);
		functionTree.setHeaderVisible(false);
		
		final Composite functionArea = new Composite(topSashForm, SWT.NONE);
		functionArea.setLayout(new FillLayout());
		SashForm rightSashForm = new SashForm(functionArea, SWT.VERTICAL);
		// 参数表的holder
		Group paramAreaHolder = new Group(rightSashForm, SWT.NONE);
		paramAreaHolder.setText("参数");
		FillLayout layout_1 = new FillLayout();
		paramAreaHolder.setLayout(layout_1);

		paramViewer = new DataSetTableViewer(paramAreaHolder, SWT.BORDER | SWT.FULL_SELECTION);
		paramTable = paramViewer.getTable();
		paramTable.setLinesVisible(true);
		paramTable.setHeaderVisible(true);
		
		// 说明区Group
		Group helpAreaHolder = new Group(rightSashForm, SWT.NONE);
		helpAreaHolder.setText("帮助");
		helpAreaHolder.setLayout(new FillLayout());
		helpText = new StyledText(helpAreaHolder, SWT.BORDER | SWT.READ_ONLY | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		Font font = new Font(getDisplay(), "新宋体", 9, SWT.NORMAL);
		helpText.setFont(font);
		// The parameter table and help pane split the right column equally.
		rightSashForm.setWeights(new int[] { 1, 1 });

		// The function tree gets 4/9 of the top width and the right column 5/9.
		topSashForm.setWeights(new int[]{4, 5});
		// 表达式编辑、显示的holder
		Composite exprHolder = new Composite(sashForm, SWT.NONE);
		GridLayout exprHolderLayout = new GridLayout(1, false);
		exprHolderLayout.marginHeight = 0;
		exprHolderLayout.marginWidth = 0;
		exprHolderLayout.verticalSpacing = 0;
		exprHolder.setLayout(exprHolderLayout);
		
		// Each operator button inserts its token padded with spaces, so consecutive tokens stay
		// separated in the expression.
		ToolBar leftBar = new ToolBar(exprHolder, SWT.FLAT | SWT.RIGHT);
		plusItem = new ToolItem(leftBar, SWT.PUSH);
		plusItem.setText(" + ");
		minusItem = new ToolItem(leftBar, SWT.PUSH);
		minusItem.setText(" - ");
		multiplyItem = new ToolItem(leftBar, SWT.PUSH);
		multiplyItem.setText(" * ");
		divideItem = new ToolItem(leftBar, SWT.PUSH);
		divideItem.setText(" / ");
		andItem = new ToolItem(leftBar, SWT.PUSH);
		andItem.setText("and");
		orItem = new ToolItem(leftBar, SWT.PUSH);
		orItem.setText("or");
		leftParenItem = new ToolItem(leftBar, SWT.PUSH);
		leftParenItem.setText(" ( ");
		rightParenItem = new ToolItem(leftBar, SWT.PUSH);
		rightParenItem.setText(" ) ");
		trueItem = new ToolItem(leftBar,SWT.PUSH);
		trueItem.setText("true");
		falseItem = new ToolItem(leftBar,SWT.PUSH);
		falseItem.setText("false");
		addItem = new ToolItem(leftBar, SWT.PUSH);
		addItem.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(), "icons/xui_icons/add.gif"));
		addItem.setText("添加");
		clearItem =new ToolItem(leftBar, SWT.PUSH);
		clearItem.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(), "icons/image/delete.png"));
		clearItem.setText("清除");
		checkItem = new ToolItem(leftBar, SWT.PUSH);
		checkItem.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(), "icons/xui_icons/checkvalidity.gif"));
		checkItem.setText("检查");
		
		exprText = new StyledText(exprHolder, SWT.BORDER | SWT.MULTI);
		exprText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		exprText.setFont(new Font(getDisplay(), "", 10, SWT.NORMAL));
		
		// The top area gets 290/400 of the height (about 72%) and the editor the remaining
		// 110/400.
		sashForm.setWeights(new int[] { 290, 110 });

		addListeners();

		// Loads the tree and builds the parameter data set; listeners added just above only read
		// these data sets when an event fires.
		initFunctionData();
	}
	
	/**
	 * Wires tree selection, double-click, drag and drop, and every toolbar button; all insertions
	 * go through insertText or the drop handler.
	 */
	private void addListeners(){
		// 表达式表选择时触发，更新右边的参数表格
		treeViewer.getTree().addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent arg0) {
				// Each selected record is shown in turn, so with several selections the last one
				// processed decides what the table and help pane show.
				TreeItem[] selections = treeViewer.getTree().getSelection();
				if (selections.length > 0) { // 如果没有选择项，则不更新参数表
					for (TreeItem item : selections) {
						DataRecord record = (DataRecord) item.getData();
						showFunctionDetail(record);
					}
				}
			}
		});
		
		// 双击表达式项，将表达式加入到表达式表
		treeViewer.addDoubleClickListener(new IDoubleClickListener() {

			public void doubleClick(DoubleClickEvent event) {
				if (treeViewer.getTree().getSelection().length > 0) {
					String function = buildFunctionCall();
					if (function != null) {
						// Only when the editor already has non-blank text and connector is set is
						// the call prefixed with " connector ", keeping a first call free of a
						// leading connector.
						if ((exprText.getText() != null) && !exprText.getText().trim().equals("")) {
							if (connector != null) {
								function = " " + connector + " " + function;
							}
							insertText(function);
						} else {
							insertText(function);
						}
					}
				}
			}
		});

		// 拖拽到表达式表
		DragSource functionDragSource = new DragSource(functionTree, DND.DROP_MOVE);
		functionDragSource.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		functionDragSource.addDragListener(new DragSourceAdapter() {

			// buildFunctionCall may show an error dialog here when a parameter value is null; in
			// that case, or when no function is selected, a single space is dragged instead.
			public void dragSetData(DragSourceEvent event) {
				String function = buildFunctionCall();
				if (function != null) {
					if ((exprText.getText() != null) && !exprText.getText().trim().equals("") && (connector != null)) {
						function = " " + connector + " " + function;
					}
					event.data = function;
				} else
					event.data = " ";
			}
		});

		clearItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				exprText.setText("");
			}
		});

		// Validates the live editor text, not the stored expression field.
		checkItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String accessText = exprText.getText();
				checkExpression(accessText);
			}
		});

		// Same insertion rule as the double-click handler.
		addItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// 添加时，把函数体加入到表达式表中
				String function = buildFunctionCall();
				if (function != null) {
					if ((exprText.getText() != null) && !exprText.getText().trim().equals("")) {
						if (connector != null) {
							function = " " + connector + " " + function;
						}
						insertText(function);
					} else {
						insertText(function);
					}
				}
			}
		});

		plusItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				insertText(" + ");
			}
		});

		minusItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				insertText(" - ");
			}
		});

		multiplyItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				insertText(" * ");
			}
		});

		divideItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				insertText(" / ");
			}
		});
		
		andItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				insertText(" and ");
			}
		});
		orItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				insertText(" or ");
			}
		});

		leftParenItem .addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				insertText(" ( ");
			}
		});

		rightParenItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				insertText(" ) ");
			}
		});

		trueItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				insertText(" true ");
			}
		});

		falseItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				insertText(" false ");
			}
		});
		
		// 接收的文本框
		DropTarget dropTarget = new DropTarget(exprText, DND.DROP_MOVE);
		dropTarget.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		dropTarget.addDropListener(new DropTargetAdapter() {

			// Inserts the dropped text at the start of the current editor selection with zero
			// replace length, so selected text is kept and the drop point of the mouse is not
			// used.
			public void drop(DropTargetEvent event) {
				Point p = exprText.getSelection();
				exprText.replaceTextRange(p.x, 0, event.data == null ? "" : (String) event.data);
			}
		});

	}
	
	/**
	 * The model is parsed again on every check; a null or empty message from the validator counts
	 * as valid.
	 */
	private void checkExpression(String expression) {
		String errMsg = CommonValidator.expressionCheck(expression, ModelManager.parseModel(StudioConfig.getBIZPath(), modelPath));
		if (errMsg != null && errMsg.length() > 0) {
			MessageDialog.openError(getShell(), "提示", "当前表达式不合法：" + errMsg + "！");
		} else {
			MessageDialog.openInformation(getShell(), "提示", "当前表达式合法。");
		}
	}

	// 根据选择的DataRecord显示与之相应的详细说明
	private void showFunctionDetail(DataRecord record) {
		// Category records carry type "catalog", so they take the else branch, which empties the
		// parameter table and help pane.
		String type = (String) record.getValue("type");
		if (type.equals("function") || type.equals("fn")) {
			// Reselecting the current function returns early, so values already typed into the
			// parameter table are kept.
			if (record.getValue("name").equals(functionName))
				return;
			paramDataSet.getData().clear();
			functionName = (String) record.getValue("name");
			String docContext = (String) record.getValue("docContext");
			// The doc text is searched first for "@name fn", then for ".fn" when that form is
			// absent.
			String compareStr = "@name " + functionName;
			String helpStr = "";
			int docValue = docContext.indexOf(compareStr);
			if (docValue == -1) {
				compareStr = "." + functionName;// 兼容后台翻译值javascript属性有两种（如name属性有：name和.name）
				docValue = docContext.indexOf(compareStr);
			}
			int maxcount = 0;
			// A match counts only when the next character is not a letter, so searching for abs
			// skips "@name absolute" and stops at "@name abs "; the search gives up after about
			// 100 candidates.
			while (docValue != -1){
				 maxcount++;
				 char afterName = docContext.charAt(docValue + compareStr.length());
				 if(!Character.isLetter(afterName)){
					 break;
				 }
				 docValue = docContext.indexOf(compareStr, docValue + 1);
				if (maxcount > 100) {
					break;
				}
			}
			// When no match survived, docValue is -1 and the check below sends this case to the
			// empty help text.
			int endValue = docContext.indexOf("*/", docValue);
			if(docValue != -1 && endValue != -1){
				int begin;
				int end;
				helpStr = docContext.substring(docValue - 1, endValue);
				// Each section ends at the next "@" or at the end of the block; a tag that is
				// absent leaves its section empty.
				begin = helpStr.indexOf("@description");
				end = helpStr.indexOf("@", begin + 1);
				if (end == -1)
					end = helpStr.length();
				String des = "";
				if (begin != -1)
					des = helpStr.substring(begin, end);

				begin = helpStr.indexOf("@returns");
				end = helpStr.indexOf("@", begin + 1);
				if (end == -1)
					end = helpStr.length();
				String returns = "";
				if (begin != -1)
					returns = helpStr.substring(begin, end);

				begin = helpStr.indexOf("@example");
				end = helpStr.indexOf("@", begin + 1);
				if (end == -1)
					end = helpStr.length();
				String example = "";
				if (begin != -1)
					example = helpStr.substring(begin, end);

				// Every @param section is collected in order and concatenated.
				String param = "";
				begin = helpStr.indexOf("@param");
				while (begin != -1) {
					end = helpStr.indexOf("@", begin + 1);
					if (end == -1)
						end = helpStr.length();
					param = param + helpStr.substring(begin, end);
					begin = helpStr.indexOf("@param", end);
				}
				// The tags are replaced by localized labels; the help text starts with a newline
				// and the description gets a leading tab.
				String params = param.replace("@param", "参数：");
				String detail = "\n";

				if (!des.equals("")) {
					des = des.replace("@description", "描述：");
					detail = detail + "\t" + des;
				}

				detail = detail + params;

				if (!returns.equals("")) {
					returns = returns.replace("@returns", "返回值：");
					detail = detail + returns;
				}

				if (!example.equals("")) {
					example = example.replace("@example", "案例：");
					detail = detail + example;
				}

				helpText.setText(detail);
			} else {
				helpText.setText("");
			}

			// 填入参数表
			Element schema = (Element) record.getValue("schema");
			// Only the schema's parameter children become rows, in schema order.
			@SuppressWarnings("unchecked")
			List<Element> params = schema.selectNodes("*");
			compareStr = "@param";
			int bz = -1;
			for (Element e : params) {
				if (!e.getName().equals("parameter"))
					continue;
				String name = e.attribute("name") == null ? "" : e.attribute("name").getValue();
				String value = name;
				String contextValue = "";
				String type2 = e.attribute("type") == null ? "" : e.attribute("type").getValue();
				// The nth parameter element is paired with the nth @param found in the help block
				// by position, not by name.
				bz = helpStr.indexOf(compareStr, bz + 1);
				int end = helpStr.indexOf("@", bz + 1);
				String doc = "";
				String ss = "";
				// A description is read only when another "@" follows this @param, so the last tag
				// in the block yields none.
				if (bz != -1 && end != -1) {
					String paramDoc = helpStr.substring(bz, end);
					// The description is the text after the first space past the closing brace:
					// for "@param {String} name the name " it is "the name"; without a brace,
					// "@param name the name" gives "name the name".
					doc = "}";
					int pos = paramDoc.indexOf(doc) + 1;
					pos = paramDoc.indexOf(" ", pos + 1);
					if (pos != -1)
						ss = paramDoc.substring(pos).trim();
				}
				// Values go in the column order of initParamData (id, name, value, type,
				// description), so the id and name columns get the parameter name and the editable
				// value starts empty.
				paramDataSet.addRecord(new Object[] { name, value, contextValue, type2, ss });

			}

			// The table is re-bound after every change, since the data set's rows were cleared and
			// refilled above.
			paramViewer.setDataSet(paramDataSet);
		} else {
			paramViewer.setDataSet(new DataSet());
			helpText.setText("");
			functionName = "";
		}
	}
	
	// 根据输入的参数组成函数表达式
	private String buildFunctionCall() {
		// Rows are read from the table items, so the call uses the values as edited in the table.
		if (functionName == null || functionName.equals(""))
			return null;
		String param = "";
		if (paramTable.getItems().length > 0) {
			TableItem[] items = paramTable.getItems();
			for (int i = 0; i < items.length; i++) {
				DataRecord record = (DataRecord) items[i].getData();
				String name = (String) record.getValue("name");
				String value = (String) record.getValue("value");
				String type = (String) record.getValue("type");
				// A missing type is treated as "symbol", which gets the non-string formatting
				// below.
				if (type == null)
					type = "symbol";
				// A null value aborts the whole call with an error dialog; an empty value becomes
				// null instead.
				if (value == null) {
					MessageDialog.openError(getShell(), "提示", "参数 [" + name + "]为空!");
					return null;
				}

				// Variadic types such as "String..." are formatted like their base type.
				if (type.contains("..."))
					type = type.replace("...", "");

				if ("String".equals(type) || "java.lang.String".equals(type)) {
					if (value == null || "".equals(value)) {
						param += "null";
					} else {
						// Single quotes are doubled and the value is quoted, so O'Neil becomes
						// 'O''Neil'; a value starting with ":" is inserted unquoted.
						value = value.replace("'", "''");
						if (value.startsWith(":"))
							param += value;
						else
							param += "'" + value + "'";
					}
				} else {
					// Other types are inserted as typed, or as null when empty.
					param += (value == null || "".equals(value)) ? "null" : value;
				}

				if (i != (items.length - 1))
					param += ",";
			}
		}
		// For example, name concat with values a (String) and :x gives concat('a',:x); with no
		// parameters it gives concat().
		String function = "" + functionName + "(" + param + ")";
		return function;
	}

	/**
	 * Orders records by their "name" value, treating null as empty; descending order simply flips
	 * the sign of each result.
	 */
	class NameComparator implements Comparator {
		private boolean ascending;

		public NameComparator(boolean ascending) {
			this.ascending = ascending;
		}

		public int compare(Object object1, Object object2) {
			DataRecord record1 = (DataRecord) object1;
			DataRecord record2 = (DataRecord) object2;
			String name1 = record1.getString("name");
			name1 = name1 == null ? "" : name1;
			String name2 = record2.getString("name");
			name2 = name2 == null ? "" : name2;
			if (name1.compareTo(name2) > 0) {
				return ascending ? 1 : -1;
			} else if (name1.compareTo(name2) == 0) {
				return 0;
			} else
				return ascending ? -1 : 1;

		}
	}

	/**
	 * The six function columns must stay in this order, because loadFunctionFile fills records by
	 * position.
	 */
	private void initFunctionData() {

		if (expression == null)
			expression = "";
		exprText.setText(expression);

		functionDataSet = new DataSet();
		functionDataSet.setFireDataChangedEvent(false);
		functionDataSet.setDisplayStyle(1);

		functionDataSet.addColumn("name", "name", "string").setVisible(false);
		// Only this column is visible in the tree, and it is the column marked for searching.
		DataColumn nameColumn = functionDataSet.addColumn("text", "text", "string");
		nameColumn.setTreeColumn(true);
		nameColumn.setSearchField(true);
		nameColumn.setLength(700);
		functionDataSet.addColumn("type", "type", "string").setVisible(false);
		functionDataSet.addColumn("schema", "schema").setVisible(false);
		functionDataSet.addColumn("image").setVisible(false);
		functionDataSet.addColumn("docContext").setVisible(false);

		// Functions are loaded before the data set is attached to the viewer, and the parameter
		// data set exists before any selection can reach showFunctionDetail.
		loadFunctions();
		initParamData();
		treeViewer.setDataset(functionDataSet);
	}

	/**
	 * Asks ModelManager to fill confPath with the function file paths for this model, loads each
	 * file, then sorts every category ascending.
	 */
	private void loadFunctions() {
		Map<String, com.callavel.design.model.Model> deps = new HashMap<String, com.callavel.design.model.Model>();
		List<String> confPath = new ArrayList<String>();
		ModelManager.findModelUseFn(StudioConfig.getBIZPath(), modelPath, deps, confPath, null);

		for (String path : confPath) {
			loadFunctionFile(path);
		}

		List<DataRecord> recordList = functionDataSet.getDataRecords();
		sortRecords(recordList, true);

	}

	// 排序
	private void sortRecords(List<DataRecord> recordList, boolean ascending) {
		// An empty or null list returns before the viewer refresh.
		if ((recordList == null) || (recordList.size() == 0))
			return;
		Comparator<Object> comparator = new NameComparator(ascending);
		// Only the child lists of the given records are sorted.
		for (DataRecord record : recordList) {
			Collections.sort(record.getChildList(), comparator);
		}
		treeViewer.refresh();
	}

	/**
	 * Any failure is printed and swallowed, so functions added before the error stay in the tree.
	 */
	private void loadFunctionFile(String filePath) {
		try {
			File sfile = new File(filePath);
			// A missing definition file is skipped silently.
			if (!sfile.exists())
				return;
			Document doc = FileHelper.getDocumentByPath(sfile, "UTF-8");
			if (doc != null){
				// Help text comes from a companion file named after the definition file plus
				// ".xdoc"; all functions of one file share it, and it stays empty when that file
				// is absent.
				String docPath = filePath + ".xdoc";
				File docFile = new File(docPath);
				String docContext="";
				if (docFile.exists()){
					docContext = FileHelper.readFileAsStr(docPath, "\n", false, "UTF-8");
				}
				Element root = doc.getRootElement();
				@SuppressWarnings("unchecked")
				List<Element> children = root.selectNodes("*");
				label: for (Element child : children) {
					if (!child.getName().equals("fn"))
						continue;
					String type = "function";
					// A blank or missing category is grouped under the default "other functions"
					// label.
					String category = child.attribute("category") == null ? "" : child.attribute("category").getValue().trim();
					Object parent = null;
					if (category.equals(""))
						category = "其他函数";

					// Existing categories are looked up by name, so functions from different files
					// with the same category share one parent record.
					int index = functionDataSet.findRecord("name", category);
					if (index != -1) {
						parent = functionDataSet.getData().get(index);
					} else {
						parent = functionDataSet.addRecord(new Object[] { category, category, "catalog", root, "folder.gif", null });
					}

					// Only a function whose name attribute is present can be added; without it
					// this line throws and the rest of the file is dropped by the catch.
					String name = child.attribute("name").getText();
					List<Element> elements = child.selectNodes("*");
					String text = null;
					for (Element e : elements) {
						if (!e.getName().equals("label")) {
							continue;
						}

						String lang = e.attribute("language").getValue();
						// The first label whose language is either the default locale or zh_CN
						// wins, in document order, so a zh_CN label listed first is chosen even
						// when a locale label follows.
						if (lang.equals(Locale.getDefault().toString())) {
							text = e.getTextTrim();
							break;
						} else if (lang.equals("zh_CN")) {
							text = e.getTextTrim();
							break;
						}
					}
					if (text == null) {
						text = "";
					}
					// The tree text is name plus label in parentheses, such as abs(Absolute), or
					// abs() when no label matched.
					new DataRecord(new Object[] { name, name + "(" + text + ")", type, child, "function.gif", docContext }, (DataRecord) parent);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 获得参数表第row行的编辑类型，2：需弹出对话框编辑，3：直接编辑
	private int getRelationEditType(int row) {
		// Returns 2, meaning edit through a dialog, for the concept, orderRelation, returnRelation
		// and dataModel rows of relationValue and relationValues; every other row returns 3,
		// meaning direct editing.
		if (functionName != null) {
			if (functionName.equals("relationValue") || functionName.equals("relationValues")) {
				DataRecord record = (DataRecord) paramDataSet.getData().get(row);
				String name = record.getString("name");
				if (name.equals("concept") || name.equals("orderRelation") || name.equals("returnRelation") || name.equals("dataModel")) {
					return 2;
				}
			}
		}
		return 3;
	}
	
	/**
	 * Handles only the dialog-edited rows that getRelationEditType returns 2 for; a row of -1
	 * means nothing is selected and is ignored.
	 */
	private void openEditDialog(int row) {
		if (row == -1) {
			return;
		}
		if (functionName != null) {
			if (functionName.equals("relationValue") || functionName.equals("relationValues")) {
				DataRecord record = (DataRecord) paramDataSet.getData().get(row);
				String name = record.getString("name");
				if (name.equals("concept")) {
					String modelId = "";
					DataRecord dataModeRecord = null;
					List data = paramDataSet.getData();
					int size = data.size();
					int i = 0;
					// If several rows are named dataModel, the last one supplies the model id.
					for (i = 0; i < size; i++) {
						if ("dataModel".equals(((DataRecord) data.get(i)).getString("name"))) {
							modelId = ((DataRecord) data.get(i)).getString("value");
							dataModeRecord = ((DataRecord) data.get(i));
						}
					}
					// Without a model, the combined dialog picks both: result[0] is stored as the
					// model and result[1] as the concept.
					if (CommonUtil.isEmpty(modelId)) {
						ExpressionParamDialog dialog = new ExpressionParamDialog(getShell());
						dialog.setModelDataSet(ModelDataSourceManager.getModelTreeDataSet(null, true));
						if (dialog.open() == Dialog.OK) {
							String[] result = dialog.getResult();
							record.setValue("value", result[1]);
							if (dataModeRecord != null) {
								dataModeRecord.setValue("value", result[0]);
							}
							paramViewer.refresh();
						}
					} else {
						CommonSelectorDialog dialog = new CommonSelectorDialog(StudioPlugin2.getShell(), false, false, "概念选择");
						dialog.setDataSet(ModelDataSourceManager.getConceptDataSet(modelId, null));
						if (dialog.open() == Dialog.OK) {
							List selections = dialog.getSelections();
							if ((selections != null) && (selections.size() > 0)) {
								// Only the first selection's name is used; confirming with nothing
								// selected clears the value, and cancelling leaves it unchanged.
								record.setValue("value", ((DataRecord) selections.get(0)).getString("name"));
								paramViewer.refresh();
							} else {
								record.setValue("value", "");
								paramViewer.refresh();
							}
						}
					}
				} else if (name.equals("orderRelation") || name.equals("returnRelation")) {
					CommonSelectorDialog dialog = new CommonSelectorDialog(StudioPlugin2.getShell(), false, false, "关系选择");
					List<DataRecord> par = paramDataSet.getData();
					String conceptName = "";
					// The first row named concept supplies the concept used to filter relations.
					for (DataRecord rec : par) {
						if (rec.getString("name").equals("concept")) {
							conceptName = rec.getString("value");
							break;
						}
					}
					String modelId = "";
					DataRecord dataModeRecord = null;
					DataRecord conceptRecord = null;
					List data = paramDataSet.getData();
					int size = data.size();
					int i = 0;
					for (i = 0; i < size; i++) {
						if ("dataModel".equals(((DataRecord) data.get(i)).getString("name"))) {
							modelId = ((DataRecord) data.get(i)).getString("value");
							dataModeRecord = ((DataRecord) data.get(i));
						}
						if ("concept".equals(((DataRecord) data.get(i)).getString("name"))) {
							conceptRecord = ((DataRecord) data.get(i));
						}
					}
					// Without a model, the relation variant of the dialog fills three rows at
					// once: result[0] model, result[1] concept and result[2] this relation.
					if (CommonUtil.isEmpty(modelId)) {
						ExpressionParamDialog dialog1 = new ExpressionParamDialog(getShell());
						dialog1.setRelation(true);
						dialog1.setModelDataSet(ModelDataSourceManager.getModelTreeDataSet(null, true));
						if (dialog1.open() == Dialog.OK) {
							String[] result = dialog1.getResult();
							record.setValue("value", result[2]);
							if (dataModeRecord != null) {
								dataModeRecord.setValue("value", result[0]);
							}
							if (conceptRecord != null) {
								conceptRecord.setValue("value", result[1]);
							}
							paramViewer.refresh();
						}
					} else {
						// With a model, the relation list is narrowed to that model and the
						// concept found above.
						dialog.setDataSet(ModelDataSourceManager.getRelationDataSet(modelId, conceptName));
						if (dialog.open() == dialog.OK) {
							List selections = dialog.getSelections();
							if ((selections != null) && (selections.size() > 0)) {
								record.setValue("value", ((DataRecord) selections.get(0)).getString("name"));
								paramViewer.refresh();
							} else {
								record.setValue("value", "");
								paramViewer.refresh();
							}
						}
					}

				}else if (name.equals("dataModel")) {
					StudioPlugin2.getDefault();
					// Same selection rule as the other selectors: the first selection's name, or
					// an empty value when nothing is chosen.
					CommonSelectorDialog dialog = new CommonSelectorDialog(StudioPlugin2.getShell(), false, true, "模型选择");
					dialog.setDataSet(ModelDataSourceManager.getModelTreeDataSet(null, false));
					if (dialog.open() == Dialog.OK) {
						List selections = dialog.getSelections();
						if ((selections != null) && (selections.size() > 0)) {
							record.setValue("value", ((DataRecord) selections.get(0)).getString("name"));
							paramViewer.refresh();
						} else {
							record.setValue("value", "");
							paramViewer.refresh();
						}
					}
				}
			}
		}

	}
	
	// 初始化参数表
	private void initParamData() {
		// Five columns in the order that showFunctionDetail's record arrays rely on.
		paramDataSet = new DataSet();
		paramDataSet.addColumn("id", "id", "string").setVisible(false);
		paramDataSet.addColumn("name", "Name", "string");
		IComboDialogCellEditor  cellEditor = new IComboDialogCellEditor() {

			@Override
			public boolean isEditable(int arg0) {
				return true;
			}

			@Override
			public List<String[]> getItems(int arg0) {
				// Every row offers the same four access-level choices, whatever the parameter.
				List<String[]> items = new ArrayList<String[]>();
				items.add(new String[] {"private", "private" });
				items.add(new String[] {"protected", "protected" });
				items.add(new String[] {"permission", "permission" });
				items.add(new String[] {"public", "public" });
				return items;
			}

			@Override
			public void openDialog(int arg0) {
				// The editor's dialog and type hooks delegate to openEditDialog and
				// getRelationEditType with the row index.
				openEditDialog(arg0);
			}

			@Override
			public int getType(int arg0) {
				return getRelationEditType(arg0);
			}
		};
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("editor", cellEditor);
		paramDataSet.addColumn("value", "Value", "string").setEditor("ComboDialogCellEditor").setDsParams(params);
		
		paramDataSet.addColumn("type", "type", "string").setVisible(false);
		paramDataSet.addColumn("description", "Description", "string");
	}

	/**
	 * Returns the current editor text, including unsaved edits.
	 */
	public String getExpressionValue() {
		return this.exprText.getText();
	}

	public String getExpression() {
		return expression;
	}

	/**
	 * Replaces both the stored expression and the editor text.
	 */
	public void setExpression(String expression) {
		this.expression = expression;
		this.exprText.setText(this.expression);
	}

	/**
	 * insert replaces the current selection; the caret then moves to the end of the inserted text,
	 * so with the caret at 5, inserting " + " leaves it at 8 and the next button appends after it.
	 */
	private void insertText(String text){
		exprText.insert(text);
		Point start = exprText.getSelectionRange();
		exprText.setSelection(start.x + text.length(), start.x + text.length());
	}
}
