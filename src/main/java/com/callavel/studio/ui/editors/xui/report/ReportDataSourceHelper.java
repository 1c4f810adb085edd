/*
 * Builds ReportDataSource field lists from three kinds of input: the column metadata of a live SQL
 * query, the select columns of a KSQL string resolved against a design model, and the records of a
 * XuiElement's data relation data set. The data set path serves both business and common data.
 * Each static method creates a new source with the given id. It maps the input to ReportDataFeild
 * entries in order and stores the list. A wildcard relation column expands into one field per
 * relation of its concept.
 */
package com.callavel.studio.ui.editors.xui.report;

import com.callavel.design.model.Model;
import com.callavel.design.model.element.Concept;
import com.callavel.design.model.element.HasRelation;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.ui.commonpanel.kql.KSQLUtils;
import com.callavel.studio.ui.commonpanel.kql.model.KSQL;
import com.callavel.studio.ui.commonpanel.kql.model.SelectColumn;
import com.callavel.studio.ui.editors.xui.XuiDataSourceManager;
import com.callavel.studio.ui.editors.xui.XuiElement;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ReportDataSourceHelper {


    /**
     * Fields get the JDBC column label and name; display name and alias stay null.
     */
    public static ReportDataSource analyseSQL(Connection dbconnection, String sql, String id) {
        ReportDataSource reportDataStore = new ReportDataSource();
        try {
            reportDataStore.setId(id);
            ResultSet rs;
            List<ReportDataFeild> feilds = new ArrayList<ReportDataFeild>();
            // The query is executed to obtain its metadata. On SQLException the trace is printed
            // and the source returns with its id and the empty default list.
            rs = dbconnection.createStatement().executeQuery(sql);
            ResultSetMetaData rsmd = rs.getMetaData();
            int countFeilds = rsmd.getColumnCount();
            for (int i = 0; i < countFeilds; i++) {
                // JDBC column indexes are 1-based, hence i + 1.
                String label = rsmd.getColumnLabel(i + 1);
                String name = rsmd.getColumnName(i + 1);
                ReportDataFeild feild = new ReportDataFeild();
                feild.setLabel(label);
                feild.setName(name);
                feilds.add(feild);
            }
            reportDataStore.setFeildList(feilds);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return reportDataStore;
    }

    /**
     * Each select column yields one field, except wildcard relations, which yield one per
     * relation.
     */
    public static ReportDataSource analyseKSQL(final String kSql, String id, Model model) {
        ReportDataSource reportDataStore = new ReportDataSource();


        reportDataStore.setId(id);
        List<ReportDataFeild> feilds = new ArrayList<ReportDataFeild>();
        KSQL ksqlObj = KSQLUtils.string2Obj(kSql);
        ksqlObj.getConceptAliasMap();
        for (SelectColumn column : ksqlObj.getSelectColumnList()) {
            String alias = column.getAlias();
            String name = column.getName();
            String type = column.getType();
            ReportDataFeild feild = new ReportDataFeild();
            if (type.equals("relation")) {
                // E.g. "o.customer" splits into ["o", "customer"], and "o" is mapped to a concept
                // name through the KSQL aliases.
                String[] names = name.split("\\.");
                String conceptName = ksqlObj.getConceptNamebyAlias(names[0]);
                Concept concept = model.findConcept(conceptName);
                // An unknown concept gives a field whose display name, name and alias are all the
                // same placeholder text.
                if (concept == null) {
                    feild.setDisplayName("未知关系");
                    feild.setName("未知关系");
                    feild.setAlias("未知关系");
                } else if (names.length == 2) {
                    String relationName = names[1];
                    // "*" adds one field per relation: name is the local name, label and display
                    // name are its label, or the local name if that is empty. continue skips
                    // adding the column's own field.
                    if(relationName.equals("*")){
                        List<HasRelation> relationList = (List<HasRelation>) (List) concept.getHasRelationList();
                        for(HasRelation r : relationList){
                            String relationTemp = r.getLocalName();
                            String label = r.getRelationAdapter().getLocalLabelText();
                            if(label == null || label.equals("")){
                                label = relationTemp;
                            }
                            ReportDataFeild feildTemp = new ReportDataFeild();

                            feildTemp.setName(relationTemp);
                            feildTemp.setDisplayName(label);
                            feildTemp.setLabel(label);

                            feild.setAlias(label);
                            feilds.add(feildTemp);
                        }
                        continue;
                    }
                    HasRelation relationObj = concept.getHasRelation(relationName);
                    String relation = relationObj.getLocalName();
                    String label = relationObj.getRelationAdapter().getLocalLabelText();
                    feild.setLabel(label);
                    // label was stored before this fallback, so the field's label can stay null or
                    // empty while its display name becomes the alias, else the relation name. E.g.
                    // relation "customer", no label, no alias: display name and name are both
                    // "customer".
                    if (label == null || label.equals("")) {
                        if (alias == null || alias.equals("")) {
                            label = relation;
                        } else {
                            label = alias;
                        }
                    }
                    feild.setDisplayName(label);
                    if (alias == null || alias.equals("")) {
                        feild.setName(relation);
                    } else {
                        feild.setName(alias);
                    }
                    feild.setAlias(alias);
                } else {
                    // A name with other than two parts stands for the concept itself. Its label
                    // becomes the display name, and the alias, else the concept name, becomes the
                    // name.
                    feild.setDisplayName(concept.getLocalLabelText());
                    if (alias == null || alias.equals("")) {
                        feild.setName(conceptName);
                    } else {
                        feild.setName(alias);
                    }
                    feild.setAlias(alias);
                }
            } else {
                // Non-relation columns use the alias for display name, alias and name, so a column
                // without an alias leaves all three null.
                feild.setDisplayName(alias);
                feild.setAlias(alias);
                feild.setName(alias);
            }
            feilds.add(feild);
        }
        reportDataStore.setFeildList(feilds);
        return reportDataStore;
    }

    /**
     * Copies each record's label, name and alias values in data set order; label fills both
     * display name and label.
     */
    public static ReportDataSource analyseBIZData(XuiElement element, String id) {
        ReportDataSource reportDataStore = new ReportDataSource();
        reportDataStore.setId(id);
        List<ReportDataFeild> feilds = new ArrayList<ReportDataFeild>();
        List<DataRecord> datas = XuiDataSourceManager.getDataRelationDataSet(element).getData();
        for (DataRecord data : datas) {
            String label =  (String)data.getValue("label");
            String name =  (String)data.getValue("name");
            String alias =  (String)data.getValue("alias");
            ReportDataFeild feild = new ReportDataFeild();
            feild.setDisplayName(label);
            feild.setName(name);
            feild.setAlias(alias);
            feild.setLabel(label);
            feilds.add(feild);
        }
        reportDataStore.setFeildList(feilds);
        return reportDataStore;
    }

    /**
     * Reads the element's data set with the same mapping as analyseBIZData.
     */
    public static ReportDataSource analyseCommonData(XuiElement element, String id) {
        ReportDataSource reportDataStore = new ReportDataSource();
        reportDataStore.setId(id);
        List<ReportDataFeild> feilds = new ArrayList<ReportDataFeild>();
        List<DataRecord> datas = XuiDataSourceManager.getDataRelationDataSet(element).getData();
        for (DataRecord data : datas) {
            String label =  (String)data.getValue("label");
            String name =  (String)data.getValue("name");
            String alias =  (String)data.getValue("alias");
            ReportDataFeild feild = new ReportDataFeild();
            feild.setDisplayName(label);
            feild.setName(name);
            feild.setAlias(alias);
            feild.setLabel(label);
            feilds.add(feild);
        }
        reportDataStore.setFeildList(feilds);
        return reportDataStore;
    }

}
