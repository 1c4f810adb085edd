/*
 * Builds a bordered filter box made of a Text that shows grey hint text while empty and a clear
 * icon that appears once real text is present. Mouse-down and focus listeners swap the hint out
 * for typing and back in when the box is left empty. A verify listener records the text before
 * each edit, so the modify listener can call the subclass's doFilter on each real change and once
 * more when the box becomes empty. getFilterText reports the hint as an empty string, and
 * subclasses supply doFilter.
 */
package com.callavel.studio.ui.commonpanel;

import com.callavel.studio.ui.editors.util.ImageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * 过滤器文本输入框的Composite
 *
 */
public abstract class TextFilterComposite extends Composite {
	private Text text;
	private Label clearLabel;

	/**
	 * These colours are resolved through Display.getCurrent() when the class loads, so the class
	 * must first be touched on the UI thread.
	 */
	private static final Color hintColor = Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);
	private static final Color activeColor = Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);
	private static final Color backgroundColor = Display.getCurrent().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
	/**
	 * While true, the first focus selects the whole hint so that typing replaces it; on later
	 * focus the hint is cleared instead.
	 */
	private boolean firstFocus = true;
	/**
	 * Holds the text as it was before the latest edit, because a ModifyEvent only exposes the new
	 * contents.
	 */
	private String lastText = "";
	
	/**
	 * @param parent
	 * @param style
	 * @param firstFocus 首次获得焦点时是否全选文本
	 */
	public TextFilterComposite(Composite parent, int style, boolean firstFocus) {
		super(parent, style);
		this.firstFocus = firstFocus;
		
		// 外层使用无边距的GridLayout
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		this.setLayout(layout);
	  	
		// 内部的Composite维护文本框和清除按钮
		Composite composite = new Composite(this, SWT.BORDER);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		GridLayout innerLayout = new GridLayout(2, false);
		innerLayout.marginHeight = 0;
		innerLayout.marginWidth = 0;
		composite.setLayout(innerLayout);
		composite.setFont(this.getFont());
		composite.setBackground(backgroundColor);
		
		// 显示框
		text = new Text(composite, SWT.NONE);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		text.setForeground(hintColor);
		text.setText("输入过滤器文本");
		text.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseUp(MouseEvent e) {}
			
			@Override
			public void mouseDown(MouseEvent e) {
				// 清除提示文本以便输入
				if(text.getText().equals("输入过滤器文本")) {
					text.setText("");
					text.setForeground(activeColor);
				}
			}
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {}
		});
		text.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent arg0) {
				String txt = text.getText();
				// Leaving the box empty puts the hint and its grey colour back.
				if (txt.equals("") || txt.equals("输入过滤器文本")) {
					text.setText("输入过滤器文本");
					text.setForeground(hintColor);
				}
			}

			@Override
			public void focusGained(FocusEvent arg0) {
				if (TextFilterComposite.this.firstFocus) {
					// The hint stays in place here, only selected and recoloured, so the first
					// keystroke overwrites it.
					text.selectAll();
					text.setForeground(activeColor);
					TextFilterComposite.this.firstFocus = false;
				} else {
					if (text.getText().equals("输入过滤器文本")) {
						text.setText("");
						text.setForeground(activeColor);
					}
				}
			}
		});
		
		final Image normalImage = ImageManager.getIconByFileName("clear_tn.gif");
		final Image hoverImage = ImageManager.getIconByFileName("clear_ty.gif");
		// A greyed copy of the hover image is shown while the icon is pressed; it is created here
		// rather than taken from ImageManager.
		final Image disabledImage = new Image(getDisplay(), hoverImage, SWT.IMAGE_GRAY);
		
		// x标签
		clearLabel = new Label(composite, SWT.NONE);
		clearLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		clearLabel.setImage(normalImage);
		clearLabel.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		clearLabel.setToolTipText("清除");
		// Stays hidden until the modify listener sees real text.
		clearLabel.setVisible(false);

		text.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				String txt = text.getText();
				// Example: the text goes "ab" to "a" to "". The change to "a" filters on "a". The
				// change to "" hides the icon and, because lastText was "a", calls doFilter("").
				// When focus is lost later and the hint is restored, lastText is "", so no second
				// filter runs.
				if(txt.equals("") || txt.equals("输入过滤器文本")) {
					clearLabel.setVisible(false);
					if (!lastText.equals("") && !lastText.equals("输入过滤器文本")) {
						doFilter(txt);
					}
				} else {
					clearLabel.setVisible(true);
					doFilter(txt);
				}
			}
		});
		
		text.addVerifyListener(new VerifyListener() {
			
			@Override
			public void verifyText(VerifyEvent e) {
				// Runs before each change is applied, so lastText holds the pre-edit value by the
				// time modifyText fires.
				lastText = text.getText();
				e.doit = true;
			}
		});		

		clearLabel.addMouseListener(new MouseAdapter() {
			private MouseMoveListener moveListener;
			
			public void mouseDown(MouseEvent e) {
				// Shows the pressed image and tracks the pointer while the button is held,
				// switching between pressed and normal images as it leaves or re-enters the label.
				clearLabel.setImage(disabledImage);
				moveListener = new MouseMoveListener() {
					private boolean inside = true;
					public void mouseMove(MouseEvent e) {
						boolean newInside = isInside(e);
						if (newInside != inside) {
							inside = newInside;
							clearLabel.setImage(inside ? disabledImage : normalImage);
						}
					}};
				clearLabel.addMouseMoveListener(moveListener);
			}
			
			public void mouseUp(MouseEvent e) {
				// A release only counts as a click if it follows a press on the label and lands
				// inside its bounds; clearing the text fires the modify listener, which hides the
				// icon and filters with "".
				if (moveListener != null) {
					clearLabel.removeMouseMoveListener(moveListener);
					moveListener = null;
					boolean clicked = isInside(e);
					clearLabel.setImage(clicked ? hoverImage : normalImage);
					if (clicked) {
						text.setText("");
						text.setFocus();
					}
				}
			}
			private boolean isInside(MouseEvent e) {
				Point size = clearLabel.getSize();
				// Event coordinates are relative to the label, so its size alone bounds the hit
				// area.
				return 0 <= e.x && e.x < size.x && 0 <= e.y && e.y < size.y;
			}
		});

		clearLabel.addMouseTrackListener(new MouseTrackListener() {
			public void mouseEnter(MouseEvent e) {
				clearLabel.setImage(hoverImage);
			}
			public void mouseExit(MouseEvent e) {
				clearLabel.setImage(normalImage);
			}
			public void mouseHover(MouseEvent e) {}
		});
	}
	
	// 获取过滤文本
	public String getFilterText() {
		String txt = text.getText();
		// Maps the hint to "" so callers never filter on the placeholder.
		if (txt.equals("输入过滤器文本")) {
			return "";
		}
		return txt;
	}
	
	public Text getText() {
		return text;
	}
	
	/**
	 * Called from the modify listener with the raw Text contents, including "" when the box is
	 * cleared.
	 */
	public abstract void doFilter(String filterText);
}
