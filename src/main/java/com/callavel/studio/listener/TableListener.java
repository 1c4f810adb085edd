/*
 * Shows a tooltip over a table cell whose text is too wide for it. Dispose, KeyDown and MouseMove
 * close the current tip. MouseHover builds a borderless shell holding one label and attaches the
 * shared TooltipLabelListener to it. The label carries the item, column and hover event, which
 * that listener reads back. tipShell and tipLabel hold the single open tip between events.
 */
package com.callavel.studio.listener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public final class TableListener implements Listener {
	Shell tipShell;

	Label tipLabel;

	Table table;

	TooltipLabelListener labelListener;

	public Label getLabel() {
		return tipLabel;
	}

	public TableListener(Table table, TooltipLabelListener labelListener) {
		this.table = table;
		this.labelListener = labelListener;
	}

	public void handleEvent(Event event) {
		switch (event.type) {
		case SWT.Dispose:
		case SWT.KeyDown:
		case SWT.MouseMove: {
			// No tip is open, so there is nothing to close.
			if (tipShell == null)
				break;
			tipShell.dispose();
			tipShell = null;
			tipLabel = null;
			break;
		}
		case SWT.MouseHover: {
			Point point = new Point(event.x, event.y);
			// getItem returns null when the pointer is over empty table space, and then no tip is
			// made.
			TableItem item = table.getItem(point);
			if (item != null) {
				int columns = table.getColumnCount();
				for (int i = 0; i < columns; i++) {
					// Searches for the column under the pointer; the break below ends the loop at
					// the first match.
					if (item.getBounds(i).contains(point)) {// 鼠标所在的那一列
						Rectangle rect = item.getBounds(i);
						// Any earlier tip is disposed first, so at most one tip shell exists at a
						// time.
						if (tipShell != null && !tipShell.isDisposed())
							tipShell.dispose();
						tipShell = new Shell(table.getShell(), SWT.ON_TOP
								| SWT.NO_FOCUS | SWT.TOOL);
						tipShell.setBackground(table.getDisplay()
								.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
						FillLayout layout = new FillLayout();
						layout.marginWidth = 2;
						tipShell.setLayout(layout);
						tipLabel = new Label(tipShell, SWT.NONE);
						tipLabel.setForeground(table.getDisplay()
								.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
						tipLabel.setBackground(table.getDisplay()
								.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
						// These keys are read back by TooltipLabelListener, so the names must
						// match there.
						tipLabel.setData("_TableItem_", item);
						tipLabel.setData("_ColumnIndex_", i);
						tipLabel.setData("_Event_", event);
						String text = item.getText(i);
						// Newlines and tabs are removed so the tip shows on one line.
						text = text.replace("\n", "");
						text = text.replace("\t", "");
						tipLabel.setText(text);
						tipLabel.addListener(SWT.MouseExit, labelListener);
						tipLabel.addListener(SWT.MouseDown, labelListener);
						tipLabel.addListener(SWT.MouseHover, labelListener);
						Point size = tipShell.computeSize(SWT.DEFAULT,
								SWT.DEFAULT);
						// The 4 covers the 2-pixel FillLayout margin on each side. A 96-pixel text
						// in a 100-pixel cell gives 100 >= 100, so the tip is shown; at 95 pixels
						// the shell stays hidden until the next MouseMove disposes it.
						if (size.x + 4 >= rect.width) {
							Point pt = table.toDisplay(rect.x, rect.y);
							tipShell.setBounds(pt.x, pt.y, size.x, rect.height);
							tipShell.setVisible(true);
						}
						break;
					}
				}
			}
		}
		}
	}
}
