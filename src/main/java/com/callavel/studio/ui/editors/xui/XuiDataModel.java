/*
 * Keeps the editable model behind the window designer: a W3C DOM document, a parallel tree of
 * XuiElement nodes built from it, and the property and event items each node shows. setXmlDocument
 * runs initModel. When the root has an "extends" attribute, initModel calls loadParentWindow,
 * which runs an external extends engine to replace xmlDoc with the merged document, keeps the
 * unmerged one in originalDoc and the parent in parentDoc. parseW3cElementToXuiElement then walks
 * the DOM, linking each DOM element to its XuiElement through user data and loading its items from
 * the component config. Edits through addElement, setPropertyValue and deleteElement mark the
 * model dirty and notify listeners. For inherited documents, genaUpdateSource compares xmlDoc with
 * parentDoc and writes the differences as update-mode markup.
 */
package com.callavel.studio.ui.editors.xui;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.editors.IDataModel;
import com.callavel.studio.ui.editors.IDesignerElement;
import com.callavel.studio.ui.editors.IUndoManager;
import com.callavel.studio.ui.editors.util.XuiDynJavaManager;
import com.callavel.studio.ui.editors.xui.designpanel.WindowDesignPanel;
import com.callavel.studio.ui.editors.xui.opt.UndoRedoManager;
import com.callavel.studio.ui.views.ConsoleView;
import com.callavel.studio.util.CommonUtil;
import com.callavel.studio.util.LogUtil;
import com.callavel.studio.util.StudioConfig;
import com.callavel.studio.util.XPathUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.xerces.dom.DocumentImpl;
import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.eclipse.jface.dialogs.MessageDialog;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * @内部类部类描述： 用于存放数据在这个类里面
 */

public class XuiDataModel implements IDataModel {

  /** 子节点插入到该节点的某个节点(属性id)之后 */
  public final static String INDEX_ATTR = "xui:index";
  /** 新插入或删除的节点的父节点id */
  public final static String PARENT_ATTR = "xui:parent";
  /** 新插入或删除的节点的父节点子节点的插入位置id */
  public final static String BEFORE_ATTR = "xui:before";
  /** 删除模式 */
  public final static String DELETE_MODE = "delete";
  /** 插入模式 */
  public final static String INSERT_MODE = "insert";
  /** 替换模式 */
  public final static String REPLACE_MODE = "replace";
  /** 基于继承的替换模式 */
  public final static String REPLACE_AND_REPLACE_MODE = "replace-and-replace";
  /** 精确替换模式 */
  public final static String XUPDATE_MODE = "xupdate";
  /** 合并模式 */
  public final static String MERGE_MODE = "merge";
  // 标记组件的更新模式，包括：merge|replace
  /** 合并更新模式的属性 */
  public final static String UPDATE_MODE_ATTR = "xui:update-mode";
  /** 基于继承的合并添加子元素模式 */
  public final static String MERGE_AND_APPEND_MODE = "merge-and-append";
  /** 基于继承的合并替换模式 */
  public final static String MERGE_AND_REPLACE_MODE = "merge-and-replace";
  /** 基于继承的合并删除模式 */
  public final static String MERGE_AND_DELETE_MODE = "merge-and-delete";
  /** 基于继承的合并替换子元素模式 */
  public final static String REPLACE_AND_APPEND_MODE = "replace-and-append";
  /** 基于继承的合并删除子元素模式 */
  public final static String REPLACE_AND_DELETE_MODE = "replace-and-delete";
  /** 临时id属性 */
  public final static String TEMP_ID = "__id";

  /**
   * 记录继承关系中的所有父页面的路径
   */
  private List<String> parentPathList = new ArrayList<String>();

  /**
   * Panel that owns this model. toCssPath reads its base URL, and getComponent hands it to each
   * new component.
   */
  private WindowDesignPanel designer;

  /**
   * Created once, by the first successful setFilePath, from that file's root path. Every config
   * lookup by DOM element or by name goes through it.
   */
  private XuiDesignerConfig designerConfig;

  /**
   * 当前正在编辑的xui对象的xml文档对象，如果该文档对象中包含extends属性，则该对象是合并扩展属性后xml文档对象
   */
  private Document xmlDoc;

  /**
   * 如果当前xmlDoc是继承合并后的文档，则该文档记录原始文档内容 如果当前xmlDoc就是原始文档，则该对象为null； 该字段是基于继承合并模式保存的关键。
   */
  private Document originalDoc;

  /**
   * Keyed by the config "name" attribute. Only components that were instantiated successfully are
   * stored here.
   */
  private Map<String, IComponent> componentCache = new HashMap<String, IComponent>();

  /**
   * Root of the XuiElement tree that initModel rebuilds from the current xmlDoc.
   */
  private XuiElement rootElement;

  /**
   * Notified by fireEvent in the order they were added.
   */
  private List<XuiDataModelChangedListener> listeners = new ArrayList<XuiDataModelChangedListener>();

  private String filePath;

  /**
   * Written directly only by initModel and setXmlDocument. Every other change goes through
   * setDirty, which ignores it while isInit is true.
   */
  private boolean dirty = false;

  /**
   * True only while initModel runs. It stops setDirty, skips xid generation in
   * parseW3cElementToXuiElement, and keeps require scripts out of dynRequireSet.
   */
  public boolean isInit = false;

  /**
   * Built lazily from every file in the extends engine's lib directory and reused for later loads
   * by this model.
   */
  private URLClassLoader extendClassLoader;
  /**
   * Static, so every model instance shares one engine. The engine is created with the base URL of
   * the first model that needs it.
   */
  private static Object extendEngine = null;

  /**
   * Created by setDesigner. It stays null until then, so getUndoManager, the undoable
   * setPropertyValue and dispose need a designer to have been set.
   */
  private UndoRedoManager undoRedoManager;

  /**
   * Fallback returned by getComponent when no component class can be instantiated. It is never
   * cached.
   */
  private BaseComponent defaultComponent = new BaseComponent();

  private String rootPath;

  /**
   * Per-prefix counters used by genaId. They only grow for the life of the model, so generated
   * numbers are never reused.
   */
  private Map<String, Integer> genIdCounters = new HashMap<String, Integer>();

  /**
   * xids of parent-document children that are missing locally. computeDiffs fills this list and
   * genaUpdateSource turns each entry into a delete marker.
   */
  private List<String> deletedXids = new ArrayList<String>();

  /**
   * One entry per element that differs from its parent-document counterpart. Rebuilt by each
   * computeDiffs.
   */
  private List<ElementDiff> elementDiffs = new ArrayList<ElementDiff>();

  /**
   * While true, fireEvent drops events instead of queueing them.
   */
  private boolean eventSuspended = false;

  /**
   * Maps "ownerElementName-dependOnValue" to the names of properties declaring that depend-on.
   * getPropertyItemList fills it and getPropertysWhichDepend reads it.
   */
  private Map<String, Set<String>> dependMap = new HashMap<String, Set<String>>();

  /**
   * Every jsFilePath of a component config parsed since the last initModel.
   */
  private Set<String> allRequireSet = new HashSet<String>();

 /**
  * jsFilePaths first seen after initialisation, that is, for components added during editing. The
  * caller reads them and then clears them with clearDynRequireSet.
  */
 private Set<String> dynRequireSet = new HashSet<String>();

	/**
	 * 显示不为空属性。
	 */
	private boolean onlyShowNotNullProperty;

	/**
	 * Leaves filePath and designerConfig unset. setFilePath must run before any parsing, because
	 * parseW3cElementToXuiElement needs designerConfig.
	 */
	public XuiDataModel() {
		
	}

	public XuiDataModel(String filePath) {
		this();
		setFilePath(filePath);
	}

	/**
	 * Rebuilds the model from xmlDoc. The require sets and parent list are cleared first, so they
	 * reflect only this document. tempXml is the unmerged source handed to the extends engine;
	 * when it is null, it is serialized from the current root.
	 */
	private void initModel(String tempXml) {
    // Start time for the duration logged at the end.
    long time1 = System.currentTimeMillis();
    isInit = true;
    allRequireSet.clear();
    dynRequireSet.clear();
    parentPathList.clear();
      try {
        this.dirty = false;
        Element mainElement = this.xmlDoc.getDocumentElement();
        if (mainElement != null) {
          // A non-empty "extends" attribute means the document inherits and must be merged with
          // its parents before the tree is built.
          String parentFile = mainElement.getAttribute("extends");
          if (parentFile != null && !parentFile.equals("")) {
            if (tempXml == null) {
              tempXml = W3cDocumentHelper.asXML(this.xmlDoc.getDocumentElement());
            }
            // Keep the unmerged document before loadParentWindow replaces xmlDoc with the merged
            // one. genaUpdateSource later reads the root attributes from it.
            originalDoc = xmlDoc;
            String basePath = new File(getFilePath()).getParent();
            String fullfilepath = (basePath + "/" + new File(getFilePath()).getName()).replace("\\", "/");
            // Finds the slash that opens the root directory segment and keeps the path from there.
            // For example, with root directory name UI2, "C:/ws/UI2/a/b.w" gives index 6, and
            // substring(5) yields "/UI2/a/b.w", the form passed to the engine together with the
            // root's parent directory as a URL.
            int index = fullfilepath.indexOf("/" + StudioConfig.getRootDirName(fullfilepath) + "/") + 1;
            loadParentWindow(new File(new File(StudioConfig.getRootPath(fullfilepath)).getParent()).toURL().toString(),fullfilepath.substring(index - 1), tempXml);
            // Re-read the root, because xmlDoc may now be the merged document.
            mainElement = this.xmlDoc.getDocumentElement();
          }
          // Builds the whole XuiElement tree recursively. Because isInit is true, missing xids are
          // not generated here.
          rootElement = parseW3cElementToXuiElement(mainElement, null, null, null);
        }
      } catch (Exception e) {
        // On failure the error is only logged, and isInit is still reset below.
        LogUtil.error("xui设计器：模型初始化出错。", e);
      }

		long time2 = System.currentTimeMillis();
		LogUtil.debug("xui模型初始化耗时：" + (time2 - time1));
		isInit = false;
	}
	
	public String getFilePath() {
		return filePath;
	}
	

	public Set<String> getAllRequireSet(){ 
	  return this.allRequireSet;
	}

	public Set<String> getDynRequireSet() {
    return dynRequireSet;
  }

  public void clearDynRequireSet() {
    this.dynRequireSet.clear();
  }

	/**
	 * An empty path is logged and ignored. designerConfig is derived only on the first call, so a
	 * later path under another root keeps the first root's config.
	 */
	public void setFilePath(String filePath) {
	  if (CommonUtil.isEmpty(filePath)) {
      LogUtil.error("xui设计器：设置的文件路径不能为空。");
      return;
    }
		
		this.filePath = filePath;
		if (designerConfig == null) {
			rootPath = StudioConfig.getRootPath(filePath);
			designerConfig = XuiDesignerConfig.newInstance(rootPath);
		}
	}

  public boolean displayClass() {
    return true;
  }

  public String getJsSource() {
    return "";
  }

  public String getComponentJsSource() {
    return "";
  }

	/**
	 * Order matters. The model is rebuilt first, dirty is then forced back to false (initModel may
	 * run slower paths), the browser is reloaded, and only then do listeners get event code 4 with
	 * no element.
	 */
	public void setXmlDocument(Document xmlDoc) {
	  try {
      this.xmlDoc = xmlDoc;
      initModel(null);
      this.dirty = false;
      if (getDesigner() != null) {
        getDesigner().reloadBrower();
      }
      fireEvent(new XuiDataModelChangedEvent(this, null, 4));
    } catch (Exception e) {
      LogUtil.error("xui设计器：文档设置出错。", e);
    }
  }

  public IUndoManager getUndoManager() {
    return undoRedoManager;
  }

	public UndoRedoManager getUndoRedoManager() {
    return undoRedoManager;
  }

  /**
   * Each call replaces the undo manager, discarding any recorded history.
   */
  public void setDesigner(WindowDesignPanel designer) {
    this.designer = designer;
    undoRedoManager = new UndoRedoManager(designer);
	}

	public WindowDesignPanel getDesigner() {
		return designer;
	}

	public Document getOriginalDoc() {
	  return originalDoc;
	}

	public XuiElement getXuiRoot() {
		return rootElement;
	}
	
	private String toCssPath(String parentFile){
    String selectFileRoot = StudioConfig.getUIPath();
    String baseUrl = designer.getBaseUrl();
    String cssPath = baseUrl + parentFile.substring(selectFileRoot.length());
    String end = cssPath.substring(0, cssPath.lastIndexOf("."));
    return end.replace("\\", "/") + ".css";
	}

