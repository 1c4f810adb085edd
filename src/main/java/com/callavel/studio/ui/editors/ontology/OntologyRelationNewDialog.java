/*
 * Collects a new relation's display name, identifier and type in a modal SWT dialog, and checks
 * them before closing with OK. Listeners keep relationId, relationname, relationtype and the
 * relationlabels list in step with the three inputs as the user types. Enter or lost focus moves
 * the user from name to identifier to type, and the identifier is prefilled from the name. The
 * type combo offers the de-duplicated type list without "Boolean", completes typed prefixes, and
 * falls back to "String" when left empty. okPressed closes the dialog only after okAction accepts
 * all values, and reset clears everything so the same dialog can take another entry.
 */
package com.callavel.studio.ui.editors.ontology;

import com.callavel.design.model.element.Label;
import com.callavel.studio.StudioPlugin2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 新建关系对话框
 */
public class OntologyRelationNewDialog extends Dialog {
    /**
     * The widget fields are created in createDialogArea, so the listeners, okAction and reset
     * expect it to have run.
     */
    private Text labeltext;
    private Text nametext;
    private Combo typecombo;
    /**
     * okAction rejects any type not in this list, and the autocomplete searches it in list order.
     */
    private List<String> typeNames;

    private String relationname = ""; // 关系对象名称(key)
    /**
     * This is the identifier suggested from the display name; it reaches nametext only when that
     * field is still empty on leaving labeltext.
     */
    private String relationId = "";// 关系对象ID
    private String relationtype = "";// 关系对象类型

    private Button multiLangButton;
    
    /**
     * The list holds one Label per language: the entry for the default locale mirrors labeltext,
     * and the multi-language dialog is handed this same list.
     */
    private List<Label> relationlabels = new ArrayList<Label>();

