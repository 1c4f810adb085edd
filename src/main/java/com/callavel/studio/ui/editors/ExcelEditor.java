/*
 * Embeds an Excel workbook in an Eclipse editor as an in-place OLE object and saves it back
 * through OLE automation. createPartControl opens the input file into an OleClientSite and starts
 * a 100 ms timer that polls the workbook's Saved property on the UI thread to keep the dirty flag
 * current. It then reads the first .udl file in the workbook's folder into a LayoutNode tree. A
 * page-wide part listener shows the OLE client when this editor becomes active and ends in-place
 * editing when it loses activation. dispose removes the listener, releases the OLE objects and
 * cancels the timer.
 */
package com.callavel.studio.ui.editors;

import com.callavel.studio.util.FileHelper;
import com.callavel.studio.util.SWTResourceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.ole.win32.OLE;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.OleClientSite;
import org.eclipse.swt.ole.win32.OleFrame;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;

public class ExcelEditor extends EditorPart {

	/**
	 * RGB background painted by the OLE frame around the embedded workbook.
	 */
	private final Color backgroundColor = SWTResourceManager.getColor(146, 190, 226);

	private OleFrame oleFrame;
	/**
	 * Created together with oleAutomation in loadDocument; both stay null when the input is not an
	 * existing file, which is why dispose, activateClient and isSaved check for null.
	 */
	private OleClientSite oleClientSite;
	private OleAutomation oleAutomation;// ActiveX自动化服务

	/**
	 * Negation of the workbook's Saved property, written only by refreshDirty and returned by
	 * isDirty.
	 */
	private boolean dirty;
	private Timer refreshTimer;

	@Override
	public void dispose() {
		// The listener was added to the page in init, so it is removed from the same page here;
		// the null checks skip removal when there is no site or page.
		if ((getSite() != null) && (getSite().getPage() != null))
			getSite().getPage().removePartListener(partListener);
		// The automation object is released before the client site it was built on, and the timer
		// is cancelled so no further refresh is scheduled.
		if (oleAutomation != null)
			oleAutomation.dispose();
		if (oleClientSite != null)
			oleClientSite.dispose();
		if (refreshTimer != null)
			refreshTimer.cancel();
		super.dispose();
	}

	public void createPartControl(Composite parent) {
		oleFrame = new OleFrame(parent, SWT.NONE);
		oleFrame.setBackground(backgroundColor);
		// Fills both directions and spans three grid columns.
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 3;
		oleFrame.setLayoutData(gd);

		IEditorInput input = this.getEditorInput();
		// Only an existing file input gets a workbook; otherwise the frame stays empty and doSave
		// finds the same condition false and does nothing.
		if ((input instanceof FileEditorInput) && (input.exists())) {
			IPath p = ((FileEditorInput) input).getPath();
			File file = p.toFile();
			loadDocument(file);
			buildViewTree();
			onLoaded();
		}
	}

	public boolean isDirty() {
		return dirty;
	}

	public void doSave(IProgressMonitor monitor) {
		IEditorInput input = this.getEditorInput();

		if ((input instanceof FileEditorInput) && (input.exists())) {
			IPath p = ((FileEditorInput) input).getPath();
			File file = new File(p.toFile().getAbsolutePath());

			// Resolves the dispatch id of the workbook's save-as method by name; a null result
			// means the name was not resolved, and an error dialog is shown instead of saving.
			int ids[] = oleAutomation.getIDsOfNames(new String[] { "Saveas" });
			if (ids != null) {
				int saveId = ids[0];

				// Two arguments: the absolute target path and a format code, passed as given.
				Variant[] saveVariant = new Variant[2];
				saveVariant[0] = new Variant(file.getAbsolutePath());
				saveVariant[1] = new Variant(46);

				// 如果文件存在，先移到临时备份，保存成功后删除
				File backup = null;
				// An existing file is moved aside first. createTempFile reserves a unique name in
				// the same folder, the empty temp file is deleted so renameTo can take that name,
				// and a failed rename or an IOException leaves backup null so nothing is restored
				// later.
				if (file.exists()) {
					try {
						backup = File.createTempFile("~" + file.getName(), ".bak", file.getParentFile());
						backup.delete();
						if (!file.renameTo(backup))
							backup = null;
					} catch (IOException e) {
						backup = null;
					}
				}

				Variant result = null;
				// invoke returns null when the call fails; the finally block then deletes whatever
				// was written and renames the backup back, and it does the same if invoke throws.
				// On success the backup is deleted.
				try {
					result = oleAutomation.invoke(saveId, saveVariant);
				} finally {
					if (backup != null) {
						if (result == null) {
							file.delete();
							backup.renameTo(file);
						} else {
							backup.delete();
						}
					}
				}
			} else {
				MessageDialog.openError(getSite().getShell(), "错误提示", "保存失败,有可能是Excel单元格没有失去焦点!");
			}
		}
	}

