/*
 * Turns database tables, as analysed on the wizard's single table-to-ontology page, into ontology
 * concepts, relations and storage mappings, and writes them into the ontology and mapping models
 * given to the constructor. The constructor derives a module path from the file location and
 * creates the config, datasource and manager objects that the getters expose. On finish,
 * importConcepts first builds every concept, mapping and new relation in local lists, asking
 * before overwriting an existing concept. Only after that does it delete old definitions and add
 * the new ones, so declining an overwrite leaves both models untouched. oneToOne copies analyser
 * results into the config model and checks each table's primary key, reporting problems on the
 * page.
 */
package com.callavel.studio.wizard;

import com.callavel.design.model.Model;
import com.callavel.design.model.element.Concept;
import com.callavel.design.model.element.Discriminator;
import com.callavel.design.model.element.FieldMapping;
import com.callavel.design.model.element.HasRelation;
import com.callavel.design.model.element.Index;
import com.callavel.design.model.element.Key;
import com.callavel.design.model.element.Label;
import com.callavel.design.model.element.Mapping;
import com.callavel.design.model.element.Relation;
import com.callavel.design.model.element.Table;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.preference.config.DatasourceModel;
import com.callavel.studio.ui.editors.mapping.MappingDataModel;
import com.callavel.studio.ui.editors.ontology.OntologyDataModel;
import com.callavel.studio.util.StudioConfig;
import com.callavel.studio.wizard.config.D2oConfigModel;
import com.callavel.studio.wizard.config.D2oManager;
import com.callavel.studio.wizard.config.OneToOne;
import com.callavel.studio.wizard.config.ReverseOntology;
import com.callavel.studio.wizard.config.ReverseOntologyAnalyzer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class D2oWizard extends Wizard implements INewWizard {

	private D2oTableToOntologyWizardPage tableToOntologyPage;

	private D2oConfigModel configModel;

	private DatasourceModel datasourceModel;

	private D2oManager d2oManager;

	private String moduleName;

	private OntologyDataModel ontologyModel;

	private MappingDataModel mappingModel;

	private boolean finishResult = true;

	private String dsName;
	
	//将导入的概念列表
	private List<String> conceptList = new ArrayList<String>();

	public D2oWizard(String path, OntologyDataModel ontologyModel,
			MappingDataModel mappingModel) {
		this.setNeedsProgressMonitor(true);
		this.ontologyModel = ontologyModel;
		this.mappingModel = mappingModel;
		moduleName = this.resolveModulePath(new File(path));
		this.configModel = new D2oConfigModel();
		this.datasourceModel = new DatasourceModel();
		this.d2oManager = new D2oManager(this);
	}

	public String getModuleName() {
		return moduleName;
	}

	/**
	 * Assumes the path starts with the BIZ root and cuts that many leading characters. For
	 * example, with a root of "C:\biz" (6 characters), "C:\biz\sales\a.onto" becomes
	 * "/sales/a.onto" and then "/sales". A directory keeps its full relative path, and a file
	 * whose only slash is at index 0 is kept whole.
	 */
	private String resolveModulePath(File file) {
		int n = StudioConfig.getBIZPath().length();
		String moduleName = file.getAbsolutePath().substring(n).replaceAll(
				"\\\\", "/");
		if (file.isDirectory())
			return moduleName;
		int m = moduleName.lastIndexOf("/");
		if (m != 0)
			moduleName = moduleName.substring(0, m);
		return moduleName;
	}

	public D2oConfigModel getD2oCfgModel() {
		return configModel;
	}

	public DatasourceModel getDsModel() {
		return datasourceModel;
	}

	public D2oManager getD2oManager() {
		return d2oManager;
	}

	public void addPages() {
		tableToOntologyPage = new D2oTableToOntologyWizardPage();
		addPage(tableToOntologyPage);
	}

	public void createPageControls(Composite pageContainer) {
		super.createPageControls(pageContainer);
	}

	/**
	 * The monitor argument is not used by importConcepts, so null is passed. A false result keeps
	 * the wizard open.
	 */
	public boolean performFinish() {
		finishResult = importConcepts(null);
		return finishResult;
	}
	
	public List<String> getConceptList() {
		return conceptList;
	}

	private boolean importConcepts(IProgressMonitor monitor) {
		// Cleared per attempt and filled as concepts are read, so it also lists names from an
		// import that was later aborted.
		conceptList.clear();
		try {
			List<String> tableNames = tableToOntologyPage.excludeTableList();
			List<Concept> cs = new ArrayList<Concept>();
			Map<String, Relation> relationList = new HashMap<String, Relation>();
			List<Mapping> mappingList = new ArrayList<Mapping>();
			Model model = ontologyModel.getOwnerModel();
			for (String table : tableNames) {
				ReverseOntology onto = (ReverseOntology) tableToOntologyPage.getTableMap().get(
						table);
				DataSet concepts = onto.getCptDataset();
				List<DataRecord> cList = concepts.getData();
				Map<String, DataSet> fieldMap = onto.getRelationMap();
				String tableRemark = onto.getTableRemarks();
				for (int j = 0; j < cList.size(); j++) {
					DataRecord crd = cList.get(j);
					String conceptName = crd.getString("cptName");
					conceptList.add(conceptName);
					String disColumn = crd.getString("disColumn");
					String disColumnValue = crd.getString("disColumnValue");
					boolean isExist = false;
					// Declining the overwrite aborts the whole import before either model is
					// touched.
					if (ontologyModel.findConcept(conceptName) != null) {
						if (!MessageDialog.openConfirm(this.getShell(), "提示",
								"当前文件中已经存在概念“" + conceptName + "”的定义，是否覆盖？"))
							return false;
						isExist = true;
					}
					List<String> errorFiles = new ArrayList<String>();
					errorFiles.add(ontologyModel.getFileName());
					Concept concept = ontologyModel.findConcept(conceptName);
					if (!isExist && concept != null
							&& !concept.getOwnerFile().equals(ontologyModel.getFileName())) {
						MessageDialog.openError(this.getShell(), "提示", "“"
								+ concept.getOwnerFile()
								+ "”文件中已经存在概念“" + conceptName + "”的定义");
						return false;
					}

					Concept c = new Concept();
					c.setName(conceptName);
					if (tableRemark != null && !tableRemark.equals("")) {
						Label l = new Label();
						l.setLanguage("zh_CN");
						l.setText(tableRemark);
						c.addChild(l);
					}
					// Every generated concept gets guid() as its default value expression.
					c.setDefaultValueExpr("guid()");
					Mapping mapping = new Mapping();
					mapping.setConcept(conceptName);
					Table mtable = new Table();
					mapping.addChild(mtable);
					mtable.setName(table);
					mtable.setType("owner-table");
					cs.add(c);
					mappingList.add(mapping);
					// A table that yields several concepts needs a discriminator column and value
					// on each mapping to tell their rows apart. A single-concept table gets none.
					if (cList.size() > 1) {
						Discriminator disc = new Discriminator();
						disc.setField(disColumn);
						disc.setValue(disColumnValue);
						mtable.setDiscriminator(disc);
					}
					// Every concept name must have an entry in the relation map. A missing one
					// raises a runtime exception, which the catch turns into a false result.
					DataSet fields = fieldMap.get(conceptName);
					List<DataRecord> fList = fields.getData();
					boolean hasKey = false;
					for (int k = 0; k < fList.size(); k++) {
						DataRecord frd = fList.get(k);
						String fieldColumn = frd.getString("fieldName");
						String relation = frd.getString("relName");
						String relType = frd.getString("relType");
						String fromDefine = frd.getString("isPk");
						String type = frd.getString("dsType");
						String fsize = frd.getString("size");
						String scale = frd.getString("decimalDigits");
						String required = frd.getString("required");
						String remark = frd.getString("remarks");
						if (remark == null || remark.equals(""))
							remark = relation;
						
						// 此处关系与关系分别进行判断。
						if (fromDefine.equals("true")) {
							// key
							hasKey = true;
							Key ktKey = mtable.getKey();
							if (ktKey == null) {
								Key key = new Key();
								key.setField(relation);
								key.setType(type);
								mtable.setKey(key);
							} else {
								ktKey.setField(ktKey.getField() + "," + relation);
								ktKey.setType(ktKey.getType() + "," + type);
							}
						} else {
							// relation
							HasRelation hasRel = new HasRelation();
							hasRel.setRelation(relation);
							boolean needAdd = true;
							// The remark label is skipped when a relation found by this column
							// name already carries a local label.
							Relation r = model.findRelation(fieldColumn, true);	
							if(r != null) {
								String label = r.getLocalLabelText();
								if(label != null && !label.equals("")) {
									needAdd =  false;
								}
							}
							if (needAdd && (remark != null & !remark.equals(""))) {
								Label l = new Label();
								l.setLanguage("zh_CN");
								l.setText(remark);
								hasRel.addChild(l);
							}
							// Empty size or scale strings are left unset. A non-numeric value
							// throws and fails the import through the catch.
							if (!fsize.equals(""))
								hasRel.setSize(Integer.parseInt(fsize));
							if (!scale.equals(""))
								hasRel.setScale(Integer.parseInt(scale));
							if (required.equals("true"))
								hasRel.setRequired(true);
							c.addChild(hasRel);

							// 不存在此关系的定义，就增加一个关系，反之不增加
							if (ontologyModel.getOwnerModel()
									.findRelation(relation) == null
									&& ontologyModel.findRelation(relation) == null) {
								Relation rel = new Relation();
								rel.setName(relation);
								rel.setDataType(relType);
								relationList.put(relation, rel);
								Label relLab = new Label();
								relLab.setLanguage("zh_CN");
								relLab.setText(remark);
								rel.addChild(relLab);
							}

							// An explicit field mapping is needed only when the column name
							// differs from the relation name.
							if (!fieldColumn.equals(relation)) {
								FieldMapping mMap = new FieldMapping();
								mMap.setRelation(relation);
								mMap.setField(fieldColumn);
								mMap.setType(type);
								mtable.addChild(mMap);
							}
						}
					}
					// Without any isPk column, the table gets a default String key on field "fID".
					if (!hasKey) {
						Key newKey = new Key();
						newKey.setField("fID");
						newKey.setType("String");
						mtable.setKey(newKey);
					}

					// The table's indexes are copied onto the mapping of each concept drawn from
					// that table.
					DataSet indexSet = onto.getIndexDataSet();
					List<DataRecord> iList = indexSet.getData();
					for (int k = 0; k < iList.size(); k++) {
						DataRecord irdr = iList.get(k);
						Index index = new Index();
						index.setName(irdr.getString("name"));
						index.setFields(irdr.getString("fields"));
						index.setType(irdr.getString("type"));
						mtable.addChild(index);
					}
				}
			}
			// cs and mappingList are filled in step, so index i pairs a concept with its own
			// mapping. Deleting first lets a confirmed overwrite replace the old concept, mapping
			// and store.
			for (int i = 0; i < cs.size(); i++) {
				Concept concept = cs.get(i);
				Mapping mapping = mappingList.get(i);
				// 如果已经存在此概念了，先删除
				ontologyModel.deleteConcept(concept.getName());
				mappingModel.deleteMapping(concept.getName());
				mappingModel.deleteStore(concept.getName());
				ontologyModel.addChild(concept);
				mappingModel.addStore(concept.getName());
				mappingModel.addChild(mapping);
			}
			for (Relation relation : relationList.values()) {
				ontologyModel.addChild(relation);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Rebuilds the config model's one-to-one list from the analyser. It stops at the first table
	 * that fails the key check, so later entries are not added.
	 */
	public boolean oneToOne(ReverseOntologyAnalyzer ontoMover) {
		this.configModel.delOneToOneList();
		Map<String, OneToOne> oneToOneMap = ontoMover.getOneToOneMap();
		Set<String> keys = oneToOneMap.keySet();
		for (String key : keys) {
			OneToOne go = oneToOneMap.get(key);
			this.configModel.addOneToOne(go.getTable(), go.getConcept(),
					go.getPrimaryKeys().toArray(new String[] {}), go
							.getIgnores().toArray(new String[] {}), go
							.getColMap());
			if (this.checkPrimaryKey(go) == false)
				return false;
		}
		return true;
	}

	/**
	 * A table missing from the database definition passes. A table without a database key fails
	 * only when no key columns were chosen, showing level-1 status text; every passing case clears
	 * the status with level 0.
	 */
	private boolean checkPrimaryKey(OneToOne go) {
		String table = go.getTable();
		com.callavel.d2o.database.Table t = d2oManager.getD2oConverter().getDatabaseDefinition().getTable(
				table);
		if (t == null)
			return true;
		if (!t.hasPrimaryKey()) {
			if (go.getPrimaryKeys().size() < 1) {
				tableToOntologyPage.updateStatus("原数据库表" + table
						+ "不存在主键，请自主指定一字段为主键。", 1);
				return false;
			} else {
				tableToOntologyPage.updateStatus(null, 0);
			}
			return true;
		} else {
			tableToOntologyPage.updateStatus(null, 0);
			return true;
		}
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}

	public String getDsName() {
		return dsName;
	}

	public void setDsName(String dsName) {
		this.dsName = dsName;
	}

}
