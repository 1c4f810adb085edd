/*
 * Edits a list of Label language and text pairs in a table backed by a DataSet, with toolbar
 * buttons to add and remove rows. Each DataSet record and its Label share a string index, kept in
 * the record's hidden index column and in the label's "index" user data. A DataSetChangedListener
 * keeps labels in step with record adds, edits and deletes by matching on that index. initData
 * reloads both sides with the updating flag set so the listener ignores the load, and validate
 * checks the labels for repeated languages.
 */
package com.callavel.studio.ui.commonpanel;

import com.callavel.design.model.element.Label;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.data.DataSetChangedEvent;
import com.callavel.studio.data.DataSetChangedListener;
import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.exjface.DataSetTableViewer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * 多语言编辑组件
 *
 */
public class MultiLanguageComposite extends Composite {
    private DataSetTableViewer viewer;
    private DataSet dataSet;
    /**
     * While true, the change listener returns at once, so records written by initData are not
     * copied into labels a second time.
     */
    private boolean updating = false;
    /**
     * Labels mirrored from the table rows; each carries "index" user data that matches its
     * record's index column.
     */
    private List<Label> labels = new ArrayList<Label>();
    /**
     * Index to stamp on the next added row; the add button sets it just before creating the
     * record, and the listener's add branch reads it.
     */
    private int nextIndex;

    public MultiLanguageComposite(Composite parent, int style, List<Label> labelList) {
        super(parent, style);
        buildUi();
        initData(labelList);
    }

    public MultiLanguageComposite(Composite parent, int style) {
        super(parent, style);
        buildUi();
    }

    /**
     * Clears both the labels and the table, then rebuilds them from new Label copies of the given
     * list; a null list leaves both empty.
     */
    public void initData(List<Label> labelList) {
        updating = true;
        labels.clear();
        dataSet.removeAll();
        if (labelList == null) {
            updating = false;
            return;
        }
        for (int index = 0, count = labelList.size(); index < count; index++) {
            Label label = new Label(labelList.get(index).getLang(), labelList.get(index).getText());
            // Index is the list position, so a list of three labels gets "0", "1" and "2" in both
            // the label user data and the record.
            label.setUserData("index", index + "");
            labels.add(label);
            dataSet.addRecord(new Object[] {
                label.getLang(), label.getText(), index + ""
            });
        }
        viewer.setDataSet(dataSet);
        updating = false;
    }

    private void buildUi() {
        GridLayout layout = new GridLayout(1,false);
		FontMetrics fontMetrics = new GC(this).getFontMetrics();
		// Margins are 7 dialog units, converted to pixels from the composite's font metrics.
		layout.marginHeight = Dialog.convertVerticalDLUsToPixels(fontMetrics, 7);
		layout.marginWidth = Dialog.convertHorizontalDLUsToPixels(fontMetrics, 7);
		this.setLayout(layout);
		 
        ToolBar bar = new ToolBar(this,SWT.FLAT | SWT.RIGHT);
        bar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        final ToolItem addItem = new ToolItem(bar, SWT.NONE);
        addItem.setText("添加语言");
        addItem.setImage(ImageManager.getIconByFileName("add.gif"));
        addItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Computed before addRecord so that the listener's add branch sees the new value.
                nextIndex = nextIndex();
                DataRecord record = dataSet.addRecord();
                // New rows start with a fixed default language and text.
                record.setValue("language", "zh_CN");
                record.setValue("label", "label");
            }
        });
        
        final ToolItem removeItem = new ToolItem(bar, SWT.PUSH);
        removeItem.setText("删除语言");
        removeItem.setImage(ImageManager.getIconByFileName("remove.gif"));
        removeItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                List<DataRecord> records = dataSet.getSelectedRecord();
                for (DataRecord record : records) {
                	dataSet.deleteRecord(record);
                }
            }
        });
        viewer = new DataSetTableViewer(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
        viewer.getTable().setLinesVisible(true);
        viewer.getTable().setHeaderVisible(true);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        viewer.getTable().setLayoutData(data);
        dataSet = new DataSet();
        
        dataSet.addColumn("language", "语言", "string").setDataSource("language").setEditor("ComboboxEditor");
        dataSet.addColumn("label", "名称", "string").setLength(300).setEditor("TextCellEditor");
        // Hidden column whose only role is to link each record to its Label.
        dataSet.addColumn("index", "序号", "string").setVisible(false);
        dataSet.addDataSetChangedListener(new DataSetChangedListener() {
            @Override
            public void dataSetChanged(DataSetChangedEvent event) {
                if (updating) return;
                DataRecord datarecord = event.getDatarecord();
                if (datarecord == null) return;
                Object language = datarecord.getValue("language");
                Object label = datarecord.getValue("label");
                if (event.getEventType() == 2) {// 修改
                    Object index = datarecord.getValue("index");
                    if (label == null || language == null) return;
                    for (Label labelTemp : labels) {
                        // Only the first label with a matching index is updated.
                        if (labelTemp.getUserData("index").toString().equals(index.toString())) {// 根据key去查找对应的label，然后更新其值
                            labelTemp.setLang(language.toString());
                            labelTemp.setText(label.toString());
                            return;
                        }
                    }
                } else if (event.getEventType() == 1) {// 添加
                    if (label == null || language == null) return;
                    Label label1 = new Label(language.toString(), label.toString());
                    label1.setUserData("index", nextIndex + "");
                    labels.add(label1);
                    // Writes the stamped index into the record so that later edits and deletes can
                    // find this label.
                    datarecord.setValue("index", nextIndex + "");
                } else if (event.getEventType() == 3) {// 删除
                    Object index = datarecord.getValue("index");
                    if (language == null) return;
                    int num;
                    // Stops at the first label whose index matches; num ends equal to
                    // labels.size() when none match, and then nothing is removed.
                    for (num = 0; num < labels.size(); num++) {
                        if (labels.get(num).getUserData("index").equals(index.toString())) {
                            break;
                        }
                    }
                    if (num < labels.size()) {
                        labels.remove(num);
                    }
                }
            }
        });
    }

    /**
     * Returns one more than the largest index among the records, or 0 when there are none; indices
     * "0", "3" and "1" give 4.
     */
    private int nextIndex() {
        int num = 0;
        for (DataRecord record : (List<DataRecord>) dataSet.getData()) {
            int temp = Integer.valueOf(record.getValue("index").toString());
            if (temp >= num) {
                num = temp + 1;
            }
        }
        return num;
    }

    /**
     * 判断多语言编辑各有语言是否设置了相同语言，对于设置相同语言的，返回false，否则返回true
     */
    public boolean validate() {
        // Keyed by language, so repeated languages collapse: labels zh_CN, en_US and zh_CN give a
        // map of size 2 against 3 labels, and the result is false.
        Map<String, Label> map = new HashMap<String, Label>();
        for (Label label : labels) {
            map.put(label.getLang(), label);
        }
        if (labels.size() > map.size()) return false;
        return true;
    }

    public List<Label> getLabelList() {
        // Returns the live list that the listener edits, not a copy.
        return labels;
    }
}
