/*
 * Plain holder pairing a derived concept name with its parent concept name and a condition string;
 * all three start null and are filled only through the setters.
 */
package com.callavel.d2o.mapping;

/**
 * 带条件的导出概念
 */
public class DerivateMapping {
    // 导出概念名
    private String concept = null;
    // 父概念
    private String parent = null;
    // 条件
    private String condition = null;

    // 获取导出概念名
    public String getConcept() {
        return concept;
    }

    public void setConcept(String concept) {
        this.concept = concept;
    }

    // 获取条件
    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    // 父概念
    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

}
