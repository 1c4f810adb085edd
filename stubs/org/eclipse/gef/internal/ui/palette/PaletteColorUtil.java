/*
 * Stand-in for org.eclipse.gef.internal.ui.palette.PaletteColorUtil (an internal class of later GEF 3.x
 * releases, absent from the served GEF 3.2). Only the colours the project uses, taken from the system colours.
 */
package org.eclipse.gef.internal.ui.palette;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public class PaletteColorUtil {

	public static final Color WIDGET_BACKGROUND = Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);

	public static final Color WIDGET_NORMAL_SHADOW = Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);

	public static final Color WIDGET_DARK_SHADOW = Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW);

	public static final Color WIDGET_LIST_BACKGROUND = Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
}
