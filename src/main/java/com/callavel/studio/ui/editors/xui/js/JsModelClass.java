/*
 * Holds one JavaScript source text with its path, the token list JsParser made from it, and an
 * optional parent model whose methods count as inherited. Lookups such as getMethodList,
 * getTokenByMethodName and getPos read the tokens and fall back up the parent chain. addMethod and
 * modifyMethodName edit jsSource as plain text and return an offset into it. They leave tokens
 * untouched, so token offsets describe the old text until reParse runs.
 */
package com.callavel.studio.ui.editors.xui.js;

import com.callavel.studio.util.FileHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * model class
 *
 */
public class JsModelClass {
	private List<Token> tokens;
	private String filePath;
	private String jsSource;
	/**
	 * Next model up the inheritance chain; null ends the chain.
	 */
	private JsModelClass parentClass;
	
	/**
	 * 构造函数
	 * @param jsSource
	 * @param filePath
	 */
	public JsModelClass(String jsSource,String filePath) {
		this.filePath = filePath;
		this.jsSource = jsSource;
		tokens = JsParser.parse(jsSource,this.filePath);
	}
	
	
	/**
	 * Parses the given source with an empty path, then loads each listed file as UTF-8 and links
	 * them so the first path is the direct parent: the loop runs from the end, so [a, b, c] gives
	 * this -> a -> b -> c.
	 */
	public JsModelClass(String jsSource,List<String> filesPaths){
		this(jsSource,"");
		JsModelClass currentModelClass = null;
		if(filesPaths != null){
			for(int i = filesPaths.size() -1 ;i >= 0 ;i --){
				String filePath = filesPaths.get(i);
				String jsString = FileHelper.readFileAsStr(filePath, "\n", false,"UTF-8");
				JsModelClass mc = new JsModelClass(jsString,filePath);
				mc.setParentClass(currentModelClass);
				currentModelClass = mc;
			}
		}
		setParentClass(currentModelClass);
		
	}
	
	/**
	 * 重新解析
	 */
	public void reParse(){
		tokens = JsParser.parse(jsSource,this.filePath);
	}
	
