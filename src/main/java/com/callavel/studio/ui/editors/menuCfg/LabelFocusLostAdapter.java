/*
 * Copies the inline editor's text into the tree item and into the DOM element's label attribute
 * when the editor loses focus, then disposes the editor.
 */
package com.callavel.studio.ui.editors.menuCfg;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

class LabelFocusLostAdapter extends FocusAdapter {
	final TreeItem item;
	final Text editor;
	final Element element;
	final MenuTreeMouseListener owner;
	
			LabelFocusLostAdapter(MenuTreeMouseListener owner, TreeItem item, Text editor,Element element){
				this.owner = owner;
				this.item = item;
				this.editor = editor;
				this.element = element;
			}
			@Override
			public void focusLost(FocusEvent e) {
				item.setText(editor.getText());
				Attr attribute = element.getAttributeNode("label");
				// An empty entry removes the label attribute rather than storing an empty string,
				// so clearing the text drops the label from the element.
				if(editor.getText().equals("")){
					element.removeAttribute("label");	
				}else{
					element.setAttribute("label", editor.getText());
				}
				editor.dispose();
			}
		}
