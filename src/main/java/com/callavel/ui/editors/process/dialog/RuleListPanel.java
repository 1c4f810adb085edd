/*
 * Shows a one-column table of rule names with add, remove, move up and move down tool items, and
 * forwards each change to the rule dialog that is its direct parent. The forwarding goes through
 * instanceof chains over eight dialog types. It calls validate before a rule is added or the
 * selection leaves a row, updateData with the selected name, deleteRule with a removed name, and
 * swapRuleData on moves. Under any other parent these calls are skipped and validation passes.
 * Names are not read from rule data but generated as the prefix plus a counter, so setRuleName
 * should come before setRuleList, which also makes ruleNames the viewer input that each later edit
 * refreshes.
 */
package com.callavel.ui.editors.process.dialog;

import com.callavel.studio.listener.TableListener;
import com.callavel.studio.listener.TooltipLabelListener;
import com.callavel.studio.ui.editors.util.ImageManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * 规则列表面板
 * 
 */
public class RuleListPanel extends Composite {
	private ToolItem removeItem;
	private ToolItem moveUpItem;
	private ToolItem moveDownItem;
	private TableViewer ruleViewer;
	private Table ruleTable;
	/**
	 * Counter for generated names. It only grows, even across setRuleList calls and removals, so a
	 * name is not reused within one panel.
	 */
	private int nextRuleIndex = 1;
	/**
	 * True while a removal changes the selection, letting the selection listener accept the new
	 * row without validating the parent.
	 */
	private boolean removing = false;

	private List<String> ruleNames = new ArrayList<String>();
	/**
	 * Row last accepted by the selection listener or the add action. A selection change that fails
	 * validation is reverted to it.
	 */
	private int lastSelectedIndex = -1;
	private String ruleNamePrefix = "";

	public RuleListPanel(Composite parent, int style) {
		super(parent, style);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		setLayout(layout);

		ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);

		GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		toolBar.setLayoutData(data);

