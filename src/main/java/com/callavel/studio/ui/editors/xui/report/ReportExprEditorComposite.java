/*
 * Builds an SWT expression editor. The upper pane holds two filterable trees: one lists the fields
 * passed in under a root for dataSetId, and the other lists XPath functions loaded through
 * ExpressionUtil. The lower pane holds an operator toolbar above a StyledText editor. A tree
 * entry's "name" value reaches the editor either by dragging it, as text, or through the add
 * button at the caret, and the operator buttons insert their symbols at the caret. A selection
 * listener on each tree clears the other tree's selection, so usually only one tree has a selected
 * entry. Callers read the result through getReturnValue, which returns the live editor text.
 */
package com.callavel.studio.ui.editors.xui.report;

import com.callavel.studio.data.DataColumn;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.ui.commonpanel.TextFilterComposite;
import com.callavel.studio.ui.editors.util.ExpressionUtil;
import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.exjface.DataSetTreeViewer;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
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
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;

import swing2swt.layout.BorderLayout;

public class ReportExprEditorComposite extends Composite {
	/**
	 * dataSetId labels the root of the data tree and expr is the editor's starting text. Both are
	 * read only while the controls are built, and the setters below do not refresh the widgets.
	 */
	private String dataSetId, expr;
	/**
	 * Field names shown as children of the data root. The placeholder entry "---请选择---" is
	 * skipped, and the array must be non-null because createDataSet loops over it.
	 */
	private String[] fields;

	private StyledText editor;
	private DataSetTreeViewer dataTreeViewer;
	private Tree dataTree;
	private DataSetTreeViewer functionTreeViewer;
	private Tree functionTree;
	/**
	 * Rebuilt and replaced on every call to getXlsFunctionDataset.
	 */
	private DataSet functionDataSet;
	private TextFilterComposite dataFilter;
	private TextFilterComposite functionFilter;
	
	/**
	 * Controls must exist before bindTraverseListeners runs, because that method attaches to the
	 * text boxes of dataFilter and functionFilter.
	 */
	public ReportExprEditorComposite(Composite parent, int style,
			String dataSetId, String[] fields, String expr) {
		super(parent, style);
		this.dataSetId = dataSetId;
		this.fields = fields;
        this.expr = expr;
		createControls();
		bindTraverseListeners();
	}

