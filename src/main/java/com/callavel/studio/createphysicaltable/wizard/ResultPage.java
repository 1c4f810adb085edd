/*
 * A wizard page that runs the wizard's table creation and lists one row per returned ResultInfo,
 * with the table name, message and joined action text in three columns. createControl builds a
 * progress group and a result group, which holds the table above a read-only text box. createTable
 * uses those widgets, so it must run after createControl. Its work is posted to the display
 * thread, and it marks the page complete only when every result has been processed. Selecting a
 * row copies that row's action text into the text box.
 */
package com.callavel.studio.createphysicaltable.wizard;

import com.cloudgarden.resource.SWTResourceManager;
import com.callavel.studio.createphysicaltable.model.ResultInfo;
import com.callavel.studio.util.LogUtil;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class ResultPage extends WizardPage{

	
	/**
	 * The bar only ever moves from 0 to 1, because createTable sets its range to 0..1 and does not
	 * report progress per table.
	 */
	private ProgressBar progressBar;
	private Text sqlText;
	private Group progressGroup;
	private Group resultGroup;
	private Table resultTable;

	protected ResultPage() {
		super("resultPage");
		setTitle("更新数据库");
		setDescription("    系统将会根据您的定义更新或创建表，并将备份以前的数据。");
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		setControl(container);
		GridLayout containerLayout = new GridLayout();
		// Both groups span all four columns, so each one takes the full width of the page.
		containerLayout.numColumns = 4;
		container.setLayout(containerLayout);
		progressGroup = new Group(container, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.makeColumnsEqualWidth = true;
		progressGroup.setLayout(layout);
		GridData progressGroupData2 = new GridData();
		progressGroupData2.verticalAlignment = GridData.FILL;
		progressGroupData2.horizontalAlignment = GridData.FILL;
		progressGroupData2.grabExcessHorizontalSpace = true;
		progressGroupData2.horizontalSpan = 4;
		progressGroup.setLayoutData(progressGroupData2);
		progressGroup.setText("处理进度");
		progressBar = new ProgressBar(progressGroup, SWT.SMOOTH);
		GridData showRandBProgressBarData = new GridData();
		showRandBProgressBarData.verticalAlignment = GridData.BEGINNING;
		showRandBProgressBarData.grabExcessHorizontalSpace = true;
		showRandBProgressBarData.horizontalAlignment = GridData.FILL;
		progressBar.setLayoutData(showRandBProgressBarData);
		// The page stays incomplete until createTable finishes its loop, so the wizard cannot
		// finish before the database work has been done.
		setPageComplete(false);
		resultGroup = new Group(container, SWT.NONE);
		GridLayout gLayout = new GridLayout();
		gLayout.makeColumnsEqualWidth = true;
		resultGroup.setLayout(gLayout);
		GridData resultGroupData = new GridData();
		resultGroupData.verticalAlignment = GridData.FILL;
		resultGroupData.horizontalAlignment = GridData.FILL;
		resultGroupData.grabExcessVerticalSpace = true;
		resultGroupData.grabExcessHorizontalSpace = true;
		resultGroupData.horizontalSpan = 4;
		resultGroupData.verticalSpan = 5;
		resultGroup.setLayoutData(resultGroupData);
		resultGroup.setText("处理结果");

		resultTable = new Table(resultGroup, SWT.FULL_SELECTION | SWT.BORDER);
		GridData dGridData = new GridData();
		dGridData.horizontalAlignment = GridData.FILL;
		dGridData.verticalAlignment = GridData.FILL;
		dGridData.grabExcessVerticalSpace = true;
		dGridData.grabExcessHorizontalSpace = true;
		resultTable.setLayoutData(dGridData);
		resultTable.setHeaderVisible(true);
		resultTable.setDragDetect(false);
		
		TableColumn column1 = new TableColumn(resultTable, SWT.LEFT);
		TableColumn column2 = new TableColumn(resultTable, SWT.LEFT);
		TableColumn column3 = new TableColumn(resultTable, SWT.LEFT);
		
		column1.setText("表名");
		column2.setText("处理结果");
		column3.setText("处理动作");
		column1.setWidth(130);
		column2.setWidth(180);
		column3.setWidth(250);

		// Shows the full action text of the selected row, which may be too long for the 250-pixel
		// third column.
		sqlText = new Text(resultGroup, SWT.BORDER | SWT.MULTI | SWT.WRAP);

		GridData gd_sqlText = new GridData();
		gd_sqlText.grabExcessVerticalSpace = true;
		gd_sqlText.verticalAlignment = GridData.FILL;
		gd_sqlText.horizontalAlignment = GridData.FILL;
		gd_sqlText.grabExcessHorizontalSpace = true;
		sqlText.setLayoutData(gd_sqlText);
		sqlText.setEditable(false);
		// The text box is read-only, but it is given the table's background so that it does not
		// look disabled.
		sqlText.setBackground(resultTable.getBackground());
				
		addTableListeners();

	}
	
	/**
	 * Listens for key release, not key press, so that an arrow-key move has already changed the
	 * selection before it is read.
	 */
	private void addTableListeners(){
		resultTable.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseDown(MouseEvent e) {
				showSelectedSql();
			}
		});
		resultTable.addKeyListener(new KeyAdapter(){
			@Override
			public void keyReleased(KeyEvent e) {
				showSelectedSql();
			}
		});
	}
	
	private void showSelectedSql(){
		TableItem[] items = resultTable.getSelection();
		if(items.length>0){
			// Column index 2 holds the actions, joined with ";\n" in createTable. The table is not
			// created with SWT.MULTI, so at most one row is selected and items[0] is that row.
			String sql = items[0].getText(2);
			sqlText.setText(sql);
		}
	}
	
	

	/**
	 * Returning null gives the wizard no earlier page to go back to from this one.
	 */
	public IWizardPage getPreviousPage() {
		return null;
	}

	@Override
	public boolean isPageComplete() {
		return super.isPageComplete();
	}
	
	
	/**
	 * Casts the wizard to CreateTableWizard, so it throws ClassCastException if the page is hosted
	 * by any other wizard.
	 */
	public void createTable(){
		final CreateTableWizard wizard = (CreateTableWizard) getWizard();
		progressBar.setMinimum(0);
		progressBar.setMaximum(1);
		// asyncExec runs the runnable later on the display's UI thread, which SWT requires for
		// widget updates. The createTables call inside it runs on that thread too.
		getShell().getDisplay().asyncExec(new Runnable(){
			public void run() {
				progressGroup.setText("正在连接数据库,请稍等。。。");
				StringBuffer sb = new StringBuffer();
				try {
					progressGroup.setText("正在更新数据库，请稍等。。。");
					// If createTables throws, control jumps to the outer catch: no rows are added,
					// the bar stays at 0 and the page stays incomplete.
					for(ResultInfo r: wizard.createTables()){
						// An error on one result is printed and the loop moves on. If the row was
						// already created, it stays in the table without an icon.
						try{
							r.setActions(r.getActions());
							StringBuffer actionSb = new StringBuffer();
							for(String s:r.getActions()){
								actionSb.append(s).append(";\n");
							}
							TableItem item=new TableItem(resultTable,SWT.NONE);
							item.setText(new String[] { r.getTableName(),
										r.getMsg(), actionSb.toString()});
							
							// Statuses 1, 2 and 3 get the success icon, 5 gets the error icon and
							// 4 gets the warning icon. Any other status leaves the row without an
							// icon.
							if(r.getStatus() == 3 ||r.getStatus() == 1 ||r.getStatus() == 2){
								item.setImage(SWTResourceManager.getImage("icons/image/success.png"));
							}else if(r.getStatus() == 5){
								item.setImage(SWTResourceManager.getImage("icons/image/error.gif"));
							}else if(r.getStatus() == 4){
								item.setImage(SWTResourceManager.getImage("icons/image/warning.gif"));
							}
							// Prompts from all results are collected into one buffer, so the user
							// sees one combined warning after the loop rather than a dialog per
							// table.
							for(String s:r.getPrompts()){
								sb.append(s).append(";\n");
							}
						}catch (Exception e) {
							e.printStackTrace();
						}
						
					}
					progressBar.setSelection(1);
					progressGroup.setText("数据库更新完成");
					// This is reached only when createTables returns normally, which lets the
					// wizard finish.
					setPageComplete(true);
					// If no result returned a prompt, no dialog is shown.
					if(sb.length()>0){
						MessageDialog.openWarning(getShell(), "提示", sb.toString());
					}
				} catch (Exception e) {
					progressGroup.setText("连接数据库失败!!!");
					LogUtil.error("生成数据库表：连接数据库失败，请检查数据源配置。", e);
				}
			}
		});
	}

}
