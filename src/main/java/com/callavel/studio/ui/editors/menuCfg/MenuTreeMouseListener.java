/*
 * Handles mouse events on the menu tree owned by MenuConfigComposite. A double-click opens an
 * inline Text over the selected item's label, and a mouse press rebuilds the tree's context menu
 * for the selection. Each TreeItem carries its DOM Element as data, and that Element is passed on
 * to the label adapters and to the menu builder.
 */
package com.callavel.studio.ui.editors.menuCfg;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.w3c.dom.Element;

class MenuTreeMouseListener implements MouseListener {

	private final MenuConfigComposite owner;

	MenuTreeMouseListener(final MenuConfigComposite owner) {
		this.owner = owner;
	}

	public void mouseDoubleClick(final MouseEvent event) {
		final TreeItem[] selection = this.owner.tree.getSelection();
		// With several items selected, only the first is used.
		if (selection.length > 0) {
			TreeItem item = selection[0];
			Element element = (Element) item.getData();
			// inline editor for the item's label
			final Text text = new Text(this.owner.tree, SWT.NONE);
			text.setText(item.getText());
			text.selectAll();
			text.setFocus();
			// The focus and key adapters get the same item, Text and Element.
			text.addFocusListener(new LabelFocusLostAdapter(this, item, text,element));
			text.addKeyListener(new LabelKeyAdapter(this, item, text,element));
			this.owner.treeEditor.setEditor(text, item);
		}
	}

	public void mouseDown(MouseEvent event) {
		final TreeItem[] selection = this.owner.tree.getSelection();
		if (selection.length > 0) {
			TreeItem item = selection[0];
			Element element = (Element) item.getData();
			// When createContextMenu returns null, the tree keeps whatever menu it had before.
			Menu menu = this.owner.createContextMenu(element, null, true,item);
			if (menu != null) {
				this.owner.tree.setMenu(menu);
			}
		}  
	}

	public void mouseUp(MouseEvent event) {
		 
	}

}
