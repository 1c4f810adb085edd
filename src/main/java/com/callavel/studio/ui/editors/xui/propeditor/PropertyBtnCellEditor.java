/*
 * A property-sheet cell editor made of a text field with a narrow button on its right, placed by
 * the inner ButtonLayout. Typed text is written to the owning element when the field loses focus
 * or when Enter is released. Each write runs inside an undo batch on the element's data model. The
 * button opens one of three editors, chosen from the property's dialog config: a URL page opened
 * through a service method, a dialog class loaded at run time, or the default PropertyEditorDlg.
 * Results from the first two flow back through updatePropertyValues. createControl must run before
 * setPropData, setValue or getValue, since they use the text field it creates.
 */
package com.callavel.studio.ui.editors.xui.propeditor;

import com.callavel.designer.util.JsCallJavaUtil;
import com.callavel.jetty.embedded.JettyServer;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.editors.IDesignerElement;
import com.callavel.studio.ui.editors.util.XuiDynJavaManager;
import com.callavel.studio.ui.editors.xui.BasePropertyEditorPanel;
import com.callavel.studio.ui.editors.xui.IPropertyDialog;
import com.callavel.studio.ui.editors.xui.PropertyItem;
import com.callavel.studio.ui.editors.xui.XuiElement;
import com.callavel.studio.ui.editors.xui.dialog.PropertyEditorDlg;
import com.callavel.studio.util.JSONUtil;
import com.callavel.studio.util.StudioConfig;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

public class PropertyBtnCellEditor extends Composite implements IPropertyCellEditor{
    /**
     * The property shown here; set by setPropData and read by every commit and by
     * btnSelectedAction, so it must be set before any focus, key or button event.
     */
    private PropertyItem propData;
    
    /**
     * Refreshed after commits on elements that are not XuiElement and after each entry in
     * updatePropertyValues; it must be set through setEditorPanel before those run.
     */
    private BasePropertyEditorPanel editorPanel;
    /**
     * Lays out the text field and the dialog button.
     */
    private class ButtonLayout extends Layout {
        /**
         * The button width is fixed at 17 whatever its computed size, and the text field gets the
         * rest. For example, a 200x20 client area gives the text field (0,0,183,20) and the button
         * (183,0,17,20).
         */
        public void layout(Composite editor, boolean force) {
            Rectangle bounds = editor.getClientArea();
            // Only the Point object is used; its computed x is overwritten on the next line.
            Point size = dialogButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, force);
            size.x = 17;
            if (contentControl != null)
                contentControl.setBounds(0, 0, bounds.width - size.x, bounds.height);
            dialogButton.setBounds(bounds.width - size.x, 0, size.x,
                    bounds.height);
        }
        
