/*
 * Preference page with a single text field for the compiler memory size. The field is filled from
 * CompilerConfig when the page is built, and on OK or Apply it is written to CompilerConfig.ps
 * under compiler_memory_size. Defaults put back a fixed heap-option string.
 */
package com.callavel.studio.preference;

import com.callavel.studio.preference.config.CompilerConfig;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * @描述 编译配制参数页面
 * 
 */
public class CompilerPreference extends PreferencePage implements
		IWorkbenchPreferencePage {

	private Text memorySizeText;

	public CompilerPreference() {
	}

	public Control createContents(Composite parent) {

		Composite contents = new Composite(parent, SWT.NONE);

		GridLayout layout = new GridLayout();
		layout.marginTop = 10;
		layout.marginRight = 10;
		layout.marginLeft = 10;
		layout.marginBottom = 60;

		contents.setLayout(layout);

		// Setting numColumns after setLayout still takes effect, because the composite keeps this
		// same layout object and reads it each time it lays out; the two columns pair the label
		// with the field.
		layout.numColumns = 2;
		Label memorySizeLabel = new Label(contents, SWT.NONE);
		memorySizeLabel.setText("内存大小：");

		memorySizeText = new Text(contents, SWT.BORDER);
		memorySizeText.setText(CompilerConfig.getCompilerMemorySize());

		GridData data = new GridData(SWT.FILL, GridData.CENTER, true, false);

		memorySizeText.setLayoutData(data);

		return contents;
	}

	public void init(IWorkbench workbench) {
	}

	protected void performDefaults() {
		// Only refills the field; nothing is stored until performOk runs.
		memorySizeText.setText("-Xms64M -Xmx200M");
	}

	protected void performApply() {
		// Apply and OK share one save path.
		performOk();
	}

	public boolean performOk() {
		saveMemorySize();
		return true;
	}

	private void saveMemorySize() {
		String oldsize = CompilerConfig.ps
				.getString("compiler_memory_size");
		String newsize = memorySizeText.getText();
		// The store is written only when the text differs from the value already stored.
		if (!oldsize.equals(newsize)) {
			CompilerConfig.ps.setValue("compiler_memory_size",
					newsize);
		}
	}

}
