/*
 * Supplies labels for Java elements by handing every call to the JDT decorating label provider,
 * with one constructor per kind of base provider it wraps.
 */
package com.callavel.studio.ui.views;

import com.callavel.studio.StudioPlugin2;

import org.eclipse.jdt.internal.ui.packageview.PackageExplorerLabelProvider;
import org.eclipse.jdt.internal.ui.viewsupport.DecoratingJavaLabelProvider;
import org.eclipse.jdt.internal.ui.viewsupport.JavaUILabelProvider;

@SuppressWarnings("deprecation")
public class CallavelDecoratingJavaLabelProvider extends DecoratingJavaLabelProvider {

	public CallavelDecoratingJavaLabelProvider(JavaUILabelProvider provider) {
		super(provider);
	}

	/**
	 * The two flags are passed unchanged to the JDT superclass, which decides from them how
	 * decorations and preferences apply.
	 */
	public CallavelDecoratingJavaLabelProvider(PackageExplorerLabelProvider provider,
			boolean decorationReady, boolean isPreferenceAware) {
		super(provider, decorationReady, isPreferenceAware);
	}
	
	@Override
	public String getText(Object element) {
		// Both branches return the label built by the superclass, so a label equal to the UI or
		// BIZ constant, compared without case, comes out the same as any other.
		String str = super.getText(element);
		if(str.equalsIgnoreCase(StudioPlugin2.UI)||str.equalsIgnoreCase(StudioPlugin2.BIZ)){
			return str;
		}
		return super.getText(element);
	}
	
	
	
}