		ToolItem addItem = new ToolItem(toolBar, SWT.PUSH);
		addItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The new name is appended and selected. A programmatic select does not fire the
				// selection listener, so lastSelectedIndex and updateData are handled here.
				// Example: prefix R and counter 3 add R3 and move the counter to 4.
				if (validateParent()) {
					ruleNames.add(ruleNamePrefix + String.valueOf(nextRuleIndex));
					ruleViewer.refresh();
					lastSelectedIndex = ruleNames.size() - 1;
					ruleTable.select(lastSelectedIndex);
					updateData();
					nextRuleIndex++;
				}
			}
		});
		addItem.setImage(ImageManager.getIconByFileName("add.gif"));
		addItem.setText("增加");

		removeItem = new ToolItem(toolBar, SWT.PUSH);
		removeItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// A selection index of -1, or one beyond the list, skips the removal but still
				// refreshes the buttons below.
				final int index = ruleTable.getSelectionIndex();
				if (index >= 0 && index < ruleNames.size()) {
					removing = true;
					final String ruleName = ruleNames.get(index);
					ruleNames.remove(index);
					ruleViewer.refresh();
					// Selects the row that moved into the removed position, or else the new last
					// row. Removing C at index 2 from A, B, C selects B at index 1.
					if (index < ruleNames.size()) {
						ruleTable.select(index);
					} else {
						ruleTable.select(ruleNames.size() - 1);
					}

					removing = false;
					// The parent is told the name captured before removal, after the table already
					// shows the new list.
					ruleDeleted(ruleName);
				}
				updateData();
			}
		});
		removeItem.setImage(ImageManager.getIconByFileName("remove.gif"));
		removeItem.setText("删除");

		moveUpItem = new ToolItem(toolBar, SWT.PUSH);
		moveUpItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Relies on updateData enabling this item only when the selection index is above
				// 0. Example: A, B, C with C selected become A, C, B with index 1 selected, and
				// the parent swaps data at 2 and 1.
				int oldIndex = ruleTable.getSelectionIndex();
				int newIndex = oldIndex - 1;
				String name1 = ruleNames.get(oldIndex);
				String name2 = ruleNames.get(newIndex);
				ruleNames.set(oldIndex, name2);
				ruleNames.set(newIndex, name1);

				ruleViewer.refresh();
				ruleTable.select(newIndex);
				swapRuleData(oldIndex, newIndex);
				updateData();
			}
		});
		moveUpItem.setImage(ImageManager.getIconByFileName("move_up.gif"));
		moveUpItem.setText("上移");

		moveDownItem = new ToolItem(toolBar, SWT.PUSH);
		moveDownItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Mirror of move up: A, B, C with A selected become B, A, C with index 1 selected,
				// and the parent swaps data at 0 and 1.
				int oldIndex = ruleTable.getSelectionIndex();
				int newIndex = oldIndex + 1;
				String name1 = ruleNames.get(oldIndex);
				String name2 = ruleNames.get(newIndex);
				ruleNames.set(oldIndex, name2);
				ruleNames.set(newIndex, name1);

				ruleViewer.refresh();
				ruleTable.select(newIndex);
				swapRuleData(oldIndex, newIndex);
				updateData();
			}
		});
		moveDownItem.setImage(ImageManager.getIconByFileName("move_down.gif"));
		moveDownItem.setText("下移");

		ruleViewer = new TableViewer(this, SWT.FULL_SELECTION | SWT.BORDER);
		ruleViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// Only a change away from the last accepted row is handled.
				if (ruleTable.getSelectionIndex() != lastSelectedIndex) {
					// Leaving a row needs the parent to accept the current rule, except during a
					// removal. If validation fails, the old row is selected again.
					if (!removing && !validateParent()) {
						ruleTable.select(lastSelectedIndex);
					} else {
						lastSelectedIndex = ruleTable.getSelectionIndex();
						updateData();
					}
				}
			}
		});

		ruleTable = ruleViewer.getTable();
		ruleTable.setLinesVisible(false);
		ruleTable.setHeaderVisible(true);
		ruleTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		ruleViewer.setContentProvider(new ArrayContentProvider());
		ruleViewer.setLabelProvider(new RuleLabelProvider());

		ruleTable.addListener(SWT.MeasureItem, new Listener() {
			public void handleEvent(Event event) {
				event.width = ruleTable.getGridLineWidth();
				// Rows are one and a half font heights tall, rounded down: a 13-pixel font height
				// gives floor(19.5) = 19.
				event.height = (int) Math.floor(event.gc.getFontMetrics().getHeight() * 1.5);
			}
		});

		TableColumn column;
		column = new TableColumn(ruleTable, SWT.NONE);
		column.setWidth(180);
		column.setText("名称");

		TooltipLabelListener tooltipPrropListener = new TooltipLabelListener();
		// The same TableListener, built with a TooltipLabelListener, receives the table's dispose,
		// key-down, mouse-move and hover events.
		TableListener tableListener = new TableListener(ruleTable, tooltipPrropListener);
		ruleTable.addListener(SWT.Dispose, tableListener);
		ruleTable.addListener(SWT.KeyDown, tableListener);
		ruleTable.addListener(SWT.MouseMove, tableListener);
		ruleTable.addListener(SWT.MouseHover, tableListener);
	}

	/**
	 * Sets the prefix for names generated afterwards. Names already in the list keep their old
	 * prefix.
	 */
	public void setRuleName(String ruleNamePrefix) {
		this.ruleNamePrefix = ruleNamePrefix;
	};

	/**
	 * 设置规则列表
	 */
	public void setRuleList(List<?> ruleList) {
		// Only the size of ruleList is used, and each element gets a new generated name. A list of
		// two with prefix R and counter 1 gives R1 and R2 and leaves the counter at 3.
		ruleNames.clear();
		if (ruleList != null) {
			for (int i = 0; i < ruleList.size(); i++) {
				ruleNames.add(ruleNamePrefix + String.valueOf(nextRuleIndex));
				nextRuleIndex++;
			}
		}

		ruleViewer.setInput(ruleNames);
		ruleViewer.refresh();
		// Selects the first row and refreshes the buttons and the parent. With an empty list
		// nothing is selected and the parent gets "".
		ruleTable.select(0);
		ruleTable.forceFocus();
		updateData();
	}

	/**
	 * Passes a move to the parent dialog so that its rule data follows the reordered names.
	 */
	public void swapRuleData(int oldIndex, int newIndex) {
		Composite parent = this.getParent();
		if (parent instanceof StartRuleDialog) {
			((StartRuleDialog) parent).swapRuleData(oldIndex, newIndex);
		} else if (parent instanceof NoticeRuleDialog) {
			((NoticeRuleDialog) parent).swapRuleData(oldIndex, newIndex);
		} else if (parent instanceof ExecuteRuleDialog) {
			((ExecuteRuleDialog) parent).swapRuleData(oldIndex, newIndex);
		} else if (parent instanceof ForwardRuleDialog) {
			((ForwardRuleDialog) parent).swapRuleData(oldIndex, newIndex);
		} else if (parent instanceof AdvanceRuleDialog) {
			((AdvanceRuleDialog) parent).swapRuleData(oldIndex, newIndex);
		} else if (parent instanceof BackRuleDialog) {
			((BackRuleDialog) parent).swapRuleData(oldIndex, newIndex);
		} else if (parent instanceof JoinRuleDialog) {
			((JoinRuleDialog) parent).swapRuleData(oldIndex, newIndex);
		} else if (parent instanceof ForkRuleDialog) {
			((ForkRuleDialog) parent).swapRuleData(oldIndex, newIndex);
		}
	}

	/**
	 * Move up is enabled above row 0, and move down while the index is less than the last row's
	 * index. With three rows and row 1 selected, both are enabled. The parent then gets the
	 * selected name, or "" when the index is -1.
	 */
	public void updateData() {
		removeItem.setEnabled(ruleNames.size() > 0);
		moveUpItem.setEnabled(ruleTable.getSelectionIndex() > 0);
		moveDownItem.setEnabled(ruleTable.getSelectionIndex() < ruleNames.size() - 1);
		int selectedIndex = ruleTable.getSelectionIndex();
		Composite parent = this.getParent();
		if (parent instanceof StartRuleDialog) {
			if (selectedIndex >= 0) {
				((StartRuleDialog) parent).updateData(ruleNames.get(selectedIndex));
			} else {
				((StartRuleDialog) parent).updateData("");
			}
		} else if (parent instanceof NoticeRuleDialog) {
			if (selectedIndex >= 0) {
				((NoticeRuleDialog) parent).updateData(ruleNames.get(selectedIndex));
			} else {
				((NoticeRuleDialog) parent).updateData("");
			}
		} else if (parent instanceof ExecuteRuleDialog) {
			if (selectedIndex >= 0) {
				((ExecuteRuleDialog) parent).updateData(ruleNames.get(selectedIndex));
			} else {
				((ExecuteRuleDialog) parent).updateData("");
			}
		} else if (parent instanceof ForwardRuleDialog) {
			if (selectedIndex >= 0) {
				((ForwardRuleDialog) parent).updateData(ruleNames.get(selectedIndex));
			} else {
				((ForwardRuleDialog) parent).updateData("");
			}
		} else if (parent instanceof AdvanceRuleDialog) {
			if (selectedIndex >= 0) {
				((AdvanceRuleDialog) parent).updateData(ruleNames.get(selectedIndex));
			} else {
				((AdvanceRuleDialog) parent).updateData("");
			}
		} else if (parent instanceof BackRuleDialog) {
			if (selectedIndex >= 0) {
				((BackRuleDialog) parent).updateData(ruleNames.get(selectedIndex));
			} else {
				((BackRuleDialog) parent).updateData("");
			}
		} else if (parent instanceof JoinRuleDialog) {
			if (selectedIndex >= 0) {
				((JoinRuleDialog) parent).updateData(ruleNames.get(selectedIndex));
			} else {
				((JoinRuleDialog) parent).updateData("");
			}
		} else if (parent instanceof ForkRuleDialog) {
			if (selectedIndex >= 0) {
				((ForkRuleDialog) parent).updateData(ruleNames.get(selectedIndex));
			} else {
				((ForkRuleDialog) parent).updateData("");
			}
		}
	}

	/**
	 * Tells the parent dialog which rule name was removed.
	 */
	public void ruleDeleted(String ruleName) {
		Composite parent = this.getParent();
		if (parent instanceof StartRuleDialog) {
			((StartRuleDialog) parent).deleteRule(ruleName);
		} else if (parent instanceof NoticeRuleDialog) {
			((NoticeRuleDialog) parent).deleteRule(ruleName);
		} else if (parent instanceof ExecuteRuleDialog) {
			((ExecuteRuleDialog) parent).deleteRule(ruleName);
		} else if (parent instanceof ForwardRuleDialog) {
			((ForwardRuleDialog) parent).deleteRule(ruleName);
		} else if (parent instanceof AdvanceRuleDialog) {
			((AdvanceRuleDialog) parent).deleteRule(ruleName);
		} else if (parent instanceof BackRuleDialog) {
			((BackRuleDialog) parent).deleteRule(ruleName);
		} else if (parent instanceof JoinRuleDialog) {
			((JoinRuleDialog) parent).deleteRule(ruleName);
		} else if (parent instanceof ForkRuleDialog) {
			((ForkRuleDialog) parent).deleteRule(ruleName);
		}
	}

	/**
	 * Returns the parent's validate result, or true under any other parent.
	 */
	private boolean validateParent() {
		Composite parent = this.getParent();
		if (parent instanceof StartRuleDialog) {
			return ((StartRuleDialog) parent).validate();
		} else if (parent instanceof NoticeRuleDialog) {
			return ((NoticeRuleDialog) parent).validate();
		} else if (parent instanceof ExecuteRuleDialog) {
			return ((ExecuteRuleDialog) parent).validate();
		} else if (parent instanceof ForwardRuleDialog) {
			return ((ForwardRuleDialog) parent).validate();
		} else if (parent instanceof AdvanceRuleDialog) {
			return ((AdvanceRuleDialog) parent).validate();
		} else if (parent instanceof BackRuleDialog) {
			return ((BackRuleDialog) parent).validate();
		} else if (parent instanceof JoinRuleDialog) {
			return ((JoinRuleDialog) parent).validate();
		} else if (parent instanceof ForkRuleDialog) {
			return ((ForkRuleDialog) parent).validate();
		} else {
			return true;
		}
	}

	/**
	 * Elements are the name strings, shown as they are in the single column, without an image.
	 */
	class RuleLabelProvider extends LabelProvider implements ITableLabelProvider {
		public Image getColumnImage(Object element, int column) {
			return null;
		}

		public String getColumnText(Object element, int column) {
			return (String) element;
		}
	}
}