	/**
	 * @返回值描述： 返回所有css路径，按照继承级别依次排列如0,1,2,3三个级别，0为顶级父类，则返回 0,1,2,3
	 * @return
	 */
	public List<String> getCssFilePaths() {

		// The list is ordered as parents first, in parentPathList order, then this file's own
		// stylesheet last.
		List<String> paramList = new ArrayList<String>();

		if (parentPathList.size() > 0) {
			for (String ppath : parentPathList) {
				String parent = ppath;
				String cssParentPath = parent.substring(0, parent.lastIndexOf(".")).replace("\\", "/") + ".css";
				String parentPath = toCssPath(ppath);
				// The file-system check uses the sibling .css of the parent file. The URL is added
				// at most once, even when parents repeat.
				if (new File(cssParentPath).exists() && !paramList.contains(parentPath)) {
					paramList.add(parentPath);
				}

			}
		}
		String superFilePath = getXuiFilePath();
		String select = superFilePath.substring(0, superFilePath.lastIndexOf(".")).replace("\\", "/") + ".css";
		String superCssPath = toCssPath(getXuiFilePath());
		// This file's stylesheet is added whenever it exists on disk, with no duplicate check.
		if (new File(select).exists()) {
			paramList.add(superCssPath);
		}
		return paramList;
	}

	/**
	 * Runs the external extends engine by reflection and, on success, replaces xmlDoc,
	 * parentPathList and parentDoc with its results. The two reads after the execute call return
	 * state that the engine set during that execution, so they must follow it.
	 */
	private void loadParentWindow(String baseUrl,String selectFile,String oXML) {
	  try {
      if (extendClassLoader == null) {
        File extendLibHome = new File(StudioConfig.getWindowExtendEngineBasePath() + "/lib");
        // listFiles returns null when the lib directory is missing. The resulting exception lands
        // in the catch below.
        File[] jars = extendLibHome.listFiles();
        URL[] classPaths = new URL[jars.length];
        for (int i = 0; i < jars.length; i++) {
          classPaths[i] = jars[i].toURL();
        }
        extendClassLoader = new URLClassLoader(classPaths);
      }

      if (extendEngine == null) {
        Class<?> extendsEngineClz = extendClassLoader.loadClass("com.callavel.ui.WindowExtendsEngine");
        Constructor<?> constructor = extendsEngineClz.getConstructor(String.class, String.class);
        // The second constructor argument names the attribute the engine uses to match elements.
        extendEngine = constructor.newInstance(baseUrl, "xid");
      }

      Object document = null;
      if (oXML == null) {
        document = XuiDynJavaManager.executeMethod(extendEngine, "excuteAsW3cDoc", new String[] { selectFile });
      } else {
        // Renames empty default-namespace declarations so they survive as ordinary attributes.
        // copyElement and genaUpdateSource turn "_xmlns" back into "xmlns".
        String xml = oXML.replace("xmlns=\"\"", "_xmlns=\"\"");
        document = XuiDynJavaManager.executeMethod(extendEngine, "excuteAsW3cDoc", new String[] { selectFile, xml });
      }

      parentPathList = (List<String>) XuiDynJavaManager.executeMethod(extendEngine, "getParentPathList",new String[0]);
      xmlDoc = (Document) document;
      parentDoc = (Document) XuiDynJavaManager.executeMethod(extendEngine, "getParentDoc", null);
    } catch (Exception e) {
      LogUtil.error("xui设计器：执行继承引擎出错。", e);
     // After the error is shown, xmlDoc keeps whatever value it had when the exception was thrown,
     // so a failure before the assignment leaves the unmerged document in place.
     MessageDialog.openError(StudioPlugin2.getShell(), "继承出错，请修改父页面或子页面", e.getMessage());
    }
	}

	/**
	 * Swaps everything after the last dot of each parent path for "js". For example, "a\b.w"
	 * becomes "a/b.js", and a path without a dot becomes just "js".
	 */
	public List<String> getParentJsFilePathList() {
		List<String> pathList = new ArrayList<String>();
		for (String path : this.parentPathList) {
			int index = path.lastIndexOf(".");
			path = path.substring(0, index + 1) + "js";
			pathList.add(path.replace("\\", "/"));
		}
		return pathList;
	}

	/**
	 * Resolves a relative file against each parent's directory in inheritance order. The first
	 * existing match wins, and null is returned when none exists.
	 */
	public File getExcelFileFromParentWindow(String filePath) {
	  for (String parentPath : parentPathList) {
      File excel = new File(new File(parentPath).getParent() + "/" + filePath);
      if (excel.exists()) {
        return new File(excel.getAbsolutePath());
      }
    }
    return null;
	}

	/**
	 * 计算xmlDoc相对于parentDoc的差异
	 */
	private void computeDiffs() {

	  // Both result lists are cleared first, so each call reflects only the current documents.
	  deletedXids.clear();
	  elementDiffs.clear();
		Element rootElement = xmlDoc.getDocumentElement();
		List<Element> allElements = (List<Element>) XPathUtil.selectNodes(rootElement, "//*");

		// 比较根节点的属性
		compareElement(rootElement, (Element) parentDoc.getDocumentElement());

		for (Element localElement : allElements) {
		  // 排查window组件元素,根节点已经进行过处理
		  if(isWindowElement(localElement)){
		    continue;
		  }
			String tempid = localElement.getAttribute(TEMP_ID);
			if (tempid == null || tempid.equals("")) {

			} else {
				Element parentE = (Element) XPathUtil.selectSingleNode(parentDoc.getDocumentElement(), "//*[@" + TEMP_ID + "='" + tempid + "']");
				compareElement(localElement, parentE);
			}
		}
	}

  /**
   * The window component is recognised only by its exact "component" attribute value.
   */
  private boolean isWindowElement(Element localElement) {
  	return "$UI/system/components/callavel/window/window".equals(localElement.getAttribute("component"));
  }

	/**
	 * Builds one ElementDiff for localElement against its parent-document counterpart parentE. It
	 * collects added, removed and changed attributes, new children (those without TEMP_ID),
	 * deleted parent children, and leaf text. A diff is stored only if at least one of these
	 * differs.
	 */
	private void compareElement(Element localElement, Element parentE) {
		String tempid = localElement.getAttribute(TEMP_ID);
		if (tempid == null || tempid.equals("")) {
		}

		List<Attr> addedAttrs = new ArrayList<Attr>();
		List<Attr> removedAttrs = new ArrayList<Attr>();
		List<Attr> changedAttrs = new ArrayList<Attr>();
		List<Element> childNotInParent = new ArrayList<Element>();
		
		// The window element skips attribute comparison, but its children are still checked.
		if(!isWindowElement(localElement)){
		// 比较父节点和字节点的属性是否有变化
			for (Attr attr : W3cDocumentHelper.getAttributes((Element) localElement)) {
				String attName = attr.getName();
				// xid is the identity shared by both sides, so it is never reported as a change.
				if (attName.equals("xid")) {
					continue;
				}
				if (isInternalAttr(attName)) { // 切除TEMP_ID
					continue;
				}
				String attValue = attr.getValue();
				String parentAttrvalue = parentE.getAttribute(attName);
				// hasAttribute is checked before comparing values, because getAttribute returns ""
				// for a missing attribute. Without it, a local attribute with an empty value would
				// look unchanged.
				if (!parentE.hasAttribute(attName)) { // 子节点比父节点多的属性
					addedAttrs.add(attr);
				} else {
					if (!parentAttrvalue.equals(attValue)) // 子节点多的属性不同的属性
						changedAttrs.add(attr);
				}
			}

			// Parent attributes that are absent locally become removals. genaUpdateSource emits
			// these as xu:remove operations.
			for (Attr attr : W3cDocumentHelper.getAttributes((Element) parentE)) {
				String attName = attr.getName();
				if (isInternalAttr(attr.getName())) { // 切除TEMP_ID
					continue;
				}
				if (localElement.hasAttribute(attName)) {
					continue;
				}
				removedAttrs.add(attr);
			}
		}

		// 比较字节点是否新增
		List<Element> locaChildElements = (List<Element>) XPathUtil.selectNodes(localElement, "*");
		for (Element e : locaChildElements) {
			String childTempid = e.getAttribute(TEMP_ID);
			// A child without TEMP_ID was not produced by the merge, so it is a local addition.
			if (childTempid == null || childTempid.equals("")) {
				childNotInParent.add(e);
			} else {
			}
		}

		// 父节点中有而子节点中被删除的节点
		List<Element> addedChildElements = W3cDocumentHelper.getAllChildXmlElements(parentE);
		for (Element e : addedChildElements) {
			String childTempid = e.getAttribute(TEMP_ID);
			String xid = e.getAttribute("xid");
			if (xid != null && !xid.equals("")) {
				// Only direct children of localElement are searched. A parent child whose TEMP_ID
				// no longer appears directly under the local element counts as deleted.
				Element e1 = (Element) XPathUtil.selectSingleNode(localElement, "*[@" + TEMP_ID + "='" + childTempid + "']");
				if (e1 == null) {// parentE中被删除的节点
					deletedXids.add(xid);
				}
			}
		}

		String localText = "";
		String parentText = "";
		// Text is compared only when neither side has element children, so mixed content never
		// produces a text diff.
		if (locaChildElements.size() == 0 && addedChildElements.size() == 0) {
			localText = W3cDocumentHelper.getFullText(localElement);
			parentText = W3cDocumentHelper.getFullText(parentE);
		}

		if (addedAttrs.size() != 0 || removedAttrs.size() != 0 || changedAttrs.size() != 0 || childNotInParent.size() != 0 || !localText.equals(parentText)) {
			elementDiffs.add(new ElementDiff(localElement, addedAttrs, removedAttrs, changedAttrs, childNotInParent, localText, parentText));
		}
	}

