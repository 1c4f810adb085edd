/*
 * Edits one PropertyItem through a dialog page class loaded at runtime. setCurrentCellEditor
 * supplies the cell editor and its property item; createDialogArea then builds the page through
 * createDialogPage, which may also attach a return-value strategy and a size from the item's XML
 * config. Apply and OK both run doApply, which checks the page, writes the page's returned value
 * or map of values to the owner element's data model inside one undo batch, and mirrors each value
 * into the cell editor's property panel. OK closes the dialog only when doApply returns true.
 */
package com.callavel.studio.ui.editors.xui.dialog;

import com.callavel.studio.ui.editors.IDataModel;
import com.callavel.studio.ui.editors.util.XuiDynJavaManager;
import com.callavel.studio.ui.editors.xui.IPropertyDialogPage;
import com.callavel.studio.ui.editors.xui.IPropertyDialogPageContainer;
import com.callavel.studio.ui.editors.xui.IPropertyValueStrategy;
import com.callavel.studio.ui.editors.xui.PropertyItem;
import com.callavel.studio.ui.editors.xui.XuiElement;
import com.callavel.studio.ui.editors.xui.propeditor.IPropertyCellEditor;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class PropertyEditorDlg extends Dialog implements
		IPropertyDialogPageContainer {

	/**
	 * Kept so the Apply button created in createButtonsForButtonBar can be referenced after
	 * creation.
	 */
	protected Button applyBtn;

	protected IPropertyDialogPage currentDialogPage = null;

	protected PropertyItem currentPropertyItem;

	/**
	 * Set through setCurrentCellEditor; doApply uses its editor panel, so it must be set before
	 * Apply or OK is pressed.
	 */
	private IPropertyCellEditor cellEditor;

	public void setPropertyItem(PropertyItem propertyItem) {
		this.currentPropertyItem = propertyItem;
	}

	/**
	 * Apply按钮
	 */
	public static int APPLY_ID = 1122;

	public PropertyEditorDlg(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * 创建对话框页
	 * 
	 * @param book
	 * @param propItem
	 *            属性编辑项
	 */
	public void createDialogPage(Composite book, PropertyItem propItem) {
		this.currentPropertyItem = propItem;
		String className = this.currentPropertyItem.getDialogPageClassName();
		if (className == null)
			className = "com.callavel.studio.ui.editors.xui.PropertyDialogPage";
		// The page is built through a constructor taking the container's runtime class and an int,
		// with the owner element's base path given to the loader, so the page class must offer a
		// matching constructor.
		currentDialogPage = (IPropertyDialogPage) XuiDynJavaManager.newInstance(propItem.getOwnerElementBasePath(), className, new Class[] { book.getClass(), int.class }, new Object[] { book, 0 });
		// GridData is applied only for XuiElement owners; for other owners createDialogArea has
		// already given the container a FillLayout.
		if ((this.currentPropertyItem.getOwerElement() instanceof XuiElement)&&(currentDialogPage instanceof Composite)) {
			((Composite)currentDialogPage).setLayoutData(new GridData(GridData.FILL_BOTH));
		}
		String strategyClassName = this.currentPropertyItem.getDialogPageStrategy();
		// resolveBasePath ignores the file name and returns the owner's base path, so the strategy
		// is loaded only when a strategy class is configured and that base path is not null.
		if (strategyClassName != null&&resolveBasePath(propItem, strategyClassName)!=null) {
			Object strategv = XuiDynJavaManager.newInstance(this.currentPropertyItem.getOwnerElementBasePath(), strategyClassName);
			if (strategv != null) {
				IPropertyValueStrategy strategy = (IPropertyValueStrategy) strategv;
				currentDialogPage.setReturnValueStrategy(strategy);
			}
		}

		// 得到xml配置中窗口的大小
		String size = propItem.getDlgEditorConfig().element(
				"dialog-page").attributeValue("size");
		// A size of "600,400" sets the page to 600 by 400 pixels, which getInitialSize then reads
		// back; a value that does not split into two parts is ignored, and non-numeric parts make
		// parseInt throw.
		if (size != null && !size.equals("")) {
			String[] sizes = size.split(",");
			if (sizes.length == 2) {
				int w = Integer.parseInt(sizes[0]);
				int h = Integer.parseInt(sizes[1]);
				((Composite) currentDialogPage).setSize(w, h);
			}
		}

		// The property item is passed to the page last, after its layout data, strategy and size
		// are set.
		currentDialogPage.setPropertyItem(propItem);
	}

	private String resolveBasePath(PropertyItem propItem,String fileName){
		return propItem.getOwnerElementBasePath();
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {

		Composite container = (Composite) super.createDialogArea(parent);

		// Both branches build the same page; they differ only in whether the container gets a
		// FillLayout.
		if (this.currentPropertyItem.getOwerElement() instanceof XuiElement) {
			createDialogPage(container, this.currentPropertyItem);
		} else {
			FillLayout fillLayout = new FillLayout();
			container.setLayout(fillLayout);
			createDialogPage(container, this.currentPropertyItem);
		}
		return container;
	}

	@Override
	protected Point getInitialSize() {
		// The page's bounds carry any configured size: a config of "600,0" gives 600 by 550, since
		// a zero dimension falls back to the 500 by 550 default.
		Rectangle r = ((Composite) currentDialogPage).getBounds();
		int w = 500;
		int h = 550;
		if (r.width != 0)
			w = r.width;
		if (r.height != 0)
			h = r.height;
		return new Point(w, h);
	}

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "确定", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "取消", false);
		// Apply is a third button that keeps the dialog open after writing values.
		applyBtn = createButton(parent, PropertyEditorDlg.APPLY_ID, "应用", true);
		applyBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doApply();
			}
		});
	}

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	@Override
	protected void okPressed() {
		// A page that fails validation keeps the dialog open, because doApply returns false.
		if (doApply()) {
			super.okPressed();
		}
	}

	protected boolean doApply() {
		IDataModel model = this.currentPropertyItem.getOwerElement()
				.getDataModel();
		try {
			// A non-null result from isValid is the message shown to the user, and nothing is
			// written to the model.
			String valid = this.currentDialogPage.isValid();
			if (valid != null) {
				MessageBox msg = new MessageBox(this.getShell());
				msg.setText("提示信息");
				msg.setMessage(valid);
				msg.open();
				return false;
			}

			// 开始批量更新，最后把所有的属性变化融合到一个undo里面
			model.getUndoManager().startBatch();

			Object rtObj = this.currentDialogPage.getReturnValue();
			// A String result is written as the value of the item's own property, both to the data
			// model and to the property panel.
			if (rtObj instanceof String) {
				// 返回为 String
				String rtValue = rtObj + "";
				String propName = this.currentPropertyItem.getName();
				this.currentPropertyItem
						.getOwerElement()
						.getDataModel()
						.setPropertyValue(
								this.currentPropertyItem.getOwerElement(),
								propName, rtValue);
				// 在PropertyEditorPanel中也要设置
				this.cellEditor.getEditorPanel().updatePropertyValue(propName,
						rtValue);
			} else if (rtObj instanceof Map) {
				// 返回为Map
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) rtObj;
				if (map != null) {
					for (String key : map.keySet()) {
						// This key carries a list of property names whose editors are refreshed;
						// every other key is taken as a property name with a String value.
						if (key.equals("ACTION_REFRESH_PROPERTY_EDITOR_LIST")) {
							@SuppressWarnings("unchecked")
							List<String> ls = (List<String>) map.get(key);
							for (String l : ls) {
								this.cellEditor.getEditorPanel()
										.refreshPropertyEditor(l);
							}
						} else {
							// 返回为 String
							String rtValue = (String) map.get(key);
							this.currentPropertyItem
									.getOwerElement()
									.getDataModel()
									.setPropertyValue(
											this.currentPropertyItem
													.getOwerElement(), key,
											rtValue);
							// 在PropertyEditorPanel中也要设置
							this.cellEditor.getEditorPanel().updatePropertyValue(
									key, rtValue);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		} finally {
			// Ending the batch in finally closes it on every path out of the try block, so the
			// writes made here form one undo step.
			model.getUndoManager().endBatch();
		}

		return true;
	}

	/**
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);

		// 设置窗口标题
		newShell.setText("属性编辑对话框");
	}

	public IPreferenceStore getPreferenceStore() {
		return null;
	}

	public void updateButtons() {
	}

	public void updateMessage() {
	}

	public void updateTitle() {
	}

	public IPropertyCellEditor getCurrentCellEditor() {
		return this.cellEditor;
	}

	/**
	 * Setting the cell editor also replaces the current property item with the one the editor
	 * holds, so this call decides what createDialogArea builds.
	 */
	public void setCurrentCellEditor(IPropertyCellEditor editor) {
		this.cellEditor = editor;
		this.currentPropertyItem = editor.getPropData();
	}

	protected boolean isResizable() {
		return true;
	}
}
