/*
 * A JFace cell editor for a Table row that pairs a text field with a small button on its right.
 * Each row's behaviour comes from the IComboDialogCellEditor provider, which is asked about the
 * table's current selection index. Type 0 opens a borderless popup list of {value, label} items,
 * type 2 passes the click to the provider's openDialog, and type 3 hides the button. The stored
 * value is an item's first string, while for type 0 the text shows its second string. Enter, text
 * focus loss or a popup pick write the value back; Esc cancels.
 */
package com.callavel.studio.ui.exjface;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.data.DSUtil;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.ui.commonpanel.CommonSelectorComposite2;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

/**
 * All lookups use table.getSelectionIndex(), so the selected table row must be the row being
 * edited.
 */
public class ComboDialogCellEditor extends CellEditor {

    /**
     * 下拉键.
     */
    private static final Image  dropDownImage        = ResourceManager.getPluginImage(StudioPlugin2.getDefault(), "icons/xui_icons/mutil_sel_drop_down.GIF");

    /**
     * 按钮键.
     */
    private static final Image  propertyButtonImage  = ResourceManager.getPluginImage(StudioPlugin2.getDefault(), "icons/xui_icons/property-bitton.jpg");

    /**
     * 容器.
     */
    private Composite           composite;

    /**
     * Passed to createContents as the Text style.
     */
    private int                 style                = SWT.NONE;

    /**
     * 内容.
     */
    private Control             contentsControl;

    /**
     * 文本框.
     */
    private Text                text;

    /**
     * 按钮.
     */
    private Button              button;

    /**
     * Created once and cached, so deactivate passes removeFocusListener the same instance every
     * time.
     */
    private FocusListener       focusListener;

    private Object              value                = null;


    /**
     * 下拉选项.
     */
    private List<String[]>      items;

    /**
     * cell编辑器DataSet.
     */
    private DataSet             dataSet;

    /**
     * Its selection index is the row key for every provider call.
     */
    private Table               table;

    /**
     * cell提供值.
     */
    private IComboDialogCellEditor dialogProvider;

    /**
     * 构造函数.
     */
    protected ComboDialogCellEditor(Table table, int style, IComboDialogCellEditor dialogProvider) {
        // The CellEditor constructor builds the widgets through createControl, so table, style and
        // dialogProvider are still unset while they are made. Only the listeners read them later.
        // For this reason, fields assigned during createControl must have no initializer, or the
        // initializer would overwrite them once super returns.
        super(table, style);
        this.table = table;
        this.style = style;
        this.dialogProvider = dialogProvider;
    }