  /**
   * @return 生成model中xmlDoc相对于parentDoc的差异的代码
   */
  public String genaUpdateSource() {
    // Serializes the differences as one div that carries the original root's attributes. It
    // contains delete markers for removed xids, one merge or merge-and-replace element per changed
    // element, insert markers for new children, and an xu:modifications block for removed
    // attributes. Any failure returns "".
    computeDiffs();
    StringBuffer xmldiff = new StringBuffer();
    StringBuffer xupdateContent = new StringBuffer();
    try {
      // Root attributes come from originalDoc, so this only succeeds for inherited documents.
      Element rootElement = (Element) originalDoc.getDocumentElement();

      Set<String> nsset = new HashSet<String>();
      // Each deleted parent element becomes an empty div with the delete mode, found by its xid.
      for (String xidstr : deletedXids) {
        xmldiff.append("  <div xid=\"" + xidstr + "\" " + 
            XuiDataModel.UPDATE_MODE_ATTR + "=\"" + XuiDataModel.DELETE_MODE + "\"/>\n");
      }
      // Script inserts are deduplicated by src across the whole output, including scripts under
      // other elements.
      Set<String> srcSet = new HashSet<String>();
      for (ElementDiff ediff : elementDiffs) {
        String mode = MERGE_MODE;
        Element element = ediff.getElement();
        List<Attr> addedAttrs = ediff.getAddedAttrs();
        List<Attr> removedAttrs = ediff.getRemovedAttrs();
        List<Attr> changedAttrs = ediff.getChangedAttrs();
        List<Element> childElements = ediff.getChildElements();
        String localText = ediff.getLocalText();
        String parentText = ediff.getParentText();
        // Elements without xid cannot be addressed in the parent. Only script elements under a
        // parent that has an xid are emitted, as inserts with a freshly generated xid; every other
        // such diff is dropped.
        if (CommonUtil.isEmpty(element.getAttribute("xid")) && !isWindowElement(element)) {
          if (element.getNodeName().equals("xhtml:script")) {
            String parentxid = W3cDocumentHelper.getAttrVlueByLocalName((Element) element.getParentNode(), "xid");
            if (CommonUtil.isEmpty(parentxid)) {
              continue;
            }
            String src = W3cDocumentHelper.getAttrVlueByLocalName(element, "src");
            if (srcSet.contains(src)) {
              continue;
            }
            srcSet.add(src);
            xmldiff.append("    <" + element.getTagName() + " xid=\"" + genaId("xhtmlScript") + "\" src=\"" + src + "\" " + XuiDataModel.PARENT_ATTR + "=\""
                + parentxid + "\" " + XuiDataModel.UPDATE_MODE_ATTR + "=\"" + XuiDataModel.INSERT_MODE + "\"></" + element.getTagName() + ">");
          }
          continue;
        } else {
          // Changed text forces merge-and-replace, because text cannot be merged. Removed
          // attributes become xu:remove selects on the owner's xid.
          if (removedAttrs.size() > 0 || !localText.equals(parentText)) {
            if (!localText.equals(parentText)) {
              mode = XuiDataModel.MERGE_AND_REPLACE_MODE;
            } else {
              mode = XuiDataModel.MERGE_MODE;
            }
            for (Attr removeAttr : removedAttrs) {
              xupdateContent.append("  <xu:remove select=\"" + "//*[@xid='" + removeAttr.getOwnerElement().getAttribute("xid") + "']" + "/@"
                  + removeAttr.getName() + "\"/>\n");
            }
          }

          // The opening tag is written only when there is something to merge: added or changed
          // attributes, or different text.
          if (addedAttrs.size() > 0 || changedAttrs.size() > 0 || !localText.equals(parentText)) {
            xmldiff.append("   <" + element.getTagName() + " xid=\"" + element.getAttribute("xid") + "\" ");
            if (!mode.equals(XuiDataModel.MERGE_AND_REPLACE_MODE) && (addedAttrs.size() > 0 || changedAttrs.size() > 0)) {
              mode = XuiDataModel.MERGE_MODE;
            }
            for (Attr addAttr : addedAttrs) {
              if (isInternalAttr(addAttr.getName())) {
                continue;
              }
              String value = addAttr.getValue();
              if (value != null) {
                // Ampersands are escaped first, so the entities produced by the later replacements
                // are not escaped twice.
                value = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
              }
              xmldiff.append(addAttr.getName() + "=\"" + value + "\" ");
            }
            for (Attr changeAttr : changedAttrs) {
              if (isInternalAttr(changeAttr.getName())) {
                continue;
              }
              String value = changeAttr.getValue();
              if (value != null) {
                value = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
              }
              xmldiff.append(changeAttr.getName() + "=\"" + value + "\" ");
            }
            if (!localText.equals(parentText)) {
              // layout-content text is wrapped in CDATA; other elements write their text as it is.
              if (element.getNodeName().equals("layout-content")) {
                xmldiff.append(" " + XuiDataModel.UPDATE_MODE_ATTR + "=\"" + mode + "\"><![CDATA[" + localText + "]]></" + element.getTagName() + ">");
              } else {
                xmldiff.append(" " + XuiDataModel.UPDATE_MODE_ATTR + "=\"" + mode + "\">" + localText + "</" + element.getTagName() + ">");
              }
            } else {
              // For example, element xid "btn1" whose "label" changed from "A" to "B" yields a
              // self-closing tag with label="B" and update-mode merge.
              if (addedAttrs.size() > 0 || changedAttrs.size() > 0) {
                xmldiff.append(" " + XuiDataModel.UPDATE_MODE_ATTR + "=\"" + mode + "\"/>\n");
              }
            }
          }

          if (childElements.size() > 0) {
            for (int index = 0; index < childElements.size(); index++) {
              Element cchildElement = childElements.get(index);
              if (cchildElement.getNodeName().equals("xhtml:script")) {
                String src = W3cDocumentHelper.getAttrVlueByLocalName(cchildElement, "src");
                if (srcSet.contains(src)) {
                  continue;
                }
                srcSet.add(src);
              }
              // The insert position is the xid of the next sibling that exists in the parent
              // document. With none, no before attribute is written.
              String insertBeforeXid = getNextSiblingXid(cchildElement);
              List<Element> rootElements = new ArrayList<Element>();
              // The marker attributes are cleared and rewritten on the live element in xmlDoc, so
              // the child keeps the insert markers after this call.
              cchildElement.removeAttribute(TEMP_ID);
              cchildElement.removeAttribute(INDEX_ATTR);
              cchildElement.removeAttribute(PARENT_ATTR);
              cchildElement.removeAttribute(BEFORE_ATTR);
              cchildElement.removeAttribute(UPDATE_MODE_ATTR);
              String xid = element.getAttribute("xid");
              // New children of the window are attached to the parent document's root xid.
              if (isWindowElement(element)) {
                xid = this.parentDoc.getDocumentElement().getAttribute("xid");
              }
              W3cDocumentHelper.createAttribute(cchildElement, UPDATE_MODE_ATTR, INSERT_MODE);
              W3cDocumentHelper.createAttribute(cchildElement, PARENT_ATTR, xid);
              if (insertBeforeXid != null && !insertBeforeXid.equals("")) {
                W3cDocumentHelper.createAttribute(cchildElement, BEFORE_ATTR, insertBeforeXid);
              }
              xmldiff.append("    " + W3cDocumentHelper.asXML(cchildElement, rootElements, false));
            }
          }
        }
      }

      // Namespace declarations go into a set so that each one is written once. The xupdate
      // namespace is always added, and other root attributes follow.
      List<Attr> ojAttrs = W3cDocumentHelper.getAttributes(rootElement);
      StringBuffer result = new StringBuffer();
      result.append("<div ");
      for (Attr attr : ojAttrs) {
        if (attr.getName().startsWith("xmlns:")) {
          nsset.add(attr.getName() + "=\"" + attr.getValue() + "\"");
        }
      }
      nsset.add("xmlns:xu=\"http://www.xmldb.org/xupdate\"");
      for (String attrStr : nsset) {
        result.append("\n  " + attrStr + " ");
      }
      for (Attr attr : ojAttrs) {
        if (!attr.getName().startsWith("xmlns:"))
          result.append("\n  " + attr.getName() + "=\"" + attr.getValue() + "\" ");
      }
      result.append(">\n");
      result.append("\n" + xmldiff.toString());

      // The modifications block is written only when at least one attribute removal was recorded.
      if (xupdateContent.length() != 0) {
        result.append("<xu:modifications>\n");
        result.append(xupdateContent.toString());
        result.append("</xu:modifications>\n");
      }
      result.append("\n</div>");

      // Restores the default-namespace declarations renamed in loadParentWindow.
      return result.toString().replace("_xmlns=\"\"", "xmlns=\"\"");
    } catch (Exception e) {
      LogUtil.error("xui设计器：生成继承差异代码出错。", e);
    	elementDiffs.clear();
    }
    return "";
  }

	/**
	 * Switches the file to inherit from exAttr. The path is resolved against the root's parent
	 * when it starts with the UI directory, otherwise against this file's directory. A missing
	 * file, the file itself, or a declined confirmation returns false. Otherwise all current
	 * children are removed and the model is rebuilt by initModel from the stripped root.
	 */
	private boolean changeExtendsFile(String exAttr) {
		File parentFile = null;
		if (exAttr.startsWith("/" + StudioPlugin2.UI + "/")) {
			parentFile = new File(new File(rootPath).getParent() + exAttr);
		} else {
			parentFile = new File(new File(getFilePath()).getParent() + "/" + exAttr);
		}

		if (!parentFile.exists()) {
			MessageDialog.openError(StudioPlugin2.getShell(), "错误提示", "文件" + parentFile.getAbsolutePath() + "不存在");
			return false;
		}
		if (parentFile.getAbsoluteFile().equals(new File(this.getFilePath()).getAbsoluteFile())) {
			MessageDialog.openError(StudioPlugin2.getShell(), "错误提示", "不能继承自己");
			return false;
		}
		boolean confirm = MessageDialog.openConfirm(StudioPlugin2.getShell(), "提示", "改变继承文件当前文件内容将会被覆盖，是否要继续？");
		if (!confirm) {
			return false;
		}

		try {
			// When the parent lives in the same directory, only its file name is stored as the
			// extends value.
			if (parentFile.getCanonicalFile().getParent().equals((new File(this.getFilePath()).getCanonicalFile().getParent()))) {
				exAttr = parentFile.getName();
			}
			// For a non-inherited document the xupdate and xui namespaces are declared on the root
			// so the merged output can use them.
			if (originalDoc == null) {
				W3cDocumentHelper.createAttribute(xmlDoc.getDocumentElement(), "extends", exAttr);
				W3cDocumentHelper.createAttribute(xmlDoc.getDocumentElement(), "xmlns:xu", "http://www.xmldb.org/xupdate");
				W3cDocumentHelper.createAttribute(xmlDoc.getDocumentElement(), "xmlns:xui", "http://www.callavel.com/xui");
				W3cDocumentHelper.removeAllChild(xmlDoc.getDocumentElement());
				initModel(W3cDocumentHelper.asXML(xmlDoc.getDocumentElement()));
				fireEvent(new XuiDataModelChangedEvent(this, null, 4));
			} else {
				W3cDocumentHelper.createAttribute(originalDoc.getDocumentElement(), "extends", exAttr);
				W3cDocumentHelper.removeAllChild(originalDoc.getDocumentElement());
				// For an inherited document the merged view is dropped, and the edited original
				// becomes the input for a fresh merge.
				xmlDoc = originalDoc;
				initModel(W3cDocumentHelper.asXML(originalDoc.getDocumentElement()));
				fireEvent(new XuiDataModelChangedEvent(this, null, 4));
			}
		} catch (Exception e) {
		  LogUtil.error("xui设计器：修改继承文件出错。", e);
			return false;
		}
		return true;
	}

	/**
	 * Merged parent document returned by the extends engine. A non-null value is what isExtend
	 * reports. initModel does not clear it.
	 */
	private Document parentDoc;

