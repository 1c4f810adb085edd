/*
 * A property-grid editor for an event handler value: a text field fills the area and a small drop
 * button overlaps its right edge. The button shows while the text or button has focus or the
 * pointer is over the button. Pressing it rebuilds the data set and opens a borderless list below
 * the text. Picking a row writes it into the EventItem stored under the "eventItem" data key, into
 * the text and into the editor's XML source. The last row instead opens an operation page and
 * binds any returned value through the designer's JavaScript. Mouse, key and focus listeners added
 * to this composite are attached to the text.
 */
package com.callavel.studio.ui.editors.xui.propeditor;

import com.callavel.designer.util.JsCallJavaUtil;
import com.callavel.jetty.embedded.JettyServer;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.data.DSUtil;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.ui.commonpanel.CommonSelectorComposite2;
import com.callavel.studio.ui.editors.util.XuiDynJavaManager;
import com.callavel.studio.ui.editors.xui.EventItem;
import com.callavel.studio.ui.editors.xui.XuiDataModel;
import com.callavel.studio.ui.editors.xui.XuiElement;
import com.callavel.studio.ui.exjface.DataSetTableViewer;
import com.callavel.studio.util.JSONUtil;
import com.callavel.studio.util.StudioConfig;
import com.swtdesigner.ResourceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 事件编辑组件
 */
public class EventValueEdit extends Composite {

	Text text;
	private Button dropButton;
	/**
	 * Set on enter or hover and cleared on exit, so a focus loss does not hide the button while
	 * the pointer is on it, for example while clicking it.
	 */
	private boolean mouseOver; // 鼠标在dropButton上
	/**
	 * Replaced by initDataSet on every opening of the list, so rows from earlier openings do not
	 * pile up.
	 */
	DataSet dataSet; // 绑定的数据集
	/**
	 * Must be set before the drop button is pressed, because the list builder iterates it without
	 * a null check.
	 */
	public List<String> funcList;
	EventEditor editor;
	boolean editing = false;
	/**
	 * Recorded by setEnabled.
	 */
	boolean enabled = true;
	boolean tooltipHovered = false; // 鼠标在下拉列表的提示上

	public EventValueEdit(final Composite parent, int style, EventEditor editor) {
		super(parent, style);
		this.editor = editor;
		Image image = ResourceManager.getPluginImage(StudioPlugin2.getDefault(), "icons/xui_icons/mutil_sel_drop_down.GIF");
		setLayout(new EventValueEditLayout());
		dropButton = new Button(this, SWT.NONE);
		text = new Text(this, SWT.NONE);
		text.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent e) {
				// Hides the button unless the pointer is over it.
				setDropButtonVisible(false);
			}

