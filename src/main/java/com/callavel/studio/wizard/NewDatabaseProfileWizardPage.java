/*
 * Wizard page that collects database connection settings: type, driver, URL, user name, password
 * and whether to save the password. An inline XML template lists each database type with its
 * default driver and URL. Choosing a type fills the driver list and the URL from that template,
 * and choosing a driver looks its URL up again in the shared driverUrls map. Values from a config
 * document passed to the constructor pre-fill the widgets. getDataBaseConfig turns the current
 * widget values back into a database element, so it needs the widgets built by createControl.
 */
package com.callavel.studio.wizard;

import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class NewDatabaseProfileWizardPage extends WizardPage {

	private Combo databaseTypeCombo;
	private Combo driverCombo;
	private Text urlText;
	private Text userNameText;
	private Text passwordText;
	private Button savePasswordButton;
	
	/**
	 * The config/database element of the constructor's document, or null when no document was
	 * given or it has no such element; populateFields copies its children into the widgets.
	 */
	Element existingConfig;
	/**
	 * Set by populateFields; it stays null if the inline template fails to parse, and then
	 * selecting a type does nothing.
	 */
	Document templateDocument;

	String pageTitle = "新建数据库连接参数";
	
	/**
	 * Maps a driver class name to its default URL. It is filled when a type is selected and read
	 * when a driver is selected; entries from earlier selections stay unless the same driver key
	 * is put again.
	 */
	HashMap driverUrls = new HashMap();
	
	public NewDatabaseProfileWizardPage(Document databaseConfig) {
		super("");
		setTitle(pageTitle);
		if (databaseConfig != null) {
			this.existingConfig = (Element) databaseConfig.selectSingleNode("config/database");
		}
	}

	/**
	 * Parses the inline template, in which each database element has one item carrying driver and
	 * url attributes; on a parse error it prints the stack trace and returns null.
	 */
	private Document createTemplateDocument() {
		String str = "<template>" 
				+ "   <database type=\"ORACLE\">" 
				+ "       <item driver=\"oracle.jdbc.driver.OracleDriver\" url=\"jdbc:oracle:thin:@localhost:1521:orcl\"/>" 
				+ "   </database>" 
				+ "   <database type=\"MS-SQLSERVER\">"
				+ "       <item driver=\"com.microsoft.jdbc.sqlserver.SQLServerDriver\" url=\"jdbc:microsoft:sqlserver://localhost:1433;DatabaseName=dbname\"/>" 
				+ "   </database>" 
				+ "   <database type=\"MYSQL\">"
				+ "       <item driver=\"org.gjt.mm.mysql.Driver\" url=\"jdbc:mysql://localhost/dbname\"/>" 
				+ "   </database>" 
				+ "</template>";

		try {
			Document configDoc = DocumentHelper.parseText(str);
			return configDoc;
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		container.setFont(parent.getFont());

		container.setLayout(new GridLayout());
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		// One listener shared by the type, driver and URL fields, so every edit re-runs the
		// required-field check and updates page completion.
		ModifyListener listener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validateInput();
			}
		};

		GridData grid = new GridData(GridData.FILL_HORIZONTAL);
		grid.widthHint = 250;
		
		Composite panel = new Composite(container, SWT.NULL);

		GridLayout panelLayout = new GridLayout();
		// Two columns, so each row holds a label followed by its input.
		panelLayout.numColumns = 2;
		panel.setLayout(panelLayout);
		panel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		GridData panelGrid = new GridData(GridData.FILL_HORIZONTAL);
		panelGrid.widthHint = 250;

		// database type
		new Label(panel, SWT.NULL).setText("数据库类型:");
		databaseTypeCombo = new Combo(panel, SWT.BORDER);
		databaseTypeCombo.setLayoutData(panelGrid);
		databaseTypeCombo.addModifyListener(listener);
		
		// driver
		new Label(panel, SWT.NULL).setText("数据库驱动:");
		driverCombo = new Combo(panel, SWT.BORDER);
		driverCombo.setLayoutData(panelGrid);
		driverCombo.addModifyListener(listener);
		driverCombo.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e) { }
			// Only drivers added from the template have a map entry.
			public void widgetSelected(SelectionEvent e) {
				String driver = driverCombo.getText();
				String url = (String)driverUrls.get(driver);
				urlText.setText(url);
			}
		});
		
		// url
		new Label(panel, SWT.NULL).setText("URL:");
		urlText = new Text(panel, SWT.BORDER);
		urlText.setLayoutData(panelGrid);
		urlText.addModifyListener(listener);

		// user name
		new Label(panel, SWT.NULL).setText("用户名:");
		userNameText = new Text(panel, SWT.BORDER);
		userNameText.setLayoutData(panelGrid);

		// password
		new Label(panel, SWT.NULL).setText("密码:");
		// SWT.PASSWORD masks the typed characters.
		passwordText = new Text(panel, SWT.BORDER | SWT.PASSWORD);
		passwordText.setLayoutData(panelGrid);
	 
		// save password
		new Label(panel, SWT.NULL).setText("保存密码:");
		savePasswordButton = new Button(panel, SWT.CHECK);

		databaseTypeCombo.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) { }
			public void widgetSelected(SelectionEvent e) {
				
				if (templateDocument != null) {
					driverCombo.removeAll();
					List nodes = templateDocument.selectNodes("template/database[@type=\""+ databaseTypeCombo.getText() + "\"]/item");
					for (int i=0;i<nodes.size();i++) {
						String driver = ((Element)nodes.get(i)).attributeValue("driver");
						String url = ((Element)nodes.get(i)).attributeValue("url");
						driverCombo.add(driver);
						driverUrls.put(driver, url);
					}
					// select(0) makes the first driver current, and its text is then read back to
					// look up the matching URL.
					driverCombo.select(0);
					String driver = driverCombo.getText();
					String url = (String)driverUrls.get(driver);
					urlText.setText(url);
				}
			}
		});
		
		// Fills the widgets before the first check, so page completion reflects the pre-filled
		// values.
		populateFields();
		validateInput();
		
		setControl(container);
	}
	
	/**
	 * Reads the widgets, builds a database XML string with each value escaped, and parses it into
	 * a new document whose root is returned; a parse failure propagates as the declared exception.
	 * For example, a URL a&b is written as a&amp;b and comes back as the element text a&b.
	 */
	public Element getDataBaseConfig() throws Exception {

		String dbType = databaseTypeCombo.getText();
		String driver = driverCombo.getText();
		String url = urlText.getText();
		String userName = userNameText.getText();
		// When the save box is unchecked the password element is written empty, so a typed
		// password is not kept.
		String password = "";
		boolean savePassword = savePasswordButton.getSelection();

		if (savePassword) {
			password = passwordText.getText();
		}
		
		StringBuilder builder = new StringBuilder();
		builder.append("<database>");
		builder.append("<dbType>");
		builder.append(escapeXml(dbType));
		builder.append("</dbType>");
		builder.append("<driver>");
		builder.append(escapeXml(driver));
		builder.append("</driver>");
		builder.append("<url>");
		builder.append(escapeXml(url));
		builder.append("</url>");
		builder.append("<userName>");
		builder.append(escapeXml(userName));
		builder.append("</userName>");
		builder.append("<password>");
		builder.append(escapeXml(password));
		builder.append("</password>");
		builder.append("<savePassword>");
		builder.append(savePassword);
		builder.append("</savePassword>");
		builder.append("</database>");
		
		Document database = DocumentHelper.parseText(builder.toString());
		return (Element)database.getRootElement();
	}

	// escapes user input so it is kept as element text
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder();
		// Each character is replaced on its own, so an existing &amp; becomes &amp;amp; and is not
		// double-counted; for example, a<b gives a&lt;b.
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			switch (ch) {
			case '&':
				escaped.append("&amp;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			default:
				escaped.append(ch);
			}
		}
		return escaped.toString();
	}

	/**
	 * Adds each template type to the type combo in document order, then copies the text of each
	 * existing-config child into its widget; a missing child becomes an empty field or an
	 * unchecked box.
	 */
	private void populateFields() {
		templateDocument = createTemplateDocument();
		if (templateDocument != null) {
			List nodes = templateDocument.selectNodes("template/database");
			for (int i=0;i<nodes.size();i++) {
				String type = ((Element)nodes.get(i)).attributeValue("type");
				databaseTypeCombo.add(type);
			}
		}
		
		if (existingConfig != null) {
			Element dbTypeNode = (Element)existingConfig.selectSingleNode("dbType");
			Element driverNode = (Element)existingConfig.selectSingleNode("driver");
			Element urlNode = (Element)existingConfig.selectSingleNode("url");
			Element userNameNode = (Element)existingConfig.selectSingleNode("userName");
			Element passwordNode = (Element)existingConfig.selectSingleNode("password");
			Element savePasswordNode = (Element)existingConfig.selectSingleNode("savePassword");
			
			databaseTypeCombo.setText(dbTypeNode!=null?dbTypeNode.getText():"");
			driverCombo.setText(driverNode!=null?driverNode.getText():"");
			urlText.setText(urlNode!=null?urlNode.getText():"");
			userNameText.setText(userNameNode!=null?userNameNode.getText():"");
			passwordText.setText(passwordNode!=null?passwordNode.getText():"");
			// Boolean.parseBoolean is true only for the text true, ignoring case; anything else
			// leaves the box unchecked.
			savePasswordButton.setSelection(savePasswordNode!=null?Boolean.parseBoolean(savePasswordNode.getText()):false);
		} 
	}

	/**
	 * Checks type, driver and URL in that order and reports only the first blank one;
	 * whitespace-only text counts as blank. User name and password are not required.
	 */
	private void validateInput() {
		String dbType = databaseTypeCombo.getText();
		
		if (dbType == null || dbType.trim().equals("")) {
			updateStatus("请指定连接名！");
			return;
		}
		
		String driver = driverCombo.getText();
		if (driver == null || driver.trim().equals("")) {
			updateStatus("请选择数据库驱动类型!");
			return;
		}
		
		String url = urlText.getText();
		if (url == null || url.trim().equals("")) {
			updateStatus("请指定URL!");
			return;
		}
		
		updateStatus(null);
	}

	/**
	 * A null message clears the error and marks the page complete; any other message shows it and
	 * marks the page incomplete.
	 */
	private void updateStatus(String message) {
		setErrorMessage(message);
		setPageComplete(message == null);
	}

}