	/**
	 * Does nothing; isSaveAsAllowed returns false.
	 */
	public void doSaveAs() {
	}

	/**
	 * 激活客户端
	 */
	private void activateClient() {
		// Returns early before a workbook is loaded or after the frame is disposed.
		// clientActivated makes the show verb run once per activation, until onPartDeactivated
		// clears the flag.
		if (oleClientSite == null || oleFrame == null || oleFrame.isDisposed())
			return;
		if (!clientActivated) {
			oleClientSite.doVerb(OLE.OLEIVERB_SHOW);
			clientActivated = true;
		}
	}

	/**
	 * Registered on the whole page, so it gets events for every part there; the handlers compare
	 * the part with this editor.
	 */
	private IPartListener partListener = new IPartListener() {
		public void partActivated(IWorkbenchPart part) {
			onPartActivated(part);
		}

		public void partBroughtToTop(IWorkbenchPart part) {
		}

		public void partClosed(IWorkbenchPart part) {
		}

		public void partDeactivated(IWorkbenchPart part) {
			onPartDeactivated(part);
		}

		public void partOpened(IWorkbenchPart part) {
		}
	};

	/**
	 * partActive lets deactivation act only after a matching activation; clientActivated records
	 * that the show verb has already been sent.
	 */
	private boolean partActive = false;
	private boolean clientActivated = false;

	/**
	 * 编辑器激活
	 * 
	 * @param part
	 */
	private void onPartActivated(IWorkbenchPart part) {
		if (part == this) {
			activateClient();
			partActive = true;
		}
	}

	/**
	 * 编辑器非激活
	 * 
	 * @param part
	 */
	private void onPartDeactivated(IWorkbenchPart part) {
		// Ends in-place editing and clears both flags so the next activation shows the client
		// again.
		if ((part == this) && partActive) {
			if (oleClientSite != null)
				oleClientSite.deactivateInPlaceClient();

			partActive = false;
			clientActivated = false;
		}
	}

	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// Site and input must be set here because createPartControl, which the workbench calls
		// after init, reads getEditorInput.
		setSite(site);
		setInput(input);
		site.getPage().addPartListener(partListener);
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	public void setFocus() {
	}

	/**
	 * Workbook file kept for buildViewTree, which searches its parent folder and matches its name.
	 */
	private File file;

	/**
	 * 加载文档
	 * 
	 * @param file
	 */
	private void loadDocument(File file) {
		this.file = file;

		// Opening the client site from the file embeds the workbook; the automation object is
		// bound to that site and serves doSave and isSaved.
		oleClientSite = new OleClientSite(oleFrame, SWT.NONE, file);// 打开excel
		oleAutomation = new OleAutomation(oleClientSite);// 与excel进行连接

		setPartName(getEditorInput().getName());
		// 定时获取脏标志
		refreshTimer = new Timer();
		// First run at once, then every 100 ms on the timer's own thread.
		refreshTimer.schedule(new RefreshTask(), 0, 100);
	}

	/**
	 * 判断是否保存
	 * 
	 * @return
	 */
	private boolean isSaved() {
		// A missing automation object or an unresolved property name counts as not saved, so the
		// editor then shows as dirty.
		if (oleAutomation == null)
			return false;
		// 属性
		int ids[] = oleAutomation.getIDsOfNames(new String[] { "Saved" });
		if (ids == null || ids.length == 0)
			return false;
		int saveId = ids[0];
		Variant v = oleAutomation.getProperty(saveId);
		return v.getBoolean();
	}

	private class RefreshTask extends TimerTask {
		public RefreshTask() {
		}

		public void run() {
			// The timer thread must not touch SWT or OLE, so the check is posted to the UI thread
			// with asyncExec; any exception from refreshDirty is swallowed so later ticks keep
			// running.
			Display display = Display.getDefault();
			if (display == null)
				return;
			// 异步执行
			display.asyncExec(new Runnable() {
				public void run() {
					if (Display.getCurrent().isDisposed())
						return;
					try {
						refreshDirty();
					} catch (Exception e) {
						// ignore
					}
				}
			});
		}
	}