	public OntologyRelationNewDialog(Shell parentShell) {
        super(parentShell);
        // With no type list given, okAction rejects every type because the list is empty.
        this.typeNames = new ArrayList<String>();
    }
	public OntologyRelationNewDialog(Shell parentShell, List<String> typeNames) {
        super(parentShell);
        // Removes only the first "Boolean" from the caller's list in place, as removeDuplicates
        // also edits that list; fillTypeCombo skips "Boolean" as well.
        typeNames.remove("Boolean");
        this.typeNames=removeDuplicates(typeNames);//去重处理
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        ((GridLayout) composite.getLayout()).numColumns = 3;
        org.eclipse.swt.widgets.Label label = new org.eclipse.swt.widgets.Label(composite, SWT.WRAP);
        label.setText("关系名称：");
        labeltext = new Text(composite, SWT.BORDER);
        labeltext.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        labeltext.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent arg0) {
                // Spaces are stripped before building the identifier and the label, e.g. "order
                // item" gives "orderitem" and relationId "fOrderitem".
                String t = labeltext.getText().replace(" ", "");
                if (t.length() > 0) {
                    if (!PinyinUtil.hasChineseChar(t))
                        relationId = ("f" + t.substring(0, 1).toUpperCase() + t.substring(1, t.length()));
                    else {
                        // Names containing Chinese characters go through PinyinUtil, and the
                        // result is upper-cased after the "f" prefix.
                        relationId = ("f" + PinyinUtil.translateStringFirst(t).toUpperCase());
                    }
                } else
                    relationId = "";
                // Overwrites the text of every label whose language equals the default locale
                // string, or appends a new label if none matches, so the list holds the current
                // name for this locale.
                boolean isHaveSameLang = false;
                int size = relationlabels.size();
                for(int i=0;i<size;i++){
                	if (relationlabels.get(i).getLang().equals(Locale.getDefault().toString())){
                		isHaveSameLang = true;
                		relationlabels.get(i).setText(t);
                	}
                }
                if (!isHaveSameLang){
                	Label label = new Label();
                	label.setLang(Locale.getDefault().toString());
                	label.setText(t);
                	relationlabels.add(label);
                }
                // Called on every edit so the type does not stay blank once the user starts
                // typing.
                fallbackTypeToString();
            }
        });
        labeltext.forceFocus();
        labeltext.addTraverseListener(new TraverseListener() {
            public void keyTraversed(TraverseEvent e) {
                // Enter jumps to the identifier and prefills it with relationId only if it is
                // still empty, so a typed identifier is kept; selectAll lets the next keystroke
                // replace it.
                if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
                    nametext.forceFocus();
                    if (nametext.getText().equals(""))
                        nametext.setText(relationId);
                    nametext.selectAll();
                    fallbackTypeToString();
                } else if (e.keyCode == SWT.ARROW_DOWN) {
                    nametext.setFocus();
                } else if (e.keyCode == SWT.ARROW_UP) {
                    // Up arrow wraps round to the type combo, the last of the three inputs.
                    typecombo.setFocus();
                }
            }
        });
        labeltext.addFocusListener(new FocusListener() {
            @Override
            public void focusLost(final FocusEvent event) {
                // nametext is created later in this method, so focus loss before then finds it
                // null.
                if (nametext != null) {
                    nametext.forceFocus();
                    if (nametext.getText().equals(""))
                        nametext.setText(relationId);
                    nametext.selectAll();
                    fallbackTypeToString();
                }
            }

            @Override
            public void focusGained(FocusEvent event) {
            }

        });

        multiLangButton=new Button(composite, SWT.NONE);
        multiLangButton.setText("多语言设置...");
        multiLangButton.addSelectionListener(new SelectionAdapter(){
        	public void widgetSelected(SelectionEvent e){
                // The editor dialog receives this dialog and the same relationlabels list, so any
                // changes it makes to that list are what okAction later checks.
                RelationNameEditorDialog langDialog = new RelationNameEditorDialog(OntologyRelationNewDialog.this, StudioPlugin2.getShell(), relationlabels);
                langDialog.open();
        	}
        });

        org.eclipse.swt.widgets.Label label_name = new org.eclipse.swt.widgets.Label(composite, SWT.NULL);
        label_name.setText("关系标识：");

        nametext = new Text(composite, SWT.BORDER);
        GridData textGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        textGridData.horizontalSpan = 2;
        nametext.setLayoutData(textGridData);

        nametext.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent arg0) {
                // relationname tracks the raw text with spaces kept; okAction trims it only to
                // test for blank.
                relationname = nametext.getText();
                fallbackTypeToString();
            }
        });

        nametext.addTraverseListener(new TraverseListener() {
            public void keyTraversed(TraverseEvent e) {
                if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
                    typecombo.forceFocus();
                } else if (e.keyCode == SWT.ARROW_DOWN) {
                    typecombo.setFocus();
                } else if (e.keyCode == SWT.ARROW_UP) {
                    labeltext.setFocus();
                }
            }
        });

        org.eclipse.swt.widgets.Label label_type = new org.eclipse.swt.widgets.Label(composite, SWT.NULL);
        label_type.setText("关系类型：");
        typecombo = new Combo(composite, SWT.NULL);
        typecombo.setToolTipText("按回车确定");
        GridData combo_layout = new GridData(SWT.FILL, SWT.FILL, true, false);
        combo_layout.horizontalSpan = 2;
        typecombo.setLayoutData(combo_layout);
        // 加个监听自动补全类型
        typecombo.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent arg0) {
                // relationtype is stored first, so the typed text is kept even when no completion
                // applies.
                relationtype = typecombo.getText();

                String inputstr = typecombo.getText();
                // Empty text and exact matches are left as typed; the exact-match return also ends
                // the re-entry caused by setText below, which fires this listener again with a
                // full type name.
                if (inputstr.equals("") || inputstr == null) { // 空的话不自动补全
                    return;
                }
                if (typeNames.contains(inputstr))
                    return;
                // Each name starting with the input, ignoring case, is written into the combo with
                // the untyped tail selected, e.g. "st" against "String" gives Point(2, 6),
                // selecting "ring" so the next key replaces it.
                if (autoCompleteEnabled) {
                    // 从前比较找到第一个开始的值
                    for (int i = 0; i < typeNames.size(); i++) {
                        if (typeNames.get(i).toLowerCase().startsWith(inputstr.toLowerCase())) {
                            relationtype = typeNames.get(i);
                            // 设置结果
                            typecombo.setText(typeNames.get(i));
                            // 自动补全
                            typecombo.setSelection(new Point(inputstr.length(), typeNames.get(i).length()));
                        }
                    }
                }
            }
        });

        // Fills the drop-down from typeNames, skipping "Boolean".
        fillTypeCombo(typecombo,typeNames);
        String[] comboitems = new String[typeNames.size()];
        for (int i = 0; i < typeNames.size(); i++) {
            comboitems[i] = typeNames.get(i).toString();
        }
        typecombo.addKeyListener(new KeyListener() {//判断是否按下删除键
            public void keyPressed(KeyEvent arg0) {
                // Backspace turns completion off so deleting the selected tail is not undone at
                // once; any other key turns it back on.
                if (arg0.keyCode == SWT.BS) {
                    autoCompleteEnabled = false;
                } else {
                    autoCompleteEnabled = true;
                }
            }

            public void keyReleased(KeyEvent arg0) {
            }
        });

        typecombo.addTraverseListener(new TraverseListener() {
            public void keyTraversed(TraverseEvent e) {
                // Enter in the type field submits through the same validation as the OK button.
                if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
                    okPressed();
                }
            }
        });
        // Tab order follows the visual order and leaves out the multi-language button.
        composite.setTabList(new Control[]{labeltext, nametext, typecombo});
        return composite;
    }
    /**
     * Package-visible flag that starts true; the combo's key listener sets it and its modify
     * listener reads it.
     */
    boolean autoCompleteEnabled = true;//开始可以自动补全，删除键按下的时候禁止自动补全


    // 当输入名称或类型是填为默认类型
    private void fallbackTypeToString() {
        // Only an empty combo is changed, so a type already chosen or typed is never overwritten.
        String type = typecombo.getText();
        if (type == null || "".equals(type))
            typecombo.setText("String");
    }

    private void fillTypeCombo(Combo typecombo, List type) {
    	// Entries are compared with equals and added by toString, so non-String entries still
    	// appear.
    	for (Object t : type)
        	if (t.equals("Boolean")) continue;
        	else typecombo.add(t.toString());			
	}

	/**
     * 确定按键处理
     */
    public boolean okAction() {
        // Checks run in the order identifier, labels, type, type membership, and stop at the first
        // failure with an error box and focus on the field at fault; the membership case shows its
        // message without moving focus.
        String name = getRelationname();
        if (name == null || name.trim().equals("")) {
            MessageDialog.openError(getShell(), "提示", "关系标识不能为空！");
            nametext.forceFocus();
            return false;
        }
        
        // Labels come from the name field's listener or the multi-language dialog, so an empty
        // list means neither has supplied one.
        if (relationlabels.size() == 0) {
            MessageDialog.openError(getShell(), "提示", "关系名称不能为空！");
            labeltext.forceFocus();
            return false;
        }
        
        String type = getRelationtype();
        if (type == null || type.trim().equals("")) {
            MessageDialog.openError(getShell(), "提示", "关系类型不能为空！");
            typecombo.forceFocus();
            return false;
        } else if (!typeNames.contains(type)) {
            MessageDialog.openError(getShell(), "提示", "类型[" + type + "]不存在");
            return false;
        }
        return true;
    }

    /**
     * 添加项目后重置
     */
    public void reset() {
    	// The setText calls below fire the modify listeners, which rebuild relationId,
    	// relationname and relationtype from the new text; because the combo ends at "String",
    	// relationtype becomes "String".
    	relationlabels.clear();
        relationId = "";
        relationname = "";
        relationtype = "";
        labeltext.setText("");
        nametext.setText("");
        typecombo.setText("String");
        // 光标获取labeltext焦点;
        labeltext.forceFocus();
    }

    /**
     * 确定按键处理
     */
    @Override
    public void okPressed() {
        // super.okPressed sets the OK return code and closes the dialog, so a false result leaves
        // it open with the inputs intact.
        if (okAction()) {
            super.okPressed();
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        this.createButton(parent, IDialogConstants.OK_ID, "确定", false);
        this.createButton(parent, IDialogConstants.CANCEL_ID, "取消", false);
    }

    @Override
    protected Point getInitialSize() {
        // The width is fixed at 400 pixels, and the height is the shell's preferred height so all
        // rows fit.
        return new Point(400, getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("新建关系");
    }

    public Text getLabeltext() {
        return labeltext;
    }

    public void setLabeltext(Text labeltext) {
        this.labeltext = labeltext;
    }

    public Text getNametext() {
        return nametext;
    }

    public void setNametext(Text nametext) {
        this.nametext = nametext;
    }

    public Combo getTypecombo() {
        return typecombo;
    }

    public void setTypecombo(Combo typecombo) {
        this.typecombo = typecombo;
    }

    /**
     * Returns the live list, so any change the caller makes alters what okAction checks.
     */
    public List<Label> getRelationlabels() {
        return relationlabels;
    }

    public String getRelationname() {
        return relationname;
    }

    public void setRelationname(String relationname) {
        this.relationname = relationname;
    }

    public String getRelationtype() {
        return relationtype;
    }

    /**
     * Only the stored value changes; the combo keeps its text, and its next edit overwrites this
     * value.
     */
    public void setRelationtype(String relationtype) {
        this.relationtype = relationtype;
    }
	/**
	 * Keeps the first copy of each entry and removes later ones in place, e.g. [A, B, A, A]
	 * becomes [A, B]; j-- re-checks the element shifted into the removed slot, and entries are
	 * cast to String.
	 */
	private List removeDuplicates(List type) {
		if(type == null){
			return type;
		}
		for(int i = 0; i<type.size();i++){
			String result = (String) type.get(i);
			boolean has = false;
			for(int j = 0; j<type.size();j++){
				if(((String)type.get(j)).equals(result)){
					if(has == false)has = true;
					else {type.remove(j);j--;}
				}
			}
		}
		return type;
	}
}
