package com.callavel.studio.ui.exjface;

/**
 * 列编辑器的数据源，设置在DataColumn上；设置后表格不再按列的dataSource取下拉项
 */
public interface IEditorDataSource {
}
