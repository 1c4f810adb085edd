/*
 * Report data source: an id plus an ordered list of fields, filled by ReportDataSourceHelper.
 */
package com.callavel.studio.ui.editors.xui.report;

import java.util.ArrayList;
import java.util.List;

public class ReportDataSource {

    private String id;

    /**
     * Starts empty, so an unfilled source still returns a non-null list; setFeildList replaces the
     * reference.
     */
    private List<ReportDataFeild> feildList = new ArrayList<ReportDataFeild>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<ReportDataFeild> getFeildList() {
        return feildList;
    }

    public void setFeildList(List<ReportDataFeild> feildList) {
        this.feildList = feildList;
    }






}
