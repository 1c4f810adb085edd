/*
 * Edits a list of Fn elements: a toolbar with add and remove buttons sits above a split view with
 * a table of Fn entries on the left and an FnDetailPanel on the right. The table viewer reads its
 * rows from the FnDataModel's Fn list through ContentProvider and labels them with LabelProvider2.
 * Table selection, the toolbar, and the per-click context menu all route through addFn, removeFn
 * and onSelectionChanged. onSelectionChanged pushes the selected Fn into the detail panel and
 * toggles the remove button. setDataModel or loadContent must run before any add, remove or jump
 * action, because those actions dereference the data model.
 */
package com.callavel.studio.ui.editors.fn;

import com.callavel.design.model.element.Concept;
import com.callavel.design.model.element.Fn;
import com.callavel.studio.ui.editors.DataModelChangedEvent;
import com.callavel.studio.ui.editors.util.ImageManager;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wst.sse.core.internal.provisional.IndexedRegion;

import swing2swt.layout.BorderLayout;

public class FnMainPanel extends Composite {
	private String filepath;
	/**
	 * Stays null until setDataModel or loadContent is called, and is shared with the detail panel
	 * so that both edit the same model.
	 */
	private FnDataModel dataModel;
	private ToolItem removeButton;
	private ToolItem addButton;
	private FnDetailPanel detailPanel;
	private TableViewer tableViewer;
	private Table table;

