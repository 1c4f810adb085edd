/*
 * Stand-in for swing2swt.layout.BorderLayout (the swing2swt library, not served by any registry).
 * Only what the project calls: the two constructors and the five region constants.
 * An SWT Layout with the AWT BorderLayout rules: a child is put in the region named by its layout data
 * (child.setLayoutData(BorderLayout.NORTH) ...); a child with no region name goes to CENTER.
 */
package swing2swt.layout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

public class BorderLayout extends Layout {
	public static final String NORTH = "North";
	public static final String SOUTH = "South";
	public static final String EAST = "East";
	public static final String WEST = "West";
	public static final String CENTER = "Center";

	// 水平、垂直间距
	private int hgap;
	private int vgap;

	private Control north;
	private Control south;
	private Control east;
	private Control west;
	private Control center;

	public BorderLayout() {
		this(0, 0);
	}

	public BorderLayout(int hgap, int vgap) {
		this.hgap = hgap;
		this.vgap = vgap;
	}

	/**
	 * 按布局数据把子控件分到五个区域，同一区域以最后一个为准
	 */
	private void sortChildren(Composite composite) {
		north = south = east = west = center = null;
		Control[] children = composite.getChildren();
		for (int i = 0; i < children.length; i++) {
			Object data = children[i].getLayoutData();
			if (NORTH.equals(data)) {
				north = children[i];
			} else if (SOUTH.equals(data)) {
				south = children[i];
			} else if (EAST.equals(data)) {
				east = children[i];
			} else if (WEST.equals(data)) {
				west = children[i];
			} else {
				center = children[i];
			}
		}
	}

	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		sortChildren(composite);
		int width = 0;
		int height = 0;

		// 中间一行：西、中、东
		int middleWidth = 0;
		int middleHeight = 0;
		boolean first = true;
		Control[] row = new Control[] { west, center, east };
		for (int i = 0; i < row.length; i++) {
			if (row[i] == null)
				continue;
			Point size = row[i].computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
			if (!first)
				middleWidth += hgap;
			first = false;
			middleWidth += size.x;
			middleHeight = Math.max(middleHeight, size.y);
		}
		width = middleWidth;
		height = middleHeight;

		// 上下两行：北、南
		Control[] column = new Control[] { north, south };
		for (int i = 0; i < column.length; i++) {
			if (column[i] == null)
				continue;
			Point size = column[i].computeSize(wHint, SWT.DEFAULT, flushCache);
			width = Math.max(width, size.x);
			if (!first)
				height += vgap;
			first = false;
			height += size.y;
		}

		if (wHint != SWT.DEFAULT)
			width = wHint;
		if (hHint != SWT.DEFAULT)
			height = hHint;
		return new Point(width, height);
	}

	protected void layout(Composite composite, boolean flushCache) {
		sortChildren(composite);
		Rectangle area = composite.getClientArea();
		int top = area.y;
		int bottom = area.y + area.height;
		int left = area.x;
		int right = area.x + area.width;

		if (north != null) {
			Point size = north.computeSize(area.width, SWT.DEFAULT, flushCache);
			north.setBounds(left, top, area.width, size.y);
			top += size.y + vgap;
		}
		if (south != null) {
			Point size = south.computeSize(area.width, SWT.DEFAULT, flushCache);
			south.setBounds(left, bottom - size.y, area.width, size.y);
			bottom -= size.y + vgap;
		}
		int middleHeight = Math.max(0, bottom - top);
		if (east != null) {
			Point size = east.computeSize(SWT.DEFAULT, middleHeight, flushCache);
			east.setBounds(right - size.x, top, size.x, middleHeight);
			right -= size.x + hgap;
		}
		if (west != null) {
			Point size = west.computeSize(SWT.DEFAULT, middleHeight, flushCache);
			west.setBounds(left, top, size.x, middleHeight);
			left += size.x + hgap;
		}
		if (center != null) {
			center.setBounds(left, top, Math.max(0, right - left), middleHeight);
		}
	}
}
