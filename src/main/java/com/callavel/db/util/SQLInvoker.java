/*
 * Runs SQL on a caller-supplied connection, either one statement or a batch. While the static
 * donnotExecute flag is set, it instead only records each statement in the shared sqlCollections
 * list. Every executing path closes its Statement in finally and wraps failures in
 * SQLExecuteException, carrying the SQL or a fixed batch message.
 */
package com.callavel.db.util;

import com.callavel.db.model.exception.SQLExecuteException;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SQLInvoker {
	/**
	 * Global switch read by every method; when true nothing reaches the database and the results
	 * are 0, null or false.
	 */
	public static boolean donnotExecute = false;
	/**
	 * Accumulates statements across all calls while collecting; nothing here clears it.
	 */
	public static List<String> sqlCollections = new ArrayList<String>();
	
	public static int executeUpdate(Connection con,String sql) throws Exception{
		if(donnotExecute){
			sqlCollections.add(sql);
			return 0;
		}else{
			Statement statement = null;
			int result = 0;
			try {
				System.out.println("SQLInvoker.executeUpdate:"+sql);
				statement = con.createStatement();
				result = statement.executeUpdate(sql);
				
			} catch (Exception e) {
				throw new SQLExecuteException(e,sql);
			}finally{
				StatementUtil.close(statement);
			}
			return result;
		}		
	}
	
	public static int[] executeBath(Connection con,String[] sqls) throws Exception{
		if(donnotExecute){
			Collections.addAll(sqlCollections, sqls);
	       return null;
		}else{
			Statement statement = null;
			try {
				statement = con.createStatement();
				for(String sql:sqls){
					// Null and whitespace-only entries are skipped, so the returned counts array
					// can be shorter than sqls; for example, three entries with one blank give two
					// counts.
					if(sql!=null && !sql.trim().equals("")){
						statement.addBatch(sql);
					}
				}
				return statement.executeBatch();
			 } catch(Exception ex) {
				 throw new SQLExecuteException(ex,"批处理SQL异常");
			 } finally {
				StatementUtil.close(statement);
			 } 	
		}
		
	}
	
	public static int[] executeBath(Connection con,List<String> sqls) throws Exception{
		if(donnotExecute){
			sqlCollections.addAll(sqls);
	       return null;
		}else{
			Statement statement = null;
			try {
				statement = con.createStatement();
				for(String sql:sqls){
					if(sql!=null && !sql.trim().equals("")){
						statement.addBatch(sql);
					}
				}
				return statement.executeBatch();
			 } catch(Exception ex) {
				 throw new SQLExecuteException(ex,"批处理SQL异常");
			 } finally {
				StatementUtil.close(statement);
			 } 	
		}
		
	}
	
	public static boolean execute(Connection con,String sql) throws Exception{
		if(donnotExecute){
			sqlCollections.add(sql);
			return false;
		}else{
			boolean hasFailed = false;
			Statement statement = null;
			try {
				System.out.println("SQLInvoker.execute:"+sql);
				statement = con.createStatement();
				statement.execute(sql);
			} catch (Exception e) {
				hasFailed = true;
				throw new SQLExecuteException(e,sql);
			}finally{
				StatementUtil.close(statement);
			}
			// Reached only when execute did not throw, so a normal return is always true.
			return !hasFailed;
		}
		
	}
}