			@Override
			public void focusGained(FocusEvent e) {
				setDropButtonVisible(true);
			}
		});
		// Hidden until the text gains focus.
		dropButton.setVisible(false);
		dropButton.setImage(image);
		dropButton.addMouseTrackListener(new MouseTrackListener() {

			@Override
			public void mouseHover(MouseEvent e) {
				mouseOver = true;
			}

			@Override
			public void mouseExit(MouseEvent e) {
				mouseOver = false;
			}

			@Override
			public void mouseEnter(MouseEvent e) {
				mouseOver = true;
			}
		});

		dropButton.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent e) {
				// The button losing focus hides it too, again unless the pointer is over it.
				setDropButtonVisible(false);
			}

			@Override
			public void focusGained(FocusEvent e) {
			}
		});

		dropButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(final SelectionEvent selectionevent) {
				initDataSet();
				// The popup is a top-level shell, so the text's position is converted to display
				// coordinates; r starts at the text's bottom-left corner, so the list opens just
				// below the field.
				Point p = text.getParent().toDisplay(text.getLocation());
				Point s = text.getSize();
				final Rectangle r = new Rectangle(p.x, p.y + s.y, s.x, 0);
				final Shell dropShell = new Shell(getShell(), SWT.NO_TRIM | SWT.BORDER);
				dropShell.setLayout(new FillLayout());

				final CommonSelectorComposite2 selectorComposite = new CommonSelectorComposite2(dropShell, 0, false, false, false, false, SWT.FULL_SELECTION);
				final DataSetTableViewer viewer = selectorComposite.getTableViewer();
				// Filled further down before the popup opens; row i of the table and values.get(i)
				// hold the same entry, which mouseUp relies on.
				final List<String> values = new ArrayList<String>();

				viewer.getTable().addMouseListener(new MouseListener() {

					@Override
					public void mouseDoubleClick(MouseEvent e) {
					}

					@Override
					public void mouseDown(MouseEvent e) {
					}

					@Override
					public void mouseUp(MouseEvent e) {
						int index = viewer.getTable().getSelectionIndex();
						String value = values.get(index);
						// The last row is an action that opens an operation page rather than a
						// value.
						if ("选择操作...".equals(value)) {
							XuiElement element = editor.getCurrentElement();
							XuiDataModel xuiDataModel = element.getXuiDataModel();
							Element editerEle = xuiDataModel.getConfig().getCommonEditor("operationEditor");
							String url = editerEle.attributeValue("url");
							if (url != null && !url.equals("")) {
								// Adds the query with "?" or "&" depending on whether the url
								// already has one: "a.w" becomes "a.w?filePath=...", and "a.w?x=1"
								// becomes "a.w?x=1&filePath=...".
								url = url + (url.indexOf("?") == -1 ? "?" : "&") + "filePath=" + xuiDataModel.getFilePath() + "&port=" + JettyServer.getPort() + "&uiPath=" + StudioConfig.getUIPath();
							}
							// Page parameters are the current text and the design id, then static
							// JSON from editor-parameter, then dynamic ones; a later putAll
							// replaces earlier keys.
							Map<String, Object> params = new HashMap<String, Object>();
							params.put("value", text.getText());
							params.put("d_id", element.getDesignId());
							String paramsEleStr = editerEle.attributeValue("editor-parameter");
							if (paramsEleStr != null && !paramsEleStr.equals("")) {
								Map<String, Object> paramsEleMap = (Map<String, Object>) JSONUtil.deserialize(paramsEleStr);
								params.putAll(paramsEleMap);
							}
							String toolPath = StudioConfig.getUIPath() + "/system/components/designerCommon";
							Element dynamicParamsEle = editerEle.element("dynamic-params");
							if (dynamicParamsEle != null) {
								String className = dynamicParamsEle.attributeValue("class-name");
								String methodName = dynamicParamsEle.attributeValue("method");
								// Instantiates the configured class under toolPath and calls the
								// named method with no arguments; a null map is ignored.
								Object dynamicParamsObj = XuiDynJavaManager.newInstance(toolPath, className);
								Map<String, Object> dynamicParamMap = (Map<String, Object>) XuiDynJavaManager.executeMethod(dynamicParamsObj, methodName, null);
								if (dynamicParamMap != null) {
									params.putAll(dynamicParamMap);
								}
							}
							Map<String, Object> argsMap = new HashMap<String, Object>();
							argsMap.put("url", url);
							argsMap.put("pageParams", params);
							JsCallJavaUtil.executeJavaMethod(toolPath, "com.callavel.designer.service.XuiService", "openPage".toString(), argsMap);
							// The page's result is read back from argsMap under "returnValue"
							// after openPage returns.
							String pageResult = (String) argsMap.get("returnValue");
							if (pageResult != null && !pageResult.equals("")) {
								// Unquotes the operation key and turns the remaining double quotes
								// into single ones: {"operation":"x"} becomes {operation:'x'}.
								String pageResultValue = pageResult.replace("\"operation\"", "operation").replace("\"", "'");
								EventItem eventItem = (EventItem) EventValueEdit.this.getData("eventItem");
								eventItem.setValue(pageResultValue);
								text.setText(pageResultValue);
								editor.createEventXmlSource(eventItem);
								XuiElement currentElement = editor.getCurrentElement();

								Map<String, Object> info = new HashMap<String, Object>();
								info.put("d_id", currentElement.getDesignId());
								info.put("eventName", eventItem.getName());
								info.put("value", pageResultValue);
								info.put("async", true);
								// Tells the designer's JavaScript to bind the operation to this
								// element's event, asynchronously.
								currentElement.getXuiDataModel().getDesigner().executeJSMethod("1", "bindOperation", info);
							}
							// The popup closes and the button hides whether or not the page
							// returned a value.
							dropShell.dispose();
							setDropButtonVisible(false);
							return;
						}
						// An ordinary row, including the blank first one, becomes the event value.
						EventItem eventItem = (EventItem) EventValueEdit.this.getData("eventItem");
						eventItem.setValue(value);
						text.setText(value);
						editor.createEventXmlSource(eventItem);
						dropShell.dispose();
						setDropButtonVisible(false);
					}
				});
				selectorComposite.setLayoutData("Center");

				// The popup is at least 80 px wide, and each row is at least 18 px high.
				int width = (r.width < 80 ? 80 : r.width);
				int height = viewer.getTable().getItemHeight();
				if (height < 18) {
					height = 18;
				}
				String curValue = text.getText();
				// The first row is blank.
				values.add("");
				if (!curValue.equals("")) {
					// The current value comes second and is skipped in the loop below so it is not
					// listed twice: current "f2" with funcList [f1, f2] gives ["", "f2", "f1",
					// "选择操作..."].
					values.add(curValue);
				}
				for(String value : funcList) {
					if (!curValue.equals(value)) {
						values.add(value);
					}	
				}
				values.add("选择操作...");
				
				// Rows times row height plus 4 px; four rows at 18 px give 76.
				height = height * values.size() + 4;
				for(String value : values) {
					dataSet.addRecord(new Object[] { value });
				}
				// The column is 4 px narrower than the popup.
				dataSet.getDataColumn(0).setLength(width - 4);
				selectorComposite.setDataSet(dataSet);
				selectorComposite.refreshTableView();

				dropShell.setSize(width, height);
				dropShell.setLocation(r.x, r.y);
				dropShell.addShellListener(new ShellDeactivateDisposer(EventValueEdit.this, dropShell));
				viewer.getTable().addMouseTrackListener(new TooltipHoverTracker(EventValueEdit.this, viewer));
				dropShell.open();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent selectionevent) {
			}
		});

	}

	/**
	 * One string column "name", created 90 wide; its width is reset to fit the popup before
	 * display.
	 */
	final void initDataSet() {
		dataSet = new DataSet();
		DSUtil.createColumn(dataSet, "name", "name", "string", true, false, 90);
	}

	final void setDropButtonVisible(boolean b) {
		// Stays visible while the pointer is over the button, even when asked to hide.
		dropButton.setVisible(b || mouseOver);
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!enabled) {
			text.setEditable(false);
			dropButton.setEnabled(false);
		} else {
			text.setEditable(true);
			dropButton.setEnabled(true);
		}
	}

	/**
	 * Events come from the text, not from the composite or the drop button.
	 */
	public void addMouseListener(MouseListener mouselistener) {
		text.addMouseListener(mouselistener);
	}

	public void addKeyListener(KeyListener keylistener) {
		text.addKeyListener(keylistener);
	}

	public void addFocusListener(FocusListener focuslistener) {
		text.addFocusListener(focuslistener);
	}

	public void removeMouseListener(MouseListener mouselistener) {
		text.removeMouseListener(mouselistener);
	}

	public void removeKeyListener(KeyListener keylistener) {
		text.removeKeyListener(keylistener);
	}

	public void removeFocusListener(FocusListener focuslistener) {
		text.removeFocusListener(focuslistener);
	}

	public void setText(String value) {
		text.setText(value);
	}

	public String getText() {
		return text.getText();
	}

	/**
	 * The text fills the client area, and the button sits on top of its right edge at a fixed
	 * width and full height.
	 */
	private class EventValueEditLayout extends Layout {
		public void layout(Composite composite, boolean flag) {
			Rectangle clientArea = composite.getClientArea();
			Point point = dropButton.computeSize(-1, -1, flag);
			// The button's natural width is discarded in favour of 17 px.
			point.x = 17;
			if (text != null) {
				text.setBounds(0, 0, clientArea.width, clientArea.height);
			}

			dropButton.setBounds(clientArea.width - point.x, 0, point.x, clientArea.height);
		}

		public Point computeSize(Composite composite, int i, int j, boolean flag) {
			// Explicit hints are returned unchanged; otherwise the width is the button's preferred
			// width, not the text's, and the height is the taller of the two.
			if (i != -1 && j != -1) {
				return new Point(i, j);
			} else {
				Point point = text.computeSize(-1, -1, flag);
				Point point1 = dropButton.computeSize(-1, -1, flag);
				return new Point(point1.x, Math.max(point.y, point1.y));
			}
		}
	}
}
