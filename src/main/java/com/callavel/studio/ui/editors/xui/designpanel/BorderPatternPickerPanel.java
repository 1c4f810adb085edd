/*
 * Shows nine border-line styles as a single column of child Composites, each tagged with an int
 * under the "pattern" key, and reports which one the user clicks. All items share one paint
 * listener that draws a sample of the style the tag names. All items also share a mouse-track
 * listener that records hover in the "mousein" key and tints the background. A mouse-down stores
 * the clicked tag in selectedPattern and forwards a SelectionEvent to the listeners registered
 * here. setSelectedPattern sets the selection from code and tints the matching item;
 * getSelectedPattern reads back the last value set by either path.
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

public class BorderPatternPickerPanel extends Composite{
	/**
	 * Codes above 100 are styles the paint listener draws by hand; the codes 1, 2 and 3 used for
	 * the other items match SWT.LINE_SOLID, LINE_DASH and LINE_DOT and are passed straight to the
	 * GC.
	 */
	public static int LINE_DOUBLE = 104;
	public static int LINE_GROOVE = 105;
	public static int LINE_RIDGE = 106;
	public static int LINE_INSET = 107;
	public static int LINE_OUTSET = 108;

	/**
	 * One Composite per style, kept so setSelectedPattern can reset and tint them.
	 */
	private Composite noneItem;
	private Composite dotItem;
	private Composite dashItem;
	private Composite solidItem;
	private Composite doubleItem;
	private Composite grooveItem;
	private Composite ridgeItem;
	private Composite insetItem;
	private Composite outsetItem;
	/*
	 * -1-->none
	 * 3-->点线
	 * 2-->虚线
	 * 1-->实线
	 * 104-->双实线
	 * 105-->凹槽
	 * 106-->凸框
	 * 107-->内嵌
	 * 108-->外嵌
	 */
	private int selectedPattern = -1;
	/**
	 * Listeners notified by fireEvent, in the order they were added; duplicates are kept and are
	 * called once per entry.
	 */
	private List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();
	
	public BorderPatternPickerPanel(Composite parent,int style){
		super(parent,style);
		
		GridLayout layout = new GridLayout();
		layout.verticalSpacing = 2;
		layout.marginWidth = 3;
		layout.marginHeight = 3;
		this.setLayout(layout);
		
		// One instance serves all nine items, so it tells them apart only by the "pattern" tag
		// read from the painted Composite.
		PaintListener paintListener = new PaintListener(){

			@Override
			public void paintControl(PaintEvent event) {
				Object source = event.getSource();
				if(source instanceof Composite){
					Composite panel = (Composite)source;
					Object o = panel.getData("mousein");
					// The tag is stored as a boxed Integer, so toString and parseInt turn it back
					// into an int; an item without a tag would throw here.
					int pattern =  Integer.parseInt(panel.getData("pattern").toString());
					Rectangle bounds = panel.getBounds();
					// The outline marks both the selected item and the hovered one; width-1 and
					// height-1 keep the right and bottom edges inside the control.
					if(selectedPattern == pattern || o != null){
						event.gc.setForeground(SWTResourceManager.getColor(51, 94, 168));
						event.gc.drawRectangle(0, 0, bounds.width-1, bounds.height-1);
					}
					// The tag picks the branch: above 100 means a hand-drawn style, 1 to 100 means
					// a native SWT line style, and 0 or below draws the text "无".
					if(pattern > 0){
						if(pattern > 100){
							//双实线、凹槽、凸框、内嵌、外嵌
							if(pattern == BorderPatternPickerPanel.LINE_DOUBLE){
								event.gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
								event.gc.setLineStyle(1);
								event.gc.setLineWidth(1);
								// Two solid lines two pixels apart, centred on the middle row; for
								// a height of 20 they land on y=9 and y=11, running from x=5 to
								// width-6.
								event.gc.drawLine(5, (bounds.height)/2 - 1, bounds.width - 6, (bounds.height)/2 - 1);
								event.gc.drawLine(5, (bounds.height)/2 + 1, bounds.width - 6, (bounds.height)/2 + 1);
							}else if(pattern == BorderPatternPickerPanel.LINE_GROOVE){
								event.gc.setLineStyle(1);
								event.gc.setLineWidth(1);
								event.gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
								// Groove is a black line with a white line one pixel below it; the
								// ridge branch swaps the two colours.
								event.gc.drawLine(5, (bounds.height)/2, bounds.width - 6, (bounds.height)/2);
								event.gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
								event.gc.drawLine(5, (bounds.height)/2 + 1, bounds.width - 6, (bounds.height)/2 + 1);
							}else if(pattern == BorderPatternPickerPanel.LINE_RIDGE){
								event.gc.setLineStyle(1);
								event.gc.setLineWidth(1);
								event.gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
								event.gc.drawLine(5, (bounds.height)/2, bounds.width - 6, (bounds.height)/2);
								event.gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
								event.gc.drawLine(5, (bounds.height)/2 + 1, bounds.width - 6, (bounds.height)/2 + 1);
							}else if(pattern == BorderPatternPickerPanel.LINE_INSET){
								event.gc.setLineStyle(1);
								event.gc.setLineWidth(1);
								event.gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
								// Draws a five-pixel-tall box from centre-2 to centre+2, with
								// black left and top edges and white bottom and right edges. For a
								// height of 20 this spans y=8 to y=12. The outset branch swaps the
								// colours.
								event.gc.drawLine(5, (bounds.height)/2-2, 5, (bounds.height)/2+2);
								event.gc.drawLine(5, (bounds.height)/2-2, bounds.width - 6, (bounds.height)/2-2);
								event.gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
								event.gc.drawLine(5, (bounds.height)/2+2, bounds.width - 6, (bounds.height)/2+2);
								event.gc.drawLine(bounds.width - 6, (bounds.height)/2-2, bounds.width - 6, (bounds.height)/2+2);
							}else if(pattern == BorderPatternPickerPanel.LINE_OUTSET){
								event.gc.setLineStyle(1);
								event.gc.setLineWidth(1);
								event.gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
								event.gc.drawLine(5, (bounds.height)/2-2, 5, (bounds.height)/2+2);
								event.gc.drawLine(5, (bounds.height)/2-2, bounds.width - 6, (bounds.height)/2-2);
								event.gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
								event.gc.drawLine(5, (bounds.height)/2+2, bounds.width - 6, (bounds.height)/2+2);
								event.gc.drawLine(bounds.width - 6, (bounds.height)/2-2, bounds.width - 6, (bounds.height)/2+2);
							}
						}else{
							event.gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
							// Here the tag is 1, 2 or 3, so it is used directly as the GC line
							// style.
							event.gc.setLineStyle(pattern);
							event.gc.setLineWidth(1);
							event.gc.drawLine(5, (bounds.height)/2, bounds.width - 6, (bounds.height)/2);
						}
					}else{
						event.gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
						Font oldFont = event.gc.getFont();
						// The font is created on each paint and disposed at the end of this
						// branch, after the previous font has been put back on the GC.
						Font font = new Font(Display.getCurrent(),"Arial",9,SWT.NORMAL);
						event.gc.setFont(font);
						int height = event.gc.getFontMetrics().getHeight();
						int width = event.gc.getAdvanceWidth('无');
						// Centres the glyph with the measured width and height; for a width of 100
						// and an advance of 12, x = (100-12)/2 = 44. The last argument draws the
						// text with a transparent background so the tint shows through.
						event.gc.drawText("无",  ((bounds.width - width)/2),  ((bounds.height - height)/2), true);
						event.gc.setFont(oldFont);
						font.dispose();
					}
				}				
			}
			
		};
		// Tracks hover for every item; mouseHover is left empty.
		MouseTrackListener mouseTrackListener = new MouseTrackListener(){

			@Override
			public void mouseEnter(MouseEvent event) {
				Object source = event.getSource();
				if(source instanceof Composite){
					Composite panel = (Composite)source;
					// A new Color is created on each enter and set as the hover tint.
					panel.setBackground(new Color(Display.getCurrent(),185,198,219));
					panel.setData("mousein", "true");
					panel.redraw();
				}				
			}

			@Override
			public void mouseExit(MouseEvent event) {
				Object source = event.getSource();
				if(source instanceof Composite){
					Composite panel = (Composite)source;
					// On exit, the selected item gets back its selection tint and any other item
					// returns to the default background (null).
					int pattern = Integer.parseInt(panel.getData("pattern").toString());
					if(BorderPatternPickerPanel.this.selectedPattern == pattern){
						panel.setBackground(new Color(Display.getCurrent(), 220, 222, 232));
					}else{
						panel.setBackground(null);
					}
					// Clearing the flag stops the paint listener from drawing the outline unless
					// this item is the selected one.
					panel.setData("mousein", null);
					panel.redraw();
				}				
			}

			@Override
			public void mouseHover(MouseEvent event) {
				
			}
			
		};
		// Clicking any item selects it and notifies this panel's listeners.
		MouseAdapter mouseListener = new MouseAdapter(){

			@Override
			public void mouseDown(MouseEvent event) {
				Object source = event.getSource();
				if(source instanceof Composite){
					Composite panel = (Composite)source;
					// Only the field is updated here; the tint on the previously selected item is
					// left as it is.
					BorderPatternPickerPanel.this.selectedPattern = Integer.parseInt(panel.getData("pattern").toString());
				}
				// The forwarded event carries only the widget, which is the clicked item
				// Composite, not this panel; listeners read the choice from getSelectedPattern.
				Event e = new Event();
				e.widget = event.widget;
				BorderPatternPickerPanel.this.fireEvent(new SelectionEvent(e));	
			}			
		};
		//无
		noneItem = new Composite(this,SWT.NULL);
		// Each item fills its cell and grabs extra space in both directions, so the nine rows span
		// the full width and share any spare height.
		GridData gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = SWT.FILL;
		gridData.grabExcessVerticalSpace = true;
		noneItem.setLayoutData(gridData);
		noneItem.setLayout(new GridLayout());
		// -1 is the "none" code; the paint listener draws text for it instead of a line.
		noneItem.setData("pattern", -1);
		noneItem.addPaintListener(paintListener);
		noneItem.addMouseTrackListener(mouseTrackListener);
		noneItem.addMouseListener(mouseListener);
		//点线
		dotItem = new Composite(this,SWT.NULL);
		gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = SWT.FILL;
		gridData.grabExcessVerticalSpace = true;
		dotItem.setLayoutData(gridData);
		dotItem.setLayout(new GridLayout());
		dotItem.setData("pattern", 3);
		dotItem.addPaintListener(paintListener);
		dotItem.addMouseTrackListener(mouseTrackListener);
		dotItem.addMouseListener(mouseListener);
		//虚线
		dashItem = new Composite(this,SWT.NULL);
		gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = SWT.FILL;
		gridData.grabExcessVerticalSpace = true;
		dashItem.setLayoutData(gridData);
		dashItem.setLayout(new GridLayout());
		dashItem.setData("pattern", 2);
		dashItem.addPaintListener(paintListener);
		dashItem.addMouseTrackListener(mouseTrackListener);
		dashItem.addMouseListener(mouseListener);
		//实线
		solidItem = new Composite(this,SWT.NULL);
		gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = SWT.FILL;
		gridData.grabExcessVerticalSpace = true;
		solidItem.setLayoutData(gridData);
		solidItem.setLayout(new GridLayout());
		solidItem.setData("pattern", 1);
		solidItem.addPaintListener(paintListener);
		solidItem.addMouseTrackListener(mouseTrackListener);
		solidItem.addMouseListener(mouseListener);
		//双实线
		doubleItem = new Composite(this,SWT.NULL);
		gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = SWT.FILL;
		gridData.grabExcessVerticalSpace = true;
		doubleItem.setLayoutData(gridData);
		doubleItem.setLayout(new GridLayout());
		doubleItem.setData("pattern", BorderPatternPickerPanel.LINE_DOUBLE);
		doubleItem.addPaintListener(paintListener);
		doubleItem.addMouseTrackListener(mouseTrackListener);
		doubleItem.addMouseListener(mouseListener);
		//凹槽
		grooveItem = new Composite(this,SWT.NULL);
		gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = SWT.FILL;
		gridData.grabExcessVerticalSpace = true;
		grooveItem.setLayoutData(gridData);
		grooveItem.setLayout(new GridLayout());
		grooveItem.setData("pattern", BorderPatternPickerPanel.LINE_GROOVE);
		grooveItem.addPaintListener(paintListener);
		grooveItem.addMouseTrackListener(mouseTrackListener);
		grooveItem.addMouseListener(mouseListener);
		//凸框
		ridgeItem = new Composite(this,SWT.NULL);
		gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = SWT.FILL;
		gridData.grabExcessVerticalSpace = true;
		ridgeItem.setLayoutData(gridData);
		ridgeItem.setLayout(new GridLayout());
		ridgeItem.setData("pattern", BorderPatternPickerPanel.LINE_RIDGE);
		ridgeItem.addPaintListener(paintListener);
		ridgeItem.addMouseTrackListener(mouseTrackListener);
		ridgeItem.addMouseListener(mouseListener);
		//内嵌
		insetItem = new Composite(this,SWT.NULL);
		gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = SWT.FILL;
		gridData.grabExcessVerticalSpace = true;
		insetItem.setLayoutData(gridData);
		insetItem.setLayout(new GridLayout());
		insetItem.setData("pattern", BorderPatternPickerPanel.LINE_INSET);
		insetItem.addPaintListener(paintListener);
		insetItem.addMouseTrackListener(mouseTrackListener);
		insetItem.addMouseListener(mouseListener);
		//外嵌
		outsetItem = new Composite(this,SWT.NULL);
		gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = SWT.FILL;
		gridData.grabExcessVerticalSpace = true;
		outsetItem.setLayoutData(gridData);
		outsetItem.setLayout(new GridLayout());
		outsetItem.setData("pattern", BorderPatternPickerPanel.LINE_OUTSET);
		outsetItem.addPaintListener(paintListener);
		outsetItem.addMouseTrackListener(mouseTrackListener);
		outsetItem.addMouseListener(mouseListener);
	}
	
	/**
	 * Listeners added here are called only through fireEvent.
	 */
	public void addSelectionListener(SelectionListener listener){
		this.selectionListeners.add(listener);
	}
	
	/**
	 * Removes the first matching entry; a listener that is not registered is ignored.
	 */
	public void removeSelectionListener(SelectionListener listener){
		this.selectionListeners.remove(listener);
	}
	
	public void fireEvent(SelectionEvent event){
		// Iterating over a copy lets a listener add or remove listeners during dispatch without a
		// ConcurrentModificationException.
		List<SelectionListener> listeners = new ArrayList<SelectionListener>();
		listeners.addAll(this.selectionListeners);
		for(SelectionListener listener : listeners){
			listener.widgetSelected(event);
		}
	}
	
	
	/**
	 * 设置当前选中的选项
	 * @param pattern	边框样式
	 */
	public void setSelectedPattern(int pattern){
		// Every item is reset first, so at most one item keeps the selection tint afterwards.
		noneItem.setBackground(null);
		dotItem.setBackground(null);
		dashItem.setBackground(null);
		solidItem.setBackground(null);
		doubleItem.setBackground(null);
		grooveItem.setBackground(null);
		ridgeItem.setBackground(null);
		insetItem.setBackground(null);
		outsetItem.setBackground(null);
		
		// A value matching none of the nine codes leaves every item untinted but is still stored
		// below.
		if(pattern == -1){
			noneItem.setBackground(new Color(Display.getCurrent(), 220, 222, 232));
		}else if(pattern == 3){//点线
			dotItem.setBackground(new Color(Display.getCurrent(), 220, 222, 232));
		}else if(pattern == 2){
			dashItem.setBackground(new Color(Display.getCurrent(), 220, 222, 232));
		}else if(pattern == 1){
			solidItem.setBackground(new Color(Display.getCurrent(), 220, 222, 232));
		}else if(pattern == BorderPatternPickerPanel.LINE_DOUBLE){
			doubleItem.setBackground(new Color(Display.getCurrent(), 220, 222, 232));
		}else if(pattern == BorderPatternPickerPanel.LINE_GROOVE){
			grooveItem.setBackground(new Color(Display.getCurrent(), 220, 222, 232));
		}else if(pattern == BorderPatternPickerPanel.LINE_RIDGE){
			ridgeItem.setBackground(new Color(Display.getCurrent(), 220, 222, 232));
		}else if(pattern == BorderPatternPickerPanel.LINE_INSET){
			insetItem.setBackground(new Color(Display.getCurrent(), 220, 222, 232));
		}else if(pattern == BorderPatternPickerPanel.LINE_OUTSET){
			outsetItem.setBackground(new Color(Display.getCurrent(), 220, 222, 232));
		}
		// Stored after tinting, so later mouseExit calls compare against this value to decide
		// which tint to restore.
		this.selectedPattern = pattern;
	}
	
	/**
	 * 获取当前选中的选项
	 * @return	边框样式
	 */
	public int getSelectedPattern(){
		// Starts at -1 and then holds the last value from a click or from setSelectedPattern.
		return this.selectedPattern;
	}

	// 允许继承SWT的Composite
	protected void checkSubclass() {
	}
}
