/*
 * Derives D2O mapping descriptions from reverse-generated table-to-concept relations: many-to-one
 * (a concept spread over several tables), one-to-many (a table split into several concepts by a
 * discriminator column) and one-to-one (a table with a single concept). Each public method walks
 * the shared table-keyed map, reads key flags and field-to-relation pairs from each concept's
 * relation DataSet, and marks every table column outside those fields as ignored. Column lists
 * come from the database definition held by the D2oManager, so setD2oManager must be called before
 * any of the three analyses.
 */
package com.callavel.studio.wizard.config;

import com.callavel.d2o.database.Column;
import com.callavel.d2o.database.Table;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 反向生成D2O的映射分析器
 *
 */
public class ReverseOntologyAnalyzer {
	/**
	 * Keyed by table name; a null value means the table is skipped by every analysis.
	 */
	private Map<String, ReverseOntology> reverseOntologies;
	/**
	 * Left unset by the constructor; tableColumnNames dereferences it.
	 */
	private D2oManager d2oManager;
	
	public ReverseOntologyAnalyzer(Map<String, ReverseOntology> reverseOntologies, D2oConfigModel d2oCfgModel) {
		this.reverseOntologies = reverseOntologies;
	}
	
	//多对一：一个概念对应多个表
	public Map<String, ManyToOne> getManyToOneMap(){
		// Concept name to its tables, in first-seen order; each table/concept pair gets its own
		// ManyToOneTable.
		Map<String, ManyToOne> _mto = new LinkedHashMap<String, ManyToOne>();
		for (String tblName : reverseOntologies.keySet()) {
			ReverseOntology ro = reverseOntologies.get(tblName);
			if (ro == null) continue;
			Map<String, DataSet> relMap = ro.getRelationMap();
			for (String cptName : relMap.keySet()) {
				ManyToOneTable mtot = new ManyToOneTable();// 表的每个概念一个映射
				mtot.setTable(tblName);
				if (_mto.containsKey(cptName)){
					_mto.get(cptName).addTableMap(tblName, mtot);
					mtot.setConcept(cptName);
					DataSet ds = relMap.get(cptName);
					for (DataRecord dr : ds.getData()) {
						String fieldName = dr.getString("fieldName");
						String relName = dr.getString("relName");
						// Boolean.valueOf yields true only for "true" in any case, so a missing or
						// other flag makes the field an ordinary column mapping.
						boolean isPk = Boolean.valueOf(dr.getString("isPk"));
						if (isPk){
							mtot.addPrimaryKey(fieldName);
						}else{
							mtot.addColMap(fieldName, relName);
						}	
					}
				}else{
					ManyToOne mto = new ManyToOne();
					_mto.put(cptName, mto);
					mto.addTableMap(tblName, mtot);
					mtot.setConcept(cptName);
					DataSet ds = relMap.get(cptName);
					for (DataRecord dr : ds.getData()) {
						String fieldName = dr.getString("fieldName");
						String relName = dr.getString("relName");
						boolean isPk = Boolean.valueOf(dr.getString("isPk"));
						if (isPk){
							mtot.addPrimaryKey(fieldName);
						}else{
							mtot.addColMap(fieldName, relName);
						}	
					}					
				}
				// Ignores are per concept: for table A with columns id,name,age and concept Person
				// relating id and name, only age is ignored.
				List<String> exclude = relFieldNames(ro, cptName);
				List<String> tblColumns = tableColumnNames(tblName);
				for (String col : tblColumns) {
					if (!exclude.contains(col)){
						mtot.addIgnore(col);
					}
				}
			}
		}
		
		/*
		 * 一对一的也在多对一映射中存在，删除掉
		 */
		for (Iterator<String> iter = _mto.keySet().iterator(); iter.hasNext();) {
			String key = iter.next();
			ManyToOne mto = _mto.get(key);
			// A concept found in only one table is a one-to-one case, so it is dropped; Person in
			// tables A and B (size 2) stays.
			int size = mto.getTableMap().values().size();
			if (size < 2){
				iter.remove();
			}
		}
		
		return _mto;
	}
	
	//一对多：一个表对应多个概念
	public List<OneToMany> getOneToManyList(){
		List<OneToMany> _otm = new ArrayList<OneToMany>();
		for (String tblName : reverseOntologies.keySet()) {
			ReverseOntology ro = reverseOntologies.get(tblName);
			if (ro == null) continue;
			// Tables need at least two concept records to count as one-to-many.
			if (ro.getCptDataset().getData().size() < 2) continue;//只有一个概念的情况不作为一对多分析
			
			OneToMany otm = new OneToMany();
			_otm.add(otm);
			otm.setTable(tblName);
			
			List<DataRecord> drList = ro.getCptDataset().getData();
			for (DataRecord dr : drList) {
				String cptName = dr.getString("cptName");
				String disColumn = dr.getString("disColumn");
				String disColumnType = dr.getString("disColumnType");
				String disColumnValue = dr.getString("disColumnValue");
				otm.addCptMap(cptName, disColumnValue);
				// Discriminator column and type are overwritten per record, so the last record's
				// values are kept; its value per concept goes to the concept map.
				otm.setDiscriminator(disColumn);
				otm.setDistype(disColumnType);
				if (!otm.getIgnores().contains(disColumn)){
					otm.addIgnore(disColumn);
				}
			}
			
			Map<String, DataSet> relMap = ro.getRelationMap();
			for (String cptName : relMap.keySet()) {
				DataSet ds = relMap.get(cptName);
				for (DataRecord dr : ds.getData()) {
					// Each non-key field gets a fresh one-entry map from this concept to the
					// relation name.
					Map<String, String> cptMap = new LinkedHashMap<String, String>();
					String fieldName = dr.getString("fieldName");
					String relName = dr.getString("relName");
					boolean isPk = Boolean.valueOf(dr.getString("isPk"));
					if (isPk){
						otm.addPrimaryKey(fieldName);
					}else{
						otm.addColMap(fieldName, cptMap);
						cptMap.put(cptName, relName);
					}					
				}
			}
			// Here a column is kept if any concept of the table relates it, unlike the per-concept
			// exclusion in getManyToOneMap.
			List<String> exclude = allRelFieldNames(ro);
			List<String> tblColumns = tableColumnNames(tblName);
			for (String col : tblColumns) {
				if (!exclude.contains(col) && !otm.getIgnores().contains(col)){
					otm.addIgnore(col);
				}
			}
		}
		return _otm;
	}
	
