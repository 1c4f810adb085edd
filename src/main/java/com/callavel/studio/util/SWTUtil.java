/*
 * Small SWT helpers that enable widgets or make them editable in groups, compute dialog spacing
 * and margins from the parent's font, and format a background colour as a hex string. Each
 * setEnabled and setEditable variant takes either an array or varargs and applies the same call to
 * every element.
 */
package com.callavel.studio.util;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;

/**
 * SWT工具类
 *
 */
public class SWTUtil {

    public static void setEnabled(Control[] controls, boolean enabled) {
        for (Control control : controls) {
            control.setEnabled(enabled);
        }
    }

    public static void setEnabled(boolean enabled, Control ... controls) {
        for (Control control : controls) {
            control.setEnabled(enabled);
        }
    }

    public static void setEnabled(ToolItem[] items, boolean enabled) {
        for (ToolItem item : items) {
            item.setEnabled(enabled);
        }
    }

    public static void setEnabled(boolean enabled, ToolItem ... items) {
        for (ToolItem item : items) {
            item.setEnabled(enabled);
        }
    }

    /**
     * Only Text controls change; other controls are ignored. The text also takes its parent's
     * background colour.
     */
    public static void setEditable(Control control, boolean editable) {
        if (control instanceof Text) {
            Text text = (Text) control;
            text.setEditable(editable);
            text.setBackground(text.getParent().getBackground());
        }
    }

    public static void setEditable(Control[] controls, boolean editable) {
        for (Control control : controls) {
            setEditable(control, editable);
        }
    }

    public static void setEditable(boolean editable, Control ... controls) {
        for (Control control : controls) {
            setEditable(control, editable);
        }
    }

    public static Point getDialogSpacingPixels(Composite parent) {
        // Converts 4 dialog units in each direction to pixels using the font metrics of a GC
        // created on parent; the Point holds (horizontal, vertical).
        FontMetrics fontMetrics = new GC(parent).getFontMetrics();
        int verticalSpacing = Dialog.convertVerticalDLUsToPixels(fontMetrics, 4);
        int horizontalSpacing = Dialog.convertHorizontalDLUsToPixels(fontMetrics, 4);
        return new Point(horizontalSpacing, verticalSpacing);
    }

    public static Point getDialogMaginPixels(Composite parent) {
        // Does the same conversion with 7 dialog units, giving the margin as (horizontal,
        // vertical).
        FontMetrics fontMetrics = new GC(parent).getFontMetrics();
        int verticalMargin = Dialog.convertVerticalDLUsToPixels(fontMetrics, 7);
        int horizontalMargin = Dialog.convertHorizontalDLUsToPixels(fontMetrics, 7);
        return new Point(horizontalMargin, verticalMargin);
    }

    /**
     * Returns "#RRGGBB" in uppercase, e.g. red 10, green 255, blue 0 gives "#0AFF00".
     */
    public static String getBackground(Composite control) {
        Color c = control.getBackground();
        return "#" + toHexPair(c.getRed()) + toHexPair(c.getGreen()) + toHexPair(c.getBlue());
    }

    private static String toHexPair(int x) {
        // Keeps the low 8 bits and left-pads to two digits, so 10 becomes "a", then "0a", then
        // "0A".
        StringBuilder str = new StringBuilder(Integer.toHexString(x & 0xff));
        while (str.length() < 2) {
            str.insert(0, "0");
        }
        return str.toString().toUpperCase();
    }
}
