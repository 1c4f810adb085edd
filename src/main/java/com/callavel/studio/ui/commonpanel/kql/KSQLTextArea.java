/*
 * Provides a word-wrapping, vertically scrolling text widget that reruns KSQLUtils highlighting
 * after each edit and offers Ctrl+Z / Ctrl+Y undo and redo over whole-text snapshots. A modify
 * listener records the latest text in lastText, and a background thread pushes it onto undoStack
 * once per second. Undo moves snapshots into redoStack and redo moves them back.
 */
package com.callavel.studio.ui.commonpanel.kql;

import com.bea.xml.stream.util.Stack;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ExtendedModifyEvent;
import org.eclipse.swt.custom.ExtendedModifyListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Composite;

public class KSQLTextArea extends StyledText{

	/**
	 * Latest full text, written by the modify listener and read by the snapshot thread.
	 */
	private String lastText = "";
	private Stack undoStack = new Stack();
	private Stack redoStack = new Stack();
	public KSQLTextArea(Composite parent, int style) {
		super(parent, style | SWT.V_SCROLL);

		setWordWrap(true);
		addExtendedModifyListener(new ExtendedModifyListener() {
			
			@Override
			public void modifyText(ExtendedModifyEvent event) {
				KSQLUtils.highLight(KSQLTextArea.this, 0, 0);
				lastText = KSQLTextArea.this.getText();
			}
		});
		
		addKeyListener(new KeyListener() {
			
			@Override
			public void keyReleased(KeyEvent e) {
			}
			
			@Override
			public void keyPressed(KeyEvent e) {
				// Equality requires Ctrl alone, so Ctrl+Shift+Z does not match.
				if(e.stateMask == SWT.CTRL){
					if(e.keyCode == 'z'){//ctrl+z
						while(true){
							if(undoStack.size() <= 0){
								break;
							}else{
								String text = undoStack.pop().toString();
								// Snapshots equal to the current text are discarded so that each
								// press changes something. For example, if undo holds "a" then
								// "ab" and the text is "ab", it skips "ab" and restores "a".
								if(text.equals(getText())){
									continue;
								}
								// setText fires the modify listener, so lastText becomes the
								// restored text and a later snapshot records it.
								setText(text);
								redoStack.add(text);
								break;
							}
						}
					}else if(e.keyCode == 'y'){//ctrl+y
						while(true){
							if(redoStack.size() <= 0){
								break;
							}else{
								String text = redoStack.pop().toString();
								if(text.equals(getText())){
									continue;
								}
								setText(text);
								undoStack.add(text);
								break;
							}
						}
					}
				}
			}
		});
		
		//每秒放入stack一个值
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				while(!KSQLTextArea.this.isDisposed()){
					try {
						Thread.currentThread().sleep(1000);
						// The thread pushes only when the text differs from the top snapshot, so
						// idle seconds add nothing.
						if(undoStack.size() == 0 || !undoStack.peek().equals(lastText)){							
							undoStack.add(lastText);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						// An interrupt ends snapshotting for this widget.
						break;
					}
				}
			}
		}).start();
	}
	
	public static void main(String[] args) {

	}

}
