package com.callavel.studio.ui.doc;

import com.callavel.studio.util.FileHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.Element;

public class DocParser {
	//掃描JAVA類的前面的内容
	public static String JAVAMETHOD_BEFORE = "public([^;^(^)^{^}]+)";
	//掃描JAVA類的後面的内容
	public static String JAVAMETHOD_AFTER = "\\s*(\\([^;{}]*\\))";

	public static LinkedHashMap<String, DocEntity> parse(String content) {

		LinkedHashMap<String, DocEntity> map = new LinkedHashMap<String, DocEntity>();

		int p = content.indexOf("@name");

		while (p != -1) {
			int q = content.indexOf("*/", p);
			if (q == -1) {
				p = -1;
				break;
			}
			String item = content.substring(p - 1, q);
			DocEntity entity = new DocEntity();
			{
				int start = item.indexOf("@name");
				int end = item.indexOf("@", start + 1);
				if (end == -1) {
					end = item.length();
				}
				String itemTemp = "";
				if (start != -1) {
					itemTemp = item.substring(start, end);
				}
				// For "@name foo\n\t" the raw item becomes "@name foo" and the name "foo".
				// Trailing spaces are not trimmed.
				entity.setNameItem(itemTemp.replace("\n", "").replace("\t", ""));
				entity.setName(itemTemp.replace("@name ", "").replace("\n", "").replace("\t", ""));
			}

			// If a block carries both tags, the later check wins and the type is "class".
			if (item.indexOf("@function") != -1) {
				entity.setType("function");
			}
			if (item.indexOf("@class") != -1) {
				entity.setType("class");
			}

			{
				int start = item.indexOf("@kind");
				int end = item.indexOf("@", start + 1);
				if (end == -1) {
					end = item.length();
				}
				String itemTemp = "";
				if (start != -1) {
					itemTemp = item.substring(start, end);
				}
				entity.setKindItem(itemTemp.replace("\n", "").replace("\t", ""));
				entity.setKind(itemTemp.replace("@kind ", "").replace("\n", "").replace("\t", ""));
			}

			{
				int start = item.indexOf("@description");
				int end = item.indexOf("@", start + 1);
				if (end == -1) {
					end = item.length();
				}
				String itemTemp = "";
				if (start != -1) {
					itemTemp = item.substring(start, end);
				}
				entity.setDescriptionItem(itemTemp.replace("\n", "").replace("\t", ""));
				entity.setDescription(itemTemp.replace("@description ", "").replace("\n", "").replace("\t", ""));
			}

			{
				int start = item.indexOf("@returns");
				int end = item.indexOf("@", start + 1);
				if (end == -1) {
					end = item.length();
				}
				String itemTemp = "";
				if (start != -1) {
					itemTemp = item.substring(start, end);
				}
				entity.setReturnsItem(itemTemp.replace("\n", "").replace("\t", ""));
				// The type is read as the text between the first character and the first '}'. So
				// "@returns {String} the id" gives type "String" and description "the id". Without
				// a '}' the whole trimmed text becomes the type. A returns object is set even when
				// the tag is absent, with an empty type.
				String itemTemp2 = itemTemp.replace("@returns ", "").replace("\n", "").replace("\t", "").trim();
				DocReturns rs = new DocReturns();
				int tIndex = itemTemp2.indexOf("}");
				if (tIndex != -1) {
					rs.setType(itemTemp2.substring(1, tIndex));
					rs.setDescription(itemTemp2.substring(tIndex + 1, itemTemp2.length()).trim());
				} else {
					rs.setType(itemTemp2);
				}
				entity.setReturns(rs);
			}

			{
				int start = item.indexOf("@example");
				int end = item.indexOf("@", start + 1);
				if (end == -1) {
					end = item.length();
				}
				String itemTemp = "";
				if (start != -1) {
					itemTemp = item.substring(start, end);
				}
				
				entity.setExampleItem(itemTemp.replace("\n", "").replace("\t", ""));
				entity.setExample(itemTemp.replace("@example ", "").replace("\n", "").replace("\t", ""));
			}

			entity.setParams(new ArrayList<DocEntityParam>());
			entity.setParamItems(new ArrayList<String>());
			// Every @param section is added to both lists, so paramItems and params keep the same
			// length and index.
			int start = item.indexOf("@param");
			while (start != -1) {
				int end = item.indexOf("@", start + 1);
				if (end == -1) {
					end = item.length();
				}
				String itemTemp = item.substring(start, end);
				entity.getParamItems().add(itemTemp.replace("\n", "").replace("\t", ""));
				itemTemp = itemTemp.replace("@param ", "").replace("\n", "").replace("\t", "").trim();
				DocEntityParam param = new DocEntityParam();
				// For "@param {String} id the key" this yields type "String", name "id" and
				// description "the key". With only a name after the brace, as in "{int} x", name
				// and description are both set to empty. With no '}' the param is added with no
				// fields set.
				int tIndex = itemTemp.indexOf("}");
				if (tIndex != -1) {
					param.setType(itemTemp.substring(1, tIndex));
					String pitem = itemTemp.substring(tIndex + 1, itemTemp.length()).trim();
					int spaceIndex = pitem.indexOf(" ");
					if (spaceIndex != -1) {
						param.setName(pitem.substring(0, spaceIndex));
						if (spaceIndex < pitem.length() - 1) {
							param.setDescription(pitem.substring(spaceIndex + 1, pitem.length()));
						} else {
							param.setDescription("");
						}
					} else {
						param.setName("");
						param.setDescription("");
					}
				}
				entity.getParams().add(param);
				// The search resumes at the end of this section, so each @param is visited once.
				start = item.indexOf("@param", end);
			}

			// The map is keyed by name, so a later block with the same name replaces the earlier
			// entity and keeps the original insertion position.
			map.put(entity.getName(), entity);
			p = content.indexOf("@name", q);
		}

		return map;
	}

