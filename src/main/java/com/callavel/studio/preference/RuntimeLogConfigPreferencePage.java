/*
 * Edits a log4j properties file under the business server's WEB-INF, turning individual loggers
 * under one package on or off from a preference page. The constructor loads the file into a
 * Properties object that only sets the starting checkbox and threshold-field state. createItem
 * files each checkbox in buttons and each optional field in textFields under the same key. On
 * Apply or OK, performApply rereads the file as lines, then rewrites, inserts or comments out the
 * logger, additivity and threshold lines for each key, and writes the whole file back.
 */
package com.callavel.studio.preference;

import com.callavel.studio.util.FileHelper;
import com.callavel.studio.util.StudioConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class RuntimeLogConfigPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	private String loggerPrefix = "log4j.logger.com.callavel.log";
	private String additivityPrefix = "log4j.additivity.com.callavel.log";
	private String logPackage = "com.callavel.log";
	/**
	 * Evaluated once per page instance, when the field initializers run.
	 */
	private String logConfigPath = StudioConfig.getBusnessServerPath() + "/WEB-INF/callavel.log.properties";
	
	/**
	 * Snapshot taken at construction; performApply does not refresh it, so the checkbox handler
	 * keeps reading the values loaded here.
	 */
	private Properties properties = new Properties();
	private Map<String, Button> buttons = new HashMap<String, Button>();
	private Map<String, Text> textFields = new HashMap<String, Text>();
	
	public RuntimeLogConfigPreferencePage() {
		super();
		setTitle("运行时日志配置");
		try {
			// A missing or unreadable file leaves properties empty, so every item starts unchecked
			// with a locked, empty field.
			properties.load(new FileInputStream(logConfigPath));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void createControl(Composite parent) {
		super.createControl(parent);
	}

	protected Control createContents(Composite parent) {
		initializeDialogUnits(parent);

		Composite composite = new Composite(parent, SWT.NULL);
		GridLayout layout1 = new GridLayout();
		layout1.marginWidth = 0;
		layout1.marginHeight = 0;
		composite.setLayout(layout1);

		composite.setFont(parent.getFont());
		// ======= 通用 =========
		Composite group1 = new Composite(composite, SWT.NONE);
		group1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout layout2 = new GridLayout();
		layout2.numColumns = 4;
		group1.setLayout(layout2);
		
		// Each item fills four grid cells (label, checkbox, then a threshold label and field or
		// two placeholders), so each key takes exactly one row.
		createItem("jvm", "开启jvm日志", null, false, group1);
		createItem("action.time","开启action执行时间日志",null, true, group1);
		createItem("ksql.time","开启ksql执行时间日志",null, true, group1);
		createItem("ksql.limit","开启ksql查询结果limit日志","    返回条数选项", true, group1);
		createItem("sql.time","开启sql执行时间日志",null, true, group1);
		
		return composite;
	}

	
	/**
	 * key is the logger suffix: the item starts checked when log4j.logger.com.callavel.log.<key>
	 * has a non-empty value, and its threshold is read from com.callavel.log.<key>.
	 */
	public void createItem(String key, String label, String timeOptionLabel, boolean time, Composite parent){

		Label typeLabel = new Label(parent, SWT.NONE);
		typeLabel.setText(label + ":");
		
		final Button enableButton = new Button(parent, SWT.CHECK);
		enableButton.setData(key);
		buttons.put(key, enableButton);
		
		enableButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				Button btn = (Button) event.getSource();
				// Items built with time false have no field, so toggling them changes only the
				// checkbox.
				Text t1 = textFields.get(btn.getData());
				if (t1 != null) {
					if(btn.getSelection()) {
						t1.setEditable(true);
						String s1 = properties.getProperty(logPackage + "." + btn.getData());
						// With no stored threshold, checking offers 1000; for example, ksql.time
						// with no com.callavel.log.ksql.time entry shows 1000.
						t1.setText((s1 == null || "".equals(s1)) ? "1000" : s1);
					} else {
						// An unchecked item has its field cleared and locked; performApply then
						// comments its lines out rather than writing the empty text.
						t1.setText("");
						t1.setEditable(false);
					}
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		String v = properties.getProperty(loggerPrefix + "." + key); 
		// Properties skips lines that begin with '#', so a commented-out logger line reads as
		// disabled here.
		if(v != null && !"".equals(v)){
			enableButton.setSelection(true);
		}
		
		if (time) {
			Label timeLabel = new Label(parent, SWT.NONE);
			timeLabel.setText(timeOptionLabel == null ? "    时间选项:": timeOptionLabel );
			
			final Text text = new Text(parent, SWT.BORDER);
			// The field is editable only for an enabled item; otherwise it stays empty and locked
			// until the checkbox is ticked.
			if(v != null && !"".equals(v)){
				String v1 = properties.getProperty(logPackage + "." + key);
				text.setText(v1 != null ? v1 : "");
			} else {
				text.setEditable(false);
			}
			textFields.put(key, text);
			
			GridData layoutData = new GridData(SWT.FILL, GridData.CENTER, true, false);
			text.setLayoutData(layoutData);
		} else {
			// Two empty labels fill the third and fourth columns so the next item starts a new
			// row.
			Label placeholder1 = new Label(parent, SWT.NONE);
			Label placeholder2 = new Label(parent, SWT.NONE);
			
		}
		
	}
	
	
	@Override
	protected void performApply() {
		// Works on the file's own lines rather than on properties, so comments and line order
		// survive the rewrite.
		String content = FileHelper.readFileAsStr(logConfigPath, "\n", false, "utf-8");
		List<String> lines = new ArrayList<String>();
		String[] temps = content.split("\n");
		for (String s : temps) {
			lines.add(s.trim());
		}
		for(String type : buttons.keySet()) {
			Button enableButton = buttons.get(type);
			// Checkbox data holds the same key that createItem used in both maps.
			String t = enableButton.getData() + "";
			Text timeText = textFields.get(t);
			// indexOfKey ignores '#', so a commented-out logger line is found and reactivated
			// rather than appended a second time.
			int i = indexOfKey(loggerPrefix + "." + t, lines); 
			if(enableButton.getSelection()) {
				String logger = loggerPrefix + "." + t + "=DEBUG,CONSOLE";
				String logger2 = additivityPrefix + "." + t + "=false";
				String pkg = timeText != null ? logPackage + "." + t + "=" + timeText.getText() : null;
				// With no logger line present, a commented block is appended; for an item without
				// a field pkg is null, and that entry is dropped when the file is written.
				if(i == -1) {
					lines.add("");
					lines.add("# " + t + " log");
					lines.add(logger);
					lines.add(logger2);
					lines.add(pkg);
				} else {
					lines.set(i, logger);
					int a = indexOfKey(additivityPrefix + "." + t, lines);
					if(a == -1) {
						// add(i, …) inserts at i and pushes the logger line down, so a newly added
						// additivity or threshold line lands above the logger.
						lines.add(i, logger2);
					} else {
						lines.set(a, logger2);
					}
					
					if (pkg != null) {
						int j = indexOfKey(logPackage + "." + t, lines);
						if (j == -1) {
							lines.add(i, pkg);
						} else {
							lines.set(j, pkg);
						}
					}
				}
			} else {
				// Disabling only comments lines out so they can be restored later; a line that
				// already starts with '#' is left unchanged, so '#' is never doubled.
				if(i != -1) {
					// 注释掉日志配置
					if(!lines.get(i).startsWith("#")) {
						lines.set(i, "#" + lines.get(i));
					}
					int a = indexOfKey(additivityPrefix + "." + t, lines);
					if(a != -1 && !lines.get(a).startsWith("#")) {
						lines.set(a, "#" + lines.get(a));
					}
					if (timeText != null) {
						int j = indexOfKey(logPackage + "." + t, lines);
						if(j != -1 && !lines.get(j).startsWith("#")) {
							lines.set(j, "#" + lines.get(j));
						}
					}
				}
			}
		}
		
		StringBuffer sb = new StringBuffer();
		for (String line : lines) {
			// Skips the null threshold entry appended for items without a field.
			if (line != null)
				sb.append(line + "\n");
		}
		FileHelper.writeFile(logConfigPath, sb.toString(), "UTF-8");
	}

	/**
	 * Returns the first index whose line, with every '#' removed and then trimmed, starts with
	 * key, or -1 if none does. For example, "#log4j.logger.com.callavel.log.jvm=DEBUG,CONSOLE"
	 * matches the key log4j.logger.com.callavel.log.jvm.
	 */
	private int indexOfKey(String key, List<String> lines){
		for(int i=0;i< lines.size();i++){
			if (lines.get(i) == null) continue;
			String line = lines.get(i).replace("#", "").trim();
			if(line.startsWith(key.trim())){
				return i;
			}
		}
		
		return -1;
	}
	
	@Override
	public boolean performOk() {
		// OK writes the file exactly as Apply does.
		performApply();
		return true;
	}
	
	@Override
	public void init(IWorkbench workbench) {
	}
}
