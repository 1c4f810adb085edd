/*
 * Splits JavaScript source into a flat list of coarse tokens and keeps only the ones that outline
 * a define module. buildToken walks the text once. It skips comments and whole brace blocks, and
 * emits identifiers (dots included) and whole parenthesised groups. parse then takes the name
 * after the earliest return as the model variable. It filters the tokens down to define, the
 * braces, parenthesised groups, that variable's prototype members and return, and tags each one
 * with the file path.
 */
package com.callavel.studio.ui.editors.xui.js;

import com.callavel.studio.util.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * js简单解析器
 *
 */
public class JsParser {
	public static void main(String argv[]) {
		try {
			String javaScript = FileHelper.readFileAsStr("D:/x5version/X5.3.0.3005_trunk/model/UI2/system/components/button/demo/demo.js", "\n", false);
			parse(javaScript,"");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 解析js文件
	 * @param file
	 */
	public static List<Token> parse(File file){
		String javaScript = FileHelper.readFileAsStr(file.getAbsolutePath(), "\n", false,"UTF-8");
		return JsParser.parse(javaScript,file.getAbsolutePath());
	}
	
	public static List<Token> parse(String javaScript,String filePath){
		List<Token> tokens = new ArrayList<Token>();
		ParseState ps = new ParseState();
		buildToken(javaScript, tokens, ps);
		String modelVarName = "";
		// The loop walks backwards and keeps overwriting, so the name used is the token after the
		// earliest return past index 0; for "return Model;" it is "Model".
		for(int i = tokens.size() -1;i > 0;i -- ){
			Token t = tokens.get(i);
			if(t.getText().equals("return")){
				Token previousToken = null;
				if(i + 1 < tokens.size()){
					previousToken = tokens.get(i + 1);
				}
				if(previousToken != null){
					modelVarName = previousToken.getText();
				}
			}
		}
		
		int size = tokens.size();
		List<Token> topLevelTokens = new ArrayList<Token>();
		for(int i = 0;i < size;i ++){
			Token token = tokens.get(i);
			token.setFilePath(filePath);
			// With no return found, the prefix is just ".prototype.", and no identifier token
			// starts with a dot, so no prototype members are kept.
			String tokenText = tokens.get(i).getText();
			// 只选择基本模块
			if(tokenText.equals("define") 
					|| tokenText.equals("}") 
					|| tokenText.trim().startsWith("(")
					|| tokenText.equals("{")
					|| tokenText.startsWith(modelVarName + ".prototype.")
					|| tokenText.equals("return") 
					){
				topLevelTokens.add(token);
				if(tokenText.equals("return")){
					// addMethod reads this value back to name the prototype it writes into.
					token.addCusParam("modelVarName", modelVarName);
				}
			}
		}
		
		return topLevelTokens;
	}
	
	/**
	 * 把代码转化为tokens
	 * @param javaScript
	 * @param tokens
	 * @param ps
	 */
	public static void buildToken(String javaScript,List<Token> tokens,ParseState ps){
		// Starts at ps.position, so a recursive call picks up where its caller stopped;
		// ps.position is moved past each construct so the caller can continue from there.
		int si = ps.position;
		int ei = javaScript.length();
		for(int i = si;i < ei;i ++ ){
			char tempC = javaScript.charAt(i);
			// 跳过注释
			if(tempC == '/' && i < ei -1 && javaScript.charAt(i + 1) == '/'){
				int index = i + 2;
				for(;index < ei;index++){
					if(javaScript.charAt(index) == '\n'){
						i = index;
						ps.position = index;
						break;
					}
				}
			}else if(tempC == '/' && i < ei -1 && javaScript.charAt(i + 1) == '*'){
				int index = i + 2;
				for(;index < ei - 1;index ++){
					if(javaScript.charAt(index) == '*' && (javaScript.charAt(index + 1) == '/')){
						i = index + 1;
						ps.position = i;
						break;
					}
				}
			}else
			if(tempC == '{'){
				// A brace block is skipped whole, with nested braces counted, and emits no token,
				// so function bodies are never tokenised.
				int bs = i + 1;
				int layer = 0;
				for(;bs < ei;bs ++ ){
					if(javaScript.charAt(bs) == '{'){
						layer ++;
					}else if(javaScript.charAt(bs) == '}'){
						layer --;
						if(layer == -1){
							i = bs;
							ps.position = bs;
							break;
						}
					}
				}
				
			}else if(tempC == '('){
				// 函数定义
				StringBuffer buff = new StringBuffer();
				buff.append(tempC);
				int parGO = i;
				int spi = 0;
				// Collects the text up to the matching ')' into one token with its start offset,
				// e.g. "(event)".
				for(int bs = i + 1;bs < ei;bs ++ ){
					buff.append(javaScript.charAt(bs));
					if(javaScript.charAt(bs) == '('){
						spi ++;
					}else if(javaScript.charAt(bs) == ')'){
						spi --;
						if(spi == -1){
							i = bs;
							ps.position = bs;
							break;
						}
					}
				}
				
				tokens.add(new Token(buff.toString(),parGO));
			}else if(Character.isLetter(tempC) || tempC == '_' || tempC == '$'){
				// 简单变量
				StringBuffer buff = new StringBuffer();
				buff.append(tempC);
				int nextPos = i + 1;
				int temPos = i;
				char charValue = nextPos < ei ? javaScript.charAt(nextPos) : ' ';
				// Dots count as part of the name, so "Model.prototype.save" becomes a single
				// token.
				while (Character.isLetter(charValue) || Character.isDigit(charValue) || charValue == '_' || charValue == '$' || charValue == '.') {
					buff.append(charValue);
					nextPos ++;
					if(nextPos == ei){
						break;
					}
					charValue = javaScript.charAt(nextPos);
				}
				i = nextPos - 1;
				ps.position = i;
				String tokenString = buff.toString();
				if(!(tokenString.equals("var") || tokenString.equals("function") )){
					tokens.add(new Token(tokenString,temPos));
				}
				// After define, the scan jumps to the first '{', emits it, tokenises the rest of
				// the text recursively, then resumes from ps.position; the first '}' found there
				// becomes the closing token and ends this call. The define's argument list before
				// '{' is not tokenised.
				if(tokenString.equals("define")){
					ps.inDefine = true;
					int idx = i + 1 ;
					for(;idx < ei;idx++ ){
						if(javaScript.charAt(idx) == '{'){
							// at token
							tokens.add(new Token("{",idx));
							ps.position = idx + 1;
							buildToken(javaScript, tokens, ps);
							idx = ps.position;
						}else if(javaScript.charAt(idx) == '}'){
							// at token
							tokens.add(new Token("}",idx));
							return;
						}
					}
					i = ps.position;
				}
			}
		}
	}
	
	/**
	 * Mutable cursor shared by the recursive buildToken calls.
	 */
	static class ParseState{
		public int position = 0;
		public boolean inDefine = false;
	}
}
