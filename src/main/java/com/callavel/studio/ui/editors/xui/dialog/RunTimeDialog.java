/*
 * Opens a resizable window with no button bar that shows an embedded Chromium browser below a
 * two-item toolbar. createDialogArea lays out the toolbar and browser with a BorderLayout, loads a
 * fixed local address, then queues a one-pixel resize so the browser lays itself out again. The
 * initial size comes from the width and height fields.
 */
package com.callavel.studio.ui.editors.xui.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.symelin.browser.ChromeWindow;
import org.symelin.browser.Chromium;

import swing2swt.layout.BorderLayout;

/**
 * 内嵌浏览器
 */
public class RunTimeDialog extends Dialog {

	/**
	 * Assigned in createDialogArea; the toolbar listeners read it only when clicked, so it is set
	 * by then.
	 */
	private Chromium browser = null;
	
	// 窗口大小
    private int width = 800;
    /**
     * Together with width, this is returned by getInitialSize as the opening size of the window.
     */
    private int height = 500;
	
	public RunTimeDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		final Composite dialogArea = (Composite) super.createDialogArea(parent);
		dialogArea.setLayout(new BorderLayout());
		
        ToolBar toolBar = new ToolBar(dialogArea, SWT.FLAT | SWT.WRAP);
        toolBar.setLayoutData(BorderLayout.NORTH);

        ToolItem backItem = new ToolItem(toolBar, 524288);
        backItem.setText("back");
        backItem.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent arg0) {}
			// The click handler calls reload on the browser.
			public void widgetSelected(SelectionEvent arg0) {
				browser.reload();
			}
        });
        
        ToolItem forwordItem = new ToolItem(toolBar, 524288);
        forwordItem.setText("forword");
        forwordItem.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent arg0) {}
			// The click handler calls forward on the browser.
			public void widgetSelected(SelectionEvent arg0) {
				browser.forward();
			}
        });
	
		Composite container = new Composite(dialogArea, SWT.NONE);
        container.setLayoutData(BorderLayout.CENTER);
        container.setLayout(new FillLayout());
        browser = ChromeWindow.loadUrl(container,"http://localhost:4400/?enableripple=cordova-3.0.0");
 
        // 稍后将区域宽度减1，触发重新布局
		parent.getDisplay().asyncExec(new Runnable(){
			public void run() {
                // The 100 ms sleep runs inside the queued runnable on the display thread, so the
                // window does not respond during it.
                try { Thread.sleep(100); } catch (InterruptedException e) {e.printStackTrace();}
                Point point = dialogArea.getSize();
                point.x -=1;
                dialogArea.setSize(point);
            }
		});		
		
		return dialogArea;
	}
	
	/**
	 * Left empty so the dialog shows no OK or Cancel buttons.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		
	}
	
	/**
	 * 窗口可关闭、最小化、最大化和调整大小
	 */
	@Override
	protected int getShellStyle() {
	    // The returned style replaces the one set by the base dialog's constructor.
	    return SWT.CLOSE | SWT.MIN | SWT.MAX | SWT.RESIZE;
	}
	
	/**
	 * 重写getInitialSize 确定对话框打开时的大小
	 */
	@Override
	protected Point getInitialSize() {
	    return (new Point(width, height));
	}
	
}
