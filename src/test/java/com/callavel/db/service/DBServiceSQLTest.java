/*
 * Checks the SQL text that each database service generates for create table and modify column,
 * with SQLInvoker switched to collect statements instead of running them, so no database is
 * needed. Setup and teardown flip the shared static flag and clear the shared static list around
 * each test. assertCreateTable picks the service from a JDBC URL, checks its class, builds the
 * same three-column table and compares the collected statements exactly and in order.
 */
package com.callavel.db.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.callavel.db.model.Table;
import com.callavel.db.model.TableColumn;
import com.callavel.db.model.TablePKColumn;
import com.callavel.db.util.SQLInvoker;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 各数据库服务建表生成的SQL（SQLInvoker.donnotExecute：只收集SQL，不连数据库）
 */
public class DBServiceSQLTest {

	@Before
	public void collectOnly() {
		// Static state shared by every service, so it must be set before any service call and
		// reset afterwards so other tests run statements for real.
		SQLInvoker.donnotExecute = true;
		SQLInvoker.sqlCollections.clear();
	}

	@After
	public void reset() {
		SQLInvoker.donnotExecute = false;
		SQLInvoker.sqlCollections.clear();
	}

	private Table demoTable() {
		Table table = new Table();
		table.setTableName("SA_DEMO");
		table.setRemarks("演示");
		// Empty default and empty remark produce no DEFAULT or COMMENT text in any expected
		// statement below.
		table.getColumns().add(column("ID", "VARCHAR", 32, 0, true, "", ""));
		// A non-empty default is written quoted as DEFAULT 'none' by every service.
		table.getColumns().add(column("NAME", "VARCHAR", 100, 0, false, "none", "名称"));
		// Size 10 and digits 2 are written as DECIMAL(10,2).
		table.getColumns().add(column("AMOUNT", "DECIMAL", 10, 2, false, "", ""));
		TablePKColumn pk = new TablePKColumn();
		pk.setColumnName("ID");
		table.getPkColumns().add(pk);
		return table;
	}

	private TableColumn column(String name, String type, int size, int digits, boolean notNull, String defaultValue, String remarks) {
		TableColumn col = new TableColumn();
		col.setColumnName(name);
		col.setTypeName(type);
		col.setColumnSize(size);
		col.setDecimalDigits(digits);
		col.setNotNull(notNull);
		col.setDefaultValue(defaultValue);
		col.setRemarks(remarks);
		return col;
	}

	private void assertCreateTable(String url, Class serviceClass, String... sqls) throws Exception {
		// Cleared per call so each assertion sees only the statements of its own service.
		SQLInvoker.sqlCollections.clear();
		IDBService service = AbstractDBService.getService(url);
		assertTrue(url, serviceClass.isInstance(service));
		// Passes null as the first argument; the test expects this to work in collect-only mode.
		service.createTable(null, demoTable());
		assertEquals(Arrays.asList(sqls), SQLInvoker.sqlCollections);
	}

	@Test
	public void createTableSQLOfEachDatabase() throws Exception {
		// MySQL puts the column remark inline as COMMENT and emits nothing for the table remark.
		assertCreateTable("jdbc:mysql://localhost:3306/x5", MySQLServiceDBService.class,
				"CREATE TABLE SA_DEMO(ID VARCHAR(32) NOT NULL,NAME VARCHAR(100) DEFAULT 'none' COMMENT '名称',AMOUNT DECIMAL(10,2), PRIMARY KEY(ID))");
		// Oracle writes remarks as separate statements: the table comment first, then each column
		// comment.
		assertCreateTable("jdbc:oracle:thin:@localhost:1521:orcl", OracleDBService.class,
				"CREATE TABLE SA_DEMO(ID VARCHAR(32) NOT NULL,NAME VARCHAR(100) DEFAULT 'none',AMOUNT DECIMAL(10,2), PRIMARY KEY(ID))",
				"COMMENT ON TABLE SA_DEMO IS '演示'",
				"COMMENT ON COLUMN SA_DEMO.NAME IS '名称'");
		// DB2 names the key constraint PK_ plus the table name, here PK_SA_DEMO, and emits no
		// remarks.
		assertCreateTable("jdbc:db2://localhost:50000/x5", DB2DBService.class,
				"CREATE TABLE SA_DEMO(ID VARCHAR(32) NOT NULL,NAME VARCHAR(100) DEFAULT 'none',AMOUNT DECIMAL(10,2), CONSTRAINT PK_SA_DEMO PRIMARY KEY(ID))");
		// SQL Server emits an extended property for the column remark only; the table remark is
		// not written.
		assertCreateTable("jdbc:jtds:sqlserver://localhost:1433/x5", SQLServerDBService.class,
				"CREATE TABLE SA_DEMO(ID VARCHAR(32) NOT NULL,NAME VARCHAR(100) DEFAULT 'none',AMOUNT DECIMAL(10,2), PRIMARY KEY(ID))",
				"EXECUTE sp_addextendedproperty N'MS_Description', '名称', N'user', N'dbo', N'table', N'SA_DEMO', N'column', N'NAME'");
	}

	@Test
	public void modifyColumnKeepsNotNullAndQuotesRemarks() throws Exception {
		// Old and new columns are both NOT NULL; only size grows from 100 to 200 and the remark
		// changes.
		TableColumn oldColumn = column("NAME", "VARCHAR", 100, 0, true, "", "名称");
		// The single quote in the new remark must come back doubled, as '' inside the SQL string.
		TableColumn newColumn = column("NAME", "VARCHAR", 200, 0, true, "", "客户's 名称");
		AbstractDBService.getService("jdbc:mysql://localhost:3306/x5").modifyColumn(null, null, "SA_DEMO", oldColumn, newColumn);
		AbstractDBService.getService("jdbc:jtds:sqlserver://localhost:1433/x5").modifyColumn(null, null, "SA_DEMO", oldColumn, newColumn);
		// The list holds both calls' statements in call order; the SQL Server statement carries no
		// remark.
		assertEquals(Arrays.asList("ALTER TABLE SA_DEMO MODIFY NAME VARCHAR(200) NOT NULL COMMENT '客户''s 名称'",
				"ALTER TABLE SA_DEMO ALTER COLUMN NAME VARCHAR(200) NOT NULL"), SQLInvoker.sqlCollections);
	}
}
