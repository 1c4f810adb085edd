/*
 * Handles events on the tooltip label built by TableListener, using the item, column and hover
 * event stored on the label. A click is forwarded to the table: the selection is updated,
 * Selection is fired, and the stored hover event is replayed as a MouseDown. A click, the pointer
 * leaving the label, or hovering past the cell's width each dispose the tip, then run the optional
 * callback.
 */
package com.callavel.studio.listener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public  class TooltipLabelListener implements Listener {
	/**
	 * Callback run after each disposal of the tip, for example so the owner can react to the tip
	 * closing.
	 */
	public static abstract class TooltipLabelListener2 {
		public abstract void run();
	};

	private TooltipLabelListener2 callback;

	private boolean isCtrlDown(Event event) {
		return (event.stateMask & SWT.CTRL) != 0;
	}

	public void handleEvent(Event event) {
		Label label = (Label) event.widget;
		Shell shell = label.getShell();
		TableItem tableItem = (TableItem) label.getData("_TableItem_");
		// Unboxing throws if _ColumnIndex_ is missing, so only labels prepared by TableListener
		// may use this listener.
		int colmunIndex = (Integer) label.getData("_ColumnIndex_");
		switch (event.type) {
		case SWT.MouseDown:
			// 把点击转发给表格：更新选择，并通知选择和鼠标按下事件
			Event e1 = new Event();
			e1.item = tableItem;
			Table parentTable = tableItem.getParent();
			TableItem[] newSelection = null;
			// Ctrl toggles the clicked item. With selection [A,B,C], clicking B gives [A,C], and
			// clicking D gives [A,B,C,D]; without Ctrl the selection becomes just the clicked
			// item.
			if (isCtrlDown(event)) {
				TableItem[] selection = parentTable.getSelection();
				for (int i = 0; i < selection.length; i++) {
					if (e1.item.equals(selection[i])) {
						newSelection = new TableItem[selection.length - 1];
						System.arraycopy(selection, 0, newSelection, 0, i);
						System.arraycopy(selection, i + 1, newSelection, i,
								selection.length - i - 1);
						break;
					}
				}
				if (newSelection == null) {
					newSelection = new TableItem[selection.length + 1];
					System.arraycopy(selection, 0, newSelection, 0,
							selection.length);
					newSelection[selection.length] = (TableItem) e1.item;
				}
			} else {
				newSelection = new TableItem[] { (TableItem) e1.item };
			}
			parentTable.setSelection(newSelection);
			parentTable.notifyListeners(SWT.Selection, e1);

			// The stored hover event has table-relative coordinates, so table listeners see a
			// left-button press where the pointer hovered.
			Event tmpEvent = (Event) label.getData("_Event_");
			tmpEvent.button = 1;
			parentTable.notifyListeners(SWT.MouseDown, tmpEvent);

			shell.dispose();
			if(callback != null)
				callback.run();
			break;
		case SWT.MouseExit:
			shell.dispose();
			if(callback != null)
				callback.run();
			break;
		case SWT.MouseHover:
			Rectangle rect = tableItem.getBounds(colmunIndex);
			// event.x is relative to the label, so a hover past the cell's width means the pointer
			// has moved beyond the cell.
			if (event.x > rect.width) {
				shell.dispose();
				if(callback != null)
					callback.run();
			}
			break;
		}
	}

	public TooltipLabelListener2 getLabelListener2() {
		return callback;
	}

	public void setLabelListener2(TooltipLabelListener2 callback) {
		this.callback = callback;
	}
}
