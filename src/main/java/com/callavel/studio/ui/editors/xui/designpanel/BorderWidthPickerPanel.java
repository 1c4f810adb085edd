/*
 * Draws six clickable cells stacked in one column, one for each border width from 0 to 5, and
 * reports a click to the listeners registered on this panel. Each cell stores its width as a
 * "width" data value, and three shared listeners read it back. The paint listener draws a sample
 * line of that thickness; the mouse-track listener tints the cell and sets a "mousein" flag while
 * the pointer is over it; and the mouse listener stores the width in selectedWidth before firing.
 * selectedWidth is the shared state that decides which cell gets the selection frame and tint, and
 * setSelectedWidth changes it from outside without notifying listeners.
 */
package com.callavel.studio.ui.editors.xui.designpanel;

import com.callavel.studio.util.SWTResourceManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

public class BorderWidthPickerPanel extends Composite {
	private Composite widthCell0;
	private Composite widthCell1;
	private Composite widthCell2;
	private Composite widthCell3;
	private Composite widthCell4;
	private Composite widthCell5;

	/**
	 * Width of the chosen cell. It starts at 0, so the first cell is framed on its first paint
	 * even though setSelectedWidth has not tinted it.
	 */
	private int selectedWidth = 0;

	private List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();

	/**
	 * Create the composite.
	 */
	public BorderWidthPickerPanel(Composite parent, int style) {
		super(parent, style);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 3;
		layout.marginHeight = 3;
		layout.verticalSpacing = 2;
		setLayout(layout);

		// One listener paints all six cells; it tells them apart only by the "width" data on the
		// event's source.
		final PaintListener paintListener = new PaintListener() {
			public void paintControl(PaintEvent e) {
				Object source = e.getSource();
				if (source instanceof Composite) {
					Composite composite = ((Composite) source);
					Object mousein = composite.getData("mousein");
					// Reads back the Integer stored with setData("width", n); calling toString and
					// then parseInt recovers the int.
					int width = Integer.parseInt(composite.getData("width")
							.toString());
					Rectangle rect = composite.getBounds();

					// The frame is drawn when the cell is the selected one or the pointer is over
					// it, so hovering a different cell frames both cells.
					if (selectedWidth == width || mousein != null) {
						e.gc.setForeground(SWTResourceManager.getColor(51, 94, 168));
						e.gc
								.drawRectangle(0, 0, rect.width - 1,
										rect.height - 1);
					}
					// Draws a horizontal sample line as thick as the width, inset 5 pixels on each
					// side; for a 40 by 20 cell with width 3, the line runs from (5,10) to (34,10)
					// with line width 3.
					if (width > 0) {
						e.gc.setForeground(Display.getCurrent().getSystemColor(
								SWT.COLOR_BLACK));
						e.gc.setLineWidth(width);
						e.gc.drawLine(5, rect.height / 2, rect.width - 6,
								rect.height / 2);
					} else {
						e.gc.setForeground(Display.getCurrent().getSystemColor(
								SWT.COLOR_BLACK));
						// The width 0 cell has no line. It shows one centered character instead,
						// drawn with a font created for this paint and disposed at the end, after
						// the GC's previous font is put back.
						Font font = new Font(Display.getCurrent(), "Arial", 9,
								SWT.NORMAL);
						Font oldFont = e.gc.getFont();
						e.gc.setFont(font);
						int h = e.gc.getFontMetrics().getHeight();
						// Centers by subtracting the glyph size from the cell size; for a 40 by 20
						// cell with w 12 and h 14, the text is drawn at (14,3).
						int w = e.gc.getAdvanceWidth((char)0x65E0);
						e.gc.drawText(String.valueOf((char)0x65E0), (rect.width - w) / 2,
								(rect.height - h) / 2, true);
						e.gc.setFont(oldFont);
						font.dispose();
					}
				}
			}
		};
		// While the pointer is over a cell, the cell gets a hover tint and a "mousein" flag; on
		// exit the cell's background is restored from the selection state.
		MouseTrackListener trackListener = new MouseTrackListener() {
			public void mouseEnter(MouseEvent e) {
				Object source = e.getSource();
				if (source instanceof Composite) {
					Composite composite = ((Composite) source);
					composite
							.setBackground(new Color(Display.getCurrent(),
									185, 198, 219));
					// A non-null "mousein" makes the paint listener draw the frame even on a cell
					// that is not selected.
					composite.setData("mousein", "true");
					composite.redraw();
				}
			}

			public void mouseExit(MouseEvent e) {
				Object source = e.getSource();
				if (source instanceof Composite) {
					Composite composite = ((Composite) source);
					int width = Integer.parseInt(composite.getData("width")
							.toString());
					// The selected cell goes back to the selection tint, and any other cell goes
					// back to the default background.
					if (selectedWidth == width) {
						composite.setBackground(new Color(
								Display.getCurrent(), 220, 222, 232));
					} else {
						composite.setBackground(null);
					}
					composite.setData("mousein", null);
					composite.redraw();
				}
			}

			public void mouseHover(MouseEvent e) {
			}
		};
		// A click records the cell's width as the selection and notifies listeners; backgrounds
		// change only through the track listener or setSelectedWidth.
		MouseAdapter mouseListener = new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				Object source = e.getSource();
				if (source instanceof Composite) {
					Composite composite = ((Composite) source);
					int width = Integer.parseInt(composite.getData("width")
							.toString());
					selectedWidth = width;
				}
				// The event carries only the clicked widget, so listeners must call
				// getSelectedWidth to learn the chosen value.
				Event event = new Event();
				event.widget = e.widget;
				fireEvent(new SelectionEvent(event));
			}
		};

		// Each cell takes an equal share of the panel, and all six get the same three listeners;
		// only the stored width differs between them.
		widthCell0 = new Composite(this, SWT.NONE);
		widthCell0.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		widthCell0.setLayout(new GridLayout());
		widthCell0.setData("width", 0);
		widthCell0.addPaintListener(paintListener);
		widthCell0.addMouseTrackListener(trackListener);
		widthCell0.addMouseListener(mouseListener);

		widthCell1 = new Composite(this, SWT.NONE);
		widthCell1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		widthCell1.setLayout(new GridLayout());
		widthCell1.setData("width", 1);
		widthCell1.addPaintListener(paintListener);
		widthCell1.addMouseTrackListener(trackListener);
		widthCell1.addMouseListener(mouseListener);

		widthCell2 = new Composite(this, SWT.NONE);
		widthCell2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		widthCell2.setLayout(new GridLayout());
		widthCell2.setData("width", 2);
		widthCell2.addPaintListener(paintListener);
		widthCell2.addMouseTrackListener(trackListener);
		widthCell2.addMouseListener(mouseListener);

		widthCell3 = new Composite(this, SWT.NONE);
		widthCell3.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		widthCell3.setLayout(new GridLayout());
		widthCell3.setData("width", 3);
		widthCell3.addPaintListener(paintListener);
		widthCell3.addMouseTrackListener(trackListener);
		widthCell3.addMouseListener(mouseListener);

		widthCell4 = new Composite(this, SWT.NONE);
		widthCell4.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		widthCell4.setLayout(new GridLayout());
		widthCell4.setData("width", 4);
		widthCell4.addPaintListener(paintListener);
		widthCell4.addMouseTrackListener(trackListener);
		widthCell4.addMouseListener(mouseListener);

		widthCell5 = new Composite(this, SWT.NONE);
		widthCell5.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		widthCell5.setLayout(new GridLayout());
		widthCell5.setData("width", 5);
		widthCell5.addPaintListener(paintListener);
		widthCell5.addMouseTrackListener(trackListener);
		widthCell5.addMouseListener(mouseListener);

	}

	public void addSelectionListener(SelectionListener listener) {
		selectionListeners.add(listener);
	}

	public void removeSelectionListener(SelectionListener listener) {
		selectionListeners.remove(listener);
	}

	/**
	 * Work on a copy so that listeners may add or remove listeners during dispatch without
	 * affecting this loop.
	 */
	public void fireEvent(SelectionEvent e) {
		List<SelectionListener> listeners = new ArrayList<SelectionListener>();
		listeners.addAll(selectionListeners);
		for (SelectionListener listener : listeners)
			listener.widgetSelected(e);
	}

	/**
	 * Clears every cell's tint, tints the cell matching width, and stores width. It fires no event
	 * and does not set a frame directly; the frame follows selectedWidth on the next paint.
	 */
	public void setSelectedWidth(int width) {
		widthCell0.setBackground(null);
		widthCell1.setBackground(null);
		widthCell2.setBackground(null);
		widthCell3.setBackground(null);
		widthCell4.setBackground(null);
		widthCell5.setBackground(null);

		// A width outside 0 to 5 leaves every cell untinted but is still stored, so no cell will
		// match it when painted.
		if (width == 0) {
			widthCell0.setBackground(new Color(Display.getCurrent(), 220, 222,
					232));
		} else if (width == 1) {
			widthCell1.setBackground(new Color(Display.getCurrent(), 220, 222,
					232));
		} else if (width == 2) {
			widthCell2.setBackground(new Color(Display.getCurrent(), 220, 222,
					232));
		} else if (width == 3) {
			widthCell3.setBackground(new Color(Display.getCurrent(), 220, 222,
					232));
		} else if (width == 4) {
			widthCell4.setBackground(new Color(Display.getCurrent(), 220, 222,
					232));
		} else if (width == 5) {
			widthCell5.setBackground(new Color(Display.getCurrent(), 220, 222,
					232));
		}
		selectedWidth = width;
	}

	/**
	 * Returns the width of the last clicked cell or the value last passed to setSelectedWidth,
	 * whichever happened most recently.
	 */
	public int getSelectedWidth() {
		return selectedWidth;
	}

	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

}
