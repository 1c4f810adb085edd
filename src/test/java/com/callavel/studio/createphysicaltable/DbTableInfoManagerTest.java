package com.callavel.studio.createphysicaltable;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.util.StudioConfig;

import java.io.File;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 从样例模块/demo/data的mapping生成建表信息：概念、关系、mapping都要解析对。
 * DbTableInfoManager经LogUtil写插件日志，要在插件运行时(工作台中)执行
 */
public class DbTableInfoManagerTest {

	@BeforeClass
	public static void useSample() {
		System.setProperty("user.dir", new File("sample/studio").getAbsolutePath());
	}

	@Test
	public void tablesOfDataModel() throws Exception {
		Assume.assumeNotNull(StudioPlugin2.getDefault());
		String biz = StudioConfig.getBIZPath();
		String xml = new DbTableInfoManager(biz + "/demo/data", biz).getDbTableInfo();

		assertTrue(xml, xml.startsWith("<database jndi=\"java:comp/env/demo\""));
		// 写了mapping的概念：映射的字段，长度取has-relation的，其余关系用默认字段
		assertTrue(xml, xml.contains("<table oldTableName=\"DEMO_ORDER\" newTabelName=\"DEMO_ORDER\" remarks=\"订单\""));
		assertTrue(xml, xml.contains("<column oldColumnName=\"fID\" newColumName=\"fID\" typeName=\"String\" columnSize=\"100\""));
		assertTrue(xml, xml.contains("<column oldColumnName=\"FNO\" newColumName=\"FNO\" typeName=\"String\" columnSize=\"32\" decimalDigits=\"\""
				+ " isPrimaryKey=\"false\" notNull=\"true\" unique=\"false\" remarks=\"单号\""));
		assertTrue(xml, xml.contains("<column oldColumnName=\"fAmount\" newColumName=\"fAmount\" typeName=\"Decimal\" columnSize=\"18\" decimalDigits=\"2\""));
		assertTrue(xml, xml.contains("<column oldColumnName=\"FCUSTOMER\""));
		assertTrue(xml, xml.contains("<index name=\"IDX_DEMO_ORDER_NO\" type=\"unique\" fields=\"FNO\"/>"));
		// 只有store的概念：默认mapping
		assertTrue(xml, xml.contains("<table oldTableName=\"DEMO_Customer\""));
		assertTrue(xml, xml.contains("<index name=\"IDX_DEMO_CUSTOMER_FCODE\" type=\"UNIQUE\" fields=\"fCode\"/>"));
		assertFalse(xml, xml.contains("oldColumnName=\"fNo\""));
	}
}
