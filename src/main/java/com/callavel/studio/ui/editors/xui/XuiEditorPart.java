/*
 * Builds an Eclipse editor for an XUI file: on the left, a tree of the file's elements sits above
 * property and event tabs; on the right, a design panel container has a collapsible toolbox
 * palette along its right edge. createPartControl creates the XuiDataModel from the input path and
 * registers it with XuiDataModelManager. It then wires the tree, property editor, event editor and
 * design container together, and fills the palette from the XuiDesignerConfig catalogs. Selections
 * in the element tree reach the property, event and design views through updateSelectedElements,
 * and a one-second timer turns changes in the model's dirty flag into PROP_DIRTY events. The side
 * panel's geometry is kept in shared int fields that EditorLayout and animateSidePanel read, while
 * mouse enter and exit handlers schedule or cancel auto-hide.
 */
package com.callavel.studio.ui.editors.xui;

import com.cloudgarden.resource.SWTResourceManager;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.ui.editors.XuiMutiPageEditorPart;
import com.callavel.studio.ui.editors.util.XuiDataModelManager;
import com.callavel.studio.ui.editors.xui.designpanel.ExcelDesignPanel;
import com.callavel.studio.ui.editors.xui.designpanel.IDesignPanel;
import com.callavel.studio.ui.editors.xui.designpanel.ReportDesignPanel;
import com.callavel.studio.ui.editors.xui.propeditor.EventEditor;
import com.callavel.studio.ui.editors.xui.propeditor.TreePropertyEditorPanel;
import com.callavel.studio.ui.exjface.DataSetTreeViewer;
import com.callavel.studio.ui.exjface.DatasetTableLabelProvider;
import com.callavel.studio.util.CommonUtil;
import com.callavel.studio.util.LogUtil;
import com.callavel.studio.util.StudioConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.ButtonBorder;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.Triangle;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.SharedCursors;
import org.eclipse.gef.internal.ui.palette.PaletteColorUtil;
import org.eclipse.gef.ui.palette.PaletteMessages;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleControlAdapter;
import org.eclipse.swt.accessibility.AccessibleControlEvent;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.progress.UIJob;

public class XuiEditorPart extends EditorPart {
	public final static String ID = "com.callavel.studio.ui.editors.xui.XuiEditorPart";
	/**
	 * Set through setParentEditorPart. createPartControl hands the current value to the event
	 * editor, so it must be set before createPartControl runs, or the event editor receives null.
	 */
	protected XuiMutiPageEditorPart parentEditorPart;

	private XuiDataModel dataModel;
	private XuiTreePanel treePanel;
	private DesignPanelContainer editorContainer;
	private TreePropertyEditorPanel propertyEditor;
	private EventEditor eventEditor;
	private DataSetTreeViewer toolBoxViewer;
	/**
	 * Filled only in createPaletteDataSet, for items that have a non-empty design-view and a known
	 * component config, and emptied in dispose. Example: catalog "base" with component "button"
	 * and design-view "excel" gives the key "base|button".
	 */
	private Map<String, String> designViewMap = new HashMap<String, String>();// 保存"分类|组件名"对应的设计器类型。
	/**
	 * The last dirty value the polling timer saw. Comparing against it means PROP_DIRTY fires only
	 * when the model's flag actually changes.
	 */
	private boolean dirty = false;
	private Combo filterCombo;
	private Composite toolBoxComposite;
	private Sash sash;
	PaletteToggleCanvas toggleCanvas;
	/**
	 * containerWidth and containerHeight are copied by EditorLayout from the holder's client area.
	 * sidePanelWidth starts at 200 and changes when the sash is dragged. Example: width 1000 with
	 * the panel shown gives an editor 790 wide, a sash at 790 and the toolbox from 800 to 1000.
	 */
	int containerWidth, containerHeight, sashWidth = 10, sidePanelWidth = 200, toggleHeight = 24;
	/**
	 * sidePanelShown tells whether the toolbox lies inside the visible area. When editorMaximized
	 * is set, the editor keeps its full width minus the sash, and a shown toolbox overlaps it.
	 */
	boolean sidePanelShown = true, editorMaximized = false;
	/**
	 * Carries the "isShow" events fired by animateSidePanel; the toggle canvas listens to them to
	 * update its arrow and tooltip.
	 */
	private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	/**
	 * Cancelled by cancelAutoHide only while the panel is shown over a maximized editor; when null
	 * there is nothing to cancel.
	 */
	UIJob hideJob;

	public TreeViewer getTreeViewer() {
		return treePanel.getTreeViewer();
	}

	public XuiTreePanel getTreePanel() {
		return treePanel;
	}

	// 每秒检查一次dirty状态，变化时通知编辑器
	private void startDirtyPolling() {
		// Runs once right away, then reschedules itself every 1000 ms with timerExec. The loop
		// ends on the first tick after treePanel is disposed or set to null by dispose, because no
		// new tick is queued.
		Runnable r = new Runnable() {
			public void run() {
				if (treePanel != null && !treePanel.isDisposed()) {
					boolean d = isDirty();
					if (dirty != d) {
						dirty = d;
						// Fired on the editor part so the workbench queries isDirty again and
						// updates the dirty marker.
						XuiEditorPart.this.firePropertyChange(IEditorPart.PROP_DIRTY);
					}
					treePanel.getDisplay().timerExec(1000, this);
				}
			}
		};
		r.run();
	}