	private void createControls() {
		this.setLayout(new FillLayout(SWT.VERTICAL));

		// The top pane holds both selection trees and the bottom pane holds the toolbar and
		// editor. Their sizes are set by the weights at the end of this method.
		SashForm MAIN_SASH = new SashForm(this, SWT.VERTICAL);
		Composite CONTAINER_1 = new Composite(MAIN_SASH, SWT.NONE);
		CONTAINER_1.setLayout(new BorderLayout(0, 0));

		Group CONTAINER_2 = new Group(CONTAINER_1, SWT.NULL);
		CONTAINER_2.setText("数据选择");
		CONTAINER_2.setLayout(new BorderLayout(0, 0));

		SashForm SELECT_SASH = new SashForm(CONTAINER_2, SWT.NULL);
		// 数据选择区
		Composite TABCONTAINER_1 = new Composite(SELECT_SASH, SWT.NULL);
		TABCONTAINER_1.setLayout(new BorderLayout(0, 0));

		Label LBL_1 = new Label(TABCONTAINER_1, SWT.NULL);
		LBL_1.setText("数据选择区(选择拖动到编辑区)");
		LBL_1.setLayoutData(BorderLayout.NORTH);

		Composite CONTAINER_3 = new Composite(TABCONTAINER_1, SWT.NULL);
		CONTAINER_3.setLayout(new BorderLayout(0, 0));
		CONTAINER_3.setLayoutData(BorderLayout.CENTER);

		dataTreeViewer = new DataSetTreeViewer(CONTAINER_3, SWT.BORDER);
		dataTree = dataTreeViewer.getTree();
		dataTree.setLayoutData(BorderLayout.CENTER);
		
		// dataTree must already be assigned because bindDataTree hangs its drag source on that
		// field rather than on the viewer it is given.
		bindDataTree(dataTreeViewer);
		dataTreeViewer.setDataset(createDataSet());
		dataTreeViewer.expandToLevel(2);
			
		Composite CONTAINER_5 = new Composite(CONTAINER_3, SWT.NULL);
		CONTAINER_5.setLayout(new GridLayout());
		CONTAINER_5.setLayoutData(BorderLayout.NORTH);

		dataFilter = new TextFilterComposite(CONTAINER_5, SWT.NULL, true){
			public void doFilter(String filterText) {
				// The filter text is read back from dataFilter instead of using the parameter, and
				// it is passed to the viewer only once the viewer exists.
				if ((dataTreeViewer != null))
					dataTreeViewer.filter(dataFilter.getFilterText());
			}
		};

		dataFilter.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// ---MAIN_SASH的第二面板,此面板含两部分,1个为toolbar，1个为Editor

		Composite TABCONTAINER_2 = new Composite(MAIN_SASH, SWT.NULL);
		TABCONTAINER_2.setLayout(new BorderLayout(0, 0));

		// toolbar
		Composite TABCONTAINER_2_COMP_1 = new Composite(TABCONTAINER_2,
				SWT.NULL);
		TABCONTAINER_2_COMP_1.setLayout(new BorderLayout(0, 0));
		TABCONTAINER_2_COMP_1.setLayoutData(BorderLayout.NORTH);

		ToolBar TABCONTAINER_2_COMP_1_B_1 = new ToolBar(TABCONTAINER_2_COMP_1,
				SWT.FLAT | SWT.RIGHT);

		ToolItem TABCONTAINER_2_COMP_1_B_1_T_1 = new ToolItem(
				TABCONTAINER_2_COMP_1_B_1, SWT.PUSH);
		TABCONTAINER_2_COMP_1_B_1_T_1.setText(" + ");
		TABCONTAINER_2_COMP_1_B_1_T_1.setToolTipText("加");
		// Each operator button inserts its token at the caret with a replace length of 0, so
		// selected text is never overwritten. The inserted text has no surrounding spaces even
		// when the button label has them: " + " inserts "+", and "mod" inserts "mod" with no
		// spaces.
		TABCONTAINER_2_COMP_1_B_1_T_1
				.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						editor.replaceTextRange(editor.getCaretOffset(), 0,
								"+");
					}
				});

		ToolItem TABCONTAINER_2_COMP_1_B_1_T_2 = new ToolItem(
				TABCONTAINER_2_COMP_1_B_1, SWT.PUSH);
		TABCONTAINER_2_COMP_1_B_1_T_2.setText(" - ");
		TABCONTAINER_2_COMP_1_B_1_T_2.setToolTipText("减");
		TABCONTAINER_2_COMP_1_B_1_T_2
				.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						editor.replaceTextRange(editor.getCaretOffset(), 0,
								"-");
					}
				});

		ToolItem TABCONTAINER_2_COMP_1_B_1_T_3 = new ToolItem(
				TABCONTAINER_2_COMP_1_B_1, SWT.PUSH);
		TABCONTAINER_2_COMP_1_B_1_T_3.setText(" * ");
		TABCONTAINER_2_COMP_1_B_1_T_3.setToolTipText("乘");
		TABCONTAINER_2_COMP_1_B_1_T_3
				.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						editor.replaceTextRange(editor.getCaretOffset(), 0,
								"*");
					}
				});

		ToolItem TABCONTAINER_2_COMP_1_B_1_T_4 = new ToolItem(
				TABCONTAINER_2_COMP_1_B_1, SWT.PUSH);
		TABCONTAINER_2_COMP_1_B_1_T_4.setText(" / ");
		TABCONTAINER_2_COMP_1_B_1_T_4.setToolTipText("除");
		TABCONTAINER_2_COMP_1_B_1_T_4
				.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						editor.replaceTextRange(editor.getCaretOffset(), 0,
								"/");
					}
				});

		ToolItem TABCONTAINER_2_COMP_1_B_1_T_5 = new ToolItem(
				TABCONTAINER_2_COMP_1_B_1, SWT.PUSH);
		TABCONTAINER_2_COMP_1_B_1_T_5.setText("mod");
		TABCONTAINER_2_COMP_1_B_1_T_5.setToolTipText("求模");
		TABCONTAINER_2_COMP_1_B_1_T_5
				.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						editor.replaceTextRange(editor.getCaretOffset(), 0,
								"mod");
					}
				});

		ToolItem TABCONTAINER_2_COMP_1_B_1_T_6 = new ToolItem(
				TABCONTAINER_2_COMP_1_B_1, SWT.PUSH);
		TABCONTAINER_2_COMP_1_B_1_T_6.setText(" | ");
		TABCONTAINER_2_COMP_1_B_1_T_6.setToolTipText("节点集或");
		TABCONTAINER_2_COMP_1_B_1_T_6
				.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						editor.replaceTextRange(editor.getCaretOffset(), 0,
								"|");
					}
				});

		ToolItem TABCONTAINER_2_COMP_1_B_1_T_7 = new ToolItem(
				TABCONTAINER_2_COMP_1_B_1, SWT.PUSH);
		TABCONTAINER_2_COMP_1_B_1_T_7.setText("and");
		TABCONTAINER_2_COMP_1_B_1_T_7.setToolTipText("与");
		TABCONTAINER_2_COMP_1_B_1_T_7
				.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						editor.replaceTextRange(editor.getCaretOffset(), 0,
								"and");
					}
				});

		ToolItem TABCONTAINER_2_COMP_1_B_1_T_8 = new ToolItem(
				TABCONTAINER_2_COMP_1_B_1, SWT.PUSH);
		TABCONTAINER_2_COMP_1_B_1_T_8.setText(" or ");
		TABCONTAINER_2_COMP_1_B_1_T_8.setToolTipText("表达式或");
		TABCONTAINER_2_COMP_1_B_1_T_8
				.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						editor.replaceTextRange(editor.getCaretOffset(), 0,
								"or");
					}
				});

		ToolItem TABCONTAINER_2_COMP_1_B_1_T_9 = new ToolItem(
				TABCONTAINER_2_COMP_1_B_1, SWT.PUSH);
		TABCONTAINER_2_COMP_1_B_1_T_9.setText(" = ");
		TABCONTAINER_2_COMP_1_B_1_T_9.setToolTipText("等于");
		TABCONTAINER_2_COMP_1_B_1_T_9
				.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						editor.replaceTextRange(editor.getCaretOffset(), 0,
								"=");
					}
				});

		ToolItem TABCONTAINER_2_COMP_1_B_1_T_10 = new ToolItem(
				TABCONTAINER_2_COMP_1_B_1, SWT.PUSH);
		TABCONTAINER_2_COMP_1_B_1_T_10.setText(" != ");
		TABCONTAINER_2_COMP_1_B_1_T_10.setToolTipText("不等于");
		TABCONTAINER_2_COMP_1_B_1_T_10
				.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						editor.replaceTextRange(editor.getCaretOffset(), 0,
								"!=");
					}
				});

		ToolItem TABCONTAINER_2_COMP_1_B_1_T_11 = new ToolItem(
				TABCONTAINER_2_COMP_1_B_1, SWT.PUSH);
		TABCONTAINER_2_COMP_1_B_1_T_11.setText(" > ");
		TABCONTAINER_2_COMP_1_B_1_T_11.setToolTipText("大于");
		TABCONTAINER_2_COMP_1_B_1_T_11
				.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						editor.replaceTextRange(editor.getCaretOffset(), 0,
								">");
					}
				});

		ToolItem TABCONTAINER_2_COMP_1_B_1_T_12 = new ToolItem(
				TABCONTAINER_2_COMP_1_B_1, SWT.PUSH);
		TABCONTAINER_2_COMP_1_B_1_T_12.setText(" >= ");
		TABCONTAINER_2_COMP_1_B_1_T_12.setToolTipText("大于等于");
		TABCONTAINER_2_COMP_1_B_1_T_12
				.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						editor.replaceTextRange(editor.getCaretOffset(), 0,
								">=");
					}
				});

		ToolItem TABCONTAINER_2_COMP_1_B_1_T_13 = new ToolItem(
				TABCONTAINER_2_COMP_1_B_1, SWT.PUSH);
		TABCONTAINER_2_COMP_1_B_1_T_13.setText(" < ");
		TABCONTAINER_2_COMP_1_B_1_T_13.setToolTipText("小于");
		TABCONTAINER_2_COMP_1_B_1_T_13
				.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						editor.replaceTextRange(editor.getCaretOffset(), 0,
								"<");
					}
				});

		ToolItem TABCONTAINER_2_COMP_1_B_1_T_14 = new ToolItem(
				TABCONTAINER_2_COMP_1_B_1, SWT.PUSH);
		TABCONTAINER_2_COMP_1_B_1_T_14.setText(" <= ");
		TABCONTAINER_2_COMP_1_B_1_T_14.setToolTipText("小于等于");
		TABCONTAINER_2_COMP_1_B_1_T_14
				.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						editor.replaceTextRange(editor.getCaretOffset(), 0,
								"<=");
					}
				});

		ToolItem TABCONTAINER_2_COMP_1_B_1_T_15 = new ToolItem(
				TABCONTAINER_2_COMP_1_B_1, SWT.PUSH);
		TABCONTAINER_2_COMP_1_B_1_T_15.setText("添加");
		TABCONTAINER_2_COMP_1_B_1_T_15.setImage(ImageManager
				.getIconByFileName("add.gif"));
		TABCONTAINER_2_COMP_1_B_1_T_15
				.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						String t = "";
						// Inserts the selected entry's "name" at the caret, and a null name
						// becomes an empty insertion. If both trees had a selection, both names
						// would be inserted, data first. The mutual-clearing selection listeners
						// normally leave only one.
						if (dataTreeViewer.getTree().getSelection().length > 0) {
							t = ((DataRecord) dataTreeViewer.getTree()
									.getSelection()[0].getData())
									.getString("name");
							if ((t == null) || (t.equals("")))
								t = "";
							editor.replaceTextRange(editor.getCaretOffset(), 0,
									t);
						}
						if(functionTreeViewer.getTree().getSelection().length > 0) {
							t = ((DataRecord) functionTreeViewer.getTree()
									.getSelection()[0].getData())
									.getString("name");
							if ((t == null) || (t.equals("")))
								t = "";
							editor.replaceTextRange(editor.getCaretOffset(), 0,
									t);
						}
						
					}
				});

		ToolItem TABCONTAINER_2_COMP_1_B_1_T_16 = new ToolItem(
				TABCONTAINER_2_COMP_1_B_1, SWT.PUSH);
		TABCONTAINER_2_COMP_1_B_1_T_16.setText("清除");
		TABCONTAINER_2_COMP_1_B_1_T_16.setImage(ImageManager
				.getIconByFileName("remove.gif"));
		TABCONTAINER_2_COMP_1_B_1_T_16
				.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						// Clears only the editor; expr keeps its original value.
						editor.setText("");
					}
				});

		Composite TABCONTAINER_2_COMP_2 = new Composite(TABCONTAINER_2,
				SWT.NULL);
		TABCONTAINER_2_COMP_2.setLayout(new BorderLayout(0, 0));
		TABCONTAINER_2_COMP_2.setLayoutData(BorderLayout.CENTER);
		editor = new StyledText(TABCONTAINER_2_COMP_2, SWT.BORDER | SWT.MULTI
				| SWT.H_SCROLL | SWT.V_SCROLL);

		// configureEditorDrop needs editor to exist, and it must run before any drop can arrive.
		// setText on a StyledText rejects null, so expr has to be non-null here.
		configureEditorDrop();
		editor.setText(this.expr);

		// xpath函数选择区
		Composite TABCONTAINER_5 = new Composite(SELECT_SASH, SWT.NULL);
		TABCONTAINER_5.setLayout(new BorderLayout(0, 0));
		Label CONTAINER_5_LABEL_1 = new Label(TABCONTAINER_5, SWT.NONE);
		CONTAINER_5_LABEL_1.setText("xpath函数选择区(选择拖动到编辑区)");
		CONTAINER_5_LABEL_1.setLayoutData(BorderLayout.NORTH);

		Composite CONTAINER_5_1 = new Composite(TABCONTAINER_5, SWT.NULL);
		CONTAINER_5_1.setLayout(new BorderLayout(0, 0));
		CONTAINER_5_1.setLayoutData(BorderLayout.CENTER);

		// 创建树
		functionTreeViewer = new DataSetTreeViewer(CONTAINER_5_1, SWT.BORDER);
		// The function tree gets its data before functionTree is assigned. bindFunctionTree runs
		// after that assignment because its drag source uses the functionTree field.
		functionTreeViewer.setDataset(getXlsFunctionDataset());
		functionTreeViewer.expandToLevel(2);
		functionTree = functionTreeViewer.getTree();
		functionTree.setLayoutData(BorderLayout.CENTER);
		bindFunctionTree(functionTreeViewer);

		Composite CONTAINER_5_2 = new Composite(CONTAINER_5_1, SWT.NULL);
		CONTAINER_5_2.setLayout(new GridLayout());
		CONTAINER_5_2.setLayoutData(BorderLayout.NORTH);

		functionFilter = new TextFilterComposite(CONTAINER_5_2, SWT.NULL, true){
			public void doFilter(String filterText) {
				if ((functionTreeViewer != null))
					functionTreeViewer.filter(functionFilter.getFilterText());
			}
		};
		
		functionFilter.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				true, false));
		
		// The weights are relative. The data area gets 202 of 491 parts, about 41%, and the
		// function area gets about 59%.
		SELECT_SASH.setWeights(new int[] { 202, 289 });

		// Gives the selection pane 350 of 450 parts, about 78% of the height, and the editor about
		// 22%.
		MAIN_SASH.setWeights(new int[] { 350, 100 });
	}

	private void bindTraverseListeners() {
		// Pressing the down arrow in a filter box moves focus into its tree and selects the first
		// item, if the tree has any. Pressing the up arrow jumps to the editor.
		dataFilter.getText().addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				if (e.keyCode == SWT.ARROW_DOWN) {
					if (dataTreeViewer != null) {
						dataTreeViewer.getTree().setFocus();
						if (dataTreeViewer.getTree().getItemCount() > 0)
							dataTreeViewer.getTree().select(
									dataTreeViewer.getTree().getItem(0));
					}
				} else if (e.keyCode == SWT.ARROW_UP) {
					editor.setFocus();
				}
			}
		});
		functionFilter.getText().addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				if (e.keyCode == SWT.ARROW_DOWN) {
					if (functionTreeViewer != null) {
						functionTreeViewer.getTree().setFocus();
						if (functionTreeViewer.getTree().getItemCount() > 0)
							functionTreeViewer.getTree().select(
									functionTreeViewer.getTree().getItem(0));
					}
				} else if (e.keyCode == SWT.ARROW_UP) {
					editor.setFocus();
				}
			}
		});
	}
	
	/**
	 * Builds the data tree model: one root record for dataSetId, plus a "relation" record for each
	 * real field. Only text is visible and acts as the tree column and search field. The hidden
	 * "name" column supplies the text inserted by drag or by the add button.
	 */
	private DataSet createDataSet() {
		DataSet data = new DataSet();
		data.setDisplayStyle(1);
		data.addColumn("nodeType", "nodeType", "string").setVisible(false);
		
		DataColumn textColumn = data.addColumn("text", "text", "string")
				.setLength(400);
		textColumn.setTreeColumn(true);
		textColumn.setSearchField(true);
		
		data.addColumn("name", "name", "string").setVisible(false);
		data.addColumn("asPath", "asPath", "string").setVisible(false);
		data.addColumn("image", "image", "string").setVisible(false);
		// The root record has image "data.gif" and asPath "false". Field records get
		// "relation.gif" and no asPath value.
		DataRecord record = data.addRecord(new Object[] { "data", dataSetId});
		record.setValue("image", "data.gif");
		record.setValue("asPath", "false");
        // For fields {"---请选择---", "amount"}, only one record is built, carrying "amount" as both
        // of its last two values and linked to the root record through the constructor.
        for (int i = 0; i < fields.length;i++) {
	        if (!"---请选择---".equals(fields[i])) {
		        DataRecord tmp = new DataRecord(new Object[] { "relation", fields[i], fields[i]}, record);
		        tmp.setValue("image", "relation.gif");
	        }
        }
		return data;
	}
	
	/**
	 * Each call creates a new function data set and stores it in functionDataSet. A viewer that
	 * already holds an earlier set is not updated.
	 */
	public DataSet getXlsFunctionDataset() {
		functionDataSet = createFunctionDataSet();
		// Change events are off from creation until the set has been filled from "xpath/funcs",
		// and they are turned on only after the fill completes.
		ExpressionUtil.getData("xpath/funcs", functionDataSet);
		functionDataSet.setFireDataChangedEvent(true);
		return functionDataSet;
	}
	
	/**
	 * Unlike the data set, the search field here is the hidden "name" column, not the visible
	 * "text" column.
	 */
	private DataSet createFunctionDataSet() {
		DataSet DS = new DataSet();
		DS.setFireDataChangedEvent(false);
		DS.setDisplayStyle(1);
		DS.addColumn("nodeType", "nodeType", "string").setVisible(false);
		DS.addColumn("name", "name", "string").setSearchField(true)
				.setVisible(false);
		DS.addColumn("text", "text", "string").setTreeColumn(true).setLength(1000);
		DS.addColumn("asPath", "asPath", "string").setVisible(false);
		DS.addColumn("image", "image", "string").setVisible(false);
		return DS;
	}
	
	private void configureEditorDrop() {
		GridData grid = new GridData();
		grid.horizontalAlignment = GridData.FILL;
		grid.grabExcessHorizontalSpace = true;
		grid.verticalAlignment = GridData.FILL;
		grid.grabExcessVerticalSpace = true;
		editor.setLayoutData(grid);
		editor.setLayoutData(BorderLayout.CENTER);

		// Only text drops with the move operation are accepted.
		DropTarget target = new DropTarget(editor, DND.DROP_MOVE);
		target.setTransfer(new Transfer[] { TextTransfer.getInstance() });

		target.addDropListener(new DropTargetAdapter() {
			public void drop(DropTargetEvent event) {
				// The dropped text goes in at the start of the current selection with length 0, so
				// nothing is replaced. With selection (4, 9), the text lands at offset 4 and the
				// five selected characters stay.
				Point p = editor.getSelection();
				editor.replaceTextRange(p.x, 0, (String) event.data);
			}
		});
	}
	
	private void bindFunctionTree(TreeViewer treeViewer) {
		DragSource source = new DragSource(functionTree, DND.DROP_MOVE);
		source.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		source.addDragListener(new DragSourceAdapter() {
			public void dragSetData(DragSourceEvent event) {
				// Assumes a drag begins on a selected item and uses the first selected item. A
				// null or empty "name" sends an empty string.
				DataRecord record = (DataRecord) functionTree.getSelection()[0]
						.getData();
				String t = record.getString("name");
				if ((t == null) || (t.equals("")))
					t = "";
				event.data = t;
			}
		});
		// Releasing the key with keyCode 102 in the function tree moves focus to its filter
		// composite.
		treeViewer.getTree().addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				if (e.keyCode == 102) {
					functionFilter.setFocus();
				}
			}
		});
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// When the function tree gets a non-empty selection, the data tree's selection is
				// cleared. This keeps the add button from inserting names from both trees at once.
				if ((!functionTreeViewer.getSelection().isEmpty())
						&& (functionTreeViewer.getTree().getSelection().length != 0))
					dataTreeViewer.setSelection(null);
			}
		});
	}
	
	private void bindDataTree(TreeViewer treeViewer) {
		// Mirrors bindFunctionTree for the data tree. Here the key shortcut focuses the filter's
		// text box itself, and a selection clears the function tree instead.
		DragSource source = new DragSource(dataTree, DND.DROP_MOVE);
		source.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		source.addDragListener(new DragSourceAdapter() {
			public void dragSetData(DragSourceEvent event) {
				DataRecord record = (DataRecord) dataTree.getSelection()[0]
						.getData();
				String t = record.getString("name");
				if ((t == null) || (t.equals("")))
					t = "";
				event.data = t;
			}
		});
		treeViewer.getTree().addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				if (e.keyCode == 102) {
					dataFilter.getText().setFocus();
				}
			}
		});
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// Calling setSelection(null) on the other viewer does not loop back here, because
				// that viewer's listener acts only on a non-empty selection of its own.
				if ((!dataTreeViewer.getSelection().isEmpty())
						&& (dataTreeViewer.getTree().getSelection().length != 0))
					functionTreeViewer.setSelection(null);
			}
		});

	
	}
	
	/**
	 * Returns what the user built in the editor, which can differ from getExpr. expr keeps the
	 * constructor value unless setExpr is called.
	 */
	public String getReturnValue() {
		return this.editor.getText();
	}

	public String getDataSetId() {
		return dataSetId;
	}

	/**
	 * Changes only the stored id; the data tree's root record keeps the id it was built with.
	 */
	public void setDataSetId(String dataSetId) {
		this.dataSetId = dataSetId;
	}

	public String getExpr() {
		return expr;
	}

	public void setExpr(String expr) {
		this.expr = expr;
	}

	public String[] getFeilds() {
		return fields;
	}

	/**
	 * Replaces the stored array only; the data tree is not rebuilt.
	 */
	public void setFeilds(String[] fields) {
		this.fields = fields;
	}
}
