/*
 * Edits one datasource element of a DatasourceModel; when owner is null a new one is created,
 * otherwise owner is changed in place. The type combo lists the model's templates, and
 * selectTemplate rebuilds the per-type fields from the chosen template, so template and fieldTexts
 * always describe the current type. fillElement writes the widgets back into an element.
 * testConnection uses it on a detached element to build the URL. okPressed uses it on owner, or on
 * a new element added to the business or document list according to model, then refreshes the
 * caller's table viewer.
 */
package com.callavel.studio.ui.dialogs;

import com.callavel.db.util.ConnectionUtil;
import com.callavel.studio.preference.config.DatasourceModel;
import com.callavel.studio.util.EnDecipher;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 数据源信息对话框：新增或修改 dscfg.xml 中的一个数据源
 */
public class DatasourceInfoDialog extends Dialog {
	/**
	 * Offset from CLIENT_ID so it cannot clash with the standard OK and Cancel ids.
	 */
	private static final int TEST_ID = IDialogConstants.CLIENT_ID + 1;

	private DatasourceModel dsModel;
	// 正在修改的数据源，为 null 时新增
	private Element owner;
	private TableViewer dsTableViewer;
	// 1 业务服务数据源，2 文档服务数据源
	private int model;

	// 可选的数据源模板（按 dsType 区分）
	private List<Element> templates = new ArrayList<Element>();
	/**
	 * Template of the currently selected type; it stays null until a type is chosen, and while
	 * null both test and OK do nothing.
	 */
	private Element template;

	private Text dsNameText;
	private Combo dsTypeCombo;
	private Text driverText;
	private Composite fieldsComposite;
	/**
	 * Insertion order is kept, so the attributes are written back in the order their rows were
	 * created.
	 */
	private Map<String, Text> fieldTexts = new LinkedHashMap<String, Text>();
	private Text userText;
	private Text passwordText;

	public DatasourceInfoDialog(Shell parentShell, DatasourceModel dsModel, Element owner, TableViewer dsTableViewer, int model) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.dsModel = dsModel;
		this.owner = owner;
		this.dsTableViewer = dsTableViewer;
		this.model = model;
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		((GridLayout) composite.getLayout()).numColumns = 2;

		dsNameText = createText(composite, DatasourceModel.DS_NAME, SWT.BORDER);

		createLabel(composite, DatasourceModel.DS_TYPE);
		dsTypeCombo = new Combo(composite, SWT.READ_ONLY);
		dsTypeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		driverText = createText(composite, DatasourceModel.DRIVER, SWT.BORDER);

		// 模板中的其它字段（服务器IP、端口号、数据库名称、实例标识等）
		fieldsComposite = new Composite(composite, SWT.NONE);
		// A nested two-column grid spanning both outer columns, so rebuilt label and text pairs
		// line up with the fixed rows.
		GridLayout fieldsLayout = new GridLayout(2, false);
		fieldsLayout.marginWidth = 0;
		fieldsLayout.marginHeight = 0;
		fieldsComposite.setLayout(fieldsLayout);
		GridData fieldsData = new GridData(SWT.FILL, SWT.FILL, true, false);
		fieldsData.horizontalSpan = 2;
		fieldsComposite.setLayoutData(fieldsData);

		userText = createText(composite, DatasourceModel.USER, SWT.BORDER);
		passwordText = createText(composite, DatasourceModel.PASSWORD, SWT.BORDER | SWT.PASSWORD);

