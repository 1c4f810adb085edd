/*
 * A selector dialog that builds a colon-separated key list such as "a:b:c" in a read-only text
 * field. Each time a record's "selected" field changes, that record's alias is added to the list
 * or taken out of it. The result is kept in keys, so getKeys still returns it after the dialog's
 * widgets are gone. The constructor's keys string is shown as the starting text.
 */
package com.callavel.studio.ui.editors.ontology;

import com.callavel.studio.data.DataSetChangedEvent;
import com.callavel.studio.data.DataSetChangedListener;
import com.callavel.studio.ui.dialog.CommonSelectorDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class OntologyKeysSelectorDialog extends CommonSelectorDialog {
	private Text keyText;
	private String keys;

	public OntologyKeysSelectorDialog(Shell parentShell, boolean canSave,
			boolean canDeleteSelection, String tip, String keys) {
		super(parentShell, canSave, canDeleteSelection, tip);
		this.keys = keys;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite)super.createDialogArea(parent);
		keyText = new Text(composite,SWT.BORDER | SWT.READ_ONLY);
		
		GridData keysGridData = new GridData(SWT.FILL, SWT.FILL, true,
				false);
		keyText.setLayoutData(keysGridData);
		
		// The listener is registered after keyText exists, because it reads and writes that field.
		this.selectorComposite.getDataSet()
			.addDataSetChangedListener(new DataSetChangedListener() {
		public synchronized void dataSetChanged(DataSetChangedEvent evt) {
			// event type 2: a field value changed
			if (evt.getEventType() == 2
					&& "selected".equals(evt.getFieldName())) {
				String fName = evt.getDatarecord().getString("alias");
				String fieldValue = "";

				String targetText = keyText.getText();
				// A newly checked alias is appended with a colon, for example "a:b" plus c gives
				// "a:b:c", or just c when the text is empty.
				if(evt.getNewValue().equals(true)){
					if(targetText.length()!=0)
						fieldValue = targetText + ":" +fName;
					else 
						fieldValue = fName;
				}
				else {
					// An unchecked alias is removed from the front, the end or the middle, for
					// example "a:b:c" without b gives "a:c". Any other case, such as the alias
					// being the only key, leaves fieldValue empty and so clears the text.
					if(targetText.startsWith(fName+":")){
						fieldValue =  targetText.substring(targetText.indexOf(":")+1,
								targetText.length());
					}else if(targetText.endsWith(":"+fName)){
						fieldValue = targetText.substring(0,
								targetText.lastIndexOf(":"));
					}else if(targetText.contains(":"+fName+":")){
						fieldValue = targetText.replace(":"+fName+":", ":");
					}
				}
				keyText.setText(fieldValue);
				keys = fieldValue;
			}
		}
	});
		
		// Shows the keys passed to the constructor, which the listener then extends or trims.
		keyText.setText(this.keys);
		return composite;
	}
	
	public String getKeys() {
		return keys;
	}

}
