/*
 * Handles keys in the inline label editor: Enter writes the typed text to the tree item and the
 * element's label attribute and leaves the editor open, while Escape only disposes the editor.
 */
package com.callavel.studio.ui.editors.menuCfg;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

class LabelKeyAdapter extends KeyAdapter {
	final TreeItem item;
	final Text editor;
	final Element element;
	final MenuTreeMouseListener owner;
	
			LabelKeyAdapter(MenuTreeMouseListener owner, TreeItem item, Text editor,Element element){
				this.owner = owner;
				this.item = item;
				this.editor = editor;
				this.element = element;
			}
			@Override
			public void keyPressed(KeyEvent e) {
				switch (e.keyCode) {
				case SWT.CR:
					item.setText(editor.getText());
					Attr attribute = element.getAttributeNode("label");
					// Empty text removes the label attribute rather than storing an empty value.
					if(editor.getText().equals("")){
						element.removeAttribute("label");	
					}else{
						element.setAttribute("label", editor.getText());
					}
					break;
				case SWT.ESC:
					editor.dispose();
					break;
				}				
			}
		}