	/**
	 * Parses one fixed file and discards the resulting map.
	 */
	public static void main(String[] args) {
		String content = FileHelper.readFileAsStr("D:/x5.2.1.1900/model/BIZ/system/logic/fn/process.fn.m.xdoc", "\n", false);
		parse(content);
	}

	/**
	 * Only direct children of the root named fn are processed. Any exception is printed and skips
	 * the write at the end, leaving the XML file as it was.
	 */
	public static void parseJavaToDocument(String sourceClassFile, String documentFile, String category) {
		try {
			String source = FileHelper.readFileAsStr(sourceClassFile, "", false, "utf-8");

			Document doc = FileHelper.getXmlDocument(documentFile);

			List fnNodes = doc.getRootElement().selectNodes("*");

			for (int i = 0; i < fnNodes.size(); i++) {

				Element test = (Element) fnNodes.get(i);
				if (!test.getName().equals("fn")) {
					continue;
				}

				// An existing category attribute is kept; only a missing one gets the given
				// category.
				if (test.attribute("category") == null) {
					test.addAttribute("category", category);
				}
				String name = test.attribute("name").getText();

				// The .xdoc file next to the document is re-read for each fn element. The
				// description is the text after @description up to the next '@' in this function's
				// block, with tabs and newlines removed.
				String xdoc = FileHelper.readFileAsStr(documentFile + ".xdoc", "\n", false, "utf-8");
				String desc = "";
				int indexName = xdoc.indexOf("@name " + name);
				int indexEnd = xdoc.indexOf("*/", indexName);

				if (indexName != -1 && indexEnd != -1) {
					String content = xdoc.substring(indexName - 1, indexEnd);

					int indexDesc = content.indexOf("@description");
					int indexDescEnd = content.indexOf("@", indexDesc + 1);
					if (indexDescEnd == -1) {
						indexDescEnd = content.length();
					}
					if (indexDesc != -1) {
						desc = content.substring(indexDesc, indexDescEnd).replace("\t", "").replace("\n", "").replace("@description", "").trim();
					}
				}

				// The first label for the default locale, such as "en_US", is overwritten if
				// present, or added otherwise. Its text is the description, or the function name
				// when no description was found.
				boolean lHasC = false;
				String language = Locale.getDefault().toString();
				List labelNodes = test.selectNodes("*");
				for (int j = 0; j < labelNodes.size(); j++) {
					Element labelNode = (Element) labelNodes.get(j);
					if (!labelNode.getName().equals("label")) {
						continue;
					}
					if (language.equals(labelNode.attribute("language").getValue())) {
						labelNode.setText(desc.equals("") ? name : desc);
						lHasC = true;
						break;
					}
				}
				if (!lHasC) {
					Element labelNode = test.addElement("label");
					labelNode.addAttribute("language", language);
					labelNode.setText(desc.equals("") ? name : desc);
				}

				// The pattern matches "public", then a run of characters other than ; ( ) { } and
				// ^, then a space, the name and a parenthesised argument list. For "public static
				// int count(String a)", group 1 is " static int", which becomes "int" and then
				// "Integer".
				Pattern pattern = Pattern.compile(DocParser.JAVAMETHOD_BEFORE + " " + name + DocParser.JAVAMETHOD_AFTER);
				Matcher matcher = pattern.matcher(source);
				if (matcher.find()) {
					// return type
					String re = matcher.group(1).trim();
					String param = matcher.group(2).trim();

					String dtype = toDocType(re.replaceFirst("static ", "").trim());

					if (test.attribute("type") == null) {
						test.addAttribute("type", dtype);
					} else {
						test.attribute("type").setValue(dtype);
					}

					// Dropping the parentheses and appending a comma makes the split loop flush
					// the last argument. An empty list yields one empty string, which has no space
					// and is skipped below.
					String pstr = param.substring(1, param.length());
					pstr = pstr.substring(0, pstr.length() - 1);
					List<String> argList = new ArrayList<String>();
					pstr = pstr.trim() + ",";

					StringBuffer sb = new StringBuffer();

					// split the parameter list on commas that are not inside generic brackets
					int chart = 0;
					int char2 = 0;
					// A comma splits only when every '<' seen so far has a matching '>', so
					// "Map<String, List<Integer>> m, int n" gives two arguments.
					for (int j = 0; j < pstr.length(); j++) {
						char c = pstr.charAt(j);
						if (c == '<') {
							sb.append(c);
							chart++;
						} else if (c == '>') {
							sb.append(c);
							char2++;
							if (chart == char2) {
								chart = char2 = 0;
							}
						} else if (c == ',') {
							if (chart == char2) {
								argList.add(sb.toString());
								sb = new StringBuffer();
							} else {
								sb.append(c);
							}
						} else {
							sb.append(c);
						}
					}

					// Each argument is split at its last space into type and name. A parameter
					// already present under that name is left unchanged; a new one is appended
					// with the converted type.
					for (int j = 0; j < argList.size(); j++) {
						String item = argList.get(j).trim();
						int index = item.lastIndexOf(" ");
						if (index != -1) {
							String context = item.substring(index).trim();

							boolean lHas = false;
							List paraNodes = test.selectNodes("*");
							for (int k = 0; k < paraNodes.size(); k++) {
								Element paraNode = (Element) paraNodes.get(k);
								if (!paraNode.getName().equals("parameter")) {
									continue;
								}
								if (context.equals(paraNode.attribute("name").getValue())) {
									lHas = true;
									break;
								}
							}
							if (!lHas) {
								String datatype = toDocType(item.substring(0, index).trim());

								Element paraNode = test.addElement("parameter");
								paraNode.addAttribute("name", context);
								paraNode.addAttribute("type", datatype);
							}
						}
					}

				}
			}
			// The whole document is written back only after every fn element has been updated.
			FileHelper.writeformatXMLFile(documentFile, doc, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps SQL date and time types, BigDecimal and int to the document's type names by exact
	 * string match. Any other name, such as "long" or "java.util.Date", is returned unchanged.
	 */
	private static String toDocType(String javaName) {
		if (javaName.equals("java.sql.Date")) {
			javaName = "Date";
		} else if (javaName.equals("java.sql.Time")) {
			javaName = "Time";
		} else if (javaName.equals("java.sql.Timestamp")) {
			javaName = "DateTime";
		} else if (javaName.equals("Timestamp")) {
			javaName = "DateTime";
		} else if (javaName.equals("Timestamp")) {
			javaName = "DateTime";
		} else if (javaName.equals("java.math.BigDecimal")) {
			javaName = "Decimal";
		} else if (javaName.equals("BigDecimal")) {
			javaName = "Decimal";
		} else if (javaName.equals("int")) {
			javaName = "Integer";
		}
		return javaName;
	}

}
