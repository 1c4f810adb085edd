/*
 * Plain holder for one report field's name, alias, label and display name, each set and read
 * independently without checks.
 */
package com.callavel.studio.ui.editors.xui.report;

/**
 * FOR REPORT
 *
 */
public class ReportDataFeild {
    /**
     * For relation columns the helper may leave label null while this gets a fallback value.
     */
    private String displayName;
    private String name;
    private String alias;
    private String label;

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getAlias() {
        return alias;
    }
    public void setAlias(String alias) {
        this.alias = alias;
    }
    public String getDisplayName() {
        return displayName;
    }
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    public String getLabel() {
        return label;
    }
    public void setLabel(String label) {
        this.label = label;
    }




}