	public void setParentEditorPart(XuiMutiPageEditorPart editorPart) {
		parentEditorPart = editorPart;
	}

	public XuiMutiPageEditorPart getParentEditorPart() {
		return parentEditorPart;
	}

	public DesignPanelContainer getEditorContainerPanel() {
		return editorContainer;
	}

	public XuiTreePanel getXuiTreePanel() {
		return treePanel;
	}

	/**
	 * @return the propertyEditor
	 */
	public BasePropertyEditorPanel getPropertyEditor() {
		return propertyEditor;
	}

	/**
	 * @return the eventEditor
	 */
	public EventEditor getEventEditor() {
		return eventEditor;
	}

	public void setEventEditor(EventEditor eventEditor) {
		this.eventEditor = eventEditor;
	}

	public void beforeSave() {

	}

	public XuiDataModel getDataModel() {
		return dataModel;
	}

	@Override
	public void dispose() {
	    // The cast requires the input to be a FileEditorInput. The model is unregistered under the
	    // input's absolute path before the widgets are released.
	    XuiDataModelManager.removeXuiDataModel(((FileEditorInput) getEditorInput()).getPath().makeAbsolute().toString());
	    parentEditorPart = null;
		
		// Each child is disposed only when it exists and is not already disposed, so dispose also
		// works when createPartControl never ran or the parent composite already released the
		// widgets.
		if (propertyEditor != null && !propertyEditor.isDisposed()) {
			propertyEditor.dispose();
		}
		if (eventEditor != null && !eventEditor.isDisposed()) {
			eventEditor.dispose();
		}
		if (toolBoxViewer != null) {
			toolBoxViewer.dispose();
		}
		if (treePanel != null && !treePanel.isDisposed()) {
			treePanel.dispose();
		}
		if (editorContainer != null) {
			editorContainer.dispose();
		}
		// Setting dataModel to null afterwards makes isDirty return false from then on.
		if (dataModel != null) {
			dataModel.dispose();
			dataModel = null;
		}
		propertyEditor = null;
		eventEditor = null;
		toolBoxViewer = null;
		editorContainer = null;
		treePanel = null;
		designViewMap.clear();
		super.dispose();
	}

