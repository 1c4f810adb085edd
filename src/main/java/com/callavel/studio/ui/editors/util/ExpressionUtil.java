/*
 * Fills a tree data set with the XPath 1.0 core function catalog for the expression editor. Each
 * row of the static table becomes a function record under a category record. A category record is
 * created the first time its text is seen and is found again by that text for later rows. Only the
 * path "xpath/funcs" produces data; any other path leaves the data set untouched.
 */
package com.callavel.studio.ui.editors.util;

import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;

/**
 * 表达式编辑器用到的函数数据
 */
public class ExpressionUtil {

	/** xpath 1.0核心函数库：{分类, 函数, 说明} */
	private static final String[][] XPATH_FUNCS = {
			{ "节点集函数", "last()", "上下文大小" },
			{ "节点集函数", "position()", "上下文位置" },
			{ "节点集函数", "count(node-set)", "节点个数" },
			{ "节点集函数", "id(object)", "按id取元素" },
			{ "节点集函数", "local-name(node-set?)", "本地名" },
			{ "节点集函数", "namespace-uri(node-set?)", "命名空间" },
			{ "节点集函数", "name(node-set?)", "限定名" },
			{ "字符串函数", "string(object?)", "转为字符串" },
			{ "字符串函数", "concat(string, string, string*)", "连接字符串" },
			{ "字符串函数", "starts-with(string, string)", "是否以指定字符串开头" },
			{ "字符串函数", "contains(string, string)", "是否包含指定字符串" },
			{ "字符串函数", "substring-before(string, string)", "指定字符串之前的部分" },
			{ "字符串函数", "substring-after(string, string)", "指定字符串之后的部分" },
			{ "字符串函数", "substring(string, number, number?)", "子串" },
			{ "字符串函数", "string-length(string?)", "字符串长度" },
			{ "字符串函数", "normalize-space(string?)", "规范化空白" },
			{ "字符串函数", "translate(string, string, string)", "替换字符" },
			{ "布尔函数", "boolean(object)", "转为布尔值" },
			{ "布尔函数", "not(boolean)", "取反" },
			{ "布尔函数", "true()", "真" },
			{ "布尔函数", "false()", "假" },
			{ "布尔函数", "lang(string)", "语言是否匹配" },
			{ "数字函数", "number(object?)", "转为数字" },
			{ "数字函数", "sum(node-set)", "求和" },
			{ "数字函数", "floor(number)", "向下取整" },
			{ "数字函数", "ceiling(number)", "向上取整" },
			{ "数字函数", "round(number)", "四舍五入" } };

	/**
	 * 把path指定的函数库按分类填入树形数据集(字段依次为nodeType、name、text、asPath、image)，
	 * 分类节点的name为空，函数节点的name为插入编辑区的函数调用。
	 * 
	 * @param path 函数库，xpath/funcs为xpath函数
	 * @param dataSet 数据集
	 */
	public static void getData(String path, DataSet dataSet) {
		String[][] funcs = null;
		if ("xpath/funcs".equals(path)) {
			funcs = XPATH_FUNCS;
		}
		if (funcs == null) {
			return;
		}
		for (String[] func : funcs) {
			// Finding the category by its text on every row lets rows of one category share a
			// single record even if they were not adjacent in the table.
			DataRecord catalog = dataSet.findRecord("text", func[0], false);
			if (catalog == null) {
				catalog = dataSet.addRecord(new Object[] { "catalog", "", func[0], "false", "folder.gif" });
			}
			// Only the bare function name with empty parentheses is inserted, e.g.
			// "substring(string, number, number?)" gives "substring()". Every table entry contains
			// "(", so indexOf never returns -1 here.
			String name = func[1].substring(0, func[1].indexOf("(")) + "()";
			// Built with catalog as the parent argument. The displayed text joins the full
			// signature and the description with one space, e.g. "count(node-set)" followed by its
			// description.
			new DataRecord(new Object[] { "function", name, func[1] + " " + func[2], "false", "function.gif" }, catalog);
		}
	}
}