	private void refreshDirty() {
		boolean b = isSaved();
		boolean bold = dirty;

		// Example: dirty was false and Saved now reads false, so b == bold, dirty becomes true and
		// PROP_DIRTY fires once; on the next tick Saved is still false, bold is true, and nothing
		// fires.
		dirty = !b;// 是否修改过
		// 已保存状态与旧的脏标志相同，说明脏标志发生了变化
		if (b == bold) {
			firePropertyChange(IEditorPart.PROP_DIRTY);
		}
	}

	private void onLoaded() {
	}

	private File findUdlFile(File dir) {
		// Returns the first child whose lower-cased name ends in .udl, skipping a file named
		// exactly .udl; which one is first depends on listFiles, whose order is unspecified.
		File[] children = dir.listFiles();

		for (int i = 0; i < children.length; i++) {
			String name = children[i].getName().toLowerCase();
			if (!name.equals(".udl") && name.endsWith(".udl")) {
				return children[i];
			}
		}
		return null;
	}

	/**
	 * Name and value of one XML attribute, stored in LayoutNode.attributes.
	 */
	class NameValue {
		String name;
		String value;

		public NameValue(String name, String value) {
			this.name = name;
			this.value = value;
		}

	}

	/**
	 * Node of the tree built by collectViews; type is set to window, view or subwindow, and
	 * control nodes keep the default.
	 */
	class LayoutNode {
		private String name = "";
		private String title = "";
		private String type = "control";
		private LayoutNode parent;
		private List<LayoutNode> children = new ArrayList<LayoutNode>();
		private ArrayList attributes = new ArrayList();

		public LayoutNode(String name) {
			this.name = name;
		}

		public void setParent(LayoutNode parent) {
			this.parent = parent;
		}

		public void setType(String type) {
			this.type = type;
		}

		/**
		 * Also sets the child's back-link to this node.
		 */
		public void addChild(LayoutNode node) {
			children.add(node);
			node.setParent(this);
		}

		public void addAttribute(String name, String value) {
			NameValue nv = new NameValue(name, value);
			attributes.add(nv);
		}
	}

	private void buildViewTree() {
		// Finds the layout element under screen/window whose src equals the workbook's file name,
		// climbs to its nearest window ancestor and builds the tree from there; any read or query
		// failure is printed and no tree is built.
		File udlFile = findUdlFile(file.getParentFile());
		if (udlFile != null) {
			try {
				Document udlDoc = FileHelper.getDocumentByPath(udlFile);

				String fname = file.getName();

				Element e = (Element) udlDoc.selectSingleNode("screen/window//layout[@src=\"" + fname + "\"]");
				Element wnd = findWindowAncestor(e);
				if (wnd != null) {
					LayoutNode root = new LayoutNode("window");
					root.setType("window");
					collectViews(root, wnd);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	private void collectViews(LayoutNode parentNode, Element wnd) {

		// Views without a control child get no node. A control needs a name attribute to get a
		// node, and then all its attributes, name included, are copied in the order dom4j lists
		// them.
		List vs = wnd.selectNodes("view");// 查寻视图节点
		for (Element v : (List<Element>) vs) {
			List ctls = v.selectNodes("control");// 查寻控件
			if (ctls.size() > 0) {// 若存在控件
				LayoutNode vn = new LayoutNode(v.attributeValue("name"));// 在构建树中添加视图
				vn.setType("view");

				parentNode.addChild(vn);
				for (Element ctl : (List<Element>) ctls) {
					String name = ctl.attributeValue("name");// 控件名称
					if (name != null) {
						LayoutNode cn = new LayoutNode(name);// 在构建树中添加控件

						vn.addChild(cn);

						List alist = ctl.attributes();// 控件属性
						for (int i = 0; i < alist.size(); i++) {
							Attribute a = (Attribute) alist.get(i);
							cn.addAttribute(a.getName(), a.getValue());
						}
					}
				}
			}
		}

		// Each subwindow gets its own node and recurses, so views under subwindows at any depth
		// are collected; each level queries only direct children.
		List sws = wnd.selectNodes("subwindow");
		for (Element v : (List<Element>) sws) {
			LayoutNode sn = new LayoutNode(v.attributeValue("name"));// 在构建树中添加子窗口
			sn.setType("subwindow");

			parentNode.addChild(sn);
			collectViews(sn, v);// 重复自身操作，子窗口
		}

	}

	/**
	 * Starts from the parent, so e itself is never returned even when it is a window; returns null
	 * for a null e or when no ancestor is named window.
	 */
	private Element findWindowAncestor(Element e) {
		if (e == null)
			return null;
		e = e.getParent();
		while (e != null) {
			if (e.getName().equals("window"))
				return e;
			e = e.getParent();
		}
		return null;
	}
}
