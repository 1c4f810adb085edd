/*
 * Checks user edits to model elements and expression text, either throwing with a message for the
 * user or returning one. Element names must match an identifier pattern and be unique among
 * siblings of the same class. Expressions must close their quotes, balance their parentheses, and
 * call only functions declared as fn elements in the model or any model it includes or uses.
 */
package com.callavel.design.model;

import com.callavel.design.model.element.BaseMElement;
import com.callavel.design.model.element.IMElement;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 模型元素属性和表达式的检查
 */
public class CommonValidator {
	/**
	 * A letter or underscore comes first, then letters, digits, underscores or hyphens: order-no
	 * passes, while 1abc and the empty string fail.
	 */
	private static final Pattern NAME = Pattern.compile("^[A-Za-z_][\\w\\-]*$");
	private static final Pattern FUNCTION_CALL = Pattern.compile("([A-Za-z_][\\w]*)\\s*\\(");

	/**
	 * 检查元素属性的新值，不合法时抛出异常(异常信息提示给用户)
	 */
	public static void validateElementAttribute(MDocument doc, BaseMElement element, String propName, String value) throws Exception {
		if (!propName.equals("name"))
			return;
		if (value == null || !NAME.matcher(value).matches())
			throw new Exception("名称不合法(只能包含数字、字母、下划线和中划线，且不能以数字开头): " + value);
		IMElement parent = element.getParentMElement();
		if (parent == null)
			return;
		for (Object o : parent.getAllChild()) {
			IMElement sibling = (IMElement) o;
			// Only siblings of exactly the same class count, so elements of different kinds may
			// share a name.
			if (sibling != element && sibling.getClass() == element.getClass() && value.equals(sibling.getProperty("name")))
				throw new Exception("名称重复: " + value);
		}
	}

	/**
	 * 检查表达式：括号、引号配对，用到的函数在模型中有定义
	 * @return 错误信息，合法时返回null
	 */
	public static String expressionCheck(String expression, Model model) {
		if (expression == null || expression.trim().equals(""))
			return null;
		int depth = 0;
		char quote = 0;
		StringBuffer code = new StringBuffer();
		for (int i = 0; i < expression.length(); i++) {
			char ch = expression.charAt(i);
			// Quoted text, quotes included, becomes spaces in code, so calls written inside
			// strings are not checked as functions.
			if (quote != 0) {
				if (ch == quote)
					quote = 0;
				code.append(' ');
				continue;
			}
			if (ch == '\'' || ch == '"') {
				quote = ch;
				code.append(' ');
				continue;
			}
			if (ch == '(') {
				depth++;
			} else if (ch == ')') {
				depth--;
				// Reports the 1-based position: for a)( the second character is reported.
				if (depth < 0)
					return "第" + (i + 1) + "个字符处多了')'";
			}
			code.append(ch);
		}
		if (quote != 0)
			return "引号没有结束";
		if (depth != 0)
			return "括号不匹配";
		if (model != null) {
			Set<String> fns = new HashSet<String>();
			for (Model m : model.getAllModels()) {
				for (MDocument doc : m.getMDocMap().values()) {
					for (Object fn : (List) doc.getChildList("fn"))
						fns.add(String.valueOf(((IMElement) fn).getProperty("name")));
				}
			}
			Matcher matcher = FUNCTION_CALL.matcher(code);
			while (matcher.find()) {
				String name = matcher.group(1);
				if (!fns.contains(name))
					return "函数" + name + "没有定义";
			}
		}
		return null;
	}
}