        public Point computeSize(Composite editor, int wHint, int hHint,
                boolean force) {
            // When both hints are given they are returned unchanged.
            if (wHint != SWT.DEFAULT && hHint != SWT.DEFAULT){
                return new Point(wHint, hHint);
            }
            Point contentsSize = contentControl.computeSize(SWT.DEFAULT, SWT.DEFAULT, force);
            Point buttonSize = dialogButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, force);
            // The width is the button's natural width alone, and the height is the taller of text
            // and button. Unlike layout, this needs createControl to have created the text field
            // already.
            return new Point(buttonSize.x, Math.max(contentsSize.y, buttonSize.y));
        }
    }
    static {
        // register the dots button image
        JFaceResources.getImageRegistry().put(PropertyBtnCellEditor.CELL_EDITOR_IMG_DOTS_BUTTON,
                ImageDescriptor.createFromFile(DialogCellEditor.class,
                        "images/dots_button.gif")); //$NON-NLS-1$
    }
    /**
     * The editor control image.
     */
    public static final String CELL_EDITOR_IMG_DOTS_BUTTON = "cell_editor_dots_button_image"; //$NON-NLS-1$
    /**
     * Always this composite itself, assigned in createControl.
     */
    private Composite container;
    
    /**
     * The default style: SWT.NONE.
     */
    private final int defaultStyle = SWT.NONE;
    /**
     * The PropertyCellEditor's value.
     */
    private Object value = null;
    /**
     * The contents control; <code>null</code> if none.
     */
    private Control contentControl;

    /**
     * The dialog's button which launches the dialog.
     */
    private Button dialogButton;
    
    /**
     * The same object as contentControl. It is null until createControl runs, so every accessor
     * below depends on that call.
     */
    private Text textField;
    
    /**
     * A listener with no-op handlers, created lazily and removed from the button in deactivate.
     */
    private FocusListener emptyFocusListener;
    
    /**
     * Constructs a new dialog cell editor with no control.
     * 
     * @param parent
     *            the parent
     * @param style
     *            the style bits
     */
    public PropertyBtnCellEditor(Composite parent, int style){
        // Creates no child controls. An instance built only this way has a null text field and
        // button, so setValue, getValue and setEnabled would throw NullPointerException.
        super(parent, style);        
    }
    
    public PropertyBtnCellEditor(Composite parent,int style,
            final String[] items) {
        this(parent, style);
        // Builds the text field and the button as children of this composite itself.
        createControl(this, parent);
    }
    
    private List<String[]> items;
    public PropertyBtnCellEditor(Composite parent,int style,
            final String[] items, TreeItem treeItem) {
        this(parent, style);
        createControl(this, parent);
    }

    public PropertyItem getPropData() {
        return propData;
    }
    /**
     * Only typing is blocked; the button's state is left unchanged.
     */
    public void setReadOnly(boolean readOnly) {
        this.getTextControl().setEditable(!readOnly);
    }

    /**
     * The argument is the enabled state: true enables the composite, the text field and the button
     * together.
     */
    public void setEnabled(boolean readOnly) {
        super.setEnabled(readOnly);
        this.getTextControl().setEnabled(readOnly);
        this.dialogButton.setEnabled(readOnly);
    }

    /**
     * Each call adds a new focus listener and a new key listener, so calling it twice makes every
     * event commit twice.
     */
    public void setPropData(final PropertyItem propData){
        this.propData = propData;
        // A null property value is shown as an empty string by setValue.
        setValue(this.propData.getValue());
        Text textField = this.getTextControl();
        textField.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
            }
            // Commits on every focus loss, even when the text is unchanged. XuiElement owners go
            // through the undo/redo manager keyed by design id; other owners are written directly
            // and the panel is refreshed.
            public void focusLost(FocusEvent e) {
                IDesignerElement xuiElement = PropertyBtnCellEditor.this.propData.getOwerElement();
                // endBatch sits in finally so the batch opened here is closed even if writing the
                // property throws.
                xuiElement.getDataModel().getUndoManager().startBatch();
                try{
                	if(xuiElement instanceof XuiElement){
                		XuiElement xuiElement1=(XuiElement)PropertyBtnCellEditor.this.propData.getOwerElement();
                		xuiElement1.getXuiDataModel().getUndoRedoManager().changeProperty(xuiElement1.getDesignId(), PropertyBtnCellEditor.this.propData.getName(), getValue());
                	}else{
                		xuiElement.getDataModel().setPropertyValue(xuiElement, PropertyBtnCellEditor.this.propData, PropertyBtnCellEditor.this.getValue());
                		PropertyBtnCellEditor.this.getEditorPanel().updatePropertyValue(PropertyBtnCellEditor.this.propData.getName(), PropertyBtnCellEditor.this.getValue());
                	}
                }finally{
                	xuiElement.getDataModel().getUndoManager().endBatch();
                }
            }           
        });
        textField.addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent arg0) {
            }
            public void keyReleased(KeyEvent e) {
                // Only Enter, and only on release. It makes the same commit as focus loss, so
                // pressing Enter and then leaving the field writes the value twice.
                if(e.keyCode == SWT.CR){
                    IDesignerElement xuiElement = PropertyBtnCellEditor.this.propData.getOwerElement();
                    xuiElement.getDataModel().getUndoManager().startBatch();
                    try{
	                    if(xuiElement instanceof XuiElement){
	                    	XuiElement xuiElement1=(XuiElement)xuiElement;
	                		xuiElement1.getXuiDataModel().getUndoRedoManager().changeProperty(xuiElement1.getDesignId(), PropertyBtnCellEditor.this.propData.getName(), getValue());
	                	}else{
	                		xuiElement.getDataModel().setPropertyValue(xuiElement, PropertyBtnCellEditor.this.propData, PropertyBtnCellEditor.this.getValue());
	                		PropertyBtnCellEditor.this.getEditorPanel().updatePropertyValue(PropertyBtnCellEditor.this.propData.getName(), PropertyBtnCellEditor.this.getValue());
	                	}
                    }finally{
                    	xuiElement.getDataModel().getUndoManager().endBatch();
                    }
                }                
            }            
        });
    }
    
    /**
     * Commits the current text the same way as focus loss, but without refreshing the editor panel
     * in either branch.
     */
    public void selectChanged(){
    	IDesignerElement xuiElement = this.propData.getOwerElement();
    	try{
	    	xuiElement.getDataModel().getUndoManager().startBatch();
	    	 if(xuiElement instanceof XuiElement){
	         	XuiElement xuiElement1=(XuiElement)PropertyBtnCellEditor.this.propData.getOwerElement();
	         	xuiElement1.getXuiDataModel().getUndoRedoManager().changeProperty(xuiElement1.getDesignId(), PropertyBtnCellEditor.this.propData.getName(), getValue());
	         }else{
	        	 xuiElement.getDataModel().setPropertyValue(xuiElement, this.propData, this.getValue());
	         }
    	}finally{
    		xuiElement.getDataModel().getUndoManager().endBatch();
    	}
    }
    
    /**
     * Return the text Control of PropertyBtnCellEditor, it is similar to {@link #getText()}.
     * @return  the text widget.
     */
    public Text getTextControl() {
        return this.textField;
    }
    
    /**
     * Return the text Control of PropertyBtnCellEditor, it is similar to {@link #getText()}.
     * @return  the text widget.
     */
    public Text getText() {
        return this.textField;
    }    
    
    public void setDlgBtnEnabled(boolean enabled){
        this.dialogButton.setEnabled(enabled);
    }
    
    public void setDlgBtnVisible(boolean visible){
        this.dialogButton.setVisible(visible);
    }

    /**
     * Sets text and tooltip to the same string. The value field is not updated; only doSetValue
     * changes it.
     */
    public void setValue(String value) {
        if (value == null) {
            value = "";
        }
        this.textField.setText((String) value);
        this.textField.setToolTipText((String) value);
    }
    
    /**
     * Reads the live text, not the stored value field, so it includes unsaved typing; every commit
     * path uses it.
     */
    public String getValue(){
        return this.textField.getText();
    }
    
    /**
     * Creates the button that opens the property editor.
     */
    protected Button createButton(Composite parent) {
        Button result = new Button(parent, SWT.DOWN);
        result.setImage(ResourceManager.getPluginImage(StudioPlugin2.getDefault(), "icons/xui_icons/property-bitton.jpg"));
        // Font style 1 is SWT.BOLD.
        result.setFont(SWTResourceManager.getFont("Arial", 10, 1));
        return result;
    }   
    
    /**
     * Creates the text field that holds the value.
     * 
     * @param cell
     *            the control for the cell
     * @param state
     *            additional style bits
     * @return the contents Control
     */
    protected Control createContents(Composite cell, int state) {
        // The extra style bits are ORed into a flat, left-aligned style; createControl passes
        // SWT.NONE.
        this.textField = new Text(cell, SWT.FLAT | SWT.LEFT | state);
        return textField;
    }

    public Control createControl(Composite parent, Composite parentPage) {
        Font font = parent.getFont();
        Color bg = parent.getBackground();
        
        container = this;
        this.container.setFont(font);
        this.container.setBackground(bg);
        this.container.setLayout(new ButtonLayout());
        // The text field is created before the button, after the layout is set, so ButtonLayout
        // finds contentControl already assigned when it places the button.
        this.contentControl  = createContents(this.container, defaultStyle);
        // value is still null here unless doSetValue ran earlier, so the field normally starts
        // empty.
        updateContents(this.value);
        
        this.dialogButton = createButton(this.container);
        this.dialogButton.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent event) {
                btnSelectedAction(event);
            }
        });
        return this.contentControl;
    }
    
    /**
     * Applies every map entry as one property change inside a single undo batch. Values are cast
     * to String, so any other value type throws ClassCastException.
     */
    public void updatePropertyValues(final Map<String, Object> returnVlaueMap){
        IDesignerElement xuiElement = PropertyBtnCellEditor.this.propData.getOwerElement();
        try{
            xuiElement.getDataModel().getUndoManager().startBatch();
	        for(String propName : returnVlaueMap.keySet()){
	        	String propValue = (String)returnVlaueMap.get(propName);
	            if(xuiElement instanceof XuiElement){
	            	XuiElement xuiElement1=(XuiElement)PropertyBtnCellEditor.this.propData.getOwerElement();
	                xuiElement1.getXuiDataModel().getUndoRedoManager()
	                    .changeProperty(xuiElement1.getDesignId(), propName, propValue);
	                // Reads the value back from the element, so the panel shows what the model
	                // holds after the change.
	                PropertyBtnCellEditor.this.getEditorPanel().updatePropertyValue(propName, xuiElement1.getProperyValue(propName));
	            }else{
	            	this.propData.getOwerElement().getDataModel().setPropertyValue(this.propData.getOwerElement(),propName,propValue);
	            	PropertyBtnCellEditor.this.propData.setValue(propValue);
	            	PropertyBtnCellEditor.this.getEditorPanel().updatePropertyValue(propName, propValue);
	            }
	        }
        }finally{
        	xuiElement.getDataModel().getUndoManager().endBatch();
        }
    }
    
  /**
   * First checks the comma-separated dependOn names; any dependency with an empty or blank value
   * aborts with an error dialog naming it. Then a non-empty url opens a web page, else class-name
   * opens a dialog class, else the default dialog page is used.
   */
  public void btnSelectedAction(SelectionEvent event) {
    String dependOn = propData.getDependOn();
    if (null != dependOn && !dependOn.equals("")) {
      // For "a,b" it checks a, then b, and stops at the first empty one. Names are not trimmed,
      // and each must resolve to an existing property item.
      String[] depends = dependOn.split(",");
      for (String depend : depends) {
        PropertyItem dependItem = propData.getOwerElement()
            .getPropertyItem(depend);
        String dependValue = dependItem.getValue();
        if (null == dependValue || dependValue.trim().equals("")) {
          MessageDialog.openError(this.getShell(), "提示",
              "请先设置" + dependItem.getName() + "属性");
          return;
        }
      }
    }
    String className = this.propData.getDlgEditorConfig().attributeValue(
        "class-name");
    String url = this.propData.getDlgEditorConfig().attributeValue("url");
    if (url != null && !url.equals("")) {
      if (url != null && !url.equals("")) {
        // The URL path casts the owner to XuiElement, so other owner types throw
        // ClassCastException.
        XuiElement xe = (XuiElement) this.propData.getOwerElement();
        // For url "edit.w" this gives "edit.w?filePath=...&port=...&uiPath=..."; for "edit.w?x=1"
        // it gives "edit.w?x=1&filePath=...". Values are appended without URL encoding.
        url = url
            + (url.indexOf("?") == -1 ? "?" : "&")
            + "filePath="
            + xe.getXuiDataModel().getFilePath()
            + "&port="
            + JettyServer.getPort() + "&uiPath="
            + StudioConfig.getUIPath();
      }

      // 弹出特性编辑器
      Map pageParams = new HashMap();
      // The page gets the property name, its stored value (from propData, not the text field) and
      // the element's design id.
      pageParams.put("propName", this.propData.getName());
      pageParams.put("propValue", this.propData.getValue());
      pageParams.put("d_id", ((XuiElement) this.getPropData()
          .getOwerElement()).getDesignId());

      String editorParameter = this.propData.getDlgEditorConfig().attributeValue(
          "editor-parameter");

      // The editor-parameter attribute is JSON that is deserialized into a map and merged into the
      // top level of pageParams, overwriting any of the three keys above that share a name.
      if (null != editorParameter && !editorParameter.equals("")) {
        pageParams
            .putAll((Map) JSONUtil.deserialize(editorParameter));
      }

      // 读取serverEditor中的信息
      String serverBasePath = StudioConfig.getUIPath()
          + "/system/components/designerCommon";
      // For dynamic-params the class is loaded from the designerCommon base path. setPropertyItem
      // is called only if that class has it, then the named method runs with no arguments, and its
      // Map result goes into pageParams under editorParameter.
      Element serverEditor = this.propData.getDlgEditorConfig().element(
          "dynamic-params");
      if (serverEditor != null) {
        String serverClassName = serverEditor.attributeValue("class-name");
        String serverMethodName = serverEditor.attributeValue("method");

        Object sModelObj = XuiDynJavaManager.newInstance(serverBasePath,
            serverClassName);
        Method method;
        method = JsCallJavaUtil.getMethod(sModelObj.getClass(),"setPropertyItem");
        // 执行 setPropertyItem方法
        if (null != method) {
          XuiDynJavaManager.executeMethod(sModelObj, "setPropertyItem",
              new Object[] { this.propData });
        }
        Map sModelResult = (Map) XuiDynJavaManager.executeMethod(sModelObj,
            serverMethodName, null);
        if (null != sModelResult) {
          pageParams.put("editorParameter", sModelResult);
        }
      }

      // A value starting with { or [ is deserialized and merged into any existing editorParameter
      // map, or becomes that map. Any other value is stored as a plain string, replacing the map.
      editorParameter = this.propData.getEditorParameter();
      if (null != editorParameter && !editorParameter.equals("")) {
        Map old = (Map)pageParams.get("editorParameter");
        if(editorParameter.startsWith("{") || editorParameter.startsWith("[")){
	        if (null != old) {
	            old.putAll((Map) JSONUtil.deserialize(editorParameter));
	        } else {
	          pageParams.put("editorParameter", (Map) JSONUtil.deserialize(editorParameter));
	        }
        }else{
        	pageParams.put("editorParameter", editorParameter);
        }
      }

      // openPage is called by name with this map; the result is read back from the same map under
      // returnValue.
      Map methodParams = new HashMap();
      methodParams.put("url", url);
      methodParams.put("pageParams", pageParams);
      JsCallJavaUtil.executeJavaMethod(serverBasePath,
          "com.callavel.designer.service.XuiService", "openPage".toString(),
          methodParams);
      String result = (String) methodParams.get("returnValue");
      if (result != null && !result.equals("")) {
        Map map = null;
        // For {"a":"1"} the map is a=1; a plain result such as "red" becomes {propName: "red"}.
        // Either map is then applied by updatePropertyValues.
        if (result.trim().startsWith("{")) {
          map = (Map) JSONUtil.deserialize(result);
        } else {
          map = new HashMap();
          map.put(this.propData.getName(), result);
        }
        this.updatePropertyValues(map);
      }
    } else if (className != null) {
      // 获取dialogPath对应的类并设置属性
      IPropertyDialog dialog = (IPropertyDialog) XuiDynJavaManager
          .newInstance(this.propData.getOwnerElementBasePath(), className,
              new Class[] { Shell.class },
              new Object[] { StudioPlugin2.getShell() });
      if (dialog != null) {
        dialog.setPropertyItem(this.propData);
        dialog.open();
        String validStr = dialog.isValid();
        if (validStr != null && !validStr.trim().equals("")) {
          MessageBox mb = new MessageBox(getShell());
          mb.setMessage(validStr);
          mb.setText("提示");
          mb.open();
        } else {
          // dialog已成功返回后，获取当前属性值并响应
          Map returnVlaueMap = (Map) dialog.getReturnValue();
          if (null != returnVlaueMap) {
            this.updatePropertyValues(returnVlaueMap);
          }
        }
      }
    }else{
        String dialogPageClassName = this.propData.getDialogPageClassName();
        // Without a configured page class the default PropertyDialogPage is looked up; if no class
        // is found, nothing happens.
        if(dialogPageClassName == null){
            dialogPageClassName = "com.callavel.studio.ui.editors.xui.PropertyDialogPage";
        }
        Class dialogPageClass = XuiDynJavaManager.getModelClass(this.propData.getOwnerElementBasePath(), dialogPageClassName);
        if (dialogPageClass == null) {
          
		} else {
		    try{
		        // beforeOpen is looked up with exactly propData's runtime class as parameter type
		        // and invoked with the class as receiver, so it must be static. A non-empty
		        // message cancels the dialog; any exception is ignored and the dialog opens.
		        Method method = dialogPageClass.getMethod("beforeOpen", this.propData.getClass());
		        String msg = (String)method.invoke(dialogPageClass, this.propData);
		        if(msg != null && !msg.equals("")){
		            MessageDialog.openError(getShell(), "提示", msg);
		            return;
		        }
            }catch(Exception ex){
                // a dialog page without a usable beforeOpen is opened anyway
            }
            // The dialog receives this editor, not the dialog page class.
            PropertyEditorDlg pfd = new PropertyEditorDlg(StudioPlugin2.getShell());
            pfd.setCurrentCellEditor(this);
            pfd.open();
		}
    }
  }

	/**
	 * Returns the text field, not this composite.
	 */
	public Control getControl() {
		return this.textField;
	}

	/**
	 * Calling getEmptyFocusListener here creates the listener if it does not exist yet.
	 */
	public void deactivate() {
		if (this.dialogButton != null && !this.dialogButton.isDisposed()) {
			this.dialogButton.removeFocusListener(this.getEmptyFocusListener());
		}
	}

	
	protected Object doGetValue() {
        return this.textField.getText();
    }

	protected void doSetFocus() {
	}

	/**
	 * Returns the value of the focus listeners.
	 * 
	 * @return FocusListener
	 */
	private FocusListener getEmptyFocusListener() {
		// Created once and reused, so removeFocusListener always receives the same instance.
		if (this.emptyFocusListener == null) {
			this.emptyFocusListener = new FocusListener() {
				public void focusGained(FocusEvent e) {
				}

				public void focusLost(FocusEvent e) {
				}
			};
		}
		return this.emptyFocusListener;
	}

	/**
	 * Unlike setValue, null is not turned into an empty string, and the value must be a String or
	 * the cast throws.
	 */
	protected void doSetValue(Object value) {
		this.value = value;
		this.textField.setText((String) value);
	}

	/**
	 * Opens the dialog box and returns the selected value.
	 */
	protected Object openDialogBox(Control cellEditorWindow) {
		// Always returns null; dialogs are opened by btnSelectedAction instead.
		return null;
	}

	/**
	 * Shows the given value in the text field.
	 * 
	 * @param value
	 *            the current value
	 */
	protected void updateContents(Object value) {
		// Has no effect until the text field exists; a null value is shown as an empty string.
		if (this.textField == null) {
			return;
		} else {
			String string = ""; //$NON-NLS-1$
			if (value != null) {
				string = value.toString();
			}
			this.textField.setText(string);
		}
	}

    public List getItems() {
        return this.items;
    }

	public BasePropertyEditorPanel getEditorPanel() {
		return editorPanel;
	}

	/**
	 * Must be called before any commit on an owner that is not an XuiElement, and before
	 * updatePropertyValues.
	 */
	public void setEditorPanel(BasePropertyEditorPanel editorPanel) {
		this.editorPanel = editorPanel;
	}

	public void setDisabled(boolean enabled) {
		
	}

	/**
	 * Does nothing; the data type has no effect on this editor.
	 */
	@Override
	public void setDataType(String dataType) {
		
	}
}