	//一对一:一个表对应单个概念
	public Map<String, OneToOne> getOneToOneMap(){
		Set<String> exist = new LinkedHashSet<String>();
		Map<String, OneToOne> _oto = new LinkedHashMap<String, OneToOne>();
		for (String tblName : reverseOntologies.keySet()) {
			ReverseOntology ro = reverseOntologies.get(tblName);
			if (ro == null) continue;
			// Only tables with exactly one concept record qualify.
			if (ro.getCptDataset().getData().size() != 1) continue;
			OneToOne oto = new OneToOne();
			oto.setTable(tblName);
			
			Map<String, DataSet> relMap = ro.getRelationMap();
			for (String cptName : relMap.keySet()) {
				// A concept already claimed by an earlier table is removed, so a concept shared by
				// two single-concept tables yields no one-to-one entry.
				if (_oto.containsKey(cptName)){
					_oto.remove(cptName);
					continue;
				}
				// On a third or later table with the same concept, exist still holds it, so the
				// concept stays out and this table's concept loop stops.
				if (exist.contains(cptName)) break;
				_oto.put(cptName, oto);
				oto.setConcept(cptName);
				DataSet ds = relMap.get(cptName);
				for (DataRecord dr : ds.getData()) {
					String fieldName = dr.getString("fieldName");
					String relName = dr.getString("relName");
					boolean isPk = Boolean.valueOf(dr.getString("isPk"));
					if (isPk){
						oto.addPrimaryKey(fieldName);
					}else{
						oto.addColMap(fieldName, relName);
					}	
				}				
				if (!exist.contains(cptName)){
					exist.add(cptName);
				}
			}
			List<String> exclude = allRelFieldNames(ro);
			List<String> tblColumns = tableColumnNames(tblName);
			for (String col : tblColumns) {
				if (!exclude.contains(col) && !oto.getIgnores().contains(col)){
					oto.addIgnore(col);
				}
			}
		}
		return _oto;
	}
	
	/**
	 * Distinct field names across all concepts of the table, in first-seen order.
	 */
	private List<String> allRelFieldNames(ReverseOntology ro){
		List<String> ls = new ArrayList<String>();
		Map<String, DataSet> relMap = ro.getRelationMap();
		for (Iterator<String> iter = relMap.keySet().iterator(); iter.hasNext();) {
			DataSet ds = relMap.get(iter.next());
			for (DataRecord dr : ds.getData()) {
				String fieldName = dr.getString("fieldName");
				if (!ls.contains(fieldName)){
					ls.add(fieldName);
				}
			}
		}
		return ls;
	}
	
	/**
	 * Same as allRelFieldNames but limited to one concept; an unknown concept gives an empty list,
	 * so every column would be ignored.
	 */
	private List<String> relFieldNames(ReverseOntology ro, String cptName){
		List<String> ls = new ArrayList<String>();
		Map<String, DataSet> relMap = ro.getRelationMap();
		for (Iterator<String> iter = relMap.keySet().iterator(); iter.hasNext();) {
			String key = iter.next();
			if (!key.equals(cptName)) continue;
			DataSet ds = relMap.get(key);
			for (DataRecord dr : ds.getData()) {
				String fieldName = dr.getString("fieldName");
				if (!ls.contains(fieldName)){
					ls.add(fieldName);
				}
			}
			break;
		}
		return ls;
	}
	
	/**
	 * Looks up the first table whose name matches exactly; no match returns an empty list, which
	 * leaves nothing ignored.
	 */
	private List<String> tableColumnNames(String tableName){
		List<String> ls = new ArrayList<String>();
		for (Table table : d2oManager.getD2oConverter().getDatabaseDefinition().getTables()) {
			if (!table.getName().equals(tableName)) continue;
			for (Iterator<?> it = table.getColumns().iterator(); it.hasNext();) {
				ls.add(((Column) it.next()).getName());
			}
			break;
		}
		return ls;
	}	

	public D2oManager getD2oManager() {
		return d2oManager;
	}

	public void setD2oManager(D2oManager d2oManager) {
		this.d2oManager = d2oManager;
	}
	
}