	/**
	 * Walks forward over text nodes and over new siblings (those without TEMP_ID), and returns the
	 * xid of the first sibling inherited from the parent. Null means the new child goes at the
	 * end.
	 */
	private String getNextSiblingXid(Element cchildElement) {
		Node node = cchildElement.getNextSibling();
		while (true) {
			if (node == null) {
				return null;
			}
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String xid = ((Element) node).getAttribute(TEMP_ID);
				if (xid != null && !xid.equals("")) {
					return ((Element) node).getAttribute("xid");
				}
			}
			node = node.getNextSibling();
		}
	}

	/**
	 * Differences for one element, as collected by compareElement. Both texts are "" unless both
	 * sides were leaves.
	 */
	class ElementDiff {
		private Element element;
		private List<Attr> addedAttrs;
		private List<Attr> removedAttrs;
		private List<Attr> changedAttrs;
		private List<Element> childElements;
		private String localText;
		private String parentText;

		public ElementDiff(Element element, List<Attr> addedAttrs, List<Attr> removedAttrs, List<Attr> changedAttrs, List<Element> childElements,
				String localText, String parentText) {
			super();
			this.element = element;
			this.addedAttrs = addedAttrs;
			this.removedAttrs = removedAttrs;
			this.changedAttrs = changedAttrs;
			this.childElements = childElements;
			this.localText = localText;
			this.parentText = parentText;
		}

		public String getLocalText() {
			return localText;
		}

		public String getParentText() {
			return parentText;
		}

		public Element getElement() {
			return element;
		}

		public List<Attr> getAddedAttrs() {
			return addedAttrs;
		}

		public List<Attr> getRemovedAttrs() {
			return removedAttrs;
		}

		public List<Attr> getChangedAttrs() {
			return changedAttrs;
		}

		public List<Element> getChildElements() {
			return childElements;
		}
	}

	/**
	 * Marker and namespace attributes are never reported as differences. This covers both "xmlns"
	 * and every "xmlns:" declaration.
	 */
	private boolean isInternalAttr(String name) {
	  return  (name.equals(TEMP_ID) || name.equals(UPDATE_MODE_ATTR) || name.equals(INDEX_ATTR) || name.startsWith("xmlns"));
	}

	public boolean isExtend() {
		return parentDoc != null;
	}

	public Document getParentDoc() {
		return parentDoc;
	}

	/**
	 * Looks in the cache by the config's name, then instantiates base-path plus java-class through
	 * XuiDynJavaManager. When the class is missing or instantiation returns null, the shared
	 * defaultComponent is returned and not cached, so the next call tries again.
	 */
	public IComponent getComponent(org.dom4j.Element configElement) {
    IComponent component = (IComponent) componentCache.get(configElement.attributeValue("name"));
    if (component != null) {
      return component;
    }

    Class<?> componentClz = null;
    String basePathStr = configElement.attributeValue("base-path");
    String className = configElement.attributeValue("java-class");
    if (XuiDynJavaManager.exist(basePathStr, className)) {
      component = (IComponent) XuiDynJavaManager.newInstance(basePathStr, className);
      if (component != null) {
        component.setDesigner(designer);
        componentCache.put(configElement.attributeValue("name"), component);
        return component;
      }
    }
    return defaultComponent;
  }

	public org.dom4j.Element getComponentConfig(Element domElement) {
		return designerConfig.getConfig(domElement);
	}

	public XuiElement findOwnerComponent(XuiElement xuiElement) {
		return xuiElement.getOwnerComponent();
	}

	public static void println(Object object) {
	}

	/**
	 * Finds the DOM element by xid and returns the XuiElement that parseW3cElementToXuiElement
	 * stored on it. The result is null when no such element exists or when it has no XuiElement
	 * attached.
	 */
	public XuiElement findElementById(String elementId) {
		Element element = (Element) XPathUtil.selectSingleNode(xmlDoc, "//*[@xid='" + elementId + "']");
		if (element != null) {
			XuiElement relativeXuielement = (XuiElement) element.getUserData("owerXuiElement");
			return relativeXuielement;
		}
		return null;
	}

	public XuiElement findElementByDesignId(String designId) {
		return findElementByDesignId(null, designId);
	}

	/**
	 * Depth-first, pre-order search that starts at the root when parentElement is null. The first
	 * match wins, and an empty id returns null.
	 */
	public XuiElement findElementByDesignId(XuiElement parentElement, String designId) {
		if (designId == null || designId.equals("")) {
			return null;
		}
		if (parentElement == null) {
			parentElement = this.rootElement;
		}
		if (parentElement.getDesignId().equals(designId)) {
			return parentElement;
		}
		List<XuiElement> children = parentElement.getChildren();
		for (XuiElement e : children) {
			XuiElement xuie = findElementByDesignId(e, designId);
			if (xuie != null) {
				return xuie;
			}
		}
		return null;
	}

  /**
   * Creates the XuiElement for domElement, attaches it under pElement (before afterelement when
   * given), and recurses into the DOM children. When no component config is found, this element
   * and its whole subtree are skipped and null is returned.
   */
  public XuiElement parseW3cElementToXuiElement(Element domElement, XuiElement pElement, XuiElement afterelement, org.dom4j.Element configElement) {
    if (domElement == null) {
      return null;
    }
    if (configElement == null) {
      configElement = designerConfig.getConfig(domElement);
    }
    if (configElement == null) {
      return null;
    }
    String requireJs = configElement.attributeValue("jsFilePath");
    if (requireJs != null && !requireJs.equals("")){
      // During init every script only joins allRequireSet. Later, a script seen for the first time
      // also goes to dynRequireSet so the caller can load it.
      if (isInit){
        allRequireSet.add(requireJs);
      }else{
        if (!allRequireSet.contains(requireJs)) {
          dynRequireSet.add(requireJs);
          allRequireSet.add(requireJs);
        }
      }
    }
    if(pElement!=null){
      String nodeName = configElement.attributeValue("tag-name");
      // When the parent config declares a sub-directory named after this tag, the element is
      // placed under that folder node instead of directly under the parent.
      org.dom4j.Node createNode = pElement.getConfigElement().selectSingleNode("sub-dirs/item[@name='" + nodeName + "']");
      if (createNode != null) {
        XuiElement dirElement = pElement.getChildByName(nodeName);
        if (dirElement != null)
          pElement = dirElement;
      }
    }
    XuiElement element = new XuiElement();
    if (afterelement != null) {
      // The new element takes afterelement's index, which puts it before afterelement. When
      // afterelement is not a child, it falls back to setParentElement.
      int index = pElement.indexOfChild(afterelement);
      if (index != -1) {
        pElement.addChild(index, element);
      }else {
        element.setParentElement(pElement);
      }
    } else {
      element.setParentElement(pElement);
    }
    element.setOriginElement(domElement);
    element.setConfigElement(configElement);
    element.setXuiDataModel(this);
    Attribute vAttribute = configElement.attribute("validate-innercomponent");
    if (vAttribute != null) {
      element.setValidateInnerComponent(Boolean.valueOf(vAttribute.getValue()));
    }
    element.setCheckupCondition(configElement.attributeValue("checkup-condition"));
    // These user-data links let findElementById, getObjectElement, insertBefore and parseLayout go
    // from a DOM element back to its XuiElement and its config.
    domElement.setUserData("owerXuiElement", element, null);
    domElement.setUserData("componentConfig", configElement, null);

    if (element.getOwnerComponent() != null) {
      element.setInnerComponent(true);
    }
    // Elements added while editing get a generated xid when they have none. This runs before the
    // property items load, so the xid item shows the new value.
    if (!isInit) {
      String xid = element.getProperyValue("xid");
      if (xid == null || xid.equals("")) {
        xid = genaId(element.getName());
        element.setPropertyValue("xid", xid);
        element.setId(xid);
      }
    }

    loadPropertyItems(element);
    loadEventItems(element);

    // One folder node per sub-dirs item, sharing this DOM element. They are created before the
    // children are parsed, so the children can find them through getChildByName.
    List<org.dom4j.Element> subFolders = (List<org.dom4j.Element>) configElement.selectNodes("sub-dirs/item");
    if (subFolders.size() > 0) {
      for (org.dom4j.Element item : subFolders) {
        XuiElement dirElement = new XuiElement();
        dirElement.setXuiDataModel(this);
        dirElement.setDir(true);
        dirElement.setVisible(true);
        dirElement.setParentElement(element);
        dirElement.setIcon("folder.gif");
        dirElement.setOriginElement(domElement);
        dirElement.setConfigElement(configElement);
        dirElement.setName(item.attributeValue("name"));
        dirElement.setDisplayName(item.attributeValue("display-name"));
      }
    }
    // 递归子节点
    NodeList nl = domElement.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++) {
      Node child = (Node) nl.item(i);
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        // A null config makes each child look up its own config.
        parseW3cElementToXuiElement((Element) child, element, null, null);
      }
    }
    return element;
  }
	
	public String getShortName(String ns) {
		int index = 0;
		index = ns.lastIndexOf("#");
		if (index != -1) {
			return ns.substring(index + 1);
		}
		index = ns.lastIndexOf("/");
		if (index != -1) {
			return ns.substring(index + 1);
		}
		return ns;
	}

	/**
	 * An empty prefix is ignored. The tree root gets the declaration only when the prefix is not
	 * yet declared, while originalDoc is always overwritten, so that saving the unmerged source
	 * keeps the prefix.
	 */
	public void addNameSpace(String prefix, String namespace) {
		if (prefix == null || prefix.equals("")) {
			return;
		}
		String attName = "xmlns:" + prefix;
		String prevURI = getRootElement().getOriginElement().getAttribute(attName);
		if (prevURI == null || (prevURI != null && prevURI.equals(""))) {
			getRootElement().getOriginElement().setAttribute(attName, namespace);
		}
		if (originalDoc != null) {
			originalDoc.getDocumentElement().setAttribute(attName, namespace);
		}
	}

	public XuiElement insertBefore(Element domElement, String elementName, String clazz) {
		Element pElement = (Element) domElement.getParentNode();
		// The parent's XuiElement comes from the user data set during parsing, and clazz is used
		// as literal template text.
		XuiElement property = addElement(elementName, (XuiElement) pElement.getUserData("owerXuiElement"), domElement, "before", clazz, null);
		return property;
	}

	public XuiElement insertAfter(Element domElement, String elementName, String clazz) {
		Element pElement = (Element) domElement.getParentNode();
		XuiElement property = (XuiElement) addElement(elementName, (XuiElement) pElement.getUserData("owerXuiElement"), domElement, "after", clazz,
				null);
		return property;
	}

	/**
	 * Appends at the end of pElement using the named template.
	 */
	public XuiElement addElement(String elementName, XuiElement pElement, String templateName) {
		return addElement(elementName, pElement, null, null, null, templateName);
	}

	/**
	 * Builds a new element from template text, inserts it into the parent's DOM, parses it into
	 * the tree, marks it new and dirty, and fires event code 1. Returns null on any failure. When
	 * clazz is empty, the template comes from the config; failing that, an empty tag is built from
	 * tag-name.
	 */
	public XuiElement addElement(String elementName, XuiElement pElement, Node referenceD, String posision, String clazz,
			String templateId) {
		org.dom4j.Element configElement = null;
		String namespaceStr = null;
		String unShareStr = null;
		String namespaceType = null;
		if (elementName != null && !elementName.equals("")) {
			configElement = designerConfig.getConfig(elementName);
			int index = elementName.indexOf(":");
			// A prefixed element name makes sure its namespace is declared on the document root.
			if (index != -1) {
				String prefix = elementName.substring(0, index);
				String nsUri = designerConfig.getNamspaceUri(prefix);
				if (nsUri != null)
					addNameSpace(prefix, nsUri);
			}
		}
		if (configElement != null) {
			namespaceStr = configElement.attributeValue("namespace");
			unShareStr = configElement.attributeValue("isVirtual");
			namespaceType = configElement.attributeValue("namespace-uri");
			if (namespaceStr != null && !namespaceStr.equals("")) {
			} else {
				if ("html".equals(configElement.attributeValue("component-type"))) {
				}
			}
			if (clazz == null || "".equals(clazz)) {
				clazz = designerConfig.getTemplateAsText(configElement, elementName, templateId);
			}
			// For example, tag-name "div" with no namespace and no binding gives "<div />"; with
			// binding-component "c" it gives "<div  component=\"c\"/>".
			if (clazz == null || "".equals(clazz)) {
				String bindingComponent = configElement.attributeValue("binding-component");
				String tag = configElement.attributeValue("tag-name");
				if (tag == null || tag.equals("*")) {
					tag = elementName;
				}
				String nsdef = "";
				if (namespaceStr != null && !namespaceStr.equals("")) {
					tag = namespaceStr + ":" + tag;
					nsdef = "xmlns:" + namespaceStr + "=\"" + namespaceType + "\"";
				}
				if (bindingComponent != null && !bindingComponent.equals("")) {
					clazz = "<" + tag + " " + nsdef + " component=\"" + bindingComponent + "\"/>";
				} else {
					clazz = "<" + tag + " " + nsdef + "/>";
				}
			}
		}
		int tagStartIndex = clazz.indexOf("<");
		int endIndex = clazz.lastIndexOf(">");

		if (!(tagStartIndex == 1 || endIndex == -1)) {
			clazz = clazz.substring(tagStartIndex, endIndex + 1);
		}

		// Every template xid containing "_" is replaced by a fresh id built from the text before
		// the first underscore. For example, xid="label_1" becomes "label3" when the label counter
		// stood at 2. Every quoted occurrence of the old id in the template is rewritten, so
		// references inside the template follow.
		int pos = clazz.indexOf(" xid=");
		String tempClass = clazz;
		while (pos > 0) {
			int start = clazz.indexOf("\"", pos);
			int end = clazz.indexOf("\"", start + 1);
			String itemId = clazz.substring(start + 1, end);
			int index = itemId.indexOf("_");
			if (index != -1) {
				String countId = itemId;
				itemId = itemId.substring(0, index);
				itemId = genaId(itemId);
				tempClass = tempClass.replace("\"" + countId + "\"", "\"" + itemId + "\"");
			}
			pos = clazz.indexOf(" xid=", end);
		}
		clazz = tempClass;

		try {
			XuiElement parentElement = null;
			Element originElement = pElement.getOriginElement();
			// The fragment is created in xmlDoc but not attached yet.
			Element addedElement = parseFragment((Element) null, clazz, namespaceStr, namespaceType);
			
			// Components marked isVirtual are parsed into the tree but never inserted into the
			// DOM.
			if ("true".equals(unShareStr)) {
			} else {
				// Positioned insertion needs the reference to be a direct child of the parent's
				// DOM element; otherwise the new element is appended.
				if (referenceD != null && W3cDocumentHelper.hasChild(originElement, referenceD)) {
					if ("after".equals(posision) || posision == null || posision.equals("")) {
						// With "after", the reference moves to its next sibling only when the new
						// element has the same local name. Otherwise the new element is inserted
						// before the original reference.
						if (referenceD != null && W3cDocumentHelper.getLocalName(addedElement).equals(W3cDocumentHelper.getLocalName(referenceD))) { // 如果新加的节点和referenceD是一样的，added节点在referenceD前面了
							referenceD = referenceD.getNextSibling();
						}
						if (referenceD != null) {
							Node refPrev = referenceD.getPreviousSibling();
							// An indentation text node is added unless a text node with a newline
							// already precedes the insertion point, so repeated inserts do not
							// stack blank lines.
							if (refPrev != null && refPrev.getNodeType() == Node.TEXT_NODE
									&& refPrev.getNodeValue().indexOf("\n") != -1) {
							} else {
								originElement.insertBefore(originElement.getOwnerDocument().createTextNode("\n  "), referenceD);
							}
							originElement.insertBefore(addedElement, referenceD);
						} else {
							NodeList nodes = originElement.getChildNodes();
							if (nodes.getLength() > 0) {
								Node prefixNode = nodes.item(nodes.getLength() - 1);
								if (prefixNode.getNodeType() == Node.TEXT_NODE && prefixNode.getNodeValue().indexOf("\n") != -1) {
								} else {
									originElement.appendChild(originElement.getOwnerDocument().createTextNode("\n  "));
								}
							}
							originElement.appendChild(addedElement);

						}
					} else if ("before".equals(posision)) {
						Node refPrev = referenceD.getPreviousSibling();
						if (refPrev != null && refPrev.getNodeType() == Node.TEXT_NODE && refPrev.getNodeValue().indexOf("\n") != -1) {
						} else {
							originElement.insertBefore(originElement.getOwnerDocument().createTextNode("\n  "), referenceD);
						}
						originElement.insertBefore(addedElement, referenceD);
					}
				} else {
					// 判断是否有不为空文本
					NodeList nodes = originElement.getChildNodes();
					if (nodes.getLength() > 0) {
						Node prefixNode = nodes.item(nodes.getLength() - 1);
						if (prefixNode.getNodeType() == Node.TEXT_NODE && prefixNode.getNodeValue().indexOf("\n") != -1) {
						} else {
							originElement.appendChild(originElement.getOwnerDocument().createTextNode("\n  "));
						}
					}
					originElement.appendChild(addedElement);
				}

				if (configElement == null) {
					configElement = getComponentConfig(addedElement);
				}
			}

			// Folder nodes share their owner's DOM element, so the real parent is used when
			// parsing.
			if (pElement.isDir()) {
				pElement = pElement.getParentElement();
			}
			// The tree position follows the reference's XuiElement, which for "after" may be the
			// next sibling chosen above.
			parentElement = parseW3cElementToXuiElement(addedElement, pElement, referenceD != null ? (XuiElement) referenceD
					.getUserData("owerXuiElement") : null, configElement);

			parentElement.setNew(true);
			this.setDirty(true);
			fireEvent(new XuiDataModelChangedEvent(this, parentElement, 1));
			return parentElement;
		} catch (Exception e) {
		  LogUtil.error("xui设计器：创建组件元素出错，elementName:"+elementName+", pNode:" + pElement + ", referenceE:" + referenceD + ", position:" + posision+",templateContent:" + clazz+ ", templateName:" + templateId+"。", e);
		}
		return null;
	}

	/**
	 * Routes the change through the undo manager by design id so it can be undone. refreshEditor
	 * is not consulted.
	 */
	public void setPropertyValue(XuiElement xuiElement, String key, String propertyValue, boolean refreshEditor) {
	  getUndoRedoManager().changeProperty(xuiElement.getDesignId(), key, propertyValue);
	}

	/**
	 * Does nothing when the value equals the item's current value; value must be non-null.
	 * Changing "extends" on the window first re-bases the file, and on success the value stored on
	 * the root (possibly reduced to a file name) is the one written.
	 */
	public void setPropertyValue(IDesignerElement ide, PropertyItem propertyItem, String value) {
		XuiElement xuiElement = (XuiElement) ide;
		if(value.equals(propertyItem.getValue())){
			return;
		}
		if (xuiElement.getName().equals("window") && propertyItem.getName().equals("extends")) {
			boolean success = changeExtendsFile(value);
			if (!success) {
				return;
			}
			value = xmlDoc.getDocumentElement().getAttribute("extends");
		}
		String newValue = value;

		String oldValue = xuiElement.getProperyValue(propertyItem.getName());
		boolean retorre = xuiElement.setPropertyValue(propertyItem.getName(), newValue);

		if (retorre) {
			fireEvent(new XuiDataModelChangedEvent(this, xuiElement, propertyItem, newValue, oldValue));
			this.setDirty(true);
			xuiElement.refreshPropertyCellEditor();
		}
	}
	
	/**
	 * The change event carries the new value in both the old and new slots.
	 */
	public void setCssStyle(XuiElement xuiElement, String key, String propertyValue) {
			if(propertyValue.equals(xuiElement.getCssStyle(key))){ // 防止重复赋值
				return;
			}
			xuiElement.setCssStyle(key, propertyValue);
			fireEvent(new XuiDataModelChangedEvent(this, xuiElement, key, propertyValue, propertyValue));
			this.setDirty(true);
	}
	

	/**
	 * Writes when the item exists and the value differs from either the item's cached value or the
	 * DOM attribute. For example, item value "a" with DOM attribute "" still writes "a". A key
	 * without an item is written straight to the element and marks dirty, but fires no event.
	 */
	public void setPropertyValue(IDesignerElement ide, String key, String propertyValue) {
		XuiElement xuiElement = (XuiElement) ide;
		PropertyItem propertyItem = xuiElement.getPropertyItem(key);
		if (propertyItem != null && propertyValue!= null && !(propertyValue.equals(propertyItem.getValue()) && propertyValue.equals(xuiElement.getOriginElement().getAttribute(key)))) {
			if (xuiElement.getName().equals("window") && key.equals("extends")) {
				boolean isSuccess = changeExtendsFile(propertyValue);
				if (!isSuccess) {
					return;
				}
				propertyValue = xmlDoc.getDocumentElement().getAttribute("extends");
			}
			String newValue = propertyValue;
			String oldValue = propertyItem.getValue();

			boolean retorre = xuiElement.setPropertyValue(key, newValue);

			if (retorre) {
			  // Gives the component a chance to react after a successful write and before
			  // listeners hear of it.
			  IComponent component = xuiElement.getComponent();
			  if (component != null){
			    component.afterSetProperty(key, newValue);
			  }
				fireEvent(new XuiDataModelChangedEvent(this, xuiElement, propertyItem, newValue, oldValue));
				this.setDirty(true);
				xuiElement.refreshPropertyCellEditor();
			}
		} else if (propertyItem == null) {
			if (xuiElement.setPropertyValue(key, propertyValue)) {
				this.setDirty(true);
			}
		}

	}

	/**
	 * Reads the cached item value, not the DOM. The result is null when the element has no such
	 * item.
	 */
	public String getPropertyValue(XuiElement xuiElement, String key) {
		PropertyItem propertyItem = xuiElement.getPropertyItem(key);
		if(propertyItem==null) return null;
		return propertyItem.getValue();
	}

	/**
	 * When the document inherits, this searches the merged document, so ids taken by parent
	 * elements count as existing.
	 */
	public boolean existId(String id) {
		Element element = (Element) XPathUtil.selectSingleNode(xmlDoc, "//*[@xid='" + id + "']");
		if (element == null) {
			return false;
		}
		return true;
	}

	public org.dom4j.Element getElementConfig(Element e) {
	  return this.designerConfig.getConfig(e);
	}

	public XuiDesignerConfig getConfig() {
	  return this.designerConfig;
	}

  public org.dom4j.Element getElementConfig(String configName) {
    return this.designerConfig.getConfig(configName);
  }

  /**
   * Inserts the parsed fragment before referenceD, or appends it, then parses it into the tree.
   * Unlike addElement, no indentation is added, the model is not marked dirty and no event fires.
   */
  public XuiElement parseText(String clazz, XuiElement pElement, Node referenceD) {
		Element root = pElement.getOriginElement();
		Element ele = parseFragment((Element) null, clazz, "", "");
		XuiElement afterElement = null;
		if (referenceD != null) {
			afterElement = (XuiElement) (referenceD != null ? (XuiElement) referenceD.getUserData("owerXuiElement") : null);
			root.insertBefore(ele, referenceD);
		} else {
			root.appendChild(ele);
		}
		XuiElement parentElement = parseW3cElementToXuiElement(ele, pElement, afterElement, null);
		return parentElement;
	}

  /**
   * 将片段xml转换成dom元素
   * 
   * @param rootNode
   * @param clazz
   * @param pre
   *          命名空间前缀
   * @param url
   *          命名空间
   */
  @SuppressWarnings("unchecked")
  private Element parseFragment(Element rootNode, String clazz, String pre, String url) {
    // Wraps the fragment in a root that declares the known prefixes, so prefixed tags parse. Only
    // the first element of the fragment is converted; a parse error is logged and null is
    // returned.
    try {
      clazz="<root "+
      "xmlns:xhtml=\"http://www.w3.org/1999/xhtml\" "+
       "xmlns:xforms=\"http://www.callavel.com/xforms\" "+
       " xmlns:ev=\"http://www.w3.org/2001/xml-events\" "+
       " xmlns:xxforms=\"http://orbeon.org/oxf/xml/xforms\" "+
       " xmlns:xbl=\"http://www.w3.org/ns/xbl\" "+
      " xmlns:xui=\"http://www.callavel.com/xui\" "+
       " xmlns:f=\"http://orbeon.org/oxf/xml/formatting\" "+
       " xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" "+
       " xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" "+
       " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""+
      " xmlns:xu=\"http://www.xmldb.org/xupdate\" "+
       " xmlns:widget=\"http://orbeon.org/oxf/xml/widget\" "+
       " xmlns:exf=\"http://www.exforms.org/exf/1-0\""+
       " xmlns:ajx=\"http://www.ajaxforms.net/2006/ajx\" "+
       " xmlns:callavel=\"http://www.callavel.com/x5#\""+
       " xmlns:ns=\"http://www.callavel.com/x5#\" "+
       " xmlns:xreport=\"http://www.callavel.com/x5/xreport\" "+
       " xmlns:data=\"http://www.callavel.com/x5/xui/data#\" "+
        " xmlns:xblcompliexblns=\"http://www.w3.org/ns/xbl\""+
       ">"+
          clazz+
        "</root>";
      
      org.dom4j.Document doc = DocumentHelper.parseText(clazz);
      org.dom4j.Element newE = (org.dom4j.Element)doc.getRootElement().selectSingleNode("*");
      Element element = copyElement(rootNode, newE, "\n  ", pre, url);
      return element;
    } catch (DocumentException e) {
      LogUtil.error("xui设计器：解析文本为xml出错："+clazz, e);
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  private Element copyElement(Element parent, org.dom4j.Element source, String prefix, String pre, String url) {
    String name = source.getQualifiedName();
    if (name.indexOf(":") == -1 && pre != null && !pre.equals("")) {
      name = pre + ":" + name;
      addNameSpace(pre, url);
    }
    String namespaceURI = source.getNamespaceURI();
    Element child = null;
    // Namespace-aware creation is used only for a Xerces document with a non-empty namespace;
    // otherwise a plain element is created.
    if (xmlDoc instanceof DocumentImpl && (namespaceURI != null && !namespaceURI.equals(""))) {
      child = xmlDoc.createElementNS(namespaceURI, name);
    } else {
      child = xmlDoc.createElement(name);
    }

    if (namespaceURI != null && !namespaceURI.equals("")) {
      child.setUserData("namespaceURI", namespaceURI, null);
    }

    String text = source.getText();
    text = text.trim();
    List<org.dom4j.Element> childEs = source.selectNodes("*");

    if (childEs.size() > 0 || (text != null && !text.trim().equals(""))) {
      if (text.indexOf("<") != -1) {
        child.appendChild(xmlDoc.createCDATASection(text));
      } else {
        Node c = xmlDoc.createTextNode(text);
        child.appendChild(c);
      }
    }
    List<Attribute> atts = source.selectNodes("@*");
    addNameSpace(source.getNamespacePrefix(), source.getNamespaceURI());
    for (Attribute att : atts) {
      String na = att.getQualifiedName();
      // These attributes exist only for the design view, so they become the "designId" user data
      // that parseLayout writes out again as d_id.
      if (na.equals("designId") || na.startsWith("d_")) {
        child.setUserData("designId", att.getValue(), null);
      } else if(na.equals("componentName")){
        child.setUserData("designId", att.getValue(), null);
      }else{
        if (!na.startsWith("xmlns")) {
          if (na.equals("_xmlns")) {
            na = "xmlns";
          }
          Attr attr = xmlDoc.createAttribute(na);
            attr.setValue(att.getValue());
            child.setAttributeNode(attr);
        }
        addNameSpace(att.getNamespacePrefix(), att.getNamespaceURI());
      }
    }
    List<org.dom4j.Element> childs = source.selectNodes("*");
    // When appended to a parent, the child is preceded by the current indentation, which grows by
    // one space per nesting level.
    if (parent != null) {
      parent.appendChild(parent.getOwnerDocument().createTextNode(prefix));
      parent.appendChild(child);
      if (childs.size() > 0)
        parent.appendChild(parent.getOwnerDocument().createTextNode(" "));

    }
    prefix = prefix + " ";
    for (int i = 0; i < childs.size(); i++) {
      copyElement(child, childs.get(i), prefix, "", "");
    }
    return child;
  }

	/**
	 * 0 for a document that does not inherit; otherwise the number of parent windows reported by
	 * the engine.
	 */
	public int getExtendLevel() {
		return this.parentPathList.size();
	}

	public void deleteElement(XuiElement xuiElement) {
		deleteElement(xuiElement, false);
	}
	
	/**
	 * Folder nodes cannot be deleted. The whitespace text after the element is removed first, so
	 * indentation does not pile up. Event code 3 fires only when undoable is true, but dirty is
	 * always set.
	 */
	public void deleteElement(XuiElement xuiElement, boolean undoable) {
		if (xuiElement == null || xuiElement.isDir()) {
			return;
		}
	    Map<String,Object> map = new HashMap<String, Object>();
	    map.put("current", xuiElement);
	    map.put("parent", xuiElement.getParentElement());
	    Node parentNode = xuiElement.getOriginElement().getParentNode();
	    Node nextNode = W3cDocumentHelper.getNextSiblingElement(xuiElement.getOriginElement());
	    map.put("nextNode", xuiElement.getOriginElement().getNextSibling());
	    map.put("nextElement", nextNode);
		
		Node nxtnode = xuiElement.getOriginElement().getNextSibling();
		if (nxtnode != null && nxtnode.getNodeType() == Node.TEXT_NODE && nxtnode.getNodeValue().trim().equals("")) {
			parentNode.removeChild(nxtnode);
		}
		XuiElement parentElement = xuiElement.getParentElement();
		if (parentElement != null) {
			try {
				parentElement.removeChild(xuiElement);
        if(undoable){
				 fireEvent(new XuiDataModelChangedEvent(this, xuiElement, 3));
        }
			} catch (Exception e) {
			  LogUtil.error("xui设计器：删除组件元素出错。", e);
			}
		}
		this.setDirty(true);
	}

	/**
	 * Removes the attribute from the DOM only. The element's property item keeps its cached value.
	 */
	public void deleteAttribute(XuiElement xuiElement, String attName) {
		if (xuiElement.isDir()) {
			return;
		}
		W3cDocumentHelper.delElementAttr(xuiElement.getOriginElement(), attName);
		this.setDirty(true);
	}

	/**
	 * Builds the element's property items and fills each value from its path or from the
	 * same-named attribute. When onlyShowNotNullProperty is set, empty items are removed, and the
	 * index steps back so the next item is not skipped.
	 */
	private void loadPropertyItems(XuiElement xuiElement) {
		Element originalE = xuiElement.getOriginElement();
		List<PropertyItem> l = getPropertyItemList(xuiElement);
		xuiElement.setPropertyList(l);
		boolean xidExist = true;
		// 继承时，有临时id但没有xid的节点属性不可编辑
		if (!CommonUtil.isEmpty(xuiElement.getOriginElement().getAttribute(TEMP_ID)) && CommonUtil.isEmpty(xuiElement.getOriginElement().getAttribute("xid"))) {
			xidExist = false;
		}
		boolean extend = this.isExtend();
		for (int i = 0; i < l.size(); i++) {
			PropertyItem pItem = l.get(i);
			String name = pItem.getName();
			String path = pItem.getPath();
			if (extend && xidExist == false) {
				pItem.setEnabled(false);
        List<PropertyItem> childs = pItem.getChildList();
        if (childs != null) {
          for (PropertyItem childI : childs) {
            childI.setEnabled(false);
          }
        }
			}
			if (path != null) {
				String propertyValue = xuiElement.getValueByPath(name, path, pItem.isStyleProp());
				if (propertyValue == null || propertyValue.equals("")) {
					if (onlyShowNotNullProperty) {
						l.remove(i);
						--i;
						continue;
					}
				}
				pItem.setValue(propertyValue);
			} else {
				Attr attr = W3cDocumentHelper.getAttributeByName(originalE, name);
				String value = attr != null ? attr.getValue() : null;
				if (value == null || value.equals("")) {
					if (onlyShowNotNullProperty) {
						l.remove(i);
						--i;
						continue;
					}
				}
				pItem.setValue(value);
			}
		}
	}

	/**
	 * Fills event values from the element's attributes, "" when absent. A callback event that
	 * already has an xml-events action child for the same event becomes a script event. For html
	 * events "(event)" is stripped; for example, "doIt(event)" becomes "doIt".
	 */
	private void loadEventItems(XuiElement xuiElement) {
		Element originalE = xuiElement.getOriginElement();
		List<EventItem> l = getEventItemList(xuiElement);
		for (int i = 0; i < l.size(); i++) {
			EventItem pItem = l.get(i);
			String name = pItem.getName();
			if ("callback".equalsIgnoreCase(pItem.getType())) {
				Element aElement = W3cDocumentHelper.getFirstChildXmlElementByAttr(pItem.getOwerElement().getOriginElement(), "action",
						"http://www.w3.org/2001/xml-events", "event", pItem.getName());
				if (aElement != null) {
					pItem.setChangeTyped(true);
					pItem.setType("event");
					pItem.setScript(true);
				}
			}
			String value = W3cDocumentHelper.getAttribute(originalE, name);
			if ("html".equalsIgnoreCase(pItem.getType())) {
				value = W3cDocumentHelper.getAttribute(originalE, name);
				if (value != null) {
					value = value.replace("(event)", "");
				}
			}
			pItem.setValue(value != null ? value : "");
		}
		xuiElement.setEventItemList(l);
	}

	/**
	 * Serializes names and attributes only, recursively. Text is dropped, attribute values are not
	 * escaped, and childless elements are self-closed.
	 */
	public String transDomElementToText(org.dom4j.Element e) {
		StringBuffer sb = new StringBuffer();
		String name = e.getQualifiedName();
		sb.append("<" + name);
		List<Attribute> atts = (List<Attribute>) e.selectNodes("@*");
		for (Attribute att : atts) {
			sb.append(" " + att.getQualifiedName() + "=\"" + att.getValue() + "\"");
		}
		List childs = (List) e.selectNodes("*");
		if (childs.size() > 0) {
			sb.append(">");
			for (int i = 0; i < childs.size(); i++) {
				sb.append(transDomElementToText((org.dom4j.Element) childs.get(i)));
			}
			sb.append("</" + name + ">");
		} else {
			sb.append("/>");
		}
		return sb.toString();
	}

	/**
	 * With an empty type, the property is set on every inner component named compName under the
	 * component. Otherwise it is set on the component itself.
	 */
	public void updateInnerComponentProperty(String componentId, String key, String propertyValue, String compName, String type) {
		XuiElement ioc = findElementByDesignId(rootElement, componentId);
		if (type == null || type.equals("")) {
			List<XuiElement> iiList = new ArrayList<XuiElement>();
			findAllInnerComponentByName(ioc, compName, iiList);
			for (XuiElement iiocm : iiList) {
				setPropertyValue(iiocm, key, propertyValue);
			}
		} else {
			XuiElement ioci = findElementByDesignId(rootElement, componentId);
			if (ioci != null) {
				setPropertyValue(ioci, key, propertyValue);
			}
		}

	}

	/**
	 * Recursion continues only below matching children, so inner components nested under
	 * non-matching ones are not found.
	 */
	public void findAllInnerComponentByName(XuiElement xuiElement, String compName, List<XuiElement> iiList) {
		List<XuiElement> childs = xuiElement.getChildren();
		for (XuiElement ioc : childs) {
			if (ioc.isInnerComponent() && ioc.getName().equals(compName)) {
				iiList.add(ioc);
				findAllInnerComponentByName(ioc, compName, iiList);
			}
		}
	}

	/**
	 * Records a property default under the config's default-value element. An empty value is
	 * ignored, and no path means a plain attribute named after the property. A "text()" segment
	 * sets the text; other segments descend into new child elements with any prefix removed.
	 */
	private void addPathValue(org.dom4j.Element newE, String name, String value, String path) {
		if (CommonUtil.isEmpty(value))
			return;

		if (CommonUtil.isEmpty(path)) {
			newE.addAttribute(name, value);
			return;
		}

		String[] paths = path.split("/");
		for (String path0 : paths) {
			if (path0.startsWith("@")) {
				path0 = path0.substring(1);
				newE.addAttribute(path0, value);
			}

			if ("text()".equals(path0)) {
				newE.setText(value);
			} else {
				String s0 = path0;
				int index = path0.indexOf(":");
				if (index != -1) {
					s0 = path0.substring(index + 1);
				}
				newE = newE.addElement(s0);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public List<PropertyItem> getPropertyItemList(XuiElement xuiElement) {
		Set<String> includes = null;
		Set<String> excludes = null;
		Map<String, org.dom4j.Element> iconfigs = new HashMap<String, org.dom4j.Element>();
		if (xuiElement.isInnerComponent()) {
			XuiElement xowner = xuiElement.getOwnerComponent();
			if (xowner != null) {
				Attribute includePropertiesAtt = (Attribute) xowner.getConfigElement().selectSingleNode(
						"inner-component-config/item[@name='" + xuiElement.getName() + "']/@include-properties");
				Attribute excludePropertiesAtt = (Attribute) xowner.getConfigElement().selectSingleNode(
						"inner-component-config/item[@name='" + xuiElement.getName() + "']/@exclude-properties");
				List<org.dom4j.Element> pes = (List<org.dom4j.Element>) xowner.getConfigElement().selectNodes(
						"inner-component-config/item[@name='" + xuiElement.getName() + "']/properties/property");
				for (org.dom4j.Element pe : pes) {
					iconfigs.put(pe.attributeValue("name"), pe);
				}

				// An include list also resets the excludes to an empty set, which an exclude list
				// below then replaces.
				if (includePropertiesAtt != null) {
					includes = new HashSet<String>();
					excludes = new HashSet<String>();
					String includePropertiesStr = includePropertiesAtt.getValue();
					if (includePropertiesStr != null) {
						String[] splitedProperties = includePropertiesStr.split(",");
						for (String name : splitedProperties) {
							includes.add(name);
						}
					}
				}

				if (excludePropertiesAtt != null) {
					excludes = new HashSet<String>();
					String excludePorpertiesStr = excludePropertiesAtt.getValue();
					if (excludePorpertiesStr != null) {
						String[] splitedProperties = excludePorpertiesStr.split(",");
						for (String name : splitedProperties) {
							excludes.add(name);
						}
					}
				}
			}
		}
		List<PropertyItem> propertyItemList = new ArrayList<PropertyItem>();
		List<org.dom4j.Element> paramConfigNodes = null;
		org.dom4j.Element configElement = xuiElement.getConfigElement();
		if (configElement != null) {
			// 用默认属性补充
			List<org.dom4j.Element> propertyEs = (List<org.dom4j.Element>) configElement.selectNodes("properties//property");
			for (org.dom4j.Element propertyE : propertyEs) {
				String pName = propertyE.attributeValue("name");
				org.dom4j.Element dEle = designerConfig.getCommonProperty(pName);
				if (dEle != null)
					mergeCommonProperty(propertyE, dEle);
			}

			org.dom4j.Element defaultElement = null;// 仅在新建default-value节点时填充默认值
			// Defaults are recorded only when this call creates the default-value element, so they
			// are filled once per config element.
			if (configElement.selectSingleNode("default-value") == null) {
				defaultElement = configElement.addElement("default-value");
			}

			// config节点
			paramConfigNodes = configElement.selectNodes("properties//property");
			if (paramConfigNodes == null || paramConfigNodes.size() == 0) {
				paramConfigNodes = new ArrayList<org.dom4j.Element>();
			}
			PropertyItem nameProperty = new PropertyItem();
			nameProperty.setName("component-name");
			nameProperty.setText("组件名称");
			nameProperty.setReadonly(true);
			String ss = configElement.attributeValue("name");
			int index = ss.lastIndexOf("#");
			if (index != -1) {
				ss = ss.substring(index + 1) + "-" + ss + "-";
			} else {
				index = ss.lastIndexOf("/");
				if (index != -1) {
					ss = ss.substring(index + 1) + "-" + ss + "";
				}
			}
			String textA = configElement.attributeValue("text");
			ss = ss + ((textA == null || textA.equals("")) ? "" : "(" + configElement.attributeValue("text") + ")");

			nameProperty.setDefaultValue(ss);

			nameProperty.setOwerElement(xuiElement);
			propertyItemList.add(nameProperty);
			PropertyItem propertyItem = null;
			for (org.dom4j.Element paramC : paramConfigNodes) {
				String configParamName = paramC.attributeValue("name");
				if (defaultElement != null) {
					// 替换,删除,增加扩展工具默认值
					addPathValue(defaultElement, paramC.attributeValue("name"), paramC.attributeValue("default-value"), paramC
							.attributeValue("path"));
				}
				propertyItem = null;
				org.dom4j.Element inodeConfig = iconfigs.get(paramC.attributeValue("name"));
				String groupName = "";
				String condition = null;
				if (paramC.getParent().getName().equals("group")) {
					groupName = paramC.getParent().attributeValue("name");
					condition = paramC.getParent().attributeValue("checkup-condition");
				} else if (paramC.getParent().getName().equals("property")) {
					// For a property nested in a property, the last existing item with that real
					// name becomes its parent.
					for (PropertyItem pi : propertyItemList) {
						if (pi.getRealPropName().equals(paramC.getParent().attributeValue("name"))) {
							propertyItem = pi;
						}
					}
				}

				boolean isParentStyleProp = false;
				if ("true".equals(paramC.getParent().attributeValue("is-style"))) {
					isParentStyleProp = true;
				}
				if (inodeConfig != null) {
					// The override is applied to a clone, so the shared config stays unchanged. An
					// empty override value removes an existing attribute, or adds an empty one
					// when absent.
					paramC = (org.dom4j.Element) paramC.clone();
					List<Attribute> itemAtts = inodeConfig.selectNodes("@*");
					for (Attribute itemAtt : itemAtts) {
						if (itemAtt.getValue() == null || itemAtt.getValue().equals("")) {
							if (paramC.attribute(itemAtt.getName()) == null) {
								paramC.addAttribute(itemAtt.getName(), itemAtt.getValue());
							} else {
								paramC.remove(paramC.attribute(itemAtt.getName()));
							}
						} else {
							if (paramC.attribute(itemAtt.getName()) == null) {
								paramC.addAttribute(itemAtt.getName(), itemAtt.getValue());
							} else {
								paramC.attribute(itemAtt.getName()).setValue(itemAtt.getValue());
							}
						}
					}
				}
				PropertyItem param = new PropertyItem();
				param.setName(configParamName);
				param.setOwerElement(xuiElement);
				// Inner components look up their editors in their parent element's config.
				fillPropertyItem(param, paramC, xuiElement.isInnerComponent() ? xuiElement.getParentElement().getConfigElement() : configElement, configElement);
				param.setGroupName(groupName);
				if (param.getCheckupCondition() == null && condition != null) {
					param.setCheckupCondition(condition);
				}
				// An item is a style property when either it or its enclosing element is marked
				// is-style.
				param.setStyleProp(isParentStyleProp || "true".equals(paramC.attributeValue("is-style")));
				if (includes != null) {
					if (!includes.contains(paramC.attributeValue("name"))) {
						param.setVisible(false);
					}
				}
				if (excludes != null) {
					if (excludes.contains(paramC.attributeValue("name"))) {
						param.setVisible(false);
					}
				}

				// Child items record their parent's name in writeTo.
				if (propertyItem != null) {
					param.setWriteTo(propertyItem.getName());
					propertyItem.addChild(param);
				} else {
					propertyItemList.add(param);
				}

				// Registers which properties depend on which bean, keyed by owner element name,
				// for getPropertysWhichDepend.
				String beanName = paramC.attributeValue("depend-on");
				if (beanName != null && !beanName.equals("")) {
					String owerConfigName = param.getOwerElement().getName() + "-" + beanName;
					Set<String> set = this.dependMap.get(owerConfigName);
					if (set == null) {
						set = new HashSet<String>();
						this.dependMap.put(owerConfigName, set);
					}
					set.add(param.getName());
				}

			}
		}
		return propertyItemList;
	}

	/**
	 * Fills the empty or missing attributes of propertyE from the common definition dEle, unless
	 * use-default is "false". Child properties are reordered: the common definition's children
	 * come first, each merged recursively with a same-named local child or cloned, followed by the
	 * local children that have no common counterpart.
	 */
	private void mergeCommonProperty(org.dom4j.Element propertyE, org.dom4j.Element dEle) {
		String ref = propertyE.attributeValue("use-default");
		if ("false".equals(ref)) {
			return;
		}
		List<Attribute> attrs = dEle.attributes();
		for (Attribute attr : attrs) {
			String name = attr.getName();
			if (CommonUtil.isEmpty(propertyE.attributeValue(name))) {
				propertyE.addAttribute(name, attr.getValue());
			}
		}
		List<org.dom4j.Element> noMerged = new ArrayList<org.dom4j.Element>();
		List<org.dom4j.Element> subElements = dEle.selectNodes("*");
		for (org.dom4j.Element ee : subElements) {
			String pName = ee.attributeValue("name");
			org.dom4j.Element pE = (org.dom4j.Element) propertyE.selectSingleNode("property[@name='" + pName + "']");
			if (pE == null) {
				noMerged.add((org.dom4j.Element) ee.clone());
			} else {
				mergeCommonProperty(pE, ee);
				noMerged.add(pE);
				propertyE.remove(pE);
			}
		}
		// All current children are detached, then re-added in the merged order.
		List<org.dom4j.Element> subEs = propertyE.elements();
		for (org.dom4j.Element ssee : subEs) {
			propertyE.remove(ssee);
		}
		Set<String> propNameSet = new HashSet<String>();
		for (org.dom4j.Element spn : noMerged) {
			propNameSet.add(spn.attributeValue("name"));
			propertyE.add(spn);
		}
		for (org.dom4j.Element sse : subEs) {
			if (!propNameSet.contains(sse.attributeValue("name"))) {
				propertyE.add(sse);
			}
		}

	}

	/**
	 * 填充PropertyItem的各个属性
	 * 
	 * @param propertyItem
	 * @param param
	 * @param configElement
	 * @param configElementRoot
	 *          param的root节点
	 */
	@SuppressWarnings("unchecked")
	private void fillPropertyItem(PropertyItem propertyItem, org.dom4j.Element param, org.dom4j.Element configElement, org.dom4j.Element configElementRoot) {
		String paramName = param.attributeValue("name");
		String displayName = param.attributeValue("display-name");
		if (displayName != null && !displayName.equals("")) {
			propertyItem.setDisplayName(displayName);
		} else {
			propertyItem.setDisplayName(paramName);
		}
		propertyItem.setText(param.attributeValue("text"));
		propertyItem.setNamespace(param.attributeValue("namespace"));
		propertyItem.setNamespaceUri(param.attributeValue("namespace-uri"));
		propertyItem.setDefaultValue(param.attributeValue("default-value"));
		propertyItem.setValue(param.attributeValue("value"));
		propertyItem.setRequired("true".equals(param.attributeValue("required")));
		propertyItem.setIdRef("true".equals(param.attributeValue("is-id-ref")));
		propertyItem.setReadonly("true".equals(param.attributeValue("readonly")));
		propertyItem.setDataType(param.attributeValue("data-type"));
		propertyItem.setVisible(!"false".equals(param.attributeValue("visible")));

		propertyItem.setVirtual("true".equals(param.attributeValue("is-virtual")));

		propertyItem.setFixedValue(param.attributeValue("fixed-value"));
		propertyItem.setPath(param.attributeValue("path"));
		propertyItem.setType(param.attributeValue("type"));
		propertyItem.setWriteTo(param.attributeValue("write-to"));

		propertyItem.setDependOn(param.attributeValue("depend-on"));
		String extendParameter = param.attributeValue("editor-parameter");
		if (extendParameter == null || extendParameter.equals("")) {
			org.dom4j.Element parameter = param.element("editor-parameter");
			if (parameter != null) {
				extendParameter = parameter.getTextTrim();
			}
		}
		propertyItem.setEditorParameter(extendParameter);
		propertyItem.setEditorExtendEata(param.attributeValue("editor-extend-data"));

		if (param.attributeValue("name").equals("component")) {
			propertyItem.setReadonly(true);
		}
		String editorRef = param.attributeValue("editor-ref");
		if (editorRef != null && !editorRef.equals("")) {
			int index = editorRef.indexOf(",");
			if (index != -1) {
				String aeditorRef = editorRef.substring(0, index);
				String beditorRef = editorRef.substring(index + 1);
				fillEditorConfig(propertyItem, configElement, aeditorRef, configElementRoot);
				fillEditorConfig(propertyItem, configElement, beditorRef, configElementRoot);
			} else {
				fillEditorConfig(propertyItem, configElement, editorRef, configElementRoot);
			}
		}
		String enabledCondition = param.attributeValue("enabled-condition");
		if (!CommonUtil.isEmpty(enabledCondition)) {
			propertyItem.setEnabledCondition(enabledCondition);
		} else {
			org.dom4j.Element pp = param.getParent();
			if (pp != null) {
				propertyItem.setEnabledCondition(pp.attributeValue("enabled-condition"));
			}
		}
		Attribute idAtt = param.attribute("is-name");
		if (idAtt != null) {
			propertyItem.setIsName(Boolean.valueOf(idAtt.getValue()));
		}
		Attribute uniGlAtt = param.attribute("unique-in-global");
		if (uniGlAtt != null) {
			propertyItem.setUniqueInGlobal(Boolean.valueOf(uniGlAtt.getValue()));
		}
		Attribute uniPaAtt = param.attribute("unique-in-parent");
		if (uniPaAtt != null) {
			propertyItem.setUniqueInParent(Boolean.valueOf(uniPaAtt.getValue()));
		}
		Attribute isExprAtt = param.attribute("is-expr");
		if (isExprAtt != null) {
			propertyItem.setIsExpr(Boolean.valueOf(isExprAtt.getValue()));
		}
		Attribute allowEmptyAtt = param.attribute("allow-empty");
		if (allowEmptyAtt != null) {
			propertyItem.setAllowEmpty(Boolean.valueOf(allowEmptyAtt.getValue()));
		}
		Attribute isDataRefAtt = param.attribute("data-ref");
		if (isDataRefAtt != null) {
			propertyItem.setDataRef(Boolean.valueOf(isDataRefAtt.getValue()));
		} else {
			if ("bind-ref".equals(paramName)) {
				propertyItem.setDataRef(true);
			}
		}
		if ("booleanList".equals(editorRef)) {
			String type = propertyItem.getDataType();
			if (type == null || "".equals(type)) {
				propertyItem.setDataType("boolean");
			}
		}
		propertyItem.setEnumValue(param.attributeValue("enum-values"));

		Attribute refTypeAtt = param.attribute("ref-type");
		if (refTypeAtt != null) {
			propertyItem.setRefType(refTypeAtt.getValue());
		}
		Attribute refContextAtt = param.attribute("ref-context");
		if (refContextAtt != null) {
			propertyItem.setRefContext(refContextAtt.getValue());
		}
		Attribute checkupConditionAtt = param.attribute("checkup-condition");
		if (checkupConditionAtt != null) {
			propertyItem.setCheckupCondition(checkupConditionAtt.getValue());
		}
	}

	@SuppressWarnings("unchecked")
	public XuiElement getObjectElement(XuiElement xE) {
		if (this.getRootElement() == null) {
			return null;
		}
		if (xE.getName().equals("controlLabel"))
			return xE;
		Element label = (Element) XPathUtil.selectSingleNode(xE.getOriginElement().getParentNode(), "//*[local-name()='place' and @control='" + xE.getId()
				+ "']");
		if (label != null) {
			XuiElement oe = (XuiElement) label.getUserData("owerXuiElement");
			if (oe != null) {
				return oe;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public List<EventItem> getEventItemList(XuiElement xuiElement) {
		Set<String> includes = null;
		Set<String> excludes = null;
		if (xuiElement.isInnerComponent()) {
			XuiElement parentXuiElement = xuiElement.getParentElement();
			while (true) {
				if (parentXuiElement == null || "formControl".equals(parentXuiElement.getComponentType())) {
					break;
				}
				parentXuiElement = parentXuiElement.getParentElement();
			}
			if (parentXuiElement != null) {
				Attribute includePropertiesAtt = (Attribute) parentXuiElement.getConfigElement().selectSingleNode(
						"inner-component-config/item[@name='" + xuiElement.getName() + "']/@include-events");
				Attribute excludeEventsAtt = (Attribute) parentXuiElement.getConfigElement().selectSingleNode(
						"inner-component-config/item[@name='" + xuiElement.getName() + "']/@exclude-events");
				if (includePropertiesAtt != null) {
					includes = new HashSet<String>();
					excludes = new HashSet<String>();
					String includePropertiesStr = includePropertiesAtt.getValue();
					if (includePropertiesStr != null) {
						String[] splitedProperties = includePropertiesStr.split(",");
						for (String name : splitedProperties) {
							includes.add(name);
						}
					}
				}

				if (excludeEventsAtt != null) {
					excludes = new HashSet<String>();
					String excludePorpertiesStr = excludeEventsAtt.getValue();
					if (excludePorpertiesStr != null) {
						String[] splitedProperties = excludePorpertiesStr.split(",");
						for (String name : splitedProperties) {
							excludes.add(name);
						}
					}
				}
			}
		}
		List<EventItem> eventItemList = new ArrayList<EventItem>();
		List<org.dom4j.Element> paramConfigNodes = null;
		org.dom4j.Element configE = xuiElement.getConfigElement();
		if (configE != null) {
			org.dom4j.Element eventsE = configE.element("events");
			if (eventsE == null) {
				return eventItemList;
			}
			paramConfigNodes = eventsE.selectNodes(".//event");
			if (paramConfigNodes == null || paramConfigNodes.size() == 0) {
				paramConfigNodes = new ArrayList<org.dom4j.Element>();
			}
			String groupName = "";
			for (org.dom4j.Element paramC : paramConfigNodes) {
				groupName = "";
				if (paramC.getParent().getName().equals("group")) {
					groupName = paramC.getParent().attributeValue("name");
				}
				if ((includes != null && !includes.contains(paramC.attributeValue("name"))) || (excludes != null && excludes.contains(paramC.attributeValue("name")))) {
					continue;
				}
				EventItem eventItem = new EventItem();
				eventItem.setOwerElement(xuiElement);
				eventItem.setGroupName(groupName);
				eventItem.setName(paramC.attributeValue("name"));
				eventItem.setText(paramC.attributeValue("text"));
				eventItem.setValue(paramC.attributeValue("value"));
				eventItem.setTemplateName(paramC.attributeValue("template-name"));
				eventItem.setDisplayName(paramC.attributeValue("display-name"));
				eventItem.setRequired("true".equals(paramC.attributeValue("required")));
				String xid = xuiElement.getProperyValue("xid");
				if (xuiElement.getXuiDataModel().isExtend() && (xid == null || xid.equals("")))
					eventItem.setEnabled(false);
				
				eventItem.setScript("true".equals(paramC.attributeValue("is-script")));
				eventItem.setParameters(paramC.attributeValue("parameters"));
				// html components always get the "html" type; others use the configured type,
				// defaulting to "callback", which loadEventItems may later turn into a script
				// event.
				if ("html".equals(configE.attributeValue("component-type"))) {
					eventItem.setType("html");
				} else {
					eventItem.setType(CommonUtil.isEmpty(paramC.attributeValue("type")) ? "callback" : paramC.attributeValue("type"));
				}
				String condition = paramC.attributeValue("enabled-condition");
				if (!CommonUtil.isEmpty(condition)) {
					eventItem.setEnabledCondition(condition);
				} else {
					org.dom4j.Element pp = paramC.getParent();
					if (pp != null) {
						eventItem.setEnabledCondition(pp.attributeValue("enabled-condition"));
					}
				}
				eventItemList.add(eventItem);

			}
		}
		return eventItemList;
	}

	/**
	 * 填充PropertyItem的属性编辑器属性
	 * 
	 * @param propertyItem
	 * @param configElement
	 * @param editorRef
	 * @param configElementRoot
	 */
	@SuppressWarnings("unchecked")
	private void fillEditorConfig(PropertyItem propertyItem, org.dom4j.Element configElement, String editorRef, org.dom4j.Element configElementRoot) {
		org.dom4j.Element pEelement = (org.dom4j.Element) configElement.selectSingleNode("property-editors/property-editor[@name='" + editorRef + "']");
		if (pEelement == null) {
			pEelement = designerConfig.getCommonEditor(editorRef);
		}
		if (pEelement == null)
			pEelement = (org.dom4j.Element) configElementRoot.selectSingleNode("property-editors/property-editor[@name='" + editorRef + "']");
		if (pEelement != null) {
			if ("list".equals(pEelement.attributeValue("type"))) {
				propertyItem.setListEditorConfig(pEelement);
			} else {
				propertyItem.setDlgEditorConfig(pEelement);
			}
		}
	}

	public void setOnlyShowNotNullProperty(boolean onlyShowNotNullProperty) {
		this.onlyShowNotNullProperty = onlyShowNotNullProperty;
	}

	public XuiElement getRootElement() {
		return this.rootElement;
	}


	/**
	 * Ignored while initModel runs, so parsing never marks the model dirty.
	 */
	public void setDirty(boolean b) {
		if (!isInit)
			this.dirty = b;
	}


	public String getXuiFilePath() {
		return this.filePath;
	}

	public void suspendEvent() {
		this.eventSuspended = true;
	}

	public void resumeEvent() {
		this.eventSuspended = false;
	}

	public void addXuiDataChangedListener(XuiDataModelChangedListener listener) {
		this.listeners.add(listener);
	}

	public void removeXuiDataChangedListener(XuiDataModelChangedListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Dispatches over a copy, so listeners can add or remove listeners while handling an event.
	 */
	public void fireEvent(XuiDataModelChangedEvent event) {
		if (this.eventSuspended) {
			return;
		}
		List<XuiDataModelChangedListener> l = new ArrayList<XuiDataModelChangedListener>();
		l.addAll(this.listeners);
		for (XuiDataModelChangedListener listener : l) {
			listener.xuiDataModelChanged(event);
		}
	}

	public boolean isDirty() {
		return this.dirty;
	}

	/**
	 * 修改所有的具有idref属性的值
	 */
	public void updateIdRef(String oldid, String newId) {
		XuiElement rootElement = this.getRootElement();
		if (rootElement != null && oldid != null && !"".equals(oldid)) {
			rootElement.updateChildIdRef(oldid, newId);
		}
	}

	/**
	 * @return 当前文件所处模块的相对路径，如本文件的路径为 /UI2/lg/modules/flow/flow.w 则模块名称为
	 *         /lg/modules/flow
	 */
	public String getModuleName() {
		String path = filePath.replaceAll("\\\\", "/");
		File modulePath = new File(path);
		if (modulePath.isFile()) {
			modulePath = modulePath.getParentFile();
			path = modulePath.getPath().replace("\\", "/");
		}
		String rootPath = StudioConfig.getRootPath(path);
		rootPath = rootPath.replaceAll("\\\\", "/").trim();
		if (path.startsWith(rootPath)) {
			return path.substring(rootPath.length());
		} else {
			ConsoleView.println("路径" + filePath + "不属于UI,basePath:" + rootPath);
			return "";
		}
	}

	/**
	 * 获取逻辑的Id值
	 * 
	 * @param prefix
	 *          id前缀
	 */
	public String genaId(String prefix) {
		int index = prefix.lastIndexOf("#");
		if (index != -1) {
			prefix = prefix.substring(index + 1);
		} else {
			index = prefix.lastIndexOf("/");
			if (index != -1) {
				prefix = prefix.substring(index + 1);
			}
		}
		index = prefix.indexOf("(");
		if (index != -1) {
			prefix = prefix.substring(0, index);
		}

		int idcount = parentPathList.size();// 父路径的个数，即父路径层次
		Integer icounter = genIdCounters.get(prefix);
		if (icounter == null) {
			icounter = 0;
		}
		icounter++;
		genIdCounters.put(prefix, icounter);
		String id = prefix + icounter;
		if (idcount > 0) { // 继承后的组件id将在后面添加继承级数，如label1_2
			id += "_" + idcount;
		}
		id = id.replace("(", "_").replace(")", "").replace(" ", "");
		if (!existId(id)) {
			return id;
		} else {
			return genaId(prefix);
		}

	}

	/**
	 * Renders the element and its subtree as design-view markup with d_selectable, d_id and, when
	 * known, componentName on every tag.
	 */
	public String parseLayout(XuiElement xuie) {
		StringBuffer globeSB = new StringBuffer();
		parseLayout(xuie.getOriginElement(), globeSB);
		return globeSB.toString();
	}

	public void parseLayout(Element e, StringBuffer sb) {
		parseLayout(e, sb, true);
	}

	public void parseLayout(Element e, StringBuffer sb, boolean isDesign) {
		if (e == null)
			return;
		// Without design-id user data, d_id is written as the text "null".
		Object componentId = e.getUserData("designId"); // xui的元素id
		String didStr = " d_id=\"" + componentId + "\"";
		org.dom4j.Element component = (org.dom4j.Element) e.getUserData("componentConfig");
		if (component != null && !"default".equals(component.attributeValue("name"))) { // "default"
																																										// xui标签类型所对应组件
			didStr += " componentName=\"" + component.attributeValue("name") + "\" ";
		}
		NamedNodeMap nmap = e.getAttributes();
		int len = nmap.getLength();
		sb.append("<" + W3cDocumentHelper.getLocalName(e) + " d_selectable='" + isDesign + "' " + didStr + " ");
		if (len != 0) {
			for (int i = 0; i < len; i++) {
				Node attrNode = nmap.item(i);
				// Namespace declarations, values containing double quotes, and namespaced
				// attributes are skipped.
				if (attrNode.getNodeName().startsWith("xmlns:"))// 去掉namespace属性
					continue;
				// 处理attributes的内容替换掉html标签
				String attrVal = attrNode.getNodeValue();
				if (attrVal.indexOf("\"") != -1) // 去掉存在双引号的属性
					continue;
				if (attrNode.getNamespaceURI() != null)
					continue;
				sb.append(W3cDocumentHelper.getLocalName(attrNode) + "=\"" + escapeXml(attrNode.getNodeValue()) + "\" ");
			}
		}
		NodeList children = e.getChildNodes();
		int childLen = children.getLength();
		// Only an element with no child nodes at all is self-closed; whitespace-only children
		// still produce an open and close tag.
		if (childLen == 0) {
			sb.append("/>");
		} else {
			sb.append(">");
			for (int i = 0; i < childLen; i++) {
				Node child = children.item(i);
				int type = child.getNodeType();
				if (type == 1) {
					parseLayout((Element) child, sb, isDesign);
				} else if (type == 3) {
					String text = child.getNodeValue();
					if ("".equals(text.trim())) {
						continue;
					} else {
						sb.append(escapeXml(child.getNodeValue()));
					}
				} else if (type == 4) {
					// Consecutive CDATA sections are joined, trimmed and have their angle brackets
					// escaped. Stepping i back makes the outer loop's increment revisit the first
					// non-CDATA node.
					StringBuffer cd = new StringBuffer();
					for (; i < childLen; i++) {
						Node cdNode = children.item(i);
						if (cdNode.getNodeType() != 4) {
							--i;
							break; // 保证之前的先结束
						}
						cd.append(cdNode.getNodeValue());
					}
					sb.append(cd.toString().trim().replace("<", "&lt;").replace(">", "&gt;"));
				}
			}
			sb.append("</" + W3cDocumentHelper.getLocalName(e) + ">");
		}
	}

	/**
	 * 过滤关键的xml字符
	 * 
	 * @return
	 */
	private String escapeXml(String xmlStr) {
		xmlStr = xmlStr.replace("&", "&amp;");
		xmlStr = xmlStr.replace("<", "&lt;");
		xmlStr = xmlStr.replace(">", "&gt;");
		xmlStr = xmlStr.replace("\'", "&apos;");
		xmlStr = xmlStr.replace("\"", "&quot;");
		return xmlStr;
	}

	/**
	 * Moves every selected element relative to the source and destination found by design id.
	 * position and the template arguments are not used here, and an empty source id does nothing.
	 */
	public void changeLocation(List<XuiElement> selectedElementList, String srcElementDesignID, String dstElementDesignID, String position, String templateName,
			String templateContent) {
		if (!(srcElementDesignID != null && !srcElementDesignID.equals(""))) {
			return;
		}

		LogUtil.debug("开始移动组件元素......");
		XuiElement srcElement = findElementByDesignId(this.getRootElement(), srcElementDesignID);
		XuiElement dstElement = findElementByDesignId(this.getRootElement(), dstElementDesignID);

		for (XuiElement e : selectedElementList) {
			moveElement(e, srcElement, dstElement);
		}
	}

	/**
	 * With a target, the element goes just before it, in both the tree and the source's DOM.
	 * Without one, it is appended to the source.
	 */
	private void moveElement(XuiElement ele, XuiElement srcEle, XuiElement targetEle) {
		ele.removeFromParent();
		if (ele != null) {
			if (targetEle != null) {
				int index = targetEle.getParentElement().indexOfChild(targetEle);
				targetEle.getParentElement().addChild(index, ele);
				/**
				 * 将节点移动到指定节点前面
				 */
				srcEle.getOriginElement().insertBefore(ele.getOriginElement(), targetEle.getOriginElement());
			} else {
				srcEle.getOriginElement().appendChild(ele.getOriginElement());
				ele.setParentElement(srcEle);
			}
		}

	}

  public String getPropertyValue(IDesignerElement ide, String key) {
    return getPropertyValue((XuiElement)ide, key);
  }    
  /**
   * Drops references to the documents, components, designer and config so they can be collected,
   * and disposes the tree and the designer. The final undo clear requires that setDesigner was
   * called.
   */
  public void dispose(){
    defaultComponent = null;
    if(componentCache!=null){
      componentCache.clear();
      componentCache=null;
    }
    if(listeners!=null){
      listeners.clear();
    }
    elementDiffs = null;
    extendClassLoader = null;
    if(rootElement!=null){
      rootElement.dispose();
    }
    parentDoc = null;
    xmlDoc = null;
    originalDoc = null;
    defaultComponent = null;
    rootElement = null;
    if(designer!=null){
      designer.dispose();
    }
    designer = null;
    extendClassLoader = null;
    defaultComponent = null;
    designerConfig = null;
    if(genIdCounters!=null)genIdCounters.clear();
    genIdCounters = null;
    elementDiffs = null;
    listeners.clear();
    undoRedoManager.clear();
  }
  /**
   * Returns the properties registered with depend-on for this owner and bean, or null when none
   * was registered.
   */
  public Set<String> getPropertysWhichDepend(String ownerName,String beanName){
     return dependMap.get(ownerName+"-"+beanName);
  }
}
