/*
 * Wraps the same design/source editor in a resizable JFace dialog and adds a test button and OK
 * handling. The dialog area is built when the dialog opens, so setShowGroup and setTabActive must
 * be called first to reach the designer. Switching pages follows the same lastSource rule: text is
 * parsed again only if it changed since the designer last produced it. The test button builds the
 * current query text and opens a KSQLSelectTestDialog against the main model. OK stores the result
 * in ksql, but first asks the user to confirm when the designer reports an error or the text does
 * not parse. Cancelling that prompt keeps the dialog open.
 */
package com.callavel.studio.ui.commonpanel.kql;

import com.callavel.design.model.Model;
import com.callavel.design.model.ModelParser;
import com.callavel.design.model.ksql.KSQLException;
import com.callavel.studio.ui.commonpanel.kql.model.KSQL;
import com.callavel.studio.util.CommonUtil;
import com.callavel.studio.util.LogUtil;
import com.callavel.studio.util.StudioConfig;

import java.util.HashMap;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class KSQLMainDialog extends Dialog {

	private String sourceText;
	private KSQL ksql;
	private Model model;
	private Model funModel;
	
	/**
	 * Read only in createDialogArea, where it is passed to the designer; later changes have no
	 * effect on an open dialog.
	 */
	private boolean showGroup = true;
	
	private int tabActive;
	
	// 必须在第二次设计到源码的时候进行取源码 ，因此保存一个lastSource 变量
	private String lastSource = "";
	
	public KSQLMainDialog(Shell shell,Model model,Model funModel,String ksqlStr) {
		super(shell);
		this.sourceText = ksqlStr;
		this.model = model;
		this.funModel = funModel;
		// Adds maximize and resize to the default shell style.
		setShellStyle(getShellStyle() | SWT.MAX | SWT.RESIZE);
	}
	
	public KSQLMainDialog(Shell shell,String modelPath,String funModelPath,String ksqlStr,boolean ignoreErr) {
		super(shell);
		// Both models are parsed from paths under the BIZ path; ignoreErr is passed on to the
		// parser. Unlike the composite, funModelPath has no blank-path fallback here.
		this.model = ModelParser.parseModel(StudioConfig.getBIZPath(), modelPath, new HashMap(), true, true, true, null,ignoreErr);
		this.funModel = ModelParser.parseModel(StudioConfig.getBIZPath(), funModelPath, new HashMap(), true, true, true, null,ignoreErr);
		this.sourceText = ksqlStr;
		setShellStyle(getShellStyle() | SWT.MAX | SWT.RESIZE);
	}
	
	private Button designButton;
	private Button sourceButton;
	private KSQLDesingerComposite designerComposite;
	private KSQLEditComposite editComposite;
	private StackLayout stackLayout;
	private Composite stackHolder;
	protected Control createDialogArea(Composite parent) {
		// The composite returned by the JFace base class uses a GridLayout, which is why the
		// children below take GridData: the radio row fills the width and the stack fills the
		// rest.
		Composite contentComposite = (Composite) super.createDialogArea(parent);
		Composite topComposite = new Composite(contentComposite, SWT.NONE);
		GridLayout topLayout = new GridLayout();
		topLayout.marginWidth = 0;
		topLayout.marginHeight = 0;
		topLayout.numColumns = 2;
		topComposite.setLayout(topLayout);
		topComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		designButton = new Button(topComposite, SWT.RADIO);
		designButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if(designButton.getSelection()){
					changeToDesinger();
				}
			}
		});
		designButton.setText("设计");
		sourceButton = new Button(topComposite, SWT.RADIO);
		sourceButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if(sourceButton.getSelection()){
					changeToSource();
				}
			}
		});
		sourceButton.setText("源码");
		
		stackHolder = new Composite(contentComposite, SWT.NONE);
		stackLayout = new StackLayout();
		stackHolder.setLayout(stackLayout);
		stackHolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		designerComposite = new KSQLDesingerComposite(stackHolder, SWT.NONE, model, funModel, showGroup);
		designerComposite.setTabActive(tabActive);
		
		editComposite = new KSQLEditComposite(stackHolder, SWT.BORDER);
		
		// sourceText must not be null. Parse errors are swallowed and nested joins are nulled, so
		// both fall through to the source page below.
		if(!sourceText.trim().equals("")){
			try {
				ksql = KSQLUtils.string2Obj(sourceText);
				if(KSQLUtils.isNestedJoin(sourceText)){
					ksql = null;
				}
			} catch (Exception e) {
			}
		}
		
		if(!sourceText.trim().equals("") && ksql==null){
			editComposite.setKSQLText(sourceText);
			stackLayout.topControl = editComposite;
			sourceButton.setSelection(true);
			
		}else{
			designerComposite.setKSQL(ksql);
			stackLayout.topControl = designerComposite;
			designButton.setSelection(true);
		}
		
		return contentComposite;
	}
	/**
	 * Serializes the designer into the editor and records the text in lastSource. On failure it
	 * warns and keeps the old text, but switches pages anyway.
	 */
	protected void changeToSource() {
		try {
			String text = "";
			if(!designerComposite.isEmpty()){
				text = designerComposite.getKSQL(false).getString(true);
			}
			editComposite.setKSQLText(text);
			lastSource = text;
		} catch (Exception e1) {
			KSQLUtils.showWarring("无法解析成SQL:"+e1.getMessage());
		}
		stackLayout.topControl = editComposite;
		stackHolder.layout();
		
	}
	protected void changeToDesinger() {
		String text = editComposite.getKSQL();
		// Unchanged text (compared trimmed) returns to the designer without parsing, so the
		// designer keeps its current state.
		if(text.trim().equals(lastSource.trim())){
			stackLayout.topControl = designerComposite;
			stackHolder.layout();
		}else{
			if(!text.trim().equals("")){
				KSQL ksql = null;
				try {
					ksql = KSQLUtils.string2Obj(text);
					if(KSQLUtils.isNestedJoin(text)){
						MessageDialog.openWarning(this.getShell(), "未支持的语法", "不支持union、嵌套 join的设计 ");
						ksql = null;
					}
				} catch (KSQLException e) {
					MessageDialog.openWarning(this.getShell(), "KSQL语法错误", "KSQL语法错误:\n"+e.getMessage());
				}catch (Exception e) {
					LogUtil.error("解析KSQL错误:\n"+e.getMessage(), e);
					MessageDialog.openWarning(this.getShell(), "解析KSQL错误", "解析KSQL错误:\n"+e.getMessage());
				}
				// A failed or rejected parse keeps the editor on top and moves the radio selection
				// back to source.
				if(ksql!=null){
					designerComposite.setKSQL(ksql);
					stackLayout.topControl = designerComposite;
					stackHolder.layout();
				}else{
					designButton.setSelection(false);
					sourceButton.setSelection(true);
				}
			}else{
				designerComposite.setKSQL(null);
				stackLayout.topControl = designerComposite;
				stackHolder.layout();
			}
		}
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		// 12316 is the id that buttonPressed matches for the test action. None of the three
		// buttons is the default button.
		super.createButton(parent, 12316, "测试", false);
		super.createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
		super.createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	protected void buttonPressed(int buttonId) {
		// The base class handles only OK and Cancel (through okPressed/cancelPressed), so the
		// custom ids fall through to the branches below.
		super.buttonPressed(buttonId);
		if(12315==buttonId){
			
		}else if(12316==buttonId){
			String ksqlStr = "";
			// Design mode builds the text from the designer with the true flag. Source mode uses
			// the editor text, falling back to the original sourceText when the editor is empty,
			// for example when the source page was never filled.
			if(designButton.getSelection()){
				ksqlStr = designerComposite.getKSQL(true).getString(true);
			}else{
				ksqlStr = editComposite.getKSQL();
				if(CommonUtil.isEmpty(ksqlStr)){
					ksqlStr = sourceText;
				}
			}

			KSQLSelectTestDialog dlg = new KSQLSelectTestDialog(this.getShell(), ksqlStr, model);
			dlg.open();
		}
	}
	
	protected Point getInitialSize() {
		// Fixed starting size in pixels, 720 wide by 550 high; the user can resize later.
		return new Point(720 , 550);
	}
	public KSQLDesingerComposite getKsqlComposite(){
		return designerComposite;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("KSQL查询编辑器");
	}
	public KSQL getKSQL() {
		return ksql;
	}

	/**
	 * Only reaching super.okPressed closes the dialog; each early return leaves it open for more
	 * editing.
	 */
	protected void okPressed() {
		if(stackLayout.topControl==designerComposite){
			// ksql is assigned before the confirm prompt, so it keeps the designer's result even
			// if the user goes back.
			ksql = designerComposite.getKSQL(true);
			String warring = designerComposite.getErrInfo();
			if(warring!=null){
				boolean isOK = MessageDialog.openConfirm(this.getShell(), "提示", warring+"，是否确定？");
				if(!isOK){
					return;
				}
			}
		}else{
			String text = editComposite.getKSQL();
			text = text.replaceAll("\n", " ");
			// Blank text is accepted as an empty KSQL. When string2Obj throws, ksql is still this
			// empty object, so an accepted error stores the raw text on it through setErrString.
			ksql = new KSQL();
			if(!text.trim().equals("")){
				try {
					ksql = KSQLUtils.string2Obj(text);
				} catch (KSQLException e) {
					boolean isOK = MessageDialog.openConfirm(this.getShell(), "提示", "KSQL语法错误:\n"+e.getMessage()+"\n是否确定？");
					if(isOK){
						ksql.setErrString(text);
					}else{
						return;
					}
				}catch (Exception e) {
					boolean isOK = MessageDialog.openConfirm(this.getShell(), "提示", "解析KSQL错误:\n"+e.getMessage()+"\n是否确定？");
					if(isOK){
						ksql.setErrString(text);
					}else{
						return;
					}
				}
			}
		}
		super.okPressed();
	}
	
	public void setTabActive(int tabActive) {
		this.tabActive = tabActive;
		if(designerComposite!=null && !designerComposite.isDisposed())
			designerComposite.setTabActive(tabActive);
	}
	
	
	
	/**
	 * Converts 4 dialog units each way into pixels with the parent's font. Horizontally, 4 DLUs
	 * are about one average character width; vertically, about half a line height. The result is
	 * (horizontal, vertical).
	 */
	public Point getVHPixels(Composite parent) {
		GC gc = new GC(parent);
		FontMetrics fontmetrics = gc.getFontMetrics();
		int v = Dialog.convertVerticalDLUsToPixels(fontmetrics, 4);
		int h = Dialog.convertHorizontalDLUsToPixels(fontmetrics, 4);
		Point p = new Point(h,v);
		return p;
	}

	/**
	 * Must be called before open, since the value is read only when the dialog area is built.
	 */
	public void setShowGroup(boolean showGroup) {
		this.showGroup = showGroup;
	}
}
