/*
 * Loads the sample demo mapping file into MappingDataModel and checks what it reads, then edits
 * through the model and checks the edits reached the underlying DOM. A field mapping's
 * ownerElement user data points at its XML item element, which is how the edits are traced. Each
 * test loads a fresh model from the file, so edits in one test do not carry into the other.
 */
package com.callavel.studio.ui.editors.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.callavel.design.model.element.Concept;
import com.callavel.design.model.element.FieldMapping;
import com.callavel.design.model.element.Mapping;
import com.callavel.design.model.element.RelationAdapter;
import com.callavel.design.model.element.Table;
import com.callavel.studio.util.StudioConfig;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * mapping设计器的数据模型：读样例mapping文件，修改后写回DOM
 */
public class MappingDataModelTest {

	@BeforeClass
	public static void useSample() {
		// Sets user.dir before any test so StudioConfig resolves the BIZ path under the sample
		// studio.
		System.setProperty("user.dir", new File("sample/studio").getAbsolutePath());
	}

	private MappingDataModel load() {
		// Builds a new model on each call, so each test starts from the unedited file.
		return new MappingDataModel(StudioConfig.getBIZPath() + "/demo/data/demo.mapping.m", false);
	}

	@Test
	public void readsMappingFile() {
		MappingDataModel model = load();
		assertEquals("/demo/data", model.getOwnerModelName());
		// Two stores are read, with DEMO_Customer first.
		assertEquals(2, model.getStoreList().size());
		assertEquals("DEMO_Customer", model.getStoreList().get(0).getName());
		Mapping mapping = model.findMappingByName("DEMO_Order");
		Table table = mapping.getOwnerTable();
		assertEquals("DEMO_ORDER", table.getName());
		// The table's key maps to field fID, separate from its item field mappings.
		assertEquals("fID", table.getKey().getField());
		assertEquals("FCUSTOMER", table.getFieldMappingByRelation("fCustomer").getField());
		// The table holds two item mappings, so the fAmount mapping added in the other test is not
		// in this file.
		assertEquals(2, table.getFieldMappingList().size());
		assertEquals("FNO", table.getIndexList().get(0).getFields());
		// Lookup by relation name returns a list; fNo is mapped once.
		assertEquals(1, model.findRelationByName("fNo").size());
		// 概念和关系来自mapping所在模型包含的本体，has-relation改写关系的定义
		Concept concept = model.getOwnerModel().findConcept(mapping.getConcept());
		assertEquals("订单", concept.getLabelTextByLang("zh_CN"));
		RelationAdapter no = concept.getHasRelation("fNo").getRelationAdapter();
		// Size comes back as an Integer, 32, so it is compared boxed.
		assertEquals(Integer.valueOf(32), no.getSize());
		assertEquals("String", no.getDataType());
		assertTrue(no.isRequired());
		assertEquals("DEMO_Customer", concept.getHasRelation("fCustomer").getRelationAdapter().getDataType());
	}

	@Test
	public void editsGoBackToDocument() {
		MappingDataModel model = load();
		// addFieldMapping works on the current table, so the current mapping and table are set
		// first.
		model.setCurrentMapping(model.findMappingByName("DEMO_Order"));
		model.setCurrentTable(model.getCurrentMapping().getOwnerTable());
		FieldMapping fm = model.addFieldMapping("fAmount", "FAMOUNT", "Decimal");
		// The new mapping's XML element is reached through its ownerElement user data.
		Element item = (Element) fm.getUserData("ownerElement");
		assertEquals("item", item.getNodeName());
		assertEquals("FAMOUNT", item.getAttribute("field"));
		// The new item is attached under the DEMO_ORDER table element.
		assertEquals("DEMO_ORDER", ((Element) item.getParentNode()).getAttribute("name"));

		// Renaming a relation rewrites the relation attribute of the item that maps it, here the
		// FNO item.
		model.modifyRelationName("fNo", "fCode");
		Element no = (Element) model.getCurrentTable().getFieldMappingByField("FNO").getUserData("ownerElement");
		assertEquals("fCode", no.getAttribute("relation"));

		// Deleting the mapping removes it from the model lookups and from the document.
		model.deleteMapping("DEMO_Order");
		assertNull(model.findMappingByName("DEMO_Order"));
		// One store element is left and no mapping element remains.
		assertEquals(1, model.getXmlDocument().getElementsByTagName("store").getLength());
		assertEquals(0, model.getXmlDocument().getElementsByTagName("mapping").getLength());
		// The edits mark the model dirty.
		assertTrue(model.isDirty());
	}
}
