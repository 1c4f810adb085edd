/*
 * Lets the user view, add, remove and edit the extension attributes of one model element, stored
 * on the DOM element that the model element keeps as "ownerElement" user data. The constructor
 * parses the owning model. It then builds a toolbar and a table. The table's rows come from the
 * DOM element's attributes and child elements, kept only where the model's Ext definitions match
 * the element's tag. Adding, deleting and editing change only the shared dataSet. okAction later
 * writes that dataSet back to the DOM: it drops extensions that no longer have a row, checks
 * simple values, and writes attributes or, for map/list/xml types, child elements.
 */
package com.callavel.studio.ui.editors.ontology;

import com.ibm.icu.text.SimpleDateFormat;
import com.callavel.design.model.Model;
import com.callavel.design.model.element.Ext;
import com.callavel.design.model.element.IMElement;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.data.DSUtil;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.model.ModelManager;
import com.callavel.studio.ui.dialog.CommonSelectorDialog;
import com.callavel.studio.ui.dialog.DateTimePicker;
import com.callavel.studio.ui.dialog.StyleTextDialog;
import com.callavel.studio.ui.editors.util.ImageManager;
import com.callavel.studio.ui.editors.xui.W3cDocumentHelper;
import com.callavel.studio.ui.exjface.DataSetTableViewer;
import com.callavel.studio.ui.exjface.IComboDialogCellEditor;
import com.callavel.studio.util.StudioConfig;

import java.io.IOException;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import swing2swt.layout.BorderLayout;

public class ExtAttrEditCompsite extends Composite {
	/**
	 * The model element whose tag name selects the applicable Ext definitions and whose
	 * "ownerElement" user data is the DOM Element read and rewritten here.
	 */
	private IMElement element;
	private DataSetTableViewer tableViewer;
	/**
	 * Rows currently assigned, keyed by the "id" column, built as name + "-" + namespace; that key
	 * detects duplicates and decides which DOM extensions okAction removes.
	 */
	private DataSet dataSet;
	private Model model;
	/**
	 * Optional; when non-null it sizes the selector and text dialogs.
	 */
	private Point initialSize;
	boolean enabled = true;
	
	/**
	 * Builds no content and leaves element, model and dataSet null.
	 */
	public ExtAttrEditCompsite(Composite parent, int style) {
		super(parent, style);
	}
	
	public ExtAttrEditCompsite(Composite parent, int style, IMElement element,
			Point initialSize) {
		super(parent, style);
		this.initialSize = initialSize;
		this.element = element;
		// The parsed model supplies every Ext definition used for lookup and for the selector
		// list.
		this.model = ModelManager.parseModel(StudioConfig.getBIZPath(), element.getOwnerModelName());
		// Must run after element and model are assigned, since loadExtAttrs reads both.
		createDialogArea(this);
	}