	/**
	 * Create the composite
	 * 
	 * @param parent
	 * @param style
	 */
	public FnMainPanel(Composite parent, int style) {
		super(parent, style);
		this.setLayout(new BorderLayout(0, 0));
		ToolBar toolBar = new ToolBar(this, 8519680);
		toolBar.setLayoutData(BorderLayout.NORTH);
		addButton = new ToolItem(toolBar, 131072);
		addButton.setText("添加");
		addButton.setImage(ImageManager.getIconByFileName("add.gif"));
		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				addFn();
			}
		});
		removeButton = new ToolItem(toolBar, 131072);
		removeButton.setText("删除");
		removeButton.setImage(ImageManager.getIconByFileName("remove.gif"));
		// Starts disabled, and only onSelectionChanged enables it, once a Fn row is selected.
		removeButton.setEnabled(false);
		removeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				removeFn();
			}
		});
		SashForm sashForm = new SashForm(this, style);
		sashForm.setLayoutData(BorderLayout.CENTER);

		Composite leftChild = new Composite(sashForm, style);
		FillLayout fillLayout = new FillLayout();
		leftChild.setLayout(fillLayout);

		tableViewer = new TableViewer(leftChild, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		tableViewer.setLabelProvider(new LabelProvider2());
		tableViewer.setContentProvider(new ContentProvider());
		table = tableViewer.getTable();
		table.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {

			}

			public void widgetSelected(SelectionEvent e) {
				onSelectionChanged();
			}

		});
		// The context menu is rebuilt from the current selection on every mouse press, so the
		// remove and jump entries appear only while a row is selected.
		table.addMouseListener(new MouseAdapter() {

			public void mouseDown(final MouseEvent e) {
				TableItem[] items = table.getSelection();
				Fn item = null;
				if (items.length > 0)
					item = (Fn) items[0].getData();
				// A null parent with top set to true makes createMenu build a fresh menu owned by
				// the table.
				Menu newMenu = FnMainPanel.this.createMenu(item, null, true);
				if (newMenu != null) {
					table.setMenu(newMenu);
				}
			}

		});

		Composite rightChild = new Composite(sashForm, style);
		fillLayout = new FillLayout();
		rightChild.setLayout(fillLayout);

		detailPanel = new FnDetailPanel(rightChild, 0);
		detailPanel.setMainPanel(this);
		// The left table gets 81 of 497 parts of the width, and the detail panel gets the rest.
		sashForm.setWeights(new int[] { 81, 416 });
	}

	/**
	 * When top is true, a new menu is created under the table, or under pMenu if one is given;
	 * otherwise entries are appended to pMenu. The add entry is always added, while the remove
	 * entry, separator and jump entry are added only for a non-null item.
	 */
	private Menu createMenu(final Object item, Menu pMenu, boolean top) {
		Menu menu = null;
		if (top) {
			if (pMenu == null) {
				menu = new Menu(table);
			} else {
				menu = new Menu(pMenu);
			}
		} else {
			menu = pMenu;
		}
		MenuItem subMenuItem = new MenuItem(menu, SWT.NONE);
		subMenuItem.setImage(ImageManager.getIconByFileName("add.gif"));
		subMenuItem.setText("添加");
		subMenuItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addFn();
			}
		});
		if (item != null) {
			subMenuItem = new MenuItem(menu, SWT.NONE);
			subMenuItem.setImage(ImageManager.getIconByFileName("remove.gif"));
			subMenuItem.setText("删除");
			subMenuItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					removeFn();
				}
			});

			new MenuItem(menu, SWT.SEPARATOR);

			subMenuItem = new MenuItem(menu, SWT.NONE);
			subMenuItem.setImage(ImageManager.getIconByFileName("element.gif"));
			subMenuItem.setText("跳转到源码");
			subMenuItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					jumpToSource();
				}
			});
			subMenuItem.setEnabled(item != null);
		}
		return menu;
	}

	/**
	 * Expects the selected Fn to carry an IndexedRegion under the "ownerElement" user-data key,
	 * and passes its start offset to the data model's listeners through a DataModelChangedEvent.
	 * It does nothing when no row is selected.
	 */
	private void jumpToSource() {
		TableItem[] items = table.getSelection();
		if (items.length < 1)
			return;
		Fn item = (Fn) items[0].getData();
		IndexedRegion indexedObject = (IndexedRegion) item.getUserData("ownerElement");
		int startOffset = indexedObject.getStartOffset();
		dataModel.fireEvent(new DataModelChangedEvent(this, startOffset, 6));
	}

	public void setDelButtonState(boolean state) {
		removeButton.setEnabled(state);
	}

	@SuppressWarnings("rawtypes")
	private void onSelectionChanged() {
		// An empty or non-Fn selection yields a null or foreign first element, which clears the
		// detail panel and disables remove.
		IStructuredSelection iss = (IStructuredSelection) tableViewer.getSelection();
		Object firstElement = iss.getFirstElement();
		if (firstElement instanceof Fn) {
			Fn myFirstElement = (Fn) firstElement;
			detailPanel.setCurrentFn(myFirstElement);
			this.setDelButtonState(true);
		} else {
			detailPanel.setCurrentFn(null);
			this.setDelButtonState(false);
		}
	}

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	public void setDataModel(FnDataModel dataModel) {
		this.dataModel = dataModel;
		detailPanel.setDataModel(dataModel);
	}

	/**
	 * The dirty flag is reset because loading is not a user edit. The first row is selected when
	 * the list is non-empty. With an empty list, the onSelectionChanged call below clears the
	 * detail panel and disables remove.
	 */
	public void loadContent(FnDataModel dataModel) {
		this.setDataModel(dataModel);
		dataModel.setDirty(false);
		tableViewer.setInput(dataModel.getFnList());
		if (dataModel.getFnList().size() > 0) {
			table.select(0);
		}
		onSelectionChanged();
	}

	/**
	 * The new Fn gets a default name and category and is added to the model. After the refresh,
	 * its row is found by identity because each item's data is the element itself.
	 * onSelectionChanged is called explicitly because SWT's programmatic setSelection sends no
	 * selection event.
	 */
	@SuppressWarnings("unchecked")
	private void addFn() {
		Fn fn = new Fn();
		fn.setName("newFn");
		fn.setCategory("其他");
		dataModel.addChild(fn);
		tableViewer.refresh();
		TableItem[] items = table.getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].getData() == fn) {
				table.setSelection(items[i]);
				break;
			}
		}
		onSelectionChanged();
	}

	private void removeFn() {
		int index = table.getSelectionIndex();
		if (index == -1) {
			return;
		} else {
			TableItem item = table.getItem(index);
			Fn myItem = (Fn) item.getData();
			dataModel.removeChild(myItem);
			tableViewer.refresh();
			// The neighbouring row keeps the focus. For example, removing index 2 of 3 leaves 2
			// items, and 2-2 is below 1, so index 1 is selected. Removing index 0 of 3 selects the
			// new index 0. Removing the only row selects nothing, so remove ends up disabled.
			if ((table.getItemCount() - index) >= 1) {
				table.select(index);
			} else if ((index - 1) >= 0) {
				table.select(index - 1);
			}
			onSelectionChanged();
		}
	}

	public FnDataModel getDataModel() {
		return dataModel;
	}

	public void setConcept(Concept concept) {
		return;
	}

	/**
	 * Unlike enabledAddButton, this also toggles the detail panel's buttons.
	 */
	public void enabledButton(boolean enabled) {
		addButton.setEnabled(enabled);
		detailPanel.enableButton(enabled);
	}

	public void enabledAddButton(boolean enabled) {
		addButton.setEnabled(enabled);
	}

	public void cleanData() {
		detailPanel.clearData();
	}

	public TableViewer getTableViewer() {
		return tableViewer;
	}

	class ContentProvider implements IStructuredContentProvider {

		public void dispose() {
		}

		public void inputChanged(Viewer view, Object oldObj, Object newObj) {
		}

		@SuppressWarnings("rawtypes")
		public Object[] getElements(Object inputElement) {
			// Only a List input produces rows; any other input shows an empty table.
			if (inputElement instanceof List) {
				return ((List) inputElement).toArray();
			}
			return new Object[0];
		}

	}

	class LabelProvider2 extends LabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			Image image = null;

			// Only Fn rows get an icon, and only in the first column.
			if (element instanceof Fn && columnIndex == 0) {
				image = ImageManager.getIconByFileName("refer_module.gif");
			}

			return image;
		}

		public String getColumnText(Object element, int columnIndex) {
			String ret = "";
			if (element instanceof Fn) {
				if (columnIndex == 0) {
					ret = ((Fn) element).getName();
				}
			}
			return ret;
		}

	}
}
