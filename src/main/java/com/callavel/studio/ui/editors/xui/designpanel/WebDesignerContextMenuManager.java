/*
 * Builds an SWT context menu from a config element and keeps at most one menu alive, because each
 * getMenu call disposes the previous one. fillMenu walks the item and separator children
 * recursively and nests a cascade for each item that contains items. Every leaf item calls
 * WindowDesignPanel.executeAction with the selection copied when the menu was built.
 */
package com.callavel.studio.ui.editors.xui.designpanel;

import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.editors.xui.IComponent;
import com.callavel.studio.ui.editors.xui.XuiElement;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * web设计器(组件树、设计页面)的右键菜单：按{@link WindowDesignPanel#getActionItemConfig}给出的配置生成菜单，
 * 菜单项由设计面板执行，组件可以通过initItemEnabled控制菜单项是否可用。
 */
public class WebDesignerContextMenuManager {

	private WindowDesignPanel designPanel;
	private Menu menu;

	public WebDesignerContextMenuManager(WindowDesignPanel designPanel) {
		this.designPanel = designPanel;
	}

	/**
	 * 生成右键菜单
	 * 
	 * @param config 菜单配置，其下为item、separator
	 * @param control 菜单所属的控件
	 * @param selections 选中的元素
	 */
	public Menu getMenu(Element config, Control control, List<XuiElement> selections) {
		if (config == null || control == null || control.isDisposed())
			return null;
		if (menu != null && !menu.isDisposed()) {
			menu.dispose();
		}
		menu = new Menu(control);
		// The selection is copied, so later changes to the caller's list do not change what the
		// menu actions act on.
		fillMenu(menu, config, new ArrayList<XuiElement>(selections));
		// An empty menu is disposed and null is returned, so callers must check for null.
		if (menu.getItemCount() == 0) {
			menu.dispose();
			menu = null;
		}
		return menu;
	}

	private void fillMenu(Menu parent, Element config, final List<XuiElement> selections) {
		for (Object o : config.elements()) {
			Element itemConfig = (Element) o;
			if ("separator".equals(itemConfig.getName())) {
				// 不在开头，也不连续
				if (parent.getItemCount() > 0 && (parent.getItem(parent.getItemCount() - 1).getStyle() & SWT.SEPARATOR) == 0)
					new MenuItem(parent, SWT.SEPARATOR);
				continue;
			}
			if (!"item".equals(itemConfig.getName()))
				continue;
			final String name = itemConfig.attributeValue("name");
			String label = itemConfig.attributeValue("label");
			// A missing or empty label falls back to the action name.
			if (label == null || label.equals(""))
				label = name;
			MenuItem item;
			// An item with nested items becomes a submenu; its own name and parameters are then
			// never wired to an action.
			if (itemConfig.elements("item").size() > 0) {
				item = new MenuItem(parent, SWT.CASCADE);
				Menu subMenu = new Menu(item);
				item.setMenu(subMenu);
				fillMenu(subMenu, itemConfig, selections);
			} else {
				item = new MenuItem(parent, SWT.PUSH);
				final String parameters = itemConfig.attributeValue("parameters");
				item.setData("method", name);
				// The action name and parameters are also stored on the widget, under the keys
				// method and parameters.
				item.setData("parameters", parameters);
				item.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						designPanel.executeAction(name, parameters, selections);
					}
				});
				// Each selected element's component may adjust the item; elements without a
				// component are skipped.
				for (XuiElement element : selections) {
					IComponent component = element.getComponent();
					if (component != null)
						component.initItemEnabled(item);
				}
			}
			item.setText(label);
			String icon = itemConfig.attributeValue("icon");
			if (icon != null && !icon.equals(""))
				item.setImage(ImageManager.getIconByFileName(icon));
		}
		// 去掉末尾的分隔线
		int count = parent.getItemCount();
		// Combined with the leading and duplicate check above, this leaves separators only between
		// items. For example, item, separator, separator, item becomes item, separator, item.
		if (count > 0 && (parent.getItem(count - 1).getStyle() & SWT.SEPARATOR) != 0)
			parent.getItem(count - 1).dispose();
	}

	public void dispose() {
		if (menu != null && !menu.isDisposed()) {
			menu.dispose();
		}
		menu = null;
		designPanel = null;
	}
}