	public String getFilePath() {
		// Builds the absolute path and replaces backslashes with forward slashes, so "C:\w\a.xui"
		// becomes "C:/w/a.xui". An input that is not a FileEditorInput throws ClassCastException.
		return ((FileEditorInput) getEditorInput()).getPath().makeAbsolute().toString().replace("\\", "/");
	}

	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new FillLayout());
		Composite areaHolder = new Composite(parent, SWT.NONE);
		areaHolder.setLayout(new FillLayout());
		final SashForm rootSashForm = new SashForm(areaHolder, SWT.NONE);

		// The model must exist and be registered before the widgets below, because
		// treePanel.setDataModel and createPaletteDataSet (through getDataModel) read it.
		String filePath = getFilePath();
		dataModel = new XuiDataModel(filePath);
		XuiDataModelManager.addXuiDataModel(filePath, dataModel);

		// The left column is a vertical sash with the element tree above the property and event
		// tabs; its 3:2 weights are set near the end of this method.
		SashForm leftSash = new SashForm(rootSashForm, SWT.NONE);
		leftSash.setOrientation(SWT.VERTICAL);

		treePanel = new XuiTreePanel(leftSash, SWT.NONE);
		treePanel.setDataModel(dataModel);
		Composite editorArea = new Composite(leftSash, SWT.NONE);
		editorArea.setLayout(new FillLayout());
		TabFolder editorTabFolder = new TabFolder(editorArea, SWT.NONE);

		propertyEditor = new TreePropertyEditorPanel(editorTabFolder, SWT.NONE);
		TabItem item = new TabItem(editorTabFolder, SWT.NONE);
		item.setText("属性");
		item.setControl(propertyEditor);

		eventEditor = new EventEditor(editorTabFolder, SWT.NONE);
		// Passes the parent editor as it stands now; a later call to setParentEditorPart does not
		// reach the event editor.
		eventEditor.setParentEditorPart(this.parentEditorPart);
		eventEditor.setXuiTreePanel(treePanel);
		item = new TabItem(editorTabFolder, SWT.NONE);
		item.setText("事件");
		item.setControl(eventEditor);

		Composite editorHolder = new Composite(rootSashForm, SWT.NONE);
		// EditorLayout places every child of this holder by absolute bounds taken from the shared
		// size fields, not by any standard layout.
		editorHolder.setLayout(new EditorLayout());
		toggleCanvas = new PaletteToggleCanvas(editorHolder);
		sash = new Sash(editorHolder, SWT.VERTICAL);
		toolBoxComposite = new Composite(editorHolder, SWT.NONE);

		
		// Leaving the toggle strip schedules auto-hide, and entering it cancels a pending hide.
		toggleCanvas.addMouseTrackListener(new MouseTrackAdapter() {

			@Override
			public void mouseExit(MouseEvent e) {
				autoHide();
			}

			@Override
			public void mouseEnter(MouseEvent e) {
				cancelAutoHide();
			}
		});

		editorContainer = new DesignPanelContainer(editorHolder, SWT.NONE, this);

		// Records sidePanelWidth when the button is pressed. If it is unchanged when the button is
		// released (a click rather than a drag) and the panel is shown over a maximized editor,
		// the panel hides.
		sash.addMouseListener(new MouseListener() {
			int pressedWidth;

			@Override
			public void mouseUp(MouseEvent e) {
				if (pressedWidth == sidePanelWidth && sidePanelShown && editorMaximized) {
					animateSidePanel(false);
				}
			}

			@Override
			public void mouseDown(MouseEvent e) {
				pressedWidth = sidePanelWidth;
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}
		});
		// e.x is the sash's new left edge, so width = containerWidth - x - sashWidth, clamped to
		// the range 30 to containerWidth - 30. Example: containerWidth 1000 and x 700 give 290; x
		// 980 gives 10, which is raised to 30. The layout is refreshed only when stateMask is 0.
		sash.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				int x = e.x;
				int width = containerWidth - x - sashWidth;
				if (width < 30) {
					width = 30;
				}
				if (width > containerWidth - 30) {
					width = containerWidth - 30;
				}
				sidePanelWidth = width;
				if (e.stateMask == 0) {
					animateSidePanel(true);
				}
			}
		});
		// The exit point, in sash coordinates, is tested against a box the size of the palette
		// tree; only a point outside that box schedules auto-hide.
		sash.addMouseTrackListener(new MouseTrackAdapter() {

			@Override
			public void mouseExit(MouseEvent e) {
				Point size = toolBoxViewer.getTree().getSize();
				if (!isInside(e.x, e.y, size.x, size.y)) {
					autoHide();
				}
			}

			@Override
			public void mouseEnter(MouseEvent e) {
				// Entering the sash while the panel is hidden over a maximized editor brings the
				// panel back; in any other state it only cancels a pending hide.
				if (!sidePanelShown && editorMaximized) {
					animateSidePanel(true);
				} else {
					cancelAutoHide();
				}

			}
		});

		// The toolbox column has no margins: a filter combo row with a fixed height of 23 px, and
		// below it the palette tree, which takes the rest.
		GridLayout repositoryLayout = new GridLayout();
		repositoryLayout.marginWidth = 0;
		repositoryLayout.marginHeight = 0;
		repositoryLayout.verticalSpacing = 0;
		toolBoxComposite.setLayout(repositoryLayout);

		Composite comboHolder = new Composite(toolBoxComposite, SWT.NONE);
		comboHolder.setLayout(new FillLayout());
		filterCombo = new Combo(comboHolder, SWT.NONE);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false);
		gd.heightHint = 23;
		comboHolder.setLayoutData(gd);

		filterCombo.setToolTipText("输入组件名或者选择组件类型进行过滤");

		filterCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent modifyevent) {
				// Every text change recomputes which palette records are visible.
				reInitPallette();
			}
		});
		toolBoxComposite.addMouseTrackListener(new MouseTrackAdapter() {

			@Override
			public void mouseExit(MouseEvent e) {
				autoHide();
			}

			@Override
			public void mouseEnter(MouseEvent e) {
				cancelAutoHide();
			}
		});
		filterCombo.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseExit(MouseEvent e) {
				Point size = filterCombo.getSize();
				if (!isInside(e.x, e.y, size.x, size.y)) {
					autoHide();
				}
			}

			@Override
			public void mouseEnter(MouseEvent e) {
				cancelAutoHide();
			}
		});

		Composite toolBoxArea = new Composite(toolBoxComposite, SWT.NONE);
		toolBoxArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		toolBoxArea.setLayout(new FillLayout());
		toolBoxViewer = new DataSetTreeViewer(toolBoxArea, SWT.FULL_SELECTION | SWT.BORDER);
		// Releasing the mouse on a component item (empty "type"; groups carry "catalog") selects
		// that component's name in the current design panel. Releasing on a group clears the
		// selection.
		toolBoxViewer.getTree().addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				StructuredSelection selection = (StructuredSelection) toolBoxViewer.getSelection();
				if (selection.getFirstElement() instanceof DataRecord) {
					DataRecord record = (DataRecord) selection.getFirstElement();

					if (CommonUtil.isEmpty(record.getString("type"))) {
						if (editorContainer.getCurrentDesignPanel() != null)
							editorContainer.getCurrentDesignPanel().setSelectPalleteItem(record.getString("name"));
					} else {
						editorContainer.getCurrentDesignPanel().setSelectPalleteItem("");
					}
				}
			}
		});
		// Double-clicking a group expands or collapses it. Double-clicking a component clears the
		// palette selection and asks the main design panel's script, asynchronously, to create the
		// component.
		toolBoxViewer.getTree().addMouseListener(new MouseListener() {

			@Override
			public void mouseUp(MouseEvent e) {
			}

			@Override
			public void mouseDown(MouseEvent e) {
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				StructuredSelection selection = (StructuredSelection) toolBoxViewer.getSelection();
				Object s = selection.getFirstElement();
				if (!(s instanceof DataRecord))
					return;
				DataRecord dataRecord = (DataRecord) s;
				if (!CommonUtil.isEmpty(dataRecord.getString("type"))) {
					toolBoxViewer.setExpandedState(s, !toolBoxViewer.getExpandedState(s));
				} else {
					editorContainer.getCurrentDesignPanel().setSelectPalleteItem("");
					Map<String, Object> options = new HashMap<String, Object>();
					options.put("async", new Boolean(true));
					editorContainer.getMainDesignPanel().executeJSMethod("0", "dbClickCreateComponent", options);
				}
			}
		});
		toolBoxViewer.getTree().addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseExit(MouseEvent e) {
				Point size = toolBoxViewer.getTree().getSize();
				if (!isInside(e.x, e.y, size.x, size.y)) {
					autoHide();
				}
			}

			@Override
			public void mouseEnter(MouseEvent e) {

				cancelAutoHide();
			}

		});

		toolBoxViewer.getTree().addMouseMoveListener(new MouseMoveListener() {
			@Override
			public void mouseMove(MouseEvent e) {
				// Tooltips are set only for component rows. The text is "tip" (the component
				// config name), falling back to "text" and then to an empty string, and it is
				// applied to the tree control under the cell.
				TreeItem step = toolBoxViewer.getTree().getItem(new Point(e.x, e.y));
				if (step != null) {
					DataRecord dataRecord = (DataRecord) step.getData();

					if (!CommonUtil.isEmpty(dataRecord.getString("type"))) {
						return;
					}
					ViewerCell cell = toolBoxViewer.getCell(new Point(e.x, e.y));
					String text = dataRecord.getString("tip");
					if (text == null || text.equals("")) {
						text = dataRecord.getString("text");
					}
					if (text == null) {
						text = "";
					}
					if (cell == null) {
						return;
					}
					cell.getControl().setToolTipText(text);
				}
			}
		});
		toolBoxViewer.getTree().addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Pressing ESC in the palette tree makes the main design panel end component
				// creation asynchronously, through the same executeJSMethod path the double-click
				// uses.
				if (e.keyCode == SWT.ESC) {
					// 发送esc给页面设计
					Map<String, Object> options = new HashMap<String, Object>();
					options.put("async", new Boolean(true));
					editorContainer.getMainDesignPanel().executeJSMethod("0", "endCreateComponent", options);
				}
			}
		});
		// Group rows (non-empty "type") get a system background color and bold Tahoma 9 font;
		// component rows return null, so the viewer's defaults apply.
		DatasetTableLabelProvider lp = new DatasetTableLabelProvider(toolBoxViewer) {

			@Override
			public Color getBackground(Object element, int columnIndex) {
				if (!CommonUtil.isEmpty(((DataRecord) element).getString("type"))) {
					return Display.getDefault().getSystemColor(22);
				}
				return null;
			}

			@Override
			public Font getFont(Object element) {

				if (!CommonUtil.isEmpty(((DataRecord) element).getString("type"))) {
					return SWTResourceManager.getFont("Tahoma", 9, SWT.BOLD);
				}
				return null;
			}

			
		};
		
		toolBoxViewer.setOnlyDisplayTree(true);
		toolBoxViewer.setLabelProvider(lp);
		// The palette is loaded and fully expanded once; later changes only switch record
		// visibility through reInitPallette.
		toolBoxViewer.setDataset(createPaletteDataSet());
		toolBoxViewer.expandAll();
		leftSash.setWeights(new int[] { 3, 2 });
		// The left column takes one fifth of the width and the design area four fifths.
		rootSashForm.setWeights(new int[] { 1, 4 });

		treePanel.setDesignPanel(editorContainer.getMainDesignPanel());
		propertyEditor.setDesignPanelContainer(editorContainer);
		treePanel.getTree().addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				updateSelectedElements();
			}
		});

		// Starts dirty polling and pushes the initial tree selection once, so the editors reflect
		// the starting state before any click.
		startDirtyPolling();
		updateSelectedElements();
	}

	public Tree getToolBoxTree() {
		return toolBoxViewer.getTree();
	}

	public DataSetTreeViewer getToolBoxViewer() {
		return toolBoxViewer;
	}

	/**
	 * Catalogs with a non-empty "order" come first, keyed in a TreeMap by order padded to two
	 * characters, then name, then index. Example: orders "2", "10" and "1" give keys "02-…",
	 * "10-…" and "01-…", which sort to 01, 02, 10. Orders of three or more characters compare as
	 * text, so "100" sorts before "20". The index suffix stops equal keys from overwriting each
	 * other. Catalogs without an order follow in their original order, and the input list is left
	 * unchanged.
	 */
	public List<Element> sortCataLog(List<Element> catalogList) {
		TreeMap<String, Element> result = new TreeMap<String, Element>();

		List<Element> defaultList = new ArrayList<Element>();
		for (int i = 0; i < catalogList.size(); i++) {
			Element catalog = catalogList.get(i);
			String order = catalog.attributeValue("order");
			if (order == null || order.equals(""))
				defaultList.add(catalog);
			else {
				if (order.length() == 1)
					order = "0" + order;
				result.put(order + "-" + catalog.attributeValue("name") + "-" + i, catalog);
			}

		}
		Collection<Element> sortValues = result.values();

		List<Element> list = new ArrayList<Element>();

		Iterator<Element> iterator = sortValues.iterator();
		while (iterator.hasNext()) {
			Element next = iterator.next();
			list.add(next);
		}

		list.addAll(defaultList);

		return list;

	}

	// 组织DATASET
	private DataSet createPaletteDataSet() {
		// The values in each record array follow this column order: text, name, image, type,
		// design-view, tag-type, tip. Groups get type "catalog" and components get an empty type,
		// which is how every palette handler tells the two apart.
		DataSet dataSet = new DataSet();
		dataSet.setDisplayStyle(1);
		dataSet.addColumn("text", "text", "string").setTreeColumn(true).setSearchField(true);
		dataSet.addColumn("name", "name", "string").setVisible(false).setSearchField(true);
		dataSet.addColumn("image", "image", "string").setVisible(false);
		dataSet.addColumn("type", "type", "string").setVisible(false);
		dataSet.addColumn("design-view", "design-view", "string").setVisible(false);
		dataSet.addColumn("tag-type", "type", "string").setVisible(false);
		dataSet.addColumn("tip", "tip", "string").setVisible(false);// tip保持原数据

		// The designer config is looked up from the studio root path of the file being edited.
		XuiDesignerConfig designConfig = XuiDesignerConfig.getConfing(StudioConfig.getRootPath(getDataModel().getFilePath()));
		List<Element> items = designConfig.getCatalogList();
		items = sortCataLog(items);
		Map<String, DataRecord> groups = new HashMap<String, DataRecord>();
		for (Iterator<Element> iterator = items.iterator(); iterator.hasNext();) {
			Element catalog = iterator.next();
			String name = catalog.attributeValue("name");
			String label = catalog.attributeValue("label");
			String designView = catalog.attributeValue("design-view");
			if (label == null || label.equals("")) {
				label = name;
			}
			// Catalogs that share a name share one group record: the first one's label and
			// design-view are kept, and later catalogs only add items to it.
			DataRecord group = groups.get(name);
			if (group == null) {
				group = dataSet.addRecord(new Object[] { label, name, "icons/xui_icons/folder.gif", "catalog", designView, "", label });
				groups.put(name, group);
			}
			List<Element> catalogItems = (List<Element>) (List) catalog.selectNodes("item");
			for (Iterator<Element> item_iterator = catalogItems.iterator(); item_iterator.hasNext();) {
				Element i = (Element) item_iterator.next();
				String component_name = i.attributeValue("component-name");
				String tagType = i.attributeValue("tag-type");
				String itemDesignView = i.attributeValue("design-view");

				// An item whose component-name has no element config is skipped entirely,
				// including its designViewMap entry.
				Element componentConfig = designConfig.getXuiElementConfigByName(component_name);
				if (componentConfig != null) {
					String icon = componentConfig.attributeValue("icon");
					// 配置了base-path时，图标路径放在该目录的img下
					String basePath = componentConfig.attributeValue("base-path");

					if (basePath != null && !basePath.equals("")) {
						// Example: base-path "ext/grid" and icon "grid.png" give
						// "ext/grid/img/grid.png".
						icon = basePath + "/img/" + icon;
					}
					// 收集标签对应的设计器类型
					if (!CommonUtil.isEmpty(itemDesignView)) {
						designViewMap.put(name + "|" + component_name, itemDesignView);
					}
					// item配置了label时用作显示名，tip保持组件名
					String tip = null;
					String customLabel = i.attributeValue("label");
					String componentDesignConfigName = componentConfig.attributeValue("name");
					tip = componentDesignConfigName;
					// With no label on the item, the display name is the config name after its
					// last '#', else after its last '/', else the whole name. Examples: "a/b#Grid"
					// gives "Grid" and "ui/button" gives "button".
					if (customLabel == null || customLabel.equals("")) {
						customLabel = componentDesignConfigName;// 名字带#号的。

						 int charIndex
						 = componentDesignConfigName.lastIndexOf("#");
						 if (charIndex != -1) {
						 customLabel = componentDesignConfigName.substring(charIndex
						 + 1);
						 } else {// 名字带/号的
						 charIndex =
						 componentDesignConfigName.lastIndexOf("/");
						 if (charIndex != -1) {
						 customLabel = componentDesignConfigName.substring(charIndex
						 + 1);
						 }
						 }

					}
					// Built with the group record as its second argument, which is its only link
					// into the dataset; nothing else keeps the new record.
					new DataRecord(new Object[] { customLabel, componentDesignConfigName, icon, "", itemDesignView, tagType, tip }, group);
				}

			}
		}

		return dataSet;
	}


	

	/**
	 * A selected folder element contributes its direct non-folder children instead of itself, and
	 * contains() removes duplicates. The first selection clears an element's new flag and
	 * refreshes its row. If nothing selected yields a leaf element, the three views keep their
	 * previous elements.
	 */
	private void updateSelectedElements() {
		TreeItem[] items = treePanel.getTree().getSelection();
		List<XuiElement> elements = new ArrayList<XuiElement>();
		if (items.length > 0) {
			for (TreeItem item : items) {
				XuiElement xuiElement = (XuiElement) item.getData();
				if (xuiElement.isNew()) {
					xuiElement.setNew(false);
					treePanel.getTreeViewer().update(xuiElement, null);
				}
				if (xuiElement.isDir()) {
					for (XuiElement child : xuiElement.getChildren()) {
						if (!child.isDir() && !elements.contains(child)) {
							elements.add(child);
						}
					}
				} else {
					if (!elements.contains(xuiElement)) {
						elements.add(xuiElement);
					}
				}
			}
			if (elements.size() < 1)
				return;

			propertyEditor.setXuiElements(elements);
			eventEditor.setXuiElements(elements);
			editorContainer.setXuiElements(elements);
		}
	}

	/**
	 * Empty filter text shows everything. "rich" or "quick" filters on tag-type, and records with
	 * no tag-type stay visible. Any other text is a case-sensitive substring match on "name"; for
	 * example, "Grid" matches "ui/DataGrid" but not "ui/datagrid".
	 */
	private void applyFilter(DataRecord record) {
		String searchStr = this.filterCombo.getText();
		if (CommonUtil.isEmpty(searchStr)) {
			record.setVisible(true);
		} else if (!searchStr.equals("rich") && !searchStr.equals("quick")) {
			String name = record.getString("name");
			if (name.contains(searchStr)) {
				record.setVisible(true);
			} else {
				record.setVisible(false);
			}
		} else {
			record.setVisible(true);
			String type = record.getString("tag-type");
			if (!CommonUtil.isEmpty(type)) {
				if (type.equals(searchStr)) {
					record.setVisible(true);
				} else {
					record.setVisible(false);
				}
			}
		}
	}

	/**
	 * 根据编辑器的切换，重新初始化画板内容。
	 */
	public void reInitPallette() {
		// 清理原来的报表数据源树
		removeDataSourcePallette();
		// Report data source groups are removed first, so they never pile up. The visibility rules
		// below then depend on the kind of panel shown now.
		DataSet dataSet = toolBoxViewer.getDataset();
		List<DataRecord> groupList = dataSet.getData();
		if (editorContainer.getCurrentDesignPanel() instanceof ExcelDesignPanel) {
			// only the excel pallette records stay visible
			for (DataRecord group : groupList) {
				group.setVisible(false);
				List<DataRecord> newList = group.getChildList();
				if ("excel".equals(group.getString("design-view"))) {
					group.setVisible(true);
					for (DataRecord item : newList) {
						item.setVisible(true);
						applyFilter(item);
					}	
					continue;
				}
				// In this branch a group appears as soon as one item has design-view "excel", even
				// if applyFilter then hides that item.
				boolean hasChild = false;
				for (DataRecord item : newList) {
					item.setVisible(false);
					if ("excel".equals(item.getString("design-view"))) {
						item.setVisible(true);
						applyFilter(item);
						hasChild = true;
					}
				}
				if (hasChild) {
					group.setVisible(true);
				}

			}
		} else if (editorContainer.getCurrentDesignPanel() instanceof ReportDesignPanel) {
			// 隐藏掉xui设计器的面板
			for (DataRecord group : groupList) {
				// Every configured group is hidden here, and the report panel adds its own palette
				// records to the same dataset.
				group.setVisible(false);
			}
			((ReportDesignPanel) editorContainer.getCurrentDesignPanel()).createPalette(dataSet);
		} else {
			// reset
			for (DataRecord group : groupList) {
				group.setVisible(true);
				List<DataRecord> newList = group.getChildList();
				for (DataRecord item : newList) {
					item.setVisible(true);
					applyFilter(item);
				}
			}

		}
		// refresh and expandAll make the viewer show the changed visibility flags.
		toolBoxViewer.refresh();
		toolBoxViewer.expandAll();

	}

	/**
	 * 移除报表的数据源类的工具项目。
	 */
	public void removeDataSourcePallette() {
		try {
			// Matching records are collected first and removed afterwards, so the dataset's list
			// is not changed while the loop walks it. A record matches if it has "reportDir" user
			// data or text starting with "datasource:". Any exception is logged and not rethrown.
			List<DataRecord> removed = new ArrayList<DataRecord>();
			DataSet dataSet = toolBoxViewer.getDataset();
			for (DataRecord distDir : dataSet.getData()) {
				if (distDir.getUserData("reportDir") != null || distDir.getString("text").startsWith("datasource:")) {
					removed.add(distDir);
				}
			}
			for (DataRecord dir : removed) {
				dataSet.remove(dir);
			}
		} catch (Exception e) {
			LogUtil.error("xui设计器：删除数据源类的工具项出错。", e);
		}
	}

	public void setDocument(IDocument document) {
		treePanel.setDocument(document);
		// Picks a filter entry by index from the name of the first root child: "model" picks 1 and
		// "modelQ" picks 2. With no children or any other name, the combo is left as it is.
		List<XuiElement> catalogs = dataModel.getRootElement().getChildren();
		if (catalogs.size() > 0) {
			if ("model".equals(catalogs.get(0).getName())) {
				filterCombo.select(1);
			} else if ("modelQ".equals(catalogs.get(0).getName())) {
				filterCombo.select(2);
			}
		}
	}

	@Override
	public void setFocus() {
	}

	// ==============================================================================================================
	// IEditorPart
	// 实现==============================================================================================================

	public void setDirty(boolean isDirty) {
		// Writes the flag into the model and notifies the workbench at once, rather than waiting
		// for the polling tick.
		this.dataModel.setDirty(isDirty);
		firePropertyChange(IEditorPart.PROP_DIRTY);
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// Saving is handed entirely to the design panel container.
		editorContainer.doSave();
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// No check is made on the input type here, but getFilePath and dispose later cast it to
		// FileEditorInput.
		setPartName(input.getName());
		setSite(site);
		setInput(input);
	}

	@Override
	public boolean isDirty() {
		// Returns false before createPartControl has created the model and after dispose has
		// released it.
		if (dataModel != null) {
			return dataModel.isDirty();
		} else {
			return false;
		}
	}

	@Override
	protected void setInput(IEditorInput input) {
		super.setInput(input);
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	private void updateLayoutBounds() {
		// The editor's width depends only on editorMaximized. Example with width 1000: maximized
		// gives 990, otherwise 790.
		if (!editorMaximized) {
			editorContainer.setBounds(0, 0, containerWidth - sashWidth - sidePanelWidth, containerHeight);
		} else {
			editorContainer.setBounds(0, 0, containerWidth - sashWidth, containerHeight);
		}
	}

	/**
	 * Runs later on the UI thread through asyncExec and repositions at once. "isShow" fires before
	 * sidePanelShown changes, and PropertyChangeSupport skips the event when the old and new
	 * values are equal.
	 */
	private void animateSidePanel(final boolean show) {
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				propertyChangeSupport.firePropertyChange("isShow", sidePanelShown, show);
				if (show) {
					sash.setBounds(containerWidth - sashWidth - sidePanelWidth, 0, sashWidth, containerHeight);
					toggleCanvas.setBounds(containerWidth - sashWidth - sidePanelWidth, 0, sashWidth, toggleHeight);
					toolBoxComposite.setBounds(containerWidth - sidePanelWidth, 0, sidePanelWidth, containerHeight);
					// When the editor is maximized its bounds stay unchanged, so the shown toolbox
					// overlaps it.
					if (!editorMaximized) {
						editorContainer.setBounds(0, 0, containerWidth - sashWidth - sidePanelWidth, containerHeight);
					}
					sidePanelShown = true;
				} else {
					sash.setBounds(containerWidth - sashWidth, 0, sashWidth, containerHeight);
					toggleCanvas.setBounds(containerWidth - sashWidth, 0, sashWidth, toggleHeight);
					// Hiding puts the toolbox at x = containerWidth, just outside the client area,
					// and leaves the editor bounds unchanged.
					toolBoxComposite.setBounds(containerWidth, 0, sidePanelWidth, containerHeight);
					sidePanelShown = false;
				}
				
			}
		});
	}

	public void updateCSSFile() {
		// Sends the model's CSS file paths to the designer's script through the "loadCSS" method.
		List<String> cssFilePaths = dataModel.getCssFilePaths();
		Map<String, Object> options = new HashMap<String, Object>();
		options.put("cssFilePaths", cssFilePaths);
		dataModel.getDesigner().executeJSMethod("0", "loadCSS", options);
	}

	private void cancelAutoHide() {
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				// Deferred with asyncExec; only a panel shown over a maximized editor has a hide
				// job to cancel.
				if (sidePanelShown && editorMaximized && hideJob != null) {
					hideJob.cancel();
				}
			}
		});
	}

	private void autoHide() {
		// Queues ToolboxAutoHideRunnable with this part on the UI thread; what hiding does is
		// decided there.
		Display.getDefault().asyncExec(new ToolboxAutoHideRunnable(this));
	}

	/**
	 * Both bounds are inclusive. Example with w 200 and h 400: (200, 400) is inside, while (201,
	 * 0) and (-1, 5) are outside.
	 */
	private boolean isInside(int x, int y, int w, int h) {
		if (x >= 0 && x <= w && y >= 0 && y <= h) {
			return true;
		} else {
			return false;
		}

	}

	public IDesignPanel getCurrentDesignPanel() {
		return editorContainer.getCurrentDesignPanel();
	}

	/**
	 * 让{@link ExcelDesignPanel}失效。
	 */
	public void deactiveExcelPanel() {
		editorContainer.deactiveExcelPanel();
	}

	/**
	 * Static entry point that forwards the show flag to the private animateSidePanel.
	 */
	static void access$600(XuiEditorPart part, boolean z) {
		part.animateSidePanel(z);
	}

	// 工具箱窄边
	private class PaletteToggleCanvas extends Canvas {

		private LightweightSystem lightweightSystem;

		public PaletteToggleCanvas(Composite parent) {
			super(parent, SWT.NO_REDRAW_RESIZE | SWT.NO_BACKGROUND);
			initToggleButton();
			initAccessibility();
		}

		@Override
		public Point computeSize(int wHint, int hHint, boolean changed) {
			// Dimension.union keeps the larger width and height, so each hint acts as a minimum.
			// Example: preferred 10x24 with hints 20 and -1 gives 20x24.
			Dimension preferredSize = lightweightSystem.getRootFigure().getPreferredSize(wHint, hHint);
			preferredSize.union(new Dimension(wHint, hHint));
			return new Point(preferredSize.width, preferredSize.height);
		}

		private int getArrowDirection() {
			if (sidePanelShown) {
				return PositionConstants.WEST;
			}
			return PositionConstants.EAST;
		}

		private String getToggleTooltip() {
			if (sidePanelShown) {
				return "显示";
			}
			return "隐藏";
		}

		private void initToggleButton() {
			this.setCursor(SharedCursors.ARROW);

			lightweightSystem = new LightweightSystem();
			lightweightSystem.setControl(this);

			final TriangleButton arrowButton = new TriangleButton(getArrowDirection());
			// The constructor's direction is dropped, because arrow is still null when the
			// constructor calls setArrowDirection; this line gives the arrow its first direction,
			// east.
			arrowButton.setArrowDirection(PositionConstants.EAST);
			arrowButton.setRolloverEnabled(true);
			arrowButton.setBorder(new ButtonBorder(ButtonBorder.SCHEMES.TOOLBAR));
			// When the editor is not maximized, a click maximizes it, widens the editor and hides
			// the panel. When it is maximized and the panel is shown, a click hides the panel.
			// When it is maximized and the panel is hidden, a click restores the normal width and
			// shows the panel.
			arrowButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent event) {
					sash.setFocus();
					if (editorMaximized) {
						if (sidePanelShown) {
							animateSidePanel(false);
						} else {
							editorMaximized = !editorMaximized;
							updateLayoutBounds();

							animateSidePanel(true);
						}
					} else {
						editorMaximized = !editorMaximized;
						updateLayoutBounds();
						animateSidePanel(false);
					}
				}
			});

			// Every "isShow" event sets the arrow direction and tooltip again from the current
			// value of sidePanelShown.
			propertyChangeSupport.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if (evt.getPropertyName().equals("isShow")) {
						arrowButton.setArrowDirection(getArrowDirection());
						setToolTipText(getToggleTooltip());
					}

				}
			});
			lightweightSystem.setContents(arrowButton);
		}

		private void initAccessibility() {
			// The description comes from the GEF palette messages, help repeats the description,
			// and the accessible name is the current tooltip.
			getAccessible().addAccessibleListener(new AccessibleAdapter() {
				public void getDescription(AccessibleEvent e) {
					e.result = PaletteMessages.ACC_DESC_PALETTE_BUTTON;
				}

				public void getHelp(AccessibleEvent e) {
					getDescription(e);
				}

				public void getName(AccessibleEvent e) {
					e.result = getToolTipText();
				}
			});
			getAccessible().addAccessibleControlListener(new AccessibleControlAdapter() {
				public void getRole(AccessibleControlEvent e) {
					e.detail = 0x2b;
				}
			});
		}

		private class TriangleButton extends org.eclipse.draw2d.Button {

			private Triangle arrow;

			public TriangleButton(int direction) {
				setArrowDirection(direction);
				arrow = new Triangle();
				arrow.setOutline(true);
				arrow.setBackgroundColor(PaletteColorUtil.WIDGET_LIST_BACKGROUND);
				arrow.setForegroundColor(PaletteColorUtil.WIDGET_DARK_SHADOW);
				setContents(arrow);
			}

			public void setArrowDirection(int direction) {
				if (arrow != null)
					arrow.setDirection(direction);
			}

			protected void layout() {
				Rectangle bounds = getBounds();
				// Centers the arrow inside the button. Example: bounds (0, 0, 10, 24) have center
				// (5, 12); shifting by -3 and -5 gives top-left (2, 7) with size 6x11.
				arrow.setBounds(new Rectangle(bounds.getCenter().getTranslated(-arrowSize.width / 2, -arrowSize.height / 2), arrowSize));
			}

			@Override
			protected void paintFigure(Graphics graphics) {
				super.paintFigure(graphics);

				graphics.pushState();

				// SINGLETON is a shared scratch rectangle, so its value is read only within this
				// paint call.
				Rectangle r = Rectangle.SINGLETON;
				r.setBounds(getBounds());

				graphics.setForegroundColor(PaletteColorUtil.WIDGET_BACKGROUND);
				graphics.setBackgroundColor(PaletteColorUtil.WIDGET_BACKGROUND);
				// The gradient's two colors are the same widget background, so the fill comes out
				// flat; the push and pop keep those colors from leaking into the line drawn next.
				graphics.fillGradient(r, true);

				graphics.popState();

				graphics.setForegroundColor(PaletteColorUtil.WIDGET_NORMAL_SHADOW);
				// Draws a shadow line one pixel above the bottom edge.
				graphics.drawLine(r.getBottomLeft().getTranslated(0, -1), r.getBottomRight().getTranslated(0, -1));
			}
		}
	}

	/**
	 * The size TriangleButton.layout gives the arrow when centering it.
	 */
	private static final Dimension arrowSize = new Dimension(6, 11);

	// layout分配组件
	class EditorLayout extends Layout {
		protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
			return null;
		}

		/**
		 * Copies the client area into the shared size fields and places the children with the same
		 * formulas as animateSidePanel, but immediately. Example with 1000 wide, shown and not
		 * maximized: editor 790, sash and toggle at 790, toolbox from 800 to 1000. When hidden,
		 * the toolbox sits at 1000.
		 */
		protected void layout(Composite composite, boolean flushCache) {
			org.eclipse.swt.graphics.Rectangle bounds = composite.getClientArea();
			containerWidth = bounds.width;
			containerHeight = bounds.height;
			if (editorMaximized) {
				editorContainer.setBounds(0, 0, containerWidth - sashWidth, containerHeight);
			} else if (sidePanelShown) {
				editorContainer.setBounds(0, 0, containerWidth - sashWidth - sidePanelWidth, containerHeight);
			} else {
				editorContainer.setBounds(0, 0, containerWidth - sashWidth, containerHeight);
			}
			if (sidePanelShown) {
				sash.setBounds(containerWidth - sashWidth - sidePanelWidth, 0, sashWidth, containerHeight);
				toggleCanvas.setBounds(containerWidth - sashWidth - sidePanelWidth, 0, sashWidth, toggleHeight);
				toolBoxComposite.setBounds(containerWidth - sidePanelWidth, 0, sidePanelWidth, containerHeight);
			} else {
				sash.setBounds(containerWidth - sashWidth, 0, sashWidth, containerHeight);
				toggleCanvas.setBounds(containerWidth - sashWidth, 0, sashWidth, toggleHeight);
				toolBoxComposite.setBounds(containerWidth, 0, sidePanelWidth, containerHeight);
			}

		}
	}

}
