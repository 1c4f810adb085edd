/*
 * Embeds the excel layout's spreadsheet file in an OLE frame and ties its cells to the layout's
 * child components. A cell whose text is #c{xid} holds the child with that xid. setEditorPart must
 * run first: it registers the part listener, and activateClient and setXuiElements dereference
 * editorPart. The first setXuiElements call resolves the file, creates the OLE sites and starts a
 * one-second dirty poll; later calls only move the cell selection. Selection changes in the sheet
 * come back through cellSelected, which either places a pending palette component in the cell or
 * selects the component named in it.
 */
package com.callavel.studio.ui.editors.xui.designpanel;

import com.callavel.studio.ui.editors.util.ole.ExcelApplication;
import com.callavel.studio.ui.editors.util.ole.ExcelCell;
import com.callavel.studio.ui.editors.util.ole.ExcelSheet;
import com.callavel.studio.ui.editors.xui.XuiEditorPart;
import com.callavel.studio.ui.editors.xui.XuiElement;
import com.callavel.studio.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.ole.win32.OLE;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.OleClientSite;
import org.eclipse.swt.ole.win32.OleControlSite;
import org.eclipse.swt.ole.win32.OleEvent;
import org.eclipse.swt.ole.win32.OleFrame;
import org.eclipse.swt.ole.win32.OleListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * excel布局(excelLayout)的设计面板：用OLE内嵌excel编辑布局的src文件(与.w同目录)。
 * 单元格内容为#c{xid}时表示该单元格放置的组件；工具箱选中组件后点击单元格，在excel布局下创建组件并放入该单元格。
 */
public class ExcelDesignPanel extends Composite implements IDesignPanel {
	private XuiEditorPart editorPart;
	private XuiElement layoutElement;
	private OleFrame oleFrame;
	private OleClientSite oleClientSite;
	private OleControlSite oleControlSite;
	private OleAutomation oleAutomation;
	private ExcelSheet excelSheet;
	private String src;
	private File excelFile;
	/**
	 * Set by setSelectPalleteItem and cleared by the next cell selection, so one palette pick
	 * creates at most one component.
	 */
	private String pendingPaletteItem;
	private List<XuiElement> currentElements;
	/**
	 * oleActivated records that the in-place client counts as active. verbDone stops OLEIVERB_SHOW
	 * from being sent again until a deactivation resets it.
	 */
	private boolean oleActivated = false;
	private boolean verbDone = false;

	/**
	 * 编辑器激活、失效时激活、停用excel
	 */
	private IPartListener partListener = new IPartListener() {
		public void partActivated(IWorkbenchPart part) {
			activateClient(part);
		}

		public void partBroughtToTop(IWorkbenchPart part) {
		}

		public void partClosed(IWorkbenchPart part) {
		}

		public void partOpened(IWorkbenchPart part) {
		}

		public void partDeactivated(IWorkbenchPart part) {
			deactivateClient(part, false);
		}
	};

	public ExcelDesignPanel(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		oleFrame = new OleFrame(this, SWT.CLIP_CHILDREN);
		oleFrame.setBackground(JFaceColors.getBannerBackground(oleFrame.getDisplay()));
	}

	public void activateClient(IWorkbenchPart part) {
		// Reacts only to the editor that hosts this panel; activation of any other workbench part
		// is ignored.
		if (part == editorPart.getParentEditorPart()) {
			oleActivate();
			oleActivated = true;
		}
	}

	public void deactivateClient(IWorkbenchPart part, boolean force) {
		if (editorPart != null && part == editorPart.getParentEditorPart()) {
			// force deactivates even when this panel never marked itself active. Resetting
			// verbDone lets the next activation show the client again.
			if (oleActivated || force) {
				if (oleClientSite != null) {
					oleClientSite.deactivateInPlaceClient();
				}
				oleActivated = false;
				verbDone = false;
			}
		}
	}

	private void oleActivate() {
		// The client is shown only when this is the panel currently displayed and the parent
		// editor is on page index 1; otherwise nothing happens until a later activation.
		if (editorPart.getCurrentDesignPanel() == this && editorPart.getParentEditorPart().getActivePage() == 1) {
			if (oleClientSite != null && oleFrame != null && !oleFrame.isDisposed() && !verbDone) {
				oleClientSite.doVerb(OLE.OLEIVERB_SHOW);
				verbDone = true;
			}
		}
	}

	public void setEditorPart(XuiEditorPart editorPart) {
		// Only the first editor part is kept, so the part listener is added exactly once.
		if (this.editorPart == null) {
			this.editorPart = editorPart;
			editorPart.getSite().getPage().addPartListener(partListener);
		}
	}

	private void initExcelOle() {
		// Nothing is created once the frame is gone, for example after dispose.
		if (oleFrame == null || oleFrame.isDisposed())
			return;
		try {
			// The client site loads excelFile itself. Automation is built on that client site to
			// reach sheet 1, and the separate control site is handed to the sheet wrapper.
			oleClientSite = new OleClientSite(oleFrame, SWT.NONE, excelFile);
			oleControlSite = new OleControlSite(oleFrame, SWT.NONE, "Excel.Sheet");
			oleAutomation = new OleAutomation(oleClientSite);
			excelSheet = new ExcelApplication(oleAutomation).getSheet(1);
			excelSheet.setControlSite(oleControlSite);
			// Every selection change in the sheet is routed to cellSelected with the active cell.
			excelSheet.addSelectionChange(new OleListener() {
				public void handleEvent(OleEvent event) {
					cellSelected(excelSheet.getActiveCell());
				}
			});
			oleClientSite.setBackground(JFaceColors.getBannerBackground(oleFrame.getDisplay()));
			oleActivate();
			oleActivated = true;
		} catch (SWTException e) {
			LogUtil.error("xui设计器：excel ole创建出错。", e);
		}
	}

