/*
 * Lets the user edit a KSQL query in either a visual designer or a raw-text editor, switching
 * between them with two radio buttons over a StackLayout. The constructors set the models and the
 * starting text, then build the widgets. Text that parses and is not a nested join opens in the
 * designer; any other non-blank text opens in the source editor. Leaving the designer turns its
 * query into text and saves that text in lastSource. Returning to the designer parses again only
 * when the text has changed. isValid reads whichever page is on top and stores the result for
 * getKSQL.
 */
package com.callavel.studio.ui.commonpanel.kql;

import com.callavel.design.model.Model;
import com.callavel.design.model.ksql.KSQLException;
import com.callavel.studio.model.ModelManager;
import com.callavel.studio.ui.commonpanel.kql.model.KSQL;
import com.callavel.studio.util.LogUtil;
import com.callavel.studio.util.StudioConfig;

import java.util.HashMap;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import swing2swt.layout.BorderLayout;

public class KSQLMainComposite extends Composite{
	
	private String sourceText;
	/**
	 * Set from the starting text during construction and replaced on each isValid call;
	 * changeToDesinger parses into its own local, so switching pages alone never changes what
	 * getKSQL returns.
	 */
	private KSQL ksql;
	private Model model;
	private Model funModel;
	
	
	/**
	 * Passed to the designer when it is created and again by setTabActive.
	 */
	private int tabActive;
	
	// 必须在第二次设计到源码的时候进行取源码 ，因此保存一个lastSource 变量
	private String lastSource = "";
	
	public KSQLMainComposite(Composite parent,Model model,Model funModel,String ksqlStr) {
		super(parent, SWT.NONE);
		this.sourceText = ksqlStr;
		this.model = model;
		this.funModel = funModel;
		createConcent();
	}
	
	/**
	 * Both models are parsed from paths under the BIZ path; a null or blank funModelPath reuses
	 * the main model as the function model.
	 */
	public KSQLMainComposite(Composite parent,String modelPath,String funModelPath,String ksqlStr,boolean ignoreErr) {
		super(parent, SWT.NONE);
		this.model = ModelManager.parseModel(StudioConfig.getBIZPath(), modelPath, new HashMap(), true, true, true, null);
		if(funModelPath!=null && !funModelPath.trim().equals("")){
			this.funModel = ModelManager.parseModel(StudioConfig.getBIZPath(), funModelPath, new HashMap(), true, true, true, null);
		}else{
			this.funModel = model;
		}
		this.sourceText = ksqlStr;
		createConcent();
	}
	
	private Button designButton;
	private Button sourceButton;
	private KSQLDesingerComposite designerComposite;
	private KSQLEditComposite editComposite;
	private StackLayout stackLayout;
	private Composite stackHolder;
	/**
	 * Called from both constructors after the model fields and sourceText are set, because the
	 * designer is built from those models and the first page is chosen from that text.
	 */
	protected Control createConcent() {
		Composite contentComposite = this;
		contentComposite.setLayout(new BorderLayout());
		
		Composite topComposite = new Composite(contentComposite, SWT.NONE);
		GridLayout topLayout = new GridLayout();
		topLayout.numColumns = 2;
		topComposite.setLayout(topLayout);
		topComposite.setLayoutData("North");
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
		stackHolder.setLayoutData("Center");
		designerComposite = new KSQLDesingerComposite(stackHolder, SWT.NONE, model, funModel);
		designerComposite.setTabActive(tabActive);
		
		editComposite = new KSQLEditComposite(stackHolder, SWT.BORDER);
		
		// sourceText must not be null, or trim throws. A parse failure is swallowed and leaves
		// ksql null, and a nested join is nulled on purpose, so either case routes the text to the
		// source page below.
		if(!sourceText.trim().equals("")){
			try {
				ksql = KSQLUtils.string2Obj(sourceText);
				if(KSQLUtils.isNestedJoin(sourceText)){
					ksql = null;
				}
			} catch (Exception e) {
			}
		}
		
		// Example: blank text shows the designer with a null query; text that fails to parse, or
		// is a nested join, shows the source editor with the raw text and selects the source
		// radio.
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
	 * An empty designer yields "". If serialization throws, a warning is shown, and the editor and
	 * lastSource keep their old values, but the source page is still shown.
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
	/**
	 * Trimmed editor text equal to the last generated source means nothing was edited, so the
	 * designer's current state is kept without parsing again.
	 */
	protected void changeToDesinger() {
		String text = editComposite.getKSQL();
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
				// On failure the radio selection is reset to source and topControl is left alone,
				// so the editor stays visible with the user's text.
				if(ksql!=null){
					designerComposite.setKSQL(ksql);
					stackLayout.topControl = designerComposite;
					stackHolder.layout();
				}else{
					designButton.setSelection(false);
					sourceButton.setSelection(true);
				}
			}else{
				// Blank editor text clears the designer instead of parsing.
				designerComposite.setKSQL(null);
				stackLayout.topControl = designerComposite;
				stackHolder.layout();
			}
		}
	}
	
	
	public KSQL getKSQL() {
		return ksql;
	}

	/**
	 * Returns null on success or a message to show. As a side effect it refreshes ksql. In source
	 * mode, newlines become spaces before parsing, and blank text gives an empty KSQL. Only
	 * KSQLException is turned into a message; other exceptions reach the caller.
	 */
	public String isValid(){
		if(stackLayout.topControl==designerComposite){
			ksql = designerComposite.getKSQL(true);
			String warring = designerComposite.getErrInfo();
			if(warring!=null){
				return warring;
			}
		}else{
			String text = editComposite.getKSQL();
			text = text.replaceAll("\n", " ");
			ksql = new KSQL();
			if(!text.trim().equals("")){
				try {
					ksql = KSQLUtils.string2Obj(text);
				} catch (KSQLException e) {
					return "KSQL语法错误:\n"+e.getMessage();
				}
			}
		}
		return null;
	}
	
	/**
	 * The guard allows a call after the designer has been disposed; the value is still stored.
	 */
	public void setTabActive(int tabActive) {
		this.tabActive = tabActive;
		if(designerComposite!=null && !designerComposite.isDisposed())
			designerComposite.setTabActive(tabActive);
	}

	public void setModel(String concept){
		designerComposite.setModel(concept);
	}
	
	public void setFunModel(String concept){
		designerComposite.setFunModel(concept);
	}
	
	public void clear(){
		designerComposite.clear();
		editComposite.setKSQLText("");
	}
}
