/*
 * Edits a relation's alias, whole-part kind and tree settings in a modal JFace dialog, then hands
 * the edited values back as a string map. The constructor stores the relation and its sibling
 * relations, and createDialogArea builds the widgets, fills the combos and then loads the
 * relation's current values. While the dialog is open, listeners keep localName and treeEnabled in
 * step with the widgets. On OK, buttonPressed validates the input and copies the combo and text
 * values into the result fields, and getResultValue packages them once the dialog has closed.
 */
package com.callavel.studio.ui.editors.ontology;

import com.callavel.design.model.element.HasRelation;
import com.callavel.design.model.element.Tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class OntologyRelationTreeDialog extends Dialog {
	
	private OntologyDataModel dataModel;
	private Combo wholePartCombo;
	private Combo treeRelationCombo;
	private Text pathSeparatorText;
	private Button treeButton;
	private Text aliasText;
	private Composite contentComposite;
	
	/**
	 * Sibling relations offered as tree path relations; the edited relation itself is left out by
	 * local name.
	 */
	private List<HasRelation> relations;
	private HasRelation relation;
	
	//result value
	private String wholePart;
	private boolean treeEnabled;
	private String pathRelation;
	private String pathSeparator;
	private String localName;
	
	/**
	 * Starts true and is set false only when a button other than OK is pressed, so getResultValue
	 * returns null only in that case.
	 */
	boolean confirmed = true;
	
	
	protected OntologyRelationTreeDialog(Shell parentShell, HasRelation relation, List<HasRelation> relations, OntologyDataModel dataModel) {
		super(parentShell);
		this.relation = relation;
		this.relations = relations;
		this.dataModel = dataModel;
	}
	
	
	/**
	 * The leading empty item in each combo stands for "none", so an unset whole-part or path
	 * relation can still be selected and is saved as an empty string.
	 */
	private void populateCombos(){
		wholePartCombo.setItems(new String[]{"","composition","aggregation"});
		List<String> items = new ArrayList<String>();
		items.add("");
		for(int i=0; i<relations.size(); i++){
			if(!relation.getLocalName().equals(relations.get(i).getLocalName())){
				items.add(relations.get(i).getLocalName());
			}
		}
		treeRelationCombo.setItems(items.toArray(new String[items.size()]));
	}
	
	
	/**
	 * Must run after populateCombos, because findIndex looks values up among the items already in
	 * the combos. When a stored value matches no item, select(-1) is ignored by SWT and the combo
	 * is left without a selection.
	 */
	private void populateFields(){
		
		wholePart = relation.getWholePart()==null? "": relation.getWholePart();
    	int index = findIndex(wholePartCombo.getItems(),wholePart);
    	wholePartCombo.select(index);
    	
    	Tree tree = relation.getTree();
    	treeEnabled = tree==null? false : true;
    	treeButton.setSelection(treeEnabled);
		treeRelationCombo.setEnabled(treeEnabled);
		pathSeparatorText.setEnabled(treeEnabled);
    	
    	pathRelation = tree==null? "": tree.getPathRelation()==null? "": tree.getPathRelation();
    	pathSeparator = tree==null? "": tree.getPathSeperator()==null? "": tree.getPathSeperator();
    	index = findIndex(treeRelationCombo.getItems(),pathRelation);
    	treeRelationCombo.select(index);
    	// An empty stored separator shows "/" as a default, but the pathSeparator field stays
    	// empty until OK reads the text box.
    	pathSeparatorText.setText(pathSeparator.equals("")? "/":pathSeparator);
    	
    	aliasText.setText(relation.getLocalName());
    	localName = relation.getLocalName();
	}
	
	/**
	 * Returns four horizontal and four vertical dialog units as pixels for the composite's font,
	 * used as the gap between columns and between rows.
	 */
	public Point getVHPixels(Composite composite){
		GC gc = new GC(composite);
		FontMetrics fontMetrics = gc.getFontMetrics();
		int height = Dialog.convertVerticalDLUsToPixels(fontMetrics, 4);
		int width = Dialog.convertHorizontalDLUsToPixels(fontMetrics, 4);
		return new Point(width, height);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		contentComposite = (Composite) super.createDialogArea(parent);
		contentComposite.setLayout(new GridLayout(1,false));
		
		Group propertyGroup = new Group(contentComposite, SWT.NONE);
		propertyGroup.setText("基本属性");
		propertyGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL,true,false));
		
		// The groups have no layout, so every widget is placed by absolute bounds: labels sit at
		// x1 with width1, inputs start after width1 plus the horizontal gap, and each row is an
		// input's height plus the vertical gap below the previous one.
		int x1=23,y1=23, width1=80;
		Point vhPixels = getVHPixels(contentComposite);
		int width2=270;
		Label aliasLabel = new Label(propertyGroup, SWT.NONE);
		aliasLabel.setText("关系别名：");
		Point aliasLabelSize=aliasLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		aliasLabel.setBounds(x1, y1, width1, aliasLabelSize.y);
		
		aliasText = new Text(propertyGroup,SWT.BORDER);
		Point aliasTextSize=aliasText.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// Half the height difference between a text box and a label; the input is raised by it so
		// the label looks vertically centred. For example, with a 21-pixel text box and a 15-pixel
		// label, ata is 3 and the input starts 3 pixels higher.
		int ata = (aliasTextSize.y-aliasLabelSize.y)/2;
		aliasText.setBounds(x1+width1+vhPixels.x, y1-ata, width2, aliasTextSize.y);
		aliasText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
            	localName = aliasText.getText();
            }
        });
		
		Label wdLabel = new Label(propertyGroup,SWT.NONE);
		wdLabel.setBounds(x1, y1+aliasTextSize.y+vhPixels.y, width1, aliasLabelSize.y);
		wdLabel.setText("整体部分关系：");
		wholePartCombo = new Combo(propertyGroup, SWT.NONE);
		wholePartCombo.setBounds(x1+width1+vhPixels.x, y1+aliasTextSize.y+vhPixels.y-ata, width2, aliasTextSize.y);
		
		Group treeGroup = new Group(contentComposite, SWT.NONE);
		treeGroup.setText("树形设置");
		treeGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL,true,true));
		
		Label treeLabel = new Label(treeGroup, SWT.NONE);
		treeLabel.setText("树形：");
		treeLabel.setBounds(x1, y1, width1, aliasLabelSize.y);
		
		treeButton = new Button(treeGroup, SWT.CHECK);
		treeButton.setText("是            ");
		treeButton.setBounds(x1+width1+vhPixels.x, y1-ata, width2, aliasTextSize.y);
		
		// Toggling the checkbox only enables or disables the path relation and separator inputs;
		// their contents are kept.
		treeButton.addSelectionListener(new SelectionAdapter() {
		   	public void widgetSelected(SelectionEvent e) {
		   		treeEnabled = treeButton.getSelection();
		   		treeRelationCombo.setEnabled(treeEnabled);
		   		pathSeparatorText.setEnabled(treeEnabled);
		   	}
		});
		Label treeRelationLabel = new Label(treeGroup,SWT.NONE);
		treeRelationLabel.setBounds(x1, y1+aliasTextSize.y+vhPixels.y, width1, aliasLabelSize.y);
		treeRelationLabel.setText("树形关系：");
		treeRelationCombo = new Combo(treeGroup, SWT.NONE);
		treeRelationCombo.setBounds(x1+width1+vhPixels.x, y1+aliasTextSize.y+vhPixels.y-ata, width2, aliasTextSize.y);
		
		Label separatorLable = new Label(treeGroup, SWT.NONE);
		separatorLable.setBounds(x1, y1+(aliasTextSize.y+vhPixels.y)*2, width1, aliasLabelSize.y);
		separatorLable.setText("树形分隔符：");
		pathSeparatorText = new Text(treeGroup, SWT.BORDER);
		pathSeparatorText.setBounds(x1+width1+vhPixels.x, y1+(aliasTextSize.y+vhPixels.y)*2-ata, width2, aliasTextSize.y);
		
		populateCombos();
		populateFields();
		
		return contentComposite;
	}
	
	/**
	 * Returns the index of the last exact match, or -1 when nothing matches, including when the
	 * array is empty.
	 */
	private int findIndex(String[] items, String name){
		int result = -1;
		for(int i=0; i<items.length; i++){
			if(items[i].equals(name)){
				result=i;
			}
		}
		return result;
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		if(buttonId==IDialogConstants.OK_ID){
			// Each failed check returns without closing, so the user can correct the input and
			// press OK again.
			if(localName.equals("")){
				MessageDialog.openInformation(getShell(),"提示", "别名不允许为空.");
				return;
			}
			if(!ModelValidateUtil.validateElementAttribute(dataModel, relation, "localName", localName, getShell())){
				return;
			}
			
			// A separator is required only when a path relation text is present, whether or not
			// the tree checkbox is ticked.
			if(!treeRelationCombo.getText().equals("") && pathSeparatorText.getText().equals("")){
				MessageDialog.openInformation(getShell(),"提示", "分隔符不能为空!");
				return;
			}
			confirmed = true;
			
			// The combos are editable, so typed text that equals no item is stored as an empty
			// string rather than as the typed value.
			String whName = wholePartCombo.getText();
			int selecIndex = findIndex(wholePartCombo.getItems(),whName);
			wholePart = selecIndex==-1? "": wholePartCombo.getItem(selecIndex);
			String trName = treeRelationCombo.getText();
			selecIndex = findIndex(treeRelationCombo.getItems(), trName);
			pathRelation = selecIndex==-1? "": treeRelationCombo.getItem(selecIndex);
			pathSeparator = pathSeparatorText.getText();
			close();
		}else{
			confirmed = false;
			super.buttonPressed(buttonId);
		}
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("高级设置");
	}
	
	@Override
	protected Point getInitialSize() {
		// Width is fixed at 430 pixels, and the height is the shell's preferred height for its
		// contents.
		return new Point(430, getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
	}
	
	/**
	 * The keys are the attribute names callers read back, including the spelling "pathSeperator".
	 * isTree holds "true" or "false".
	 */
	public Map<String,String> getResultValue(){
		Map<String,String> result = null;
		if(confirmed){
			result = new HashMap<String,String>();
			result.put("localName", localName);
			result.put("wholePart", wholePart);
			result.put("isTree", treeEnabled+"");
			result.put("pathRelation", pathRelation);
			result.put("pathSeperator", pathSeparator);
		}
		return result;
	}
}