	protected Control createDialogArea(Composite parent) {
		// The BorderLayout regions are chosen by the "North" and "Center" strings given as layout
		// data below.
		parent.setLayout(new BorderLayout(0, 0));
		ToolBar toolbar = new ToolBar(parent, SWT.FLAT | SWT.RIGHT);
		toolbar.setLayoutData("North");
		ToolItem addItem = new ToolItem(toolbar, SWT.PUSH);
		addItem.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				openExtAttrSelectorDlg();
			}

		});
		addItem.setImage(ImageManager.getIconByFileName("add.gif"));
		addItem.setText("添加");
		
		ToolItem deleteItem = new ToolItem(toolbar, SWT.PUSH);
		deleteItem.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Removes rows only from the dataSet; the DOM keeps the attribute until okAction
				// finds no row with its id and removes it.
				List<DataRecord> selections = dataSet.getSelectedRecord();
				for (DataRecord dataRecord : selections) {
					dataSet.remove(dataRecord);
				}
				tableViewer.refresh();
			}
			
			
		});
		deleteItem.setText("删除");
		deleteItem.setImage(ImageManager.getIconByFileName("remove.gif"));
		
		tableViewer = new DataSetTableViewer(parent, SWT.FULL_SELECTION | SWT.BORDER | SWT.MULTI);
		tableViewer.getTable().setHeaderVisible(true);
		tableViewer.getTable().setLinesVisible(true);
		tableViewer.getTable().setLayoutData("Center");
		// loadExtAttrs creates the dataSet, so it must run before setDataSet below and before any
		// toolbar action touches dataSet.
		loadExtAttrs();
		// 添加双击修改属性值的功能
		tableViewer.getTable().addMouseListener(new MouseListener() {

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Opens the value editor for the first selected row, the same path the value
				// cell's dialog button takes.
				editValue();
			}

			@Override
			public void mouseDown(MouseEvent e) {
			}

			@Override
			public void mouseUp(MouseEvent e) {
			}

		});
		tableViewer.setDataSet(dataSet);
		return parent;
	}

	
	/**
	 * Lists the Ext definitions this element may use but does not have yet, then appends each row
	 * the user checks to the table with a type-based default value.
	 */
	public void openExtAttrSelectorDlg() {
		CommonSelectorDialog dlg = new CommonSelectorDialog(this.getShell(), true, false, "扩展属性选择");
		if(initialSize != null){
			dlg.setInitialSize(initialSize.x, initialSize.y);
		}
		DataSet dsExtAttr = new DataSet();
		// Adds the checkbox column, which is why each record added below starts with false.
		DSUtil.createSelectedColumn(dsExtAttr);
		dsExtAttr.addColumn("name", "属性名", "string").setLength(120).setSearchField(true);
		dsExtAttr.addColumn("label", "标签名", "string").setLength(120).setSearchField(true);
		dsExtAttr.addColumn("type", "属性类型", "string").setLength(90);
		dsExtAttr.addColumn("namespaceURI", "命名空间", "string").setLength(165);
		dsExtAttr.addColumn("id", "id", "string").setVisible(false);
	
		
		List<Ext> list = model.getExtList();
		String currentElementName = element.getTagName();
		for (Ext ext : list) {
			String owner = ext.getOwner();
			// An owner that is null or empty makes the Ext available to every element; otherwise
			// it must equal this element's tag.
			if(owner == null || owner.equals("") || owner.equals(currentElementName)){// 等于空的可以所有的element可以用，
				String id = ext.getName() + "-" + ext.getNamespace();
				// Skips Exts already in the table. The inner check stops two Exts with the same
				// name and namespace from both being listed.
				if(dataSet.findRecord("id", id) == -1){
					if(dsExtAttr.findRecord("id", id) == -1){
						dsExtAttr.addRecord(new Object[] { false,
								ext.getName(), ext.getLocalLabelText(),
								ext.getType(), ext.getNamespace(), id });
					}
				}
			}
		}
		dlg.setDataSet(dsExtAttr);
		// Cancel leaves the table unchanged.
		if (dlg.open() == Dialog.CANCEL)
			return;
		List<DataRecord> selectRecords = dlg.getSelections();
		for (DataRecord dataRecord : selectRecords) {
			String id = dataRecord.getString("name") + "-" + dataRecord.getString("namespaceURI");
			// Values are placed by position and follow the table's column order: name, label,
			// namespace, type, value, id.
			dataSet.addRecord(new Object[] { dataRecord.getString("name"),
					dataRecord.getString("label"), dataRecord.getString("namespaceURI"),
					dataRecord.getString("type"),
					getDefaultValue(dataRecord.getString("type")),id});
		}
	}
	
	/**
	 * Produces sample text shown next to the editor; the type matches case-insensitively, and
	 * types other than map, list, xml, boolean and time get "无".
	 */
	private String getDemoValue(String type){
		String result = "无";
		String typeTemp = type.toLowerCase();
		if("map".equals(typeTemp)){
			result =  "<map xmlns=\"http://www.callavel.com/xbiz#\">\n"+
			  "  <item key=\"key1\">\n"+
			  "\t<simple type=\"http://www.w3.org/2001/XMLSchema#String\">a</simple>\n"+
			  "  </item>\n"+
			  "  <item key=\"key2\">\n"+
			  "\t<simple type=\"http://www.w3.org/2001/XMLSchema#String\">b</simple>\n"+
			  "  </item>\n"+
			  "</map>";
		}else if("list".equals(typeTemp)){
			result =  "<list xmlns=\"http://www.callavel.com/xbiz#\">\n"+
			  "  <simple type=\"http://www.w3.org/2001/XMLSchema#String\">a</simple>\n"+
			  "</list>";
		}else if("xml".equals(typeTemp)){
			result =  "<xml xmlns=\"http://www.callavel.com/xbiz#\">\n"+
			  "\t<root>\n"+
              "       <item>test</item>\n"+
              "\t</root>\n"+
			  "</xml>";
		}else if("boolean".equals(typeTemp)){
			result = "true 或者 false";
		}else if("time".equals(typeTemp)){
			result = "格式：HH:mm:ss ,举例 12:30:30";
		}
		return result;
	}
	
	/**
	 * Gives a new row its starting value. Map and list get an empty wrapper element, xml gets a
	 * wrapper holding an empty root, boolean gets "true", and every other type gets an empty
	 * string, so the initial "无" is always replaced.
	 */
	private String getDefaultValue(String type){
		String result = "无";
		String typeTemp = type.toLowerCase();
		if("map".equals(typeTemp)){
			result =  "<map xmlns=\"http://www.callavel.com/xbiz#\">\n"+
			  "</map>";
		}else if("list".equals(typeTemp)){
			result =  "<list xmlns=\"http://www.callavel.com/xbiz#\">\n"+
			  "</list>";
		}else if("xml".equals(typeTemp)){
			result =  "<xml xmlns=\"http://www.callavel.com/xbiz#\">\n"+
			  "\t<root>\n"+
			  "\t</root>\n"+
			  "</xml>";
		}else if("boolean".equals(typeTemp)){
			result = "true";
		}else {
			result = "";
		}
		return result;
	}
	
	/**
	 * Date and datetime types open a DateTimePicker, with time entry only for datetime. Every
	 * other type opens a text dialog preloaded with the current value and the demo text. The row
	 * changes only when the result differs from the old value.
	 */
	private void editValue(){
		DataRecord dr = dataSet.getFirstSelectedRecord();
		String value = dr.getString("value");
		if("date".equals(dr.getString("type").toLowerCase()) || "datetime".equals(dr.getString("type").toLowerCase())){
			DateTimePicker dlg = new DateTimePicker(StudioPlugin2.getShell(), "datetime".equals(dr.getString("type").toLowerCase()));
			if(dlg.open() == Dialog.OK){
				String newValue = dlg.getValue();
				// Example: an old value of null and a result of "" counts as no change. An old
				// value of "a" and a result of "a" also skips the update and refresh.
				if ((value == null && !newValue.equals("")) || (value != null && !newValue.equals(value))) {
					dr.setValue("value",  newValue);
					tableViewer.refresh();
				}
			}
		}else{
			StyleTextDialog dlg = new StyleTextDialog(StudioPlugin2.getShell());
			if(initialSize != null){
				dlg.setInitialSize(initialSize.x, initialSize.y);
			}
			dlg.setValue(dr.getString("value"), dr.getString("type"));
			dlg.setDemoValue(getDemoValue(dr.getString("type")));
			if(dlg.open() == Dialog.OK){
				String newValue = dlg.getValue();
				if ((value == null && !newValue.equals(""))
						|| (value != null && !newValue.equals(value))) {
					dr.setValue("value",  newValue);
					tableViewer.refresh();
				}
			}
		}
	}
	
	private void loadExtAttrs() {
		// okAction reads the namespace by the key "namspaceURI", so it must match the key declared
		// here.
		dataSet = new DataSet(true);
		dataSet.addColumn("name", "属性名", "string").setLength(100);
		dataSet.addColumn("label", "标签名", "string").setLength(100);
		dataSet.addColumn("namspaceURI", "命名空间", "string").setLength(180);
		dataSet.addColumn("type", "属性类型", "string").setLength(110);
		// Cell editor for the value column. getType returns 2 for any real column, -1 passes
		// through unchanged, and openDialog delegates to editValue. getItems gives no choices.
		IComboDialogCellEditor editor = new IComboDialogCellEditor(){
			@Override
			public List<String[]> getItems(int rowNum) {
				List<String[]> list = new ArrayList<String[]>();
				return list;
			}

			@Override
			public int getType(int col) {
				if(col == -1)
					return col;
				return 2;
			}

			@Override
			public void openDialog(int col) {
				if(col == -1)
					return;
				editValue();
			}
			
			@Override
			public boolean isEditable(int col) {
				return true;
			}

		};
		Map<String, Object> dsParams = new HashMap<String, Object>();
		dsParams.put("editor", editor);
		dataSet.addColumn("value", "属性值", "string").setLength(120).setEditor("ComboDialogCellEditor").setDsParams(dsParams);
		dataSet.addColumn("id", "id", "string").setVisible(false);
		// Attributes are scanned first and then child elements. Only nodes for which findExt
		// matches this tag, namespace and local name become rows.
		Element node = (Element) element.getUserData("ownerElement");
		NamedNodeMap attrNodes = node.getAttributes();
		for (int i = 0; i < attrNodes.getLength(); i++) {
			Node attrNode = attrNodes.item(i);
			if (attrNode instanceof Attr) {
				String namespace = attrNode.getNamespaceURI();
				String nodeName = attrNode.getLocalName();
				// getLocalName is null for nodes created without namespace support, so the
				// qualified node name is used instead.
				if (nodeName == null)
					nodeName = attrNode.getNodeName();
				String nodeValue = attrNode.getNodeValue();
				Ext ext = model.findExt(element.getTagName(), namespace, nodeName);
				if (ext != null) {
					// The id uses the Ext's namespace, not the node's, so it matches the id the
					// selector builds from the same Ext.
					String id = nodeName + "-" + ext.getNamespace();
					dataSet.addRecord(new Object[] { nodeName,
							ext.getLocalLabelText(), ext.getNamespace(),
							ext.getType(), nodeValue, id });
				}
			}
		}
		NodeList elements = node.getChildNodes();
		for (int i = 0; i < elements.getLength(); i++) {
			Node childNode = elements.item(i);
			if (childNode instanceof Element) {
				String namespace = childNode.getNamespaceURI();
				String nodeName = childNode.getLocalName();
				if (nodeName == null)
					nodeName = childNode.getNodeName();
				Ext ext = model.findExt(element.getTagName(), namespace, nodeName);
				if (ext != null) {
					String id = nodeName + "-" + ext.getNamespace();
					// Extensions stored as child elements carry complex values; the row's value is
					// the pretty-printed XML of that child's element children.
					String nodeValue = getChildrenXml((Element) childNode);
					dataSet.addRecord(new Object[] { nodeName,
							ext.getLocalLabelText(), ext.getNamespace(),
							ext.getType(), nodeValue, id });
				}
			}
		}
	}

	/**
	 * Joins the XML of the element's element children and ignores text nodes. Empty input gives
	 * "". The result is then reparsed with dom4j and pretty-printed. A parse or write error is
	 * printed and "" is returned.
	 */
	private String getChildrenXml(Element element) {
		StringBuffer buffer = new StringBuffer();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if(nodes.item(i) instanceof Element)
				buffer.append(W3cDocumentHelper.asXML((Element)nodes.item(i)));
		}
		String xml = buffer.toString();
		if(xml == null || xml.equals("")){
			return "";
		}
		try {
			OutputFormat format = OutputFormat.createPrettyPrint();
			StringWriter writer = new StringWriter();
			XMLWriter xmlWriter = new XMLWriter(writer, format);
			xmlWriter.write(DocumentHelper.parseText(xml));
			String headElement = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
			// The pretty-printed output begins with the XML declaration and a newline. Skipping
			// the declaration's length plus one removes both, and trim drops any leftover
			// whitespace.
			return writer.getBuffer().toString().substring(headElement.length() + 1).trim();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Writes the table back into the DOM element and returns false at the first invalid value
	 * after showing a message. Removals and rows written before that point stay applied.
	 */
	public boolean okAction() {
		Map<String, String> prefixMap = new HashMap<String, String>();
		Element node = (Element) element.getUserData("ownerElement");
		NamedNodeMap attrNodes = node.getAttributes();
		// Iterates backwards because removing an attribute from the live NamedNodeMap shifts the
		// indices after it.
		for (int i = (attrNodes.getLength() - 1); i >= 0; i--) {
			Node attrNode = attrNodes.item(i);
			if (attrNode instanceof Attr) {
				String namespace = attrNode.getNamespaceURI();
				String nodeName = attrNode.getLocalName();
				if (nodeName == null)
					nodeName = attrNode.getNodeName();
				Ext ext = model.findExt(element.getTagName(), namespace, nodeName);
				if (ext != null) {
					String id = nodeName + "-" + ext.getNamespace();
					if(dataSet.findRecord("id", id) == -1){
						node.removeAttributeNode((Attr) attrNode);
					}else{
						// Remembers the prefix used by each surviving extension namespace so new
						// rows in that namespace reuse it.
						prefixMap.put(attrNode.getNamespaceURI(), attrNode.getPrefix());
					}
				}
			}
		}
		NodeList elements = node.getChildNodes();
		// Backwards for the same reason: the child NodeList is live and shrinks as children are
		// removed.
		for (int i = (elements.getLength() - 1); i >= 0; i--) {
			Node childNode = elements.item(i);
			if (childNode instanceof Element) {
				String namespace = childNode.getNamespaceURI();
				String nodeName = childNode.getLocalName();
				if (nodeName == null)
					nodeName = childNode.getNodeName();
				Ext ext = model.findExt(element.getTagName(), namespace, nodeName);
				if (ext != null) {
					String id = nodeName + "-" + ext.getNamespace();
					if(dataSet.findRecord("id", id) == -1){
						node.removeChild((Element)childNode);
					}else{
						prefixMap.put(childNode.getNamespaceURI(), childNode.getPrefix());
					}
				}
			}
		}
		List<DataRecord> dataList = dataSet.getData();
		for (DataRecord dataRecord : dataList) {
			String attrType = dataRecord.getString("type") ;
			String attrName = dataRecord.getString("name");
			String attrValue = dataRecord.getString("value");
			String namespaceURI = dataRecord.getString("namspaceURI");
			// Prefix choice: a known non-empty prefix gets a colon. A known namespace with no
			// prefix stays unprefixed. A new namespace gets a derived prefix declared on the
			// element. No namespace means no prefix.
			String prefix = prefixMap.get(namespaceURI);
			if(prefix != null && !prefix.equals("")){
				prefix += ":";
			}else if(prefixMap.containsKey(namespaceURI)){
				prefix = "";
			}else if(namespaceURI != null && !namespaceURI.equals("")){
				if (namespaceURI.startsWith("http://www.")) {
					int start = namespaceURI.indexOf(".");
					int end = namespaceURI.indexOf(".", start + 1);
					if (end == -1) {
						end = namespaceURI.length();
					}
					prefix = namespaceURI.substring(start + 1, end);
				} else {
					prefix = "ext";
				}
				node.setAttribute("xmlns:"+prefix, namespaceURI);
				prefix += ":";
			}else{
				prefix = "";
			}
			// Simple types become attributes; map, list and xml become child elements.
			if (!isComplexType(attrType)) {
				// An empty value skips validation. Types other than integer, double, boolean, date
				// and datetime are written without any check.
				if(attrValue != null && !attrValue.equals("")){
					if (attrType.toLowerCase().equals("integer")) {
						try {
							Integer.parseInt(attrValue);
						} catch (Exception e) {
							showError("输入值非法," + e.getMessage() + ",属性"
									+ attrName + "值只能为：" + attrType + "类型！");
							return false;
						}
					} else if (attrType.toLowerCase().equals("double")) {
						try {
							Double.parseDouble(attrValue);
						} catch (Exception e) {
							showError("输入值非法," + e.getMessage() + ",属性"
									+ attrName + "值只能为：" + attrType + "类型！");
							return false;
						}
					} else if (attrType.toLowerCase().equals("boolean")) {
						if(!attrValue.equals("true") && !attrValue.equals("false")){
							showError("输入值非法,布尔类型属性" + attrName
									+ "值只能为true或者false");
							return false;
						}
					} else if (attrType.toLowerCase().equals("date")) {
						try {
							new SimpleDateFormat("yyyy-MM-dd").parse(attrValue);
						} catch (ParseException e) {
							showError("输入值非法," + e.getMessage() + ",属性"
									+ attrName + "值格式只能为：yyyy-MM-dd！");
							return false;
						}
					} else if (attrType.toLowerCase().equals("datetime")) {
						try {
							new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(attrValue);
						} catch (ParseException e) {
							showError("输入值非法," + e.getMessage() + ",属性"
									+ attrName + "值格式只能为：yyyy-MM-dd HH:mm:ss！");
							return false;
						}
					}
				}

				// An existing attribute is updated only when its value differs; otherwise a new
				// one is created under the chosen prefix.
				Attr attr = W3cDocumentHelper.getAttributeByName(node,
						namespaceURI, attrName);
				if (attr != null) {
					if(!attr.getValue().equals(attrValue)){
						attr.setNodeValue(attrValue);
					}
				} else {
					node.setAttributeNS(namespaceURI, prefix + attrName, attrValue);
				}
			}else{
				try {
					// Parse errors from the complex value are shown to the user and abort the
					// save.
					setComplexExtAttrValue(node, namespaceURI, prefix, attrName, attrValue);
				} catch (Exception e) {
					e.printStackTrace();
					MessageBox messageBox = new MessageBox(StudioPlugin2.getShell());
					messageBox.setText("错误");
					messageBox.setMessage("属性" + attrName + "值非法，" + e.getMessage());
					messageBox.open();
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Shows a modal error box on the plugin's shell, titled "错误".
	 */
	private void showError(String error){
		MessageBox messageBox = new MessageBox(StudioPlugin2.getShell());
		messageBox.setText("错误");
		messageBox.setMessage(error);
		messageBox.open();
	}
	
	/**
	 * Finds the first child element for this name and namespace, or appends a new prefixed one. If
	 * its current content differs from attrValue, the method parses the value inside a temporary
	 * root and replaces the child's content with the result.
	 */
	public void setComplexExtAttrValue(Element node, String namespaceURI, String prefix, String attrName, String attrValue) throws Exception{
		Element targetNode = W3cDocumentHelper.getFirstChildXmlElementByTag(node, namespaceURI, attrName);
		if(targetNode == null){
			targetNode = node.getOwnerDocument().createElementNS(namespaceURI,
					prefix+attrName);
			node.appendChild(targetNode);
		}
		if(targetNode != null){
			if(!getChildrenXml(targetNode).equals(attrValue)){
				//解析attrValue中是否包含了前缀
				Map<String,String> prifixRef = new HashMap<String, String>();
				// The prefix arrives with a trailing colon, which is cut here, so "ns:" declares
				// xmlns:ns.
				if(namespaceURI != null && !namespaceURI.equals("") && prefix.length() > 0){
					prifixRef.put("xmlns:"+prefix.substring(0, prefix.length() - 1), namespaceURI);
				}
				// The biz prefix is always declared, so values written with biz-prefixed tags
				// still parse.
				prifixRef.put("xmlns:biz", "http://www.callavel.com/xbiz#");
				NamedNodeMap nodes = node.getAttributes();
				for (int i = nodes.getLength() - 1; i >= 0; i--) {
					Node attrNode = nodes.item(i);
					if(attrNode instanceof Attr){
						String nodeName = attrNode.getNodeName();
						// The element's own xmlns declarations are added last and so replace any
						// same-named entry set above. This lets prefixes used in the value
						// resolve.
						if(nodeName.startsWith("xmlns")){
							String value = attrNode.getNodeValue();
							prifixRef.put(nodeName, value);
						}
					}
				}
				String s = "";
				for (String ref : prifixRef.keySet()) {
					s += (" "+ref+"=\""+prifixRef.get(ref)+"\"");
				}
				try {
					// Example: a value of "<biz:a/>" is parsed as "<root
					// xmlns:biz=...><biz:a/></root>". The children of that root are then copied
					// into the target.
					Document document = W3cDocumentHelper.parseText("<root "+s+">"+attrValue+"</root>");
					W3cDocumentHelper.removeAllChild(targetNode);
					W3cDocumentHelper.copyChildNode(document.getDocumentElement(),targetNode);
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
					throw new Exception("属性值：" + attrValue+"解析出错："+e.getMessage());
				} catch (SAXException e) {
					e.printStackTrace();
					throw new Exception("属性值：" + attrValue+"解析出错："+e.getMessage());
				} catch (IOException e) {
					e.printStackTrace();
					throw new Exception("属性值：" + attrValue+"解析出错："+e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Case-insensitive; only map, list and xml count as complex.
	 */
	public boolean isComplexType(String type) {
		String typeTemp = type.toLowerCase();
		if (typeTemp.equals("map") || typeTemp.equals("list")
				|| typeTemp.equals("xml"))
			return true;
		return false;
	}
	
	/**
	 * Does nothing.
	 */
	public void reset() {
	}
	
}
