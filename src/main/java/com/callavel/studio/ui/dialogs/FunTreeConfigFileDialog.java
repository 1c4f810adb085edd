/*
 * Dialog that lists the .xml files of a fixed directory beneath the studio UI path as a one-level
 * tree and returns the name of the file the user picks. createDialogArea builds the layout, then
 * loadConfigFiles fills a DataSet and binds it to the tree viewer. bindSelectionListener copies
 * each tree selection into selectedFile and the text field. okPressed closes only when
 * selectedFile is non-empty, and getReturnResult hands back that bare file name.
 */
package com.callavel.studio.ui.dialogs;

import com.callavel.studio.data.DataColumn;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.ui.exjface.DataSetTreeViewer;
import com.callavel.studio.util.StudioConfig;

import java.io.File;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import swing2swt.layout.BorderLayout;

/**
 * 功能树配置文件对话框
 * 
 */
public class FunTreeConfigFileDialog extends Dialog {
	/**
	 * Built from StudioConfig.getUIPath() once per instance, when the dialog is constructed.
	 */
	private String configDirectory = StudioConfig.getUIPath()
			+ File.separator + "system/service/permission/funs";
	private DataSetTreeViewer treeViewer;
	private Tree tree;
	private Text fileText;
	private DataSet treeDataSet;
	/**
	 * Null until a tree item is chosen and empty after the folder node is chosen. Only the tree
	 * selection sets it, so text typed into fileText is never read.
	 */
	private String selectedFile;

	public FunTreeConfigFileDialog(Shell parentShell) {
		super(parentShell);
	}

	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new BorderLayout(0, 0));
		Label label = new Label(container, SWT.NONE);
		label.setText("请选择一个功能树配置文件：");
		label.setLayoutData("North");

		Composite composite2 = new Composite(container, SWT.NONE);
		composite2.setLayout(new FillLayout());
		composite2.setLayoutData("Center");
		Group g1 = new Group(composite2, SWT.NONE);
		g1.setText("配置文件");
		g1.setLayout(new FillLayout());
		treeViewer = new DataSetTreeViewer(g1, SWT.BORDER | SWT.FULL_SELECTION);
		tree = treeViewer.getTree();
		Composite composite = new Composite(container, SWT.NONE);
		GridLayout gl_composite = new GridLayout();
		gl_composite.numColumns = 2;
		composite.setLayout(gl_composite);
		composite.setLayoutData("South");

		Label label2 = new Label(composite, SWT.NONE);
		label2.setText("选择文件：");

		fileText = new Text(composite, SWT.BORDER);
		GridData gd_text = new GridData(GridData.FILL_HORIZONTAL);
		gd_text.horizontalAlignment = SWT.FILL;
		fileText.setLayoutData(gd_text);

		// Must follow the creation of treeViewer and fileText, which both methods use.
		loadConfigFiles();
		bindSelectionListener();
		return container;
	}

	/**
	 * 加载配置文件
	 * 
	 */
	private void loadConfigFiles() {
		treeDataSet = new DataSet();
		treeDataSet.setDisplayStyle(1);
		DataColumn nameCol = treeDataSet.addColumn("name", "名字", "string");
		nameCol.setTreeColumn(true);
		nameCol.setSearchField(true);
		// Hidden columns carry the node kind and icon name; the selection listener reads type to
		// tell files from the root folder.
		treeDataSet.addColumn("type", "类型", "string").setVisible(false);
		treeDataSet.addColumn("image", "image", "string").setVisible(false);
		File configDir = new File(configDirectory);
		// A missing directory shows a notice and leaves the viewer with no dataset, so the tree
		// stays empty and OK cannot succeed.
		if (!configDir.exists()) {
			MessageDialog.openInformation(getShell(), "提示",
					"功能树配置文件所在的目录不存在:" + configDirectory);
			return;
		}
		// Single root record named system; each matching file becomes a record constructed with
		// rootDr as its parent.
		DataRecord rootDr = treeDataSet.addRecord(new Object[] { "system", "folder", "folder.gif" });
		File[] files = configDir.listFiles();
		for (File f : files) {
			String fileName = f.getName();
			// Keeps regular files whose name ends with .xml, except a file named exactly .xml; for
			// instance a.xml is listed but a.xml.bak and subfolders are not.
			if (f.isFile() && fileName.endsWith(".xml") && !".xml".equals(fileName)) {
				new DataRecord(new Object[] { fileName, "file", "window.gif" }, rootDr);
			}
		}
		treeViewer.setDataset(treeDataSet);

	}

	/**
	 * 绑定选择图选择监听事件
	 * 
	 */
	private void bindSelectionListener() {
		tree.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				TreeItem[] items = tree.getSelection();
				if (items.length > 0) {
					// Only the first selected item counts; a type other than file or folder leaves
					// selectedFile as it was.
					DataRecord dr = (DataRecord) items[0].getData();
					String type = dr.getString("type");
					if ("file".equals(type)) {
						selectedFile = dr.getString("name");
						fileText.setText(selectedFile);
					} else if ("folder".equals(type)) {
						selectedFile = "";
						fileText.setText(selectedFile);
					}
				}
			}
		});
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed() {
		// Without a file selection the dialog stays open and only shows a prompt, so OK never
		// returns with an empty result.
		if (selectedFile != null && !"".equals(selectedFile)) {
			setReturnCode(Dialog.OK);
			close();
		} else {
			MessageDialog.openInformation(getShell(), "提示", "请选择一个功能树配置文件！");
		}
	}

	public String getReturnResult() {
		return selectedFile;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(350, 375);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("功能树配置文件对话框");
	}

	/**
	 * Opens the dialog without a parent shell and prints the chosen file name when it closes with
	 * OK.
	 */
	public static void main(String[] args) {
		FunTreeConfigFileDialog d = new FunTreeConfigFileDialog(null);
		d.setBlockOnOpen(true);
		if (Window.OK == d.open()) {
			System.out.println(d.getReturnResult());
		}
	}
}
