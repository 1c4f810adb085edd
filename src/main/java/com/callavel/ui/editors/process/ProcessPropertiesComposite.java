/*
 * Property panel for the process editor that picks a cell editor for each property row from that
 * row's editor configuration. It also holds the designer, data model and editor part for the
 * panel. A double click on a dialog-editor field can hand the property name to the editor part's
 * goToSource.
 */
package com.callavel.ui.editors.process;

import com.callavel.studio.ui.editors.xui.BasePropertyEditorPanel;
import com.callavel.studio.ui.editors.xui.PropertyItem;
import com.callavel.studio.ui.editors.xui.propeditor.IPropertyCellEditor;
import com.callavel.studio.ui.editors.xui.propeditor.PropertyBtnCellEditor;
import com.callavel.studio.ui.editors.xui.propeditor.PropertyComboBtnCellEditor;
import com.callavel.studio.ui.editors.xui.propeditor.PropertyComboCellEditor;
import com.callavel.studio.ui.editors.xui.propeditor.PropertyMutiSelComboCellEditor;
import com.callavel.studio.ui.editors.xui.propeditor.PropertyTextCellEditor;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;

public class ProcessPropertiesComposite extends BasePropertyEditorPanel {

	private ProcessDesignerComposite designerComposite;
	private ProcessDataModel dataModel;
	private ProcessEditorPart editorPart;

	/**
	 * The editor part is kept so that the double-click handler built in createCellEditor can call
	 * goToSource on it.
	 */
	public ProcessPropertiesComposite(Composite parent, int style,
			ProcessEditorPart editorPart) {
		super(parent, style);
		this.editorPart = editorPart;

	}

	public ProcessDesignerComposite getDesignerComposite() {
		return designerComposite;
	}

	public void setDesignerComposite(ProcessDesignerComposite designerComposite) {
		this.designerComposite = designerComposite;
	}

	public ProcessDataModel getDataModel() {
		return dataModel;
	}

	public void setDataModel(ProcessDataModel dataModel) {
		this.dataModel = dataModel;
	}

	@Override
	public void setXuiElements(List elements) {
		super.setXuiElements(elements);

	}

	@Override
	public IPropertyCellEditor createCellEditor(final PropertyItem property,
			Composite parent, TreeItem treeItem) {
		// A property may carry a list config, a dialog config, both or neither, and the four cases
		// give a combo with button, a combo (single or multi-select), a button editor or a plain
		// text editor.
		boolean hasListEditor = property.getListEditorConfig() != null;
		boolean hasDlgEditor = property.getDlgEditorConfig() != null;
		// 添加属性编辑器
		if (hasListEditor && hasDlgEditor) {// 增加下拉框和按钮
			return new PropertyComboBtnCellEditor(parent, SWT.NONE,
					getListItems(property));
		} else if (hasListEditor) {
			// Multi-select is chosen only when the attribute equals exactly "true"; any other
			// value, or no attribute, gives a single-select combo.
			if ("true".equals(property.getListEditorConfig().attributeValue(
					"mutil-selection"))) {
				return new PropertyMutiSelComboCellEditor(parent, SWT.NONE,
						getListItems(property));
			} else {
				return new PropertyComboCellEditor(parent, SWT.NONE,
						getListItems(property));

			}
		} else if (hasDlgEditor) {
			// The button editor starts with no list items and is given the tree item it edits.
			PropertyBtnCellEditor editor = new PropertyBtnCellEditor(parent,
					SWT.NONE, new String[0], treeItem);
			editor.getText().addMouseListener(new MouseAdapter() {
				public void mouseDoubleClick(MouseEvent e) {
					// The jump to source runs only when the property's value equals this fixed
					// marker text, so a property holding any other value is not sent to the source
					// view.
					if ("单击按钮修改".equals(property.getValue())) {
						editorPart.goToSource(property.getName());

					}
				}
			});
			return editor;
		} else
			return new PropertyTextCellEditor(parent, SWT.NONE, new String[0]);

	}

}
