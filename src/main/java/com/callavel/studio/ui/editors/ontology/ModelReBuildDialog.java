/*
 * Renames a concept, relation or action and gathers the places in other models that point at its
 * old name. On OK the new name is checked and the dialog closes. A background thread then parses
 * the current model and the models it includes, collecting elements whose fields hold the old
 * name. Meanwhile the UI thread shows a progress dialog that polls the shared flags searchDone and
 * searchFailed. If the search succeeds and is not cancelled, a wizard lists the references, and a
 * wizard result of 0 makes the owning panel apply the rename.
 */
package com.callavel.studio.ui.editors.ontology;

import com.callavel.design.model.MDocument;
import com.callavel.design.model.Model;
import com.callavel.design.model.ModelParser;
import com.callavel.design.model.ModelStaxParser;
import com.callavel.design.model.annotation.ValidateConfig;
import com.callavel.design.model.element.Action;
import com.callavel.design.model.element.BaseMElement;
import com.callavel.design.model.element.IMElement;
import com.callavel.studio.ui.editors.action.ActionMainPanel;
import com.callavel.studio.util.StudioConfig;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 模型重构对话框,例如概念的重命名
 * 
 */

public class ModelReBuildDialog extends Dialog {
    /**
     * Selects every branch: the concept string and the relation string use ontologyPanel, and any
     * other value is treated as an action and uses actionPanel.
     */
    private String kind; // 概念、关系 或者其他
    private String originalName; // 原名称
    /**
     * Root of the reference search and always the first entry of includedModels.
     */
    private String modelName;//本地名，原model名

    private Label nameLabel;// 原名称

    private Label renameLabel;// 重构名称
    private Label errorLabel;// 错误信息
    private Text newNameText;// 新名称文本框
    /**
     * Refreshed on each modify event, then used for action validation and passed to the wizard and
     * to the panel's rename call.
     */
    protected String newValue;//页面新名称
    private OntologyMainPanel ontologyPanel;//本体目标模型界面
    private ActionMainPanel actionPanel;//动作目标模型界面
    
	/**
	 * Filled by the search thread and read on the UI thread only after searchDone is set.
	 */
	List<ModelReference> references;
	List<String> includedModels;
	/**
	 * Set by the search thread and polled every 100 ms by the progress runnable.
	 */
	boolean searchDone;
	/**
	 * Set before searchDone in the failure path, so the poller sees the failure once it stops
	 * waiting.
	 */
	volatile boolean searchFailed;
    /**
     * Only the shell is set; kind, originalName and both panels stay null.
     */
    public ModelReBuildDialog(Shell parentShell) {
        super(parentShell);
    }
    
    /**
     * For concept or relation renames; actionPanel stays null.
     */
    public ModelReBuildDialog(Shell parentShell,String kind, String originalName, String modelName,OntologyMainPanel ontologyPanel) {
        super(parentShell);
        this.kind=kind;
        this.originalName=originalName;
        this.modelName=modelName;
        this.ontologyPanel=ontologyPanel;
    }
    /**
     * Pair this with a kind other than the concept or relation strings, because those branches
     * read ontologyPanel, which stays null here.
     */
    public ModelReBuildDialog(Shell parentShell,String kind, String originalName, String modelName,ActionMainPanel actionPanel) {
        super(parentShell);
        this.kind=kind;
        this.originalName=originalName;
        this.modelName=modelName;
        this.actionPanel=actionPanel;
    }
    /**
     * 返回基于当前字体的标准水平和垂直间距（以像素为单位）
     */
    public Point getVHPixels(Composite parent) {
        GC gc = new GC(parent);
        FontMetrics fontMetrics = gc.getFontMetrics();
        gc.dispose();
        int vp = Dialog.convertVerticalDLUsToPixels(fontMetrics, 4);
        int hp = Dialog.convertHorizontalDLUsToPixels(fontMetrics, 4);
        return new Point(hp, vp);
    }

    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        // With no layout, every child below is positioned by absolute setBounds.
        composite.setLayout(null);
        int x = 15;
        int y = 10;
        Point hv = this.getVHPixels(composite);
        // 错误信息部分
        errorLabel = new Label(composite, SWT.NONE);
        // The preferred height of an empty label is reused as the height of every label row.
        Point errorSize = errorLabel.computeSize(-1, -1);
        errorLabel.setBounds(x, y, 200, errorSize.y);
        errorLabel.setText("");
        errorLabel.setForeground(new Color(null, 250, 0, 0));