		// Combo entries are added in list order, so a combo index is also an index into templates.
		templates.addAll(dsModel.getDatasourceTemplates());
		// A datasource whose type has no template is appended as its own template, so its type
		// still appears in the combo.
		if (owner != null && dsModel.getDatasourceTemplateByDsType(owner.attributeValue(DatasourceModel.DS_TYPE)) == null) {
			// 没有对应模板的数据源，以其自身作为模板
			templates.add(owner);
		}
		for (Element t : templates) {
			dsTypeCombo.add(getDisplayName(t));
		}
		dsTypeCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectTemplate(templates.get(dsTypeCombo.getSelectionIndex()), null);
				// The shell is repacked because the new type may add or remove field rows.
				getShell().pack();
			}
		});

		if (owner != null) {
			dsNameText.setText(value(owner, DatasourceModel.DS_NAME));
			userText.setText(value(owner, DatasourceModel.USER));
			String pwd = value(owner, DatasourceModel.PASSWORD);
			// Stored passwords are enciphered; an empty one is left empty rather than deciphered.
			passwordText.setText(pwd.equals("") ? "" : EnDecipher.decipher(pwd));
			Element t = dsModel.getDatasourceTemplateByDsType(owner.attributeValue(DatasourceModel.DS_TYPE));
			if (t == null) {
				t = owner;
			}
			dsTypeCombo.select(templates.indexOf(t));
			// owner is passed as the value source, so the fields show its values rather than the
			// template defaults.
			selectTemplate(t, owner);
		} else if (templates.size() > 0) {
			// A new datasource starts on the first template; with no templates nothing is selected
			// and template stays null.
			dsTypeCombo.select(0);
			selectTemplate(templates.get(0), null);
		}
		return composite;
	}

	private Label createLabel(Composite parent, String fieldName) {
		Label label = new Label(parent, SWT.NONE);
		// The label text is the model's display text for the field name, followed by a full-width
		// colon.
		label.setText(dsModel.getFieldTextByName(fieldName) + "：");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		return label;
	}

	private Text createText(Composite parent, String fieldName, int style) {
		createLabel(parent, fieldName);
		Text text = new Text(parent, style);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return text;
	}

	private static String value(Element e, String name) {
		String v = e.attributeValue(name);
		// A missing attribute reads as an empty string, so callers never pass null to setText.
		return v == null ? "" : v;
	}

	private static String getDisplayName(Element t) {
		String displayName = t.attributeValue(DatasourceModel.DS_TYPE_DISPLAY_NAME);
		// Falls back to dsType when the display name is missing or empty.
		return displayName == null || displayName.equals("") ? value(t, DatasourceModel.DS_TYPE) : displayName;
	}

	/**
	 * 切换数据源类型：按模板重建字段，值取自 source（修改时）或模板
	 */
	private void selectTemplate(Element t, Element source) {
		this.template = t;
		// On a type change source is null and the values are the template defaults; when an
		// existing datasource is opened, they come from that datasource.
		Element valueSource = source == null ? t : source;
		driverText.setText(value(valueSource, DatasourceModel.DRIVER));
		// Old rows are disposed and the map cleared before rebuilding, so fieldTexts holds only
		// widgets of the current type.
		for (Control c : fieldsComposite.getChildren()) {
			c.dispose();
		}
		fieldTexts.clear();
		for (Element field : dsModel.getSelfFields()) {
			String name = field.attributeValue(DatasourceModel.NAME);
			// A field gets a row only if the template has an attribute of that name, even an empty
			// one.
			if (t.attribute(name) == null) {
				continue;
			}
			Text text = createText(fieldsComposite, name, SWT.BORDER);
			text.setText(value(valueSource, name));
			fieldTexts.put(name, text);
		}
		// Lays out the new children; the shell size is adjusted by the combo listener.
		fieldsComposite.layout(true);
	}

	/**
	 * 把界面上的值写入数据源元素
	 */
	private void fillElement(Element e) {
		e.addAttribute(DatasourceModel.DS_NAME, dsNameText.getText().trim());
		e.addAttribute(DatasourceModel.DS_TYPE, value(template, DatasourceModel.DS_TYPE));
		e.addAttribute(DatasourceModel.DS_TYPE_DISPLAY_NAME, getDisplayName(template));
		e.addAttribute(DatasourceModel.DB_TYPE, value(template, DatasourceModel.DB_TYPE));
		e.addAttribute(DatasourceModel.DRIVER, driverText.getText().trim());
		e.addAttribute(DatasourceModel.TEMPLATE_REF, value(template, DatasourceModel.TEMPLATE_REF));
		// Read without the empty-string fallback, so a template without this attribute passes
		// null.
		e.addAttribute(DatasourceModel.DB_PREFIX, template.attributeValue(DatasourceModel.DB_PREFIX));
		// 去掉新类型中没有的字段
		for (Attribute att : dsModel.getSelfAttrsMap(e).values()) {
			if (!fieldTexts.containsKey(att.getName())) {
				e.remove(att);
			}
		}
		for (Map.Entry<String, Text> entry : fieldTexts.entrySet()) {
			e.addAttribute(entry.getKey(), entry.getValue().getText().trim());
		}
		e.addAttribute(DatasourceModel.USER, userText.getText().trim());
		// The password is stored enciphered and untrimmed, unlike the other fields.
		e.addAttribute(DatasourceModel.PASSWORD, EnDecipher.encipher(passwordText.getText()));
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, TEST_ID, "测试连接", false);
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	protected void buttonPressed(int buttonId) {
		if (buttonId == TEST_ID) {
			testConnection();
		} else {
			super.buttonPressed(buttonId);
		}
	}

	private void testConnection() {
		// Without a chosen type there is nothing to build a URL from, so the button does nothing.
		if (template == null) {
			return;
		}
		// A detached element takes the form values, so the URL can be built without changing
		// owner.
		Element e = DocumentHelper.createElement(DatasourceModel.DATASOURCE);
		fillElement(e);
		String url = dsModel.getUrl(e);
		try {
			// Connects with the plain password from the field, not the enciphered attribute.
			Connection conn = ConnectionUtil.getConnection(userText.getText().trim(), passwordText.getText(), url, driverText.getText().trim(),
					value(template, DatasourceModel.DS_TYPE));
			// A null connection is turned into an exception so it is reported like any other
			// failure.
			if (conn == null) {
				throw new Exception("驱动不接受连接地址 " + url);
			}
			conn.close();
			MessageDialog.openInformation(getShell(), "测试连接", "连接成功！");
		} catch (Throwable ex) {
			// Catching Throwable also reports errors that are not exceptions, such as a
			// NoClassDefFoundError while loading the driver.
			MessageDialog.openError(getShell(), "测试连接", "连接失败：" + url + "\n" + ex);
		}
	}

	protected void okPressed() {
		String dsName = dsNameText.getText().trim();
		// Returning without calling super keeps the dialog open with the user's input.
		if (dsName.equals("") || template == null) {
			MessageDialog.openInformation(getShell(), "提示", "请填写数据源名称并选择数据源类型！");
			return;
		}
		// 数据源名称不能重复
		Element same = model == 1 ? dsModel.getDatasourceInstanceByDsName(dsName) : dsModel.getDatasourceDocInstanceByDsName(dsName);
		// A duplicate name is allowed only when it belongs to the element being edited.
		if (same != null && same != owner) {
			MessageDialog.openInformation(getShell(), "提示", "数据源" + dsName + "已经存在！");
			return;
		}
		if (owner == null) {
			// The new element is filled before it is added to the model's list.
			owner = DocumentHelper.createElement(DatasourceModel.DATASOURCE);
			fillElement(owner);
			if (model == 1) {
				dsModel.addOneDsInstance(owner);
			} else {
				dsModel.addOneDocDsInstance(owner);
			}
		} else {
			fillElement(owner);
		}
		// The input is reset to the current list so a new element shows up, and then refreshed so
		// edited values show.
		dsTableViewer.setInput(model == 1 ? dsModel.getDatasourceInstances() : dsModel.getDatasourceDocInstances());
		dsTableViewer.refresh();
		super.okPressed();
	}

	protected Point getInitialSize() {
		Point size = super.getInitialSize();
		// Keeps the computed height but widens to at least 420 pixels, e.g. a width of 350 becomes
		// 420 while 500 stays.
		return new Point(Math.max(size.x, 420), size.y);
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// configureShell runs when the shell is created, before okPressed can set owner, so the
		// title reflects the state at opening.
		newShell.setText(owner == null ? "新增数据源" : "修改数据源");
	}
}
