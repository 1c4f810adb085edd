/*
 * Reads the sample studio's demo module through ModelDataSourceManager and checks the names,
 * labels and types in the returned data sets. Each test renders one field of every record, in
 * record order, into a list of strings, so the expected lists fix both the content and the order
 * the manager returns.
 */
package com.callavel.studio.data;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 设计器取模型数据的数据集：样例模块的概念关系、动作、过程和流程
 */
public class ModelDataSourceManagerTest {

	@BeforeClass
	public static void useSample() {
		// Points user.dir at the sample studio before any test reads the model data.
		System.setProperty("user.dir", new File("sample/studio").getAbsolutePath());
	}

	private static List<String> column(List<DataRecord> records, String field) {
		List<String> values = new ArrayList<String>();
		// String.valueOf turns null into "null" and booleans into "true" or "false", so every
		// field compares as text.
		for (DataRecord r : records)
			values.add(String.valueOf(r.getValue(field)));
		return values;
	}

	@Test
	public void relationsOfConcept() {
		DataSet ds = ModelDataSourceManager.getHasRelationDataSet("/demo/data", "DEMO_Order");
		assertEquals("[fNo, fCustomer, fAmount, fCreateTime]", column(ds.getDataRecords(), "alias").toString());
		assertEquals("[单号, 客户, 金额, 创建时间]", column(ds.getDataRecords(), "label").toString());
		// A relation typed by another concept reports that concept's name, here DEMO_Customer, as
		// its data type.
		assertEquals("[String, DEMO_Customer, Decimal, DateTime]", column(ds.getDataRecords(), "data-type").toString());
	}

	@Test
	public void actionsAndProcedures() {
		DataSet actions = ModelDataSourceManager.getActionDataSet("/demo/logic/action");
		assertEquals("[queryOrderAction, saveOrderAction]", column(actions.getDataRecords(), "name").toString());
		assertEquals("[查询订单, 保存订单]", column(actions.getDataRecords(), "label").toString());
		DataSet procedures = ModelDataSourceManager.getProcedureDataSet("/demo/logic/action");
		assertEquals("[demoQueryProcedure, demoSaveProcedure]", column(procedures.getDataRecords(), "name").toString());
		// The params set lists the action's parameters by name; saveOrderAction has one, data.
		DataSet params = ModelDataSourceManager.getActionParamsDataSet("/demo/logic/action", "saveOrderAction");
		assertEquals("[data]", column(params.getDataRecords(), "name").toString());
	}

	@Test
	public void conceptsOfActionQuery() {
		DataSet ds = ModelDataSourceManager.getRelationsOfActionMainConcept("/demo/logic/action", "queryOrderAction");
		// The action's main-concept relations come back followed by customerName, five records in
		// all.
		assertEquals("[fNo, fCustomer, fAmount, fCreateTime, customerName]", column(ds.getDataRecords(), "alias").toString());
		// Only the first record, fNo, is flagged required.
		assertEquals("[true, false, false, false, false]", column(ds.getDataRecords(), "required").toString());
		DataSet main = ModelDataSourceManager.getMainConceptOfAction("/demo/logic/action", "queryOrderAction");
		assertEquals("[DEMO_Order]", column(main.getDataRecords(), "name").toString());
	}

	@Test
	public void processesOfModel() {
		DataSet ds = ModelDataSourceManager.getProcessTreeDataSet("/demo/process/order");
		// The tree's first record is the module itself, named by its model path, with its
		// processes as child records.
		DataRecord module = ds.getDataRecords().get(0);
		assertEquals("/demo/process/order", module.getValue("name"));
		assertEquals("[orderProcess]", column(module.getChildList(), "name").toString());
	}
}