	/**
	 * 选中单元格：有待创建的组件时创建并放入单元格，否则选中单元格中的组件
	 */
	private void cellSelected(ExcelCell cell) {
		if (cell == null || layoutElement == null)
			return;
		// A pending palette item takes precedence over selection. It is cleared before creation,
		// so a failed creation is not retried on the next click.
		if (pendingPaletteItem != null && !pendingPaletteItem.equals("")) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("componentName", pendingPaletteItem);
			params.put("parentElementId", layoutElement.getDesignId());
			// paintComponent false makes createComponent skip painting the new element. Creation
			// goes through the undo/redo manager rather than the model directly.
			params.put("paintComponent", false);
			pendingPaletteItem = null;
			XuiElement element = layoutElement.getXuiDataModel().getUndoRedoManager().createComponent(params);
			if (element != null) {
				String xid = element.getProperyValue("xid");
				// Writing the marker links the cell to the new component. For example, xid input1
				// gives the cell text #c{input1}.
				cell.setValue("#c{" + xid + "}");
				editorPart.setDirty(true);
				selectElement(element);
			}
			return;
		}
		String value = cell.getValue();
		if (value != null && value.startsWith("#c{") && value.endsWith("}")) {
			// Strips the three-character prefix #c{ and the closing brace, so #c{input1} yields
			// input1. Only direct children of the layout are searched; no match leaves the
			// selection unchanged.
			String xid = value.substring(3, value.length() - 1);
			for (XuiElement child : layoutElement.getChildren()) {
				if (xid.equals(child.getProperyValue("xid"))) {
					selectElement(child);
					return;
				}
			}
		}
	}

	private void selectElement(XuiElement element) {
		List<XuiElement> elements = new ArrayList<XuiElement>();
		elements.add(element);
		currentElements = elements;
		editorPart.getTreePanel().setSelections(elements);
		editorPart.getPropertyEditor().setXuiElements(elements);
		editorPart.getEventEditor().setXuiElements(elements);
	}

	/**
	 * 轮询excel的修改状态
	 */
	private void startDirtyPolling() {
		// Reschedules itself every 1000 ms through timerExec until the client site is null or
		// disposed. Whenever the OLE client reports changes, it marks the editor dirty.
		final Runnable runnable = new Runnable() {
			public void run() {
				if (oleClientSite == null || oleClientSite.isDisposed())
					return;
				if (oleClientSite.isDirty()) {
					editorPart.setDirty(true);
				}
				oleClientSite.getDisplay().timerExec(1000, this);
			}
		};
		// The first check runs at once, on the calling thread.
		runnable.run();
	}

	public void setXuiElements(List<XuiElement> elements) {
		currentElements = elements;
		if (elements == null || elements.size() == 0)
			return;
		XuiElement element = elements.get(0);
		// The first call with elements sets up the OLE document. Once oleClientSite exists, calls
		// only select the element's cell.
		if (oleClientSite == null) {
			// excel布局元素本身，或布局中的组件
			layoutElement = element.getParentElement() != null && !element.getOriginElement().hasAttribute("src") ? element.getParentElement() : element;
			src = layoutElement.getOriginElement().getAttribute("src");
			String filePath = editorPart.getDataModel().getFilePath().replace("\\", "/");
			// src is resolved against the folder of the .w file. For example, /p/ui/a.w with src
			// layout.xls gives /p/ui/layout.xls. Backslashes are normalised first so lastIndexOf
			// finds the separator.
			excelFile = new File(filePath.substring(0, filePath.lastIndexOf("/")) + "/" + src);
			// When no file exists there, the data model is asked for the file through the parent
			// window.
			if (!excelFile.exists()) {
				excelFile = editorPart.getDataModel().getExcelFileFromParentWindow(src);
			}
			initExcelOle();
			startDirtyPolling();
		} else if (excelSheet != null) {
			String xid = element.getProperyValue("xid");
			// A missing marker cell leaves the sheet selection as it is.
			ExcelCell cell = excelSheet.getCellByValue("#c{" + xid + "}");
			if (cell != null) {
				cell.select();
			}
		}
		if (oleClientSite != null && !oleClientSite.isFocusControl()) {
			oleClientSite.forceFocus();
		}
	}

	public List<XuiElement> getCurrentElements() {
		return currentElements;
	}

	public void setSelectPalleteItem(String item) {
		pendingPaletteItem = item;
	}

	public void doSave() {
		if (oleClientSite == null || excelFile == null)
			return;
		// Saves through a temporary name. The current file is renamed to its path plus .tmp, and
		// the OLE document is written to the original path. The .tmp file is then deleted on
		// success or renamed back on failure.
		File tmpFile = new File(excelFile.getAbsolutePath() + ".tmp");
		excelFile.renameTo(tmpFile);
		if (oleClientSite.save(excelFile, true)) {
			tmpFile.delete();
		} else {
			tmpFile.renameTo(excelFile);
		}
	}

	public String getSrc() {
		return src;
	}

	public void dispose() {
		// Each step is null-checked, so dispose also works when setEditorPart was never called.
		if (editorPart != null && editorPart.getParentEditorPart() != null) {
			IWorkbenchPartSite site = editorPart.getParentEditorPart().getSite();
			if (site != null && site.getPage() != null)
				site.getPage().removePartListener(partListener);
		}
		if (oleControlSite != null)
			oleControlSite.dispose();
		oleFrame.dispose();
		super.dispose();
	}
}