	/**
	 * 从指定位置开始向前，找到第一个非空白字符
	 * @param start
	 * @return
	 */
	private int findNonWhitespaceBefore(int start){
		// Scans from start down to index 1 and returns -1 when every scanned character is a space,
		// tab or line break.
		for(int i = start;i > 0;i --){
			char c = jsSource.charAt(i);
			if(!(c == '\n' || c == ' ' || c == '\t' || c == '\r')){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * 添加方法
	 * @param methodName
	 * @return
	 */
	public int addMethod(String methodName){
		// The insertion point is chosen in three steps: before the return token if one exists,
		// else before the define's closing brace token, else the method is appended inside a new
		// define wrapper.
		Token modelClassToken = getToken("return");
		
		int pos = 0;
		String beforeText = null;
		if(modelClassToken != null){
			String modelClassName = modelClassToken.getCusParam("modelVarName");
			String methodSource = modelClassName + ".prototype." + methodName  + " = function(event){\n\n\t};";
			pos = modelClassToken.getIdx();
			
			// When return directly follows code, as in "};return Model;", the last non-whitespace
			// character sits at pos - 1, so blank lines are added around the new method.
			int nonWhiteSpacePos = findNonWhitespaceBefore(pos - 1);
			if(nonWhiteSpacePos + 1 == pos){
				methodSource = "\n\n\t" + methodSource + "\n\n\t";
			}
			beforeText = jsSource.substring(0,pos);
			// The text from nonWhiteSpacePos + 1 up to pos is the whitespace already before
			// return; it stays in front and is repeated after the method, so "};\n\treturn"
			// becomes "};\n\t<method>\n\treturn".
			jsSource = beforeText + methodSource + jsSource.substring(nonWhiteSpacePos + 1);
			return jsSource.indexOf(methodName,pos);
		}else{
			String methodSource = "\tModel.prototype." + methodName + " = function(event){\n\n\t};\n\n";
			if(getToken("define") != null){
				Token rightBoxToken = getToken("}");
				if(rightBoxToken != null){
					pos = rightBoxToken.getIdx();
					beforeText = jsSource.substring(0,pos);
					jsSource = beforeText + methodSource + jsSource.substring(pos);
					return jsSource.indexOf(methodName,pos); // pos in js
				}
			}
			jsSource += wrapAsModule(methodSource);
		}
		
		// Searches from the start of the source, so this is the first occurrence of the name
		// anywhere in the text.
		int methodPos = jsSource.indexOf(methodName);
		return methodPos ;
	}
	
	/**
	 * @param withPar
	 * @return
	 */
	public List<String> getMethodList(boolean withPar){
		List<String> methodList = new ArrayList<String>();
		for(Token t:tokens){
			String value = t.getText();
			if(value.indexOf(".prototype.") != -1){
				// The method name is the part after the last dot, so "Model.prototype.save" gives
				// "save"; parent names are added after this model's own names, only when not
				// already listed.
				methodList.add(value.substring(value.lastIndexOf(".") + 1));
			}
		}
		if(withPar && parentClass != null){
			List<String> parentMethodList = parentClass.getMethodList(withPar);
			for(String m:parentMethodList){
				if(!methodList.contains(m)){
					methodList.add(m);
				}
			}
		}
		return methodList;
	}
	
	/**
	 * 获得方法列表
	 * @param withPar 是否带有继承方法
	 * @return
	 */
	public List<String> getMethodWithParamList(boolean withPar){
		List<String> methodList = new ArrayList<String>();
		List<String> oriMethodList = new ArrayList<String>();
		for(int i = 0;i < tokens.size();i ++){
			Token t = tokens.get(i);
			String value = t.getText();
			if(value.indexOf(".prototype.") != -1){
				String methodName = value.substring(value.lastIndexOf(".") + 1);
				oriMethodList.add(methodName);
				// The parser emits a parenthesised group as its own token right after the name, so
				// "Model.prototype.save" followed by "(event)" becomes "save(event)".
				if(i + 1 < tokens.size()){
					Token nt = tokens.get(i + 1);
					if(nt != null && nt.getText().startsWith("(")){
						methodName = methodName + nt.getText();
					}
				}
				methodList.add(methodName);
			}
		}
		if(withPar && parentClass != null){
			List<String> parentMethodList = parentClass.getMethodWithParamList(withPar);
			for(String m:parentMethodList){
				String m1 = m;
				// Each parent entry is cut at "(" before it is checked against the list built so
				// far.
				int pos = m1.indexOf("(");
				if(pos > -1){
					m1 = m1.substring(0,pos);
				}
				if(!methodList.contains(m1)){
					methodList.add(m);
				}
			}
		}
		return methodList;
	}
	
	/**
	 * 修改方法名
	 * @param newMethodName
	 * @param oldMethodName
	 * @return
	 */
	public int modifyMethodName(String newMethodName,String oldMethodName){
		Token t = getTokenByMethodName(oldMethodName);
		if(t != null){
			// Tries ".name " first, then ".name=", and searches only this model's source even when
			// the token was found in a parent; the result is the match offset, or -1 when neither
			// form appears.
			int pos = jsSource.indexOf("." + oldMethodName + " ");
			if(pos == -1){
				pos = jsSource.indexOf("." + oldMethodName + "=");
			}
			if(pos > 0){
				jsSource = jsSource.substring(0,pos + 1) + newMethodName + jsSource.substring(pos + 1 + oldMethodName.length());
			}
			return pos;
		}
		// 0 here means that no token in this model or its parents ends with the old name.
		return 0;
	}
	
	/**
	 * 把js代码包装成define模块
	 * @param fileSource
	 * @return
	 */
	private String wrapAsModule(String fileSource){
		StringBuffer fileText = new StringBuffer();
		fileText.append("define(function(require){\n" + 
				"\tvar $ = require(\"jquery\");\n" +
				"\tvar Model = function(){\n" +
				"\t\tthis.callParent();\n" +
				"\t};\n");

		fileText.append(fileSource);
		fileText.append("\treturn Model;\n");
		fileText.append("});\n");
		return fileText.toString();
	}
	
	/**
	 * 获得方法匹配的token
	 * @param methodName
	 * @return
	 */
	public Token getTokenByMethodName(String methodName){
		for(Token t:tokens){
			// Suffix match: the first token whose text ends with the name wins, and this model's
			// tokens are checked before the parent chain.
			if(t.getText().endsWith(methodName)){
				return t;
			}
		}
		if(parentClass != null){
			return parentClass.getTokenByMethodName(methodName);
		}
		return null;
	}
	
	/**
	 * 获得token列表
	 * @return
	 */
	public List<Token> getTokenList(){
		return tokens;
	}
	
	/**
	 * 获得方法在js中位置
	 * @param method
	 * @return pos in js source
	 */
	public int getPos(String method){
		Token mt = getTokenByMethodName(method);
		int pos = -1;
		if(mt != null){
			pos = mt.getIdx();
		}
		if(pos != -1){
			// The token's idx is where its text starts, so the search from there finds the name
			// inside it, e.g. "save" in "Model.prototype.save".
			pos = jsSource.indexOf(method, pos);
		}
		return pos;
	}
	
	/**
	 * 通过名字获得token
	 * @param tokenName
	 * @return
	 */
	public Token getToken(String tokenName){
		for(Token t:tokens){
			if(t.getText().equals(tokenName)){
				return t;
			}
		}
		return null;
	}
	
	
	public static void main(String[] args) {
		String javaScript = FileHelper.readFileAsStr("D:/x5version/X5.3.0.3005_trunk/model/UI2/system/components/callavel/list/demo/demo.js", "\n", false);
		JsModelClass jm = new JsModelClass(javaScript,new ArrayList<String>());
		List<String> mList = jm.getMethodWithParamList(true);
		for(String m : mList){
			System.out.println(m);
		}
	}

	public String getFilePath() {
		return filePath;
	}

	public String getJsSource() {
		return jsSource;
	}
	
	public JsModelClass getParentClass() {
		return parentClass;
	}

	public void setParentClass(JsModelClass parentClass) {
		this.parentClass = parentClass;
	}
}
