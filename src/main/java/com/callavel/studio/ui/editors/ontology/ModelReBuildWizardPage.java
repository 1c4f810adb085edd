/*
 * Wizard page that lists, in a checkbox table, references in other model files to an element being
 * renamed. The caller fills it through setTableViewerInput. Each row's check state is written
 * straight into its ModelReference's enabled flag, and getTableViewerInput returns that same list
 * with the flags set. readFileAsStr and transName are static helpers: one reads a file as lines,
 * the other converts a field name to its attribute name.
 */
package com.callavel.studio.ui.editors.ontology;

import com.callavel.design.model.ModelUtil;
import com.callavel.design.model.element.BaseMElement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * 命名重构向导页：列出其他模型文件中对重构元素的引用，勾选的引用在完成时被替换为新名称
 */
public class ModelReBuildWizardPage extends WizardPage {
	private String kind;// 重构元素种类(概念、关系、动作)
	private String elementName;// 原名称
	private String newValue;// 新名称
	/**
	 * Starts empty so that refreshTable works before any references are set.
	 */
	private List<ModelReBuildDialog.ModelReference> tableViewerInput = new ArrayList<ModelReBuildDialog.ModelReference>();
	private CheckboxTableViewer tableViewer;

	public ModelReBuildWizardPage(String kind) {
		super("ModelReBuildWizardPage");
		this.kind = kind;
		setTitle(kind + "命名重构");
		setDescription("选择需要同时修改的" + kind + "引用");
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		tableViewer = CheckboxTableViewer.newCheckList(composite, SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		Table table = tableViewer.getTable();
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		String[] titles = new String[] { "文件", "行号", "元素", "属性" };
		int[] widths = new int[] { 280, 50, 100, 100 };
		for (int i = 0; i < titles.length; i++) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(titles[i]);
			column.setWidth(widths[i]);
		}
		tableViewer.setContentProvider(new ArrayContentProvider());
		tableViewer.setLabelProvider(new ReferenceLabelProvider());
		tableViewer.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				((ModelReBuildDialog.ModelReference) event.getElement()).setEnabled(event.getChecked());
			}
		});
		// Shows any input set before the control existed, because refreshTable does nothing while
		// the table is missing.
		refreshTable();
		setControl(composite);
	}

	/**
	 * 设置检索到的引用
	 */
	public void setTableViewerInput(List<ModelReBuildDialog.ModelReference> references, String elementName, String newValue) {
		// A null list becomes an empty one, so the message reports a count of 0.
		this.tableViewerInput = references == null ? new ArrayList<ModelReBuildDialog.ModelReference>() : references;
		this.elementName = elementName;
		this.newValue = newValue;
		// The message gives the kind, the old and new names, and the number of references found.
		setMessage(kind + "“" + elementName + "”重命名为“" + newValue + "”，共找到" + tableViewerInput.size() + "处引用");
		refreshTable();
	}

	private void refreshTable() {
		// Does nothing before createControl has run or after the table is disposed.
		if (tableViewer == null || tableViewer.getTable().isDisposed())
			return;
		tableViewer.setInput(tableViewerInput);
		// Check marks are restored from each reference's enabled flag so that the table matches
		// the model after setInput.
		for (ModelReBuildDialog.ModelReference reference : tableViewerInput)
			tableViewer.setChecked(reference, reference.isEnabled());
	}

	public List<ModelReBuildDialog.ModelReference> getTableViewerInput() {
		return tableViewerInput;
	}

	public String getElementName() {
		return elementName;
	}

	public String getNewValue() {
		return newValue;
	}

	/**
	 * 按行读取文件
	 * @param trim 是否去掉每行首尾的空白
	 */
	public static List<String> readFileAsStr(String fileName, boolean trim) {
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = null;
		try {
			// The file is read as UTF-8. An IOException is printed and the lines read so far are
			// returned, so a missing file yields an empty list.
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(fileName)), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null)
				lines.add(trim ? line.trim() : line);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// A failure while closing is ignored, and the lines already read are still returned.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return lines;
	}

	/**
	 * 字段名转为模型文件中的属性名，如dataType -> data-type
	 */
	public static String transName(String fieldName) {
		return ModelUtil.javaNameToXmlName(fieldName);
	}

	class ReferenceLabelProvider extends LabelProvider implements ITableLabelProvider {
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			ModelReBuildDialog.ModelReference reference = (ModelReBuildDialog.ModelReference) element;
			BaseMElement mElement = reference.getElement();
			switch (columnIndex) {
			case 0:
				// Shows the owning document's file name, or the element's owner file when it has
				// no document.
				return mElement.getOwnerMDocument() == null ? mElement.getOwnerFile() : mElement.getOwnerMDocument().getFileName();
			case 1:
				// An element without a location shows an empty line-number cell.
				return mElement.getLoaction() == null ? "" : String.valueOf(mElement.getLoaction().getLineNum());
			case 2:
				return mElement.getTagName();
			case 3:
				// The field name is shown in its attribute form, for example dataType as
				// data-type.
				return transName(reference.getFieldName());
			}
			return "";
		}
	}
}