    protected Button createButton(Composite parent) {
        // doSetFocus replaces this image on each activation to match the row type.
        Button result = new Button(parent, SWT.DOWN);
        result.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(), "icons/xui_icons/mutil_sel_drop_down.GIF"));
        result.setFont(SWTResourceManager.getFont("Arial", 10, SWT.BOLD));
        return result;
    }

    /**
     * 创建编辑对象.
     * 
     * @param cell
     * @return Control
     */
    protected Control createContents(Composite cell, int style) {
        text = new Text(cell, SWT.LEFT | style);
        text.setFont(cell.getFont());
        text.setBackground(cell.getBackground());
        // Cancelling Esc and Return traversal keeps these keys in the text field, so the key
        // listener below gets to handle them.
        text.addTraverseListener(new TraverseListener() {
            public void keyTraversed(TraverseEvent e) {
                if ((e.detail == SWT.TRAVERSE_ESCAPE) || (e.detail == SWT.TRAVERSE_RETURN)) {
                    e.doit = false;
                }
            }
        });

        text.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.character == SWT.ESC) {
                    fireCancelEditor();
                }
                else if (e.character == SWT.CR) {
                    // Stores the raw typed text as the value and then deactivates. No item lookup
                    // is done, and a read-only row ignores Enter.
                    if (dialogProvider.isEditable(table.getSelectionIndex())) {
                        value = text.getText();
                        fireApplyEditorValue();
                        deactivate();
                    }
                }
            }
        });

        // Text that is blank or whitespace is stored as "", and anything else is stored as typed.
        // Any exception here is swallowed, so losing focus never throws.
        text.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                try {
                    if (dialogProvider.isEditable(table.getSelectionIndex())) {
                        if (text.getText().trim().equals("")) {
                            doSetValue("");
                        }
                        else {
                            doSetValue(text.getText());
                        }
                        fireApplyEditorValue();
                    }
                }
                catch (Exception e1) {

                }
            }
        });
        return text;
    }

    protected Control createControl(Composite parent) {
        Font font = parent.getFont();
        Color bg = parent.getBackground();
        // getStyle() is the style CellEditor keeps, not the local style field.
        composite = new Composite(parent, getStyle());
        composite.setFont(font);
        composite.setBackground(bg);
        composite.setLayout(new EditorLayout());

        contentsControl = createContents(composite, style);
        // value is still null at this point, so this only clears the text.
        updateContents(value);

        button = createButton(composite);
        button.setFont(font);

        button.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                if (e.character == '\u001b') {
                    fireCancelEditor();
                }
            }
        });

        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                // Only types 0 and 2 react to the button. Any other type does nothing.
                int type = dialogProvider.getType(table.getSelectionIndex());
                if (type == 0) {
                    openSelector(type);
                }
                else if (type == 2) {
                    dialogProvider.openDialog(table.getSelectionIndex());
                }
            }
        });

        setValueValid(true);
        return composite;
    }

    /**
     * 打开下拉选择列表.
     */
    private void openSelector(int type) {
        items = this.dialogProvider.getItems(table.getSelectionIndex());
        initDataSet();
        if (items != null) {
            // Events stay suspended while records are added, so the DataSet does not notify once
            // per record.
            dataSet.suspendEvent();

            for (int i = 0; i < items.size(); i++) {
                String[] strings = (String[]) items.get(i);
                dataSet.addRecord(strings);
            }
            dataSet.resumeEvents();
        }

        // The popup's top-left corner is the text field's bottom-left corner in display
        // coordinates. For example, text at (100, 200) with size 150x20 gives x=100, y=220 and
        // width 168.
        Point point = text.getParent().toDisplay(text.getLocation());
        Point size = text.getSize();
        Rectangle rect = new Rectangle(point.x, point.y + size.y, size.x + 18, 0);

        final Shell shell = new Shell(composite.getShell(), SWT.BORDER | SWT.NO_TRIM);
        shell.setLayout(new FillLayout());

        final CommonSelectorComposite2 comp = new CommonSelectorComposite2(shell, 0, false, false, false, false, SWT.FULL_SELECTION);
        final DataSetTableViewer dsViewer = comp.getTableViewer();
        dsViewer.getTable().addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            }
        });
        dsViewer.getTable().addMouseListener(new MouseListener() {

            public void mouseDoubleClick(MouseEvent e) {

            }

            public void mouseDown(MouseEvent e) {

            }

            // Column 0 of the picked item becomes the value, and doSetValue shows its label.
            // CellEditor.focusLost then applies the value and deactivates the editor before the
            // popup closes. A click that leaves no selection just closes the editor.
            public void mouseUp(MouseEvent e) {
                int selindex = dsViewer.getTable().getSelectionIndex();
                if (selindex != -1) {
                    String stritem = items.get(selindex)[0];
                    doSetValue(stritem);
                }
                focusLost();
                shell.dispose();
            }

        });
        comp.setLayoutData("Center");

        // The popup is never narrower than 80 pixels.
        int width = rect.width;
        if (width < 80) {
            width = 80;
        }

        // Row height is at least 18, plus the font height minus 12. For example, item height 16
        // gives 18, a font height of 15 adds 3 to make 21, and 5 items give 5*21+4 = 109 pixels.
        int cellHeight = dsViewer.getTable().getItemHeight();
        if (cellHeight < 18) {
            cellHeight = 18;
        }
        GC gc = new GC(comp);
        FontMetrics metrics = gc.getFontMetrics();
        gc.dispose();
        int height = metrics.getHeight() - 12;
        cellHeight = cellHeight + height;
        int listHeight = items.size() * cellHeight + 4;
        // Column index 1 is the visible label column, and its width is set to fill the popup minus
        // a 4 pixel border.
        dataSet.getDataColumn(1).setLength(width - 4);
        comp.setDataSet(dataSet);
        comp.refreshTableView();
        // The row whose value matches the current value is preselected. The first match wins.
        if (this.value != null)
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i)[0].equals(this.value)) {
                    dsViewer.getTable().select(i);
                    break;
                }
            }
        shell.setSize(width, listHeight);
        shell.setLocation(rect.x, rect.y);
        // Clicking elsewhere closes the popup without applying anything.
        shell.addShellListener(new ShellAdapter() {
            public void shellDeactivated(ShellEvent e) {
                if (shell != null && !shell.isDisposed()) {
                    shell.dispose();
                }
            }
        });
        shell.open();
    }

    /**
     * 初始化DataSet.
     */
    private void initDataSet() {
        // A fresh DataSet is built on every open, with the value column hidden and only the label
        // column shown.
        dataSet = new DataSet();
        DSUtil.createColumn(dataSet, "value", "value", "string", true, false, 80).setVisible(false);
        DSUtil.createColumn(dataSet, "label", "label", "string", true, false, 90);
    }

    private FocusListener getFocusListener() {
        if (this.focusListener == null)
            this.focusListener = new FocusListener() {
                public void focusGained(FocusEvent e) {

                }

                public void focusLost(FocusEvent e) {
                    ComboDialogCellEditor.this.focusLost();
                }
            };
        return focusListener;
    }

    protected void updateContents(Object val) {
        if (this.text == null) {
            return;
        }

        // A null value is shown as an empty field.
        String text = ""; //$NON-NLS-1$
        if (val != null) {
            text = val.toString();
        }
        this.text.setText(text);
    }

    /**
     * 为此cell编辑器设置值.
     */
    protected void doSetValue(Object val) {
        // null is ignored, so setValue(null) leaves the previous value in place.
        if (val == null) {
            return;
        }
        this.value = val;

        // For type 0 the text shows the label of the first item whose value equals val; otherwise
        // it shows val.toString(). For example, with items {"1","Yes"} and {"0","No"}, setting "0"
        // stores "0" and shows "No".
        int i = dialogProvider.getType(table.getSelectionIndex());
        String strlabel = val.toString();
        if (i == 0) {
            items = this.dialogProvider.getItems(table.getSelectionIndex());
            for (Iterator iter = items.iterator(); iter.hasNext();) {
                String[] strs = (String[]) iter.next();
                if (strs[0].equals(val)) {
                    strlabel = strs[1];
                    break;
                }
            }
        }
        this.text.setText(strlabel);
        // Selecting all the text lets the next keystroke replace it.
        this.text.selectAll();
    }

    @Override
    public void deactivate() {
        // The button may already be disposed when the editor is torn down, so it is checked first.
        if (this.button != null && !this.button.isDisposed()) {
            this.button.removeFocusListener(getFocusListener());
        }
        super.deactivate();
    }

    protected Object doGetValue() {
        return this.value;
    }

    protected void doSetFocus() {
        // Type 0 shows the drop-down image and focuses the text. Type 2 shows the dialog image and
        // leaves focus alone. Type 3 hides the button.
        int i = dialogProvider.getType(table.getSelectionIndex());
        boolean isEditable = dialogProvider.isEditable(table.getSelectionIndex());
        if (i == 0) {
            button.setVisible(true);
            button.setImage(dropDownImage);
            text.setFocus();
        }
        else if (i == 2) {
            button.setVisible(true);
            button.setImage(propertyButtonImage);
        }
        else if (i == 3) {
            button.setVisible(false);
            text.setFocus();
        }

        text.setEditable(isEditable);
        // Editable rows get the list background and read-only rows the widget background. The
        // background is applied to both the text and its composite so the cell looks uniform.
        if (isEditable) {
            Color color3 = StudioPlugin2.getShell().getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
            text.setBackground(color3);
            text.getParent().setBackground(color3);
        }
        else {
            Color color4 = StudioPlugin2.getShell().getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
            text.setBackground(color4);
            text.getParent().setBackground(color4);
        }
    }

    /**
     * 编辑器布局: 内容控件在左, 固定宽度的按钮在右.
     */
    private class EditorLayout extends Layout {
        /**
         * The button is always 17 pixels wide, whatever computeSize returns, and the content
         * control gets the rest. For example, a width of 200 puts the text at 0 to 183 and the
         * button at x=183.
         */
        public void layout(Composite editor, boolean force) {
            Rectangle bounds = editor.getClientArea();
            Point size = button.computeSize(SWT.DEFAULT, SWT.DEFAULT, force);
            size.x = 17;
            if (contentsControl != null) {
                contentsControl.setBounds(0, 0, bounds.width - size.x, bounds.height);
            }

            button.setBounds(bounds.width - size.x, 0, size.x, bounds.height);
        }

        public Point computeSize(Composite editor, int wHint, int hHint, boolean force) {
            // When both hints are given they are returned unchanged. Otherwise the width is the
            // button's preferred width, and the height is the taller of the content and the
            // button.
            if (wHint != SWT.DEFAULT && hHint != SWT.DEFAULT) {
                return new Point(wHint, hHint);
            }

            Point contentsSize = contentsControl.computeSize(SWT.DEFAULT, SWT.DEFAULT, force);
            Point buttonSize = button.computeSize(SWT.DEFAULT, SWT.DEFAULT, force);
            return new Point(buttonSize.x, Math.max(contentsSize.y, buttonSize.y));
        }
    }
}