        // 原名称部分
        nameLabel = new Label(composite, SWT.NONE);
        nameLabel.setText(kind+"名称：");
        nameLabel.setBounds(x, y + errorSize.y + hv.y, 70, errorSize.y);
        Text jid = new Text(composite, SWT.BORDER);
        jid.setText(originalName);
        Point textSize = jid.computeSize(-1, -1);
        // Centers the taller text box on its label row, e.g. text height 21 and label height 15
        // give off = 3, so the box starts 3 px higher.
        int off = (textSize.y - errorSize.y) / 2;
        jid.setBounds(x + 70 + hv.x, y + errorSize.y + hv.y - off, 280, textSize.y);
        jid.setEditable(false);

        // 重构名称部分
        renameLabel = new Label(composite, SWT.NONE);
        renameLabel.setText("重构"+kind+"：");
        // The second row sits one text height plus one more vertical gap below the first row.
        renameLabel.setBounds(x, y + errorSize.y + hv.y * 2 + textSize.y, 70, errorSize.y);
        newNameText = new Text(composite, SWT.BORDER);
        newNameText.setBounds(x + 70 + hv.x, y + errorSize.y + hv.y * 2 + textSize.y - off, 280, textSize.y);
        newNameText.setFocus();
        newNameText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				newValue = newNameText.getText();
				
			}
		});
        newNameText.addKeyListener(new KeyAdapter() {

            public void keyPressed(KeyEvent key) {
                // Enter on either the main or the keypad key takes the same path as the OK button.
                if (key.keyCode == SWT.KEYPAD_CR || (key.keyCode == SWT.CR)) {
                    okPressed();
                }
            }
        });

        return composite;
    }
    
    /**
     * Returns false and leaves the dialog open on an empty or unchanged name, or when the
     * validator rejects the new name for the element found under the original name.
     */
    public boolean okAction(){
        // 验证新旧名称
        if (newNameText.getText().equals("")) {
            errorLabel.setText("请填写新名称");
            return false;
        }
        if (newNameText.getText().equals(originalName))
        {
            errorLabel.setText("名称没有改变");
            return false;
        }
        //校验新名称是否重名
        if(kind.equals("概念")){
            if (!ModelValidateUtil.validateElementAttribute(ontologyPanel.getDataModel(),
            	ontologyPanel.getDataModel().findConcept(originalName),
                    "name", newNameText.getText(), getShell()))
                return false;
        }
        else if(kind.equals("关系")){
            if (!ModelValidateUtil.validateElementAttribute(ontologyPanel.getDataModel(),
	            	ontologyPanel.getDataModel().findRelation(originalName),
	                "name", newNameText.getText(), getShell()))
	                return false;
        }
        else{
        	if (!ModelValidateUtil.validateElementAttribute(actionPanel.getDataModel(),
        			actionPanel.getDataModel().findActionByName(originalName),
        			"name", newValue, getShell()))
        		return false;
        }
        return true;
    }
    
    public void okPressed() {
    	//校验名称合法性
    	if (!okAction()) return;
    		
    	super.okPressed();
		
    	// Both flags are reset before the thread starts, so the poller does not read values left
    	// over from an earlier run.
    	searchDone = false;
    	searchFailed = false;
    	
    	// 后台线程检索模型引用，前台显示进度
		new Thread() {

			public void run() {

		    	try {
					// 所有当前模型被引用到的模型，即包括当前模型本身和它引入的所有模型集合
	    			includedModels = new ArrayList<String>();
	    			includedModels.add(modelName);

			    	String bizPath = StudioConfig.getBIZPath();
					ModelParser.findIncludeUseModels(bizPath, modelName, includedModels);

					/** 检索模型引用 */
					String refType = "";
					if (kind.equals("概念")) {
	    				refType = "CONCEPT";
	    			} else if (kind.equals("关系")) {
	    				refType = "RELATION";
	    			} else {
	    				refType = "ACTION";
	    			}
					
			    	// One cache map is shared by every parseModel call in the loop.
			    	Map<String, Model> modelCache = new HashMap<String, Model>();
			    	Model modelTemp;
					// 模型引用集合
					references = new ArrayList<ModelReference>();
	    			for (String curModel : includedModels) {
	    				modelTemp = ModelStaxParser.parseModel(bizPath, curModel, modelCache, false, false, false, null,false);
	    				collectModelReferences(bizPath, modelTemp, refType, originalName, references);
					}
	    			
		    		searchDone = true;
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    		searchFailed = true;
		    		searchDone = true;
		    	}

			}
		}.start();

		// Runs on the UI thread and returns after the poll loop ends, either because the search is
		// done or because the user cancels.
		runSearchWithProgress();
    }
    
	/**
	 * Records whether the user cancelled the progress dialog; this stops the wizard from opening.
	 */
	private boolean cancelled = false;

	/**
	 * Passes the top-level elements of each document in the model's document map to the recursive
	 * element scan.
	 */
	private void collectModelReferences(String bizPath, Model model, String refType, String matchName,
			List<ModelReference> pReferences) throws Exception {
		MDocument mdoc;
		Set<Map.Entry<String, MDocument>> moduleMapEntrySet = model.getMDocMap().entrySet();
		Iterator<Map.Entry<String, MDocument>> moduleMapEntrySetIterator = moduleMapEntrySet.iterator();
		Map.Entry<String, MDocument> moduleMapEntry;
		while (moduleMapEntrySetIterator.hasNext()) {
			moduleMapEntry = moduleMapEntrySetIterator.next();
			mdoc = moduleMapEntry.getValue();
			collectElementReferences(bizPath, mdoc.getAllChild(), refType, matchName, pReferences);
		}
	}

	/**
	 * Scans depth-first using each element's own declared fields. A field matches when its
	 * ValidateConfig refType equals refType and its value equals matchName. For example, a CONCEPT
	 * field holding the old name is kept with its field name only if the element's owner file
	 * differs from the file of the panel being edited.
	 */
	private void collectElementReferences(String bizPath, List<IMElement> mel, String refType, String matchName, List<ModelReference> pReferences) throws Exception{
		Field nameFld, valueFld;
		for (IMElement element : mel) {
			for (Field field : element.getClass().getDeclaredFields()) {
				field.setAccessible(true);
				ValidateConfig config = field.getAnnotation(ValidateConfig.class);
				if (config != null && refType.equals(config.refType()))
					if (matchName.equals(field.get(element))) {
						BaseMElement valueElement = (BaseMElement) element;
						if (refType.equals("ACTION")) {
							if (!valueElement.getOwnerFile().equals(actionPanel.getDataModel().getFileName()))
								// 不是自己的Action才加入
								pReferences.add(new ModelReference(valueElement,field.getName()));
						} else if (!valueElement.getOwnerFile().equals(ontologyPanel.getDataModel().getFileName()))
							// 不是自己的概念和关系才加入
							pReferences.add(new ModelReference(valueElement,field.getName()));
					}
			}
			// Action下name为concept的参数，其value引用概念
			Class cls = element.getClass();
			// A separate check that ignores refType: a non-Label child of an Action whose name
			// field is "concept" and whose value field equals matchName is added, whatever its
			// owner file. A class lacking either field throws NoSuchFieldException, which makes
			// the whole search fail.
			Class actionCls =  element.getParentMElement().getClass();
			if(actionCls.equals(Action.class)&&cls!=com.callavel.design.model.element.Label.class){
				nameFld =cls.getDeclaredField("name");
				valueFld =cls.getDeclaredField("value");
				
				nameFld.setAccessible(true);
				valueFld.setAccessible(true);
				
				if("concept".equals(nameFld.get(element))&&matchName.equals(valueFld.get(element))){
					BaseMElement valueElement = (BaseMElement) element;
					pReferences.add(new ModelReference(valueElement,valueFld.getName()));
				}
			
			}
			// Recurses into the element's children after its own fields are checked.
			collectElementReferences(bizPath,((BaseMElement)element).getAllChild(), refType, matchName, pReferences);
		}
	}
	
	/**
	 * 显示进度条等待检索结束，未取消时打开重构向导
	 */
	private void runSearchWithProgress() {
	    // 	 进度条
	    Shell dialogShell = new Shell(getShell(), SWT.CLOSE | SWT.TITLE | SWT.BORDER);
	    ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(dialogShell);
	    progressDialog.setBlockOnOpen(false);
	    cancelled = false;
	    try {
	        progressDialog.run(true, true, new IRunnableWithProgress() {
	            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
	                monitor.beginTask("正在检索模型引用，并进行后台处理，请稍等.....", IProgressMonitor.UNKNOWN);
	                try {
						// Cancelling only ends the wait; the search thread keeps running.
						while (!searchDone) {
						    if (monitor.isCanceled()) {
						        break;
						    }
						    Thread.sleep(100);
						}
	                } finally {
	                    monitor.done();
	                    // Read after done() so cancellation during the final wait is still caught.
	                    cancelled = monitor.isCanceled();
	                }
	            }
	        });
	    } catch (InvocationTargetException e) {
	        e.printStackTrace();
	    } catch (InterruptedException e) {
	        e.printStackTrace();
	    }
	    // The error dialog appears only for an uncancelled search that failed.
	    if (!cancelled && searchFailed) {
	    	MessageDialog.openError(getShell(), "命名重构", "检索模型引用失败");
	    	return;
	    }
	    if (!cancelled) {
	    	// 调向导进行重构
	    	ModelReBuildWizard wizard = new ModelReBuildWizard(kind, includedModels);
	    	WizardDialog wizardDlg = new WizardDialog(getShell(), wizard);
	    	wizardDlg.setPageSize(580, 360);
	    	wizardDlg.create();
	    	
	    	((ModelReBuildWizardPage)wizard.getPage("ModelReBuildWizardPage")).setTableViewerInput(references, originalName,newValue);
	    	int result = wizardDlg.open();


	    	// A result of 0 is the OK return code, and only then is the rename applied through the
	    	// panel that matches kind.
	    	if (result == 0) {
	    		if (kind.equals("概念")) {
	    			ontologyPanel.reBuildConceptRefresh(originalName, newValue);
	    		} else if (kind.equals("关系")) {
	    			ontologyPanel.reBuildRelationRefresh(originalName, newValue);
	    		} else {
	    			actionPanel.reBuildAction(originalName, newValue);
	    		}
	    	}
	    }
	}

    protected void createButtonsForButtonBar(Composite parent) {
        // Neither button is the default button; Enter is handled by the key listener on the name
        // field.
        createButton(parent, IDialogConstants.OK_ID, "确定", false);
        createButton(parent, IDialogConstants.CANCEL_ID, "取消", false);
    }

    protected Point getInitialSize() {
        return new Point(400, 170);
    }

    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("命名重构:" + kind);
    }
    
    /**
     * Pairs a matched element with the name of the field that holds the old name; enabled starts
     * true and can be changed through the setter.
     */
    class ModelReference {
		private BaseMElement element;
		private String fieldName;
		private boolean enabled = true;

		public ModelReference(BaseMElement pElement,String pFieldName) {
			super();
			element = pElement;
			fieldName = pFieldName;
		}

		public BaseMElement getElement() {
			return element;
		}

		public String getFieldName() {
			return fieldName;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
    }
    
}
