package com.callavel.studio.ui.editors.xui.datasource;

/**
 * 各data source的统一类型
 *
 */
public interface IPropertyEditorDataSource {

}
